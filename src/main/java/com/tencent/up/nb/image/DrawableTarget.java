/*
 * Loads images for the Hippy engine through Glide and hands each result back as a HippyDrawable.
 * fetchImage supplies the context from ContextHolder and the RGB_565 preference to onLoadByGlide,
 * which builds a request with no disk cache and no transformation. Failures are reported through
 * the request listener. On success the GIF bytes or the bitmap are read on the shared timer
 * thread, and the callback is then posted to the main looper. mTimer and mHandler belong to the
 * loader instance and are shared by every request it makes.
 */
package com.tencent.up.nb.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.mtt.hippy.utils.ContextHolder;
import com.tencent.up.nb.common.TLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class DrawableTarget extends HippyImageLoader {

    /**
     * A Timer runs its tasks one after another on a single background thread. The true flag makes
     * that thread a daemon, so it does not keep the process alive.
     */
    public Timer mTimer = new Timer("DrawableTarget", true);
    /**
     * Bound to the main looper, so onRequestSuccess always runs on the UI thread, even though the
     * data is prepared on the timer thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * RGB_565 stores 2 bytes per pixel with no alpha, against 4 bytes for ARGB_8888. Glide treats
     * it as a preference only and may still decode with alpha.
     */
    public static final DecodeFormat DECODE_FORMAT_DEFAULT = DecodeFormat.PREFER_RGB_565;

    private void onLoadByGlide(final Context context, final String url,
                               final Callback requestCallback, DecodeFormat decodeFormat) {
        TLog.e("onLoadByGlide", "onLoadByGlide context = " + context);
        // A finishing or destroyed Activity ends the request here, and the callback is never
        // called. isDestroyed exists only from API 17 (JELLY_BEAN_MR1), hence the version check
        // before it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    activity.isDestroyed())) {
                return;
            }
        }

        BaseRequestOptions requestOptions = new RequestOptions().format(decodeFormat);
        // With no disk cache, a fetch that misses Glide's memory cache goes back to the network.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        // Keeps the decoded image free of any transformation that Glide would otherwise apply.
        requestOptions.dontTransform();
        RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                .load(url).apply(requestOptions);
        // Both methods return false, so Glide still delivers the failure or the resource to the
        // SimpleTarget below.
        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                TLog.e("Glide_RequestListener", "load bitmap Failed url = "
                        + url);
                TLog.e("Glide_RequestListener", "error msg : "
                        + e.getMessage());
                requestCallback.onRequestFail(e, url);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });
        // A SimpleTarget built with no arguments requests the original image size.
        requestBuilder.into(new SimpleTarget<Drawable>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                TLog.d("DrawableTarget", "load bitmap Failed url = "
                        + url);
            }

            @Override
            public void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
                final HippyDrawable hippyTarget = new HippyDrawable();
                // Only GifDrawable and BitmapDrawable results reach the callback; a drawable of
                // any other type produces no success call.
                if (resource instanceof GifDrawable) {
                    TLog.e("Glide_RequestListener", " GifDrawable " + url);
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The buffer is duplicated so that the shared GIF buffer keeps its own
                            // position and limit. clear() resets position to 0 and limit to
                            // capacity, so get() copies the whole buffer: a capacity of 4096
                            // yields 4096 bytes wherever the position was. The cast to Buffer
                            // avoids the ByteBuffer.clear() override that exists only on newer
                            // Java runtimes.
                            ByteBuffer bbuf = ((GifDrawable) resource).getBuffer();
                            byte[] data = new byte[bbuf.capacity()];
                            ((ByteBuffer) ((Buffer) bbuf.duplicate()).clear()).get(data);
                            hippyTarget.setData(data);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestCallback.onRequestSuccess(hippyTarget);
                                }
                            });
                        }
                    }, 0);
                } else if (resource instanceof BitmapDrawable) {
                    TLog.e("Glide_RequestListener", " BitmapDrawable " + url);
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The Bitmap object held by the drawable is passed straight to the
                            // HippyDrawable.
                            hippyTarget.setData(((BitmapDrawable) resource).getBitmap());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestCallback.onRequestSuccess(hippyTarget);
                                }
                            });
                        }
                    }, 0);
                }
            }
        });
    }

    @Override
    public void fetchImage(String url, Callback callback, Object object) {
        Context context = ContextHolder.getAppContext();
        // The third argument of fetchImage is not used.
        onLoadByGlide(context, url, callback, DECODE_FORMAT_DEFAULT);
    }
}
