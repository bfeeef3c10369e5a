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

import g.b.a.o.b;
import g.b.a.o.o.j_2;
import g.b.a.o.o.q_2;
import g.b.a.o.q.h.c_2;
import g.b.a.s.a;
import g.b.a.s.g_2;
import g.b.a.s.h_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class DrawableTarget extends HippyImageLoader {

    public Timer mTimer = new Timer("DrawableTarget", true);
    public Handler mHandler = new Handler(Looper.getMainLooper());
    public static final b DECODE_FORMAT_DEFAULT = b.PREFER_RGB_565;

    private void onLoadByGlide(final Context context, final String url,
                               final Callback requestCallback, b decodeFormat) {
        TLog.e("onLoadByGlide", "onLoadByGlide context = " + context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    activity.isDestroyed())) {
                return;
            }
        }

        a requestOptions = (h_2) new h_2().a(decodeFormat);
        requestOptions.a(j_2.b);
        requestOptions.b();
        g.b.a.j_2<Drawable> requestBuilder = g.b.a.b.d(context)
                .a(url).a(requestOptions);
        requestBuilder.b(new g_2<Drawable>() {
            @Override
            public boolean onLoadFailed(q_2 e, Object o, g.b.a.s.l.j_2<Drawable> target,
                                        boolean isFirstResource) {
                TLog.e("Glide_RequestListener", "load bitmap Failed url = "
                        + url);
                TLog.e("Glide_RequestListener", "error msg : "
                        + e.getMessage());
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, g.b.a.s.l.j_2<Drawable> target,
                                           g.b.a.o.a dataSource, boolean isFirstResource) {
                return false;
            }
        });
        requestBuilder.a(new g.b.a.s.l.h_2<Drawable>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                TLog.d("DrawableTarget", "load bitmap Failed url = "
                        + url);
            }

            @Override
            public void onResourceReady(final Drawable resource, g.b.a.s.m.b<? super Drawable> transition) {
                final HippyDrawable hippyTarget = new HippyDrawable();
                if (resource instanceof c_2) {
                    TLog.e("Glide_RequestListener", " GifDrawable " + url);
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ByteBuffer bbuf = ((c_2) resource).c();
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
        b decodeFormat = DECODE_FORMAT_DEFAULT;
        onLoadByGlide(context, url, callback, decodeFormat);
    }
}
