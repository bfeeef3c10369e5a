/*
 * Adds page helpers on top of the NB-layer FuncUtils: immersive full screen, hiding the soft
 * keyboard, passing report JSON to the host listener, and mapping display rotation to an
 * ActivityInfo orientation value. The keyboard helper acts only when the application's self()
 * context is an Activity.
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.tencent.grobot.GRobotApplication;
import com.tencent.up.nb.INBListener;
import com.tencent.up.nb.NBLoader;

/**
 * 晓月的工具方法；NB层的工具方法（md5、解压等）也可经由此类调用
 */
public class FuncUtils extends com.tencent.up.nb.common.FuncUtils {

    /** 隐藏导航栏，全屏沉浸 */
    public static void hideVirtualNavigation(Activity activity) {
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        // The LAYOUT flags let content draw under the hidden bars. IMMERSIVE_STICKY makes bars
        // revealed by a swipe hide again on their own.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** 收起当前页面的软键盘 */
    public static void hideSoftkeyboard() {
        Context context = GRobotApplication.self();
        if (!(context instanceof Activity)) {
            return;
        }
        // The decor view's window token is used rather than a focused view's, so the keyboard is
        // closed for the whole window.
        View focus = ((Activity) context).getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** 上报，和 JsCommonModule.reportLog 一样交给宿主 */
    public static void reportLog(String json) {
        INBListener listener = NBLoader.getINBListener();
        // Without a registered listener the report is dropped.
        if (listener != null) {
            listener.reportEventLog("", json);
        }
    }

    /**
     * 当前屏幕方向，取 ActivityInfo 的值：0 横屏，1 竖屏，8 反向横屏，9 反向竖屏
     */
    public static int getOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // ROTATION_90 yields 0, ROTATION_180 yields 9 and ROTATION_270 yields 8. ROTATION_0 and
        // any other value fall to the default and yield 1.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }
}
