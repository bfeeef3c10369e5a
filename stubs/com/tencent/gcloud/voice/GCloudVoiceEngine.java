// Stand-in for the game's voice engine, which the game links in and the SDK reaches by
// reflection. It only counts what the SDK asks of it.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine INSTANCE = new GCloudVoiceEngine();

    public Context context;
    public Activity activity;
    public volatile int polls;

    public static GCloudVoiceEngine getInstance() {
        return INSTANCE;
    }

    public int init(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        return 0;
    }

    /** Lets the engine deliver its pending callbacks; here there are none. */
    public int Poll() {
        polls++;
        return 0;
    }
}
