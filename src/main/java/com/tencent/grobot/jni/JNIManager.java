/*
 * Forwards SDK events to the game engine. Each public method names a handler method on the
 * GRobotSDK game object and passes a string argument through UnitySendMessage. A null argument is
 * sent as an empty string, and stopRecord sends its integer as decimal text, so 1 becomes "1".
 */
package com.tencent.grobot.jni;

import com.unity3d.player.UnityPlayer;

/**
 * 发给游戏的消息：都发给游戏对象 GRobotSDK 的同名方法
 */
public class JNIManager {
    public static final String GAME_OBJECT = "GRobotSDK";
    public static volatile JNIManager sInstance;

    public static synchronized JNIManager getsInstance() {
        if (sInstance == null) {
            sInstance = new JNIManager();
        }
        return sInstance;
    }

    private void send(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message == null ? "" : message);
    }

    public void startRecord() {
        send("OnStartRecord", "");
    }

    public void stopRecord(int isSwipe) {
        send("OnStopRecord", String.valueOf(isSwipe));
    }

    public void playVoice(String voicePath) {
        send("OnPlayVoice", voicePath);
    }

    public void stopVoice() {
        send("OnStopVoice", "");
    }

    public void urlCallback(String url) {
        send("OnUrlCallback", url);
    }

    public void onGRobotShow() {
        send("OnGRobotShow", "");
    }

    public void onGRobotClose() {
        send("OnGRobotClose", "");
    }
}
