/*
 * Tests XYVoiceModule through the bridge from a shown main view. Recording and playback requests
 * reach the game as UnityPlayer messages. Results come back through XYEnterManager callbacks and
 * reach JS as bridge events. Starting a recording also makes GCloudVoiceEngine's poll count grow.
 * The stub media player's timing decides when playback ends.
 */
package com.tencent.grobot.nb.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.grobot.TestSupport;
import com.tencent.grobot.XYEnterManager;
import com.tencent.mtt.hippy.HippyBridge;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XYVoiceModuleTest {
    private static final String MODULE = "XYVoiceModule";
    private static final String VOICE = "http://127.0.0.1/voice/1.amr";
    private TestSupport.PackServer server;
    private Activity game;
    private HippyBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.PackServer().start();
        game = TestSupport.gameActivity();
        bridge = TestSupport.showMainView("{\"gameId\":\"g1\",\"openId\":\"o1\"}");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.reset();
    }

    private static boolean gameHeard(String method, String message) {
        // Each recorded message holds the method at index 1 and the message text at index 2.
        return UnityPlayer.messages.stream().anyMatch(m -> m[1].equals(method) && m[2].equals(message));
    }

    private HippyMap lastEvent(String name) {
        // Only the newest event is examined; it must carry the given name, and its params are read
        // as a map.
        HippyModuleManager.Event event = bridge.events().get(bridge.events().size() - 1);
        assertEquals(name, event.name);
        return (HippyMap) event.params;
    }

    @Test
    public void recordingGoesThroughTheGameAndTheTextComesBackToJs() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The poll count is taken before start, so any growth afterwards shows that polling began.
        int polls = GCloudVoiceEngine.getInstance().polls;
        assertEquals(1, bridge.call(MODULE, "start").resolved.size());
        assertTrue(gameHeard("OnStartRecord", ""));
        TestSupport.waitFor(() -> GCloudVoiceEngine.getInstance().polls > polls);
        // A second start while already recording rejects with code "3".
        assertEquals("3", ((HippyMap) bridge.call(MODULE, "start").rejected.get(0)).getString("code"));

        // The game's speech-to-text callback reaches JS as a speechRecognized event, with errCode
        // given as the string "0".
        XYEnterManager.OnSpeechToText("hello", 0);
        HippyMap recognized = lastEvent("speechRecognized");
        assertEquals("hello", recognized.getString("text"));
        assertEquals("0", recognized.getString("errCode"));

        // stop forwards its argument to the game as the OnStopRecord message "1". Once stopped,
        // another stop rejects with code "2".
        assertEquals(1, bridge.call(MODULE, "stop", 1).resolved.size());
        assertTrue(gameHeard("OnStopRecord", "1"));
        assertEquals("2", ((HippyMap) bridge.call(MODULE, "stop", 0).rejected.get(0)).getString("code"));
    }

    @Test
    public void startWithoutTheMicrophoneIsRefused() {
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Without microphone access, start rejects with code "1" and the game is never asked to
        // record.
        assertEquals("1", ((HippyMap) bridge.call(MODULE, "start").rejected.get(0)).getString("code"));
        assertTrue(UnityPlayer.messages.stream().noneMatch(m -> m[1].equals("OnStartRecord")));
    }

    @Test
    public void playVoiceMsgResolvesOnPlayAndTellsJsTheEnd() {
        // Registers the URL with a 100 ms duration and no preparation delay, so the shadow player
        // can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(100, 0));
        HippyBridge.Answer play = bridge.call(MODULE, "playVoiceMsg", VOICE);
        TestSupport.waitFor(() -> play.resolved.size() == 1);
        assertTrue(gameHeard("OnPlayVoice", VOICE));
        // Moving the main looper 200 ms forward passes the 100 ms end, and a voiceMsgStop with
        // errCode "0" follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0", lastEvent("voiceMsgStop").getString("errCode"));

        // An empty URL rejects with code "1".
        HippyBridge.Answer empty = bridge.call(MODULE, "playVoiceMsg", "");
        assertEquals("1", ((HippyMap) empty.rejected.get(0)).getString("code"));
    }

    @Test
    public void pausingThePlayTellsJsOnResume() {
        // A 10000 ms duration keeps the voice playing through the pause and resume below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(10000, 0));
        HippyBridge.Answer play = bridge.call(MODULE, "playVoiceMsg", VOICE);
        TestSupport.waitFor(() -> play.resolved.size() == 1);
        XYEnterManager.onPause();
        XYEnterManager.onResume();
        HippyMap stopped = lastEvent("voiceMsgStop");
        // After pausing and resuming the game, JS gets voiceMsgStop with errCode "3000" and the
        // URL that was playing.
        assertEquals("3000", stopped.getString("errCode"));
        assertEquals(VOICE, stopped.getString("url"));
    }
}
