/*
 * Shows an image scaled to fit and routes every touch to a GestureDetector. A confirmed single tap
 * is checked against the image's on-screen rectangle and is either reported to the outside-tap
 * listener or turned into a normal click. With no listener set, every tap is a click.
 */
package com.tencent.grobot.ui.dialog.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 显示一张图片的 ImageView：点击图片区域内是普通的点击，区域外交给 OnOutsidePhotoTapListener
 */
public class PhotoView extends ImageView {
    public OnOutsidePhotoTapListener outsidePhotoTapListener;
    public final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes the view keep receiving the rest of the
                // gesture; otherwise no tap would ever be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // With no drawable the rectangle is null and the tap counts as outside.
                if (outsidePhotoTapListener != null && (rect == null || !rect.contains(e.getX(), e.getY()))) {
                    outsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
                } else {
                    performClick();
                }
                return true;
            }
        });
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    /** 图片在本视图中的显示区域；没有图片时为 null */
    public RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Example: a 100 by 50 drawable in a 400 by 400 view with FIT_CENTER maps to
        // (0,100)-(400,300). The padding offset then shifts that rectangle into view coordinates,
        // because the image matrix works within the padded content area.
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
