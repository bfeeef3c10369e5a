package com.bumptech.glide;

/**
 * The library's R class, which an app build generates from its aar but this build's aapt step
 * does not; ViewTarget (into(ImageView)) needs its view tag id. Any app-range id works as a key.
 */
public final class R {
    public static final class id {
        public static final int glide_custom_view_target_tag = 0x7f7f0001;
    }
}
