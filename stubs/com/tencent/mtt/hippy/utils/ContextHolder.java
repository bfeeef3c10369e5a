// Stand-in for the Hippy engine's holder of the application context, set when an engine starts.
package com.tencent.mtt.hippy.utils;

import android.content.Context;

public class ContextHolder {
    private static Context appContext;

    public static void initAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
