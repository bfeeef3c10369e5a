// Stand-in for the Hippy engine's image loader adapter, which the engine asks for each image.
package com.tencent.mtt.hippy.adapter.image;

public abstract class HippyImageLoader {
    public interface Callback {
        void onRequestSuccess(HippyDrawable drawable);

        void onRequestFail(Throwable cause, String source);
    }

    public abstract void fetchImage(String url, Callback callback, Object param);
}
