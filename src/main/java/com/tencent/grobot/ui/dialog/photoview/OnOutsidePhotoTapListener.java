/*
 * Callback used by PhotoView for a confirmed single tap outside the drawn image; it receives the
 * tapped view.
 */
package com.tencent.grobot.ui.dialog.photoview;

import android.widget.ImageView;

/**
 * 点击落在图片显示区域之外时回调
 */
public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
