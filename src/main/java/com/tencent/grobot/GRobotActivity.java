/*
 * Hosts the page when the game asks for a separate activity. onCreate gives it an empty
 * FrameLayout and hands the activity to XYEnterManager.showNBView. Resume, pause and permission
 * results are forwarded to XYEnterManager after the framework's own handling.
 */
package com.tencent.grobot;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * 游戏参数要求新开Activity时，晓月页面显示在这个Activity里；closeMainView 会关闭它
 */
public class GRobotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        XYEnterManager.showNBView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XYEnterManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        XYEnterManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XYEnterManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
