/*
 * Bridges voice recording and voice-message playback to Hippy script code. start obtains and
 * initialises a VoiceService, records with the shared static voiceCallback and polls the service
 * every 500 ms. When onSpeechToText arrives, it posts a speechRecognized event and stops the
 * timer. playVoiceMsg and stopVoiceMsg drive a MusicPlayer whose onEvent codes settle the weakly
 * held promise and emit voiceMsgStop events. isRecording, the poll timer and the engine context
 * are static, so every instance shares them, and the callback sends events through the engine of
 * the most recently constructed module.
 */
package com.tencent.grobot.nb.modules;

import android.util.Log;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.XYEnterManager;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.media.MusicPlayer;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@HippyNativeModule(name = XYVoiceModule.CLASSNAME)
public class XYVoiceModule extends HippyNativeModuleBase implements MusicPlayer.Listener {
    public static final String CLASSNAME = "XYVoiceModule";
    /**
     * Holds, weakly, the promise of the latest play or stop call. Once it is collected, player
     * events settle nothing.
     */
    public WeakReference<Promise> voicePromisePtr;
    public String voiceUrl;
    /**
     * Set true by player event 4 and false by error, end, stop and pause. onPause reads it to
     * decide whether to stop.
     */
    public boolean isPlaying;
    public final MusicPlayer musicPlayer;
    /**
     * Static, so a recording started through one instance blocks start on any other until stop
     * clears it.
     */
    public static boolean isRecording = false;

    public VoiceService voiceService = null;
    public static ScheduledExecutorService gvoicePollTimer = null;

    /**
     * Written by each constructor and read by the static callback, so a module must have been
     * constructed before a speech result arrives.
     */
    public static HippyEngineContext hippyEngineContext;

    /**
     * Set by onPause when it cuts playback short, and consumed by onResume.
     */
    public boolean needSendStopPlayingSignal = false;

    /**
     * Shared by every recording. onResult is empty, so only speech-to-text results reach script.
     */
    public static VoiceCallback voiceCallback = new VoiceCallback() {


        @Override
        public void onSpeechToText(int errCode, String result) {
            Log.e("voice", "onSpeechToText result  = " + result);
            // Polling stops as soon as a result arrives, whatever errCode is.
            shutdownGvoiceTimer();
            HippyMap map = new HippyMap();
            map.pushString("errCode", String.valueOf(errCode));
            map.pushString("text", result);
            map.pushString("errMsg", "");
            // The speechRecognized event carries errCode as a string, the recognised text and an
            // empty errMsg.
            hippyEngineContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent("speechRecognized", map);
        }

        @Override
        public void onResult(int errCode, String result, Object... args) {

        }
    };


    public XYVoiceModule(HippyEngineContext hippyEngineContext) {
        super(hippyEngineContext);
        this.hippyEngineContext = hippyEngineContext;
        // The player is built with the application context and reports back to onEvent, with this
        // module as its listener.
        musicPlayer = new MusicPlayer(GRobotApplication.self());
        musicPlayer.listener(this);
    }

    private void poll() {
        if (gvoicePollTimer == null) {
            // Created on first use, or after shutdownGvoiceTimer has nulled the field.
            gvoicePollTimer = Executors.newSingleThreadScheduledExecutor();
        }
        // Runs pollVoice immediately and then every 500 ms on the executor's single thread, off
        // the caller's thread.
        gvoicePollTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
               voiceService.pollVoice();
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    public static void shutdownGvoiceTimer() {
        if (gvoicePollTimer != null) {
            // shutdown cancels the periodic poll task, and nulling the field lets the next poll
            // create a fresh executor.
            gvoicePollTimer.shutdown();
            gvoicePollTimer = null;
        }
    }

    private void voiceError(int state) {
        if (voicePromisePtr == null || voicePromisePtr.get() == null) {
            return;
        }
        Promise promise = voicePromisePtr.get();
        HippyMap hippyMap = new HippyMap();
        // Events 0 and 2 reject with code "1". Events 1 and 3 reject with code "2" and also emit
        // voiceMsgStop with errCode -1 for voiceUrl.
        if (state == 0 || state == 2) {
            hippyMap.pushString("code", "1");
            hippyMap.pushString("msg", "url is empty or wrong");
            promise.reject(hippyMap);
        } else {
            hippyMap.pushString("code", "2");
            hippyMap.pushString("msg", "play failed");
            promise.reject(hippyMap);
            voiceMsg(voiceUrl, -1,"");
        }
    }

    private void voiceMsg(String url, int errCode, String errMsg) {
        HippyMap hippyMap = new HippyMap();
        hippyMap.pushString("errCode", String.valueOf(errCode));
        hippyMap.pushString("url", url);
        hippyMap.pushString("errMsg", errMsg);
        // errCode tells script why playback ended: 0 after a normal end, -1 after a play failure
        // and 3000 after a pause.
        hippyEngineContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent("voiceMsgStop", hippyMap);
    }

    private void voiceReady() {
        if (voicePromisePtr == null || voicePromisePtr.get() == null) {
            return;
        }
        Promise promise = voicePromisePtr.get();
        // Resolves with null once playback has started.
        promise.resolve(null);
    }

    @Override
    public void onEvent(int event) {
        // MusicPlayer event codes: 0-3 errors, 4 playing, 5 playback ended
        switch (event) {
            case 0:
            case 1:
            case 2:
            case 3:
            isPlaying = false;
            voiceError(event);
            break;
            case 4: {
            isPlaying = true;
            voiceReady();
            break;
        }
            case 5: {
            isPlaying = false;
            voiceMsg(voiceUrl, 0, "");
            break;
        }
        }
    }


    @HippyMethod(name = "start")
    public void start(Promise promise) {
        // A second start during recording rejects with code "3". A null promise gets no answer.
        if (isRecording) {
            if (promise != null) {
                HippyMap hippyMap = new HippyMap();
                hippyMap.pushString("code", "3");
                hippyMap.pushString("msg", "now is recoding");
                promise.reject(hippyMap);
            }
            return;
        }
        Log.e("voice", "start");
        if (voiceService == null) {
            // The service is looked up and initialised with the open id once per instance, and
            // later starts reuse it.
            voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
            voiceService.initVoice(GRobotApplication.self(), GRobotApplication.getInstance().getOpenId());
        }
        // startRecode's boolean becomes isRecording. false rejects with code "1" and starts no
        // polling.
        isRecording = voiceService.startRecode(voiceCallback);
        if (isRecording) {
            poll();
            promise.resolve(null);
        } else {
            HippyMap hippyMap = new HippyMap();
            hippyMap.pushString("code", "1");
            hippyMap.pushString("msg", "not microphone Authorization");
            promise.reject(hippyMap);
        }


    }


    @HippyMethod(name = "stop")
    public void stop(int errCode, Promise promise) {
        Log.e("voice", "stop");
        if (voiceService != null) {
            // stopRecode is sent before the flag is checked, so it runs even when nothing is
            // recording.
            voiceService.stopRecode(errCode);
            if (isRecording) {
                promise.resolve(null);
                // The poll timer keeps running after this until onSpeechToText shuts it down.
                isRecording = false;
            } else {
                if (promise != null) {
                    HippyMap hippyMap = new HippyMap();
                    hippyMap.pushString("code", "2");
                    hippyMap.pushString("msg", "voice is not recoding");
                    promise.reject(hippyMap);
                }
                return;
            }

        } else {
            // No start has created the service on this instance yet, so the promise rejects with
            // code "1".
            HippyMap hippyMap = new HippyMap();
            hippyMap.pushString("code", "1");
            hippyMap.pushString("msg", "voice Service not ready");
            promise.reject(hippyMap);
        }
    }

    @HippyMethod(name = "stopVoiceMsg")
    public void stopVoiceMsg(Promise promise) {
        TLog.d("voice", "stopVoice");
        // The promise is only kept for later player events, and this method does not settle it.
        voicePromisePtr = new WeakReference<>(promise);
        musicPlayer.stop();
        isPlaying = false;

        XYEnterManager.stopVoice();
    }

    @HippyMethod(name = "playVoiceMsg")
    public void playVoiceMsg(String msg, final Promise promise) {

        TLog.d("voice", "playVoice msg = " + msg);
        voicePromisePtr = new WeakReference<>(promise);
        voiceUrl = msg;
        // Playback is asynchronous: event 4 resolves this promise and events 0 to 3 reject it. The
        // url is also passed to XYEnterManager.playVoice.
        musicPlayer.playOnline(msg);

        XYEnterManager.playVoice(msg);
    }

    public void onPause() {
        // Only an active playback is stopped and flagged, so pausing an idle player sends nothing
        // on resume.
        if (isPlaying) {
            musicPlayer.stop();
            isPlaying = false;
            needSendStopPlayingSignal = true;
        }
    }

    public void onResume() {
        if (needSendStopPlayingSignal) {
            // errCode 3000 tells script that playback was stopped by the pause rather than
            // finished.
            voiceMsg(voiceUrl, 3000, "");
            needSendStopPlayingSignal = false;
        }
    }
}
