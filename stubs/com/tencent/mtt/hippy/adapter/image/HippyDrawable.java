// Stand-in for the Hippy engine's image holder, filled by the image loader.
package com.tencent.mtt.hippy.adapter.image;

import android.graphics.Bitmap;

public class HippyDrawable {
    private Bitmap bitmap;
    private byte[] data;

    public void setData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getData() {
        return data;
    }
}
