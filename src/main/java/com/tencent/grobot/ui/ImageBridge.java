/*
 * Loads a URL into an ImageView with Glide, adding placeholder, error and fallback drawables only
 * for ids other than -1. A null context or view returns without loading anything. Glide shows the
 * fallback when the url is null and the error drawable when loading fails.
 */
package com.tencent.grobot.ui;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * 用 Glide 把图片加载到 ImageView；资源id为 -1 表示不使用
 */
public class ImageBridge {
    public static void loadImage(Context context, String url, int placeholderResId, int errorResId,
                                 int fallbackResId, ImageView imageView) {
        if (context == null || imageView == null) {
            return;
        }
        RequestOptions options = new RequestOptions();
        if (placeholderResId != -1) {
            options = options.placeholder(placeholderResId);
        }
        if (errorResId != -1) {
            options = options.error(errorResId);
        }
        if (fallbackResId != -1) {
            options = options.fallback(fallbackResId);
        }
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
