/*
 * Robolectric tests for VideoPlayActivity. They check that it shows the title and loads the URL
 * from its intent, and that touches toggle a top bar that hides itself after three seconds. They
 * also check that a full-screen custom view replaces the WebView in landscape, and that back
 * leaves full screen before it finishes the activity.
 */
package com.tencent.grobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    private VideoPlayActivity activity;
    private android.webkit.WebView inner;

    @Before
    public void setUp() {
        TestSupport.reset();
        // These extras drive the checks below: the title text, the loaded URL, and portrait being
        // true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putExtra("videoUrl", "https://video.example/v/1.mp4")
                .putExtra("videoName", "Episode 1")
                .putExtra("protrait", true);
        activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // The tests send touches to the inner WebView and read its WebChromeClient; it is the
        // first child of activity.mWebView.
        inner = (android.webkit.WebView) activity.mWebView.getChildAt(0);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void showsTheNameLoadsTheUrlAndCloseFinishes() {
        assertEquals("Episode 1", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("https://video.example/v/1.mp4", shadowOf(inner).getLastLoadedUrl());
        assertTrue(activity.portrait);

        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapTogglesTheTopBarWhichHidesAgainAfterThreeSeconds() {
        View top = activity.findViewById(R.id.topLayout);
        // Starting from setUp, one tap leaves the bar GONE and a second tap makes it VISIBLE
        // again.
        inner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, top.getVisibility());

        inner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, top.getVisibility());
        // At 2900 ms the bar is still visible, and after 100 ms more (3000 ms in total) it is
        // GONE, which pins the hide delay between 2.9 and 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, top.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void fullScreenVideoReplacesTheWebViewUntilHidden() {
        View video = new View(activity);
        AtomicBoolean hidden = new AtomicBoolean();
        WebChromeClient chrome = shadowOf(inner).getWebChromeClient();
        // The callback records whether the activity calls onCustomViewHidden when it leaves full
        // screen.
        chrome.onShowCustomView(video, () -> hidden.set(true));
        ViewGroup parent = activity.findViewById(R.id.content_layout);
        assertEquals(View.VISIBLE, parent.getVisibility());
        assertSame(parent, video.getParent());
        assertEquals(View.GONE, activity.mWebView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Hiding must call the callback, detach the video, hide its container and show the WebView
        // again.
        chrome.onHideCustomView();
        assertTrue(hidden.get());
        assertNull(video.getParent());
        assertEquals(View.GONE, parent.getVisibility());
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
    }

    @Test
    public void backLeavesFullScreenBeforeItClosesThePlayer() {
        shadowOf(inner).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        // The first back press only leaves full screen; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
