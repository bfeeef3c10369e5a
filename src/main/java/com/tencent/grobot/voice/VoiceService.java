/*
 * Links speech input between the page and the game's voice engine. startRecode checks the
 * record-audio permission, stores the callback and asks the game to start recording, and
 * stopRecode asks the game to stop. Recognised text later arrives through onSpeechToText and goes
 * to the stored callback. pollVoice calls the engine's Poll by reflection, so this class has no
 * compile-time tie to the engine.
 */
package com.tencent.grobot.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.XYEnterManager;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.VoiceCallback;

/**
 * 语音服务：录音和识别由游戏的语音引擎完成，结果经 XYEnterManager.OnSpeechToText 回到这里
 */
public class VoiceService {
    public static final String TAG = "VoiceService";
    public static final String VOICE_ENGINE_CLASS = "com.tencent.gcloud.voice.GCloudVoiceEngine";

    public Context context;
    public String openId;
    public VoiceCallback callback;

    public void initVoice(Context context, String openId) {
        this.context = context;
        this.openId = openId;
    }

    /** 没有录音权限时返回 false；否则请游戏开始录音 */
    public boolean startRecode(VoiceCallback callback) {
        // The context from initVoice is used first and the application's self() context second; if
        // both are missing, recording is refused.
        Context ctx = context != null ? context : GRobotApplication.self();
        if (ctx == null || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        this.callback = callback;
        XYEnterManager.onStartRecord();
        return true;
    }

    public void stopRecode(int code) {
        XYEnterManager.onStopRecord(code);
    }

    /** 让游戏的语音引擎处理回调，和 gVoiceInitInvoke 一样用反射调用 */
    public void pollVoice() {
        try {
            Class<?> engineClass = Class.forName(VOICE_ENGINE_CLASS);
            Object engine = engineClass.getDeclaredMethod("getInstance").invoke(null);
            engineClass.getDeclaredMethod("Poll").invoke(engine);
        } catch (Exception e) {
            // A missing engine class or method is only logged, so polling does nothing in builds
            // without the voice engine.
            TLog.e(TAG, "pollVoice " + e);
        }
    }

    public void onSpeechToText(int code, String text) {
        if (callback != null) {
            callback.onSpeechToText(code, text);
        }
    }
}
