/*
 * Receives speech-recognition results as an error code, the text and, for onResult, extra
 * arguments.
 */
package com.tencent.grobot.core;

/**
 * 语音识别回调
 */
public interface VoiceCallback {
    void onSpeechToText(int errCode, String result);

    void onResult(int errCode, String result, Object... args);
}
