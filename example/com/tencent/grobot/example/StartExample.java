/*
 * Drives one session from end to end against a local package server. It serves a version-2 package
 * zip with its md5, lets preLoad download it until the version preference is filled, opens the
 * main view to get a bridge, calls native modules through that bridge, then closes the view and
 * prints what the game side received. TestSupport.reset runs at the start and at the end, so
 * singletons and preferences from one run do not carry into the next. Each waitFor polls a
 * condition because the download and the close finish asynchronously.
 */
package com.tencent.grobot.example;

import android.app.Activity;

import com.tencent.grobot.TestSupport;
import com.tencent.grobot.XYEnterManager;
import com.tencent.mtt.hippy.HippyBridge;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nbsdk.EnterManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's part (its activity, its JSON calls to XYEnterManager) and the JS
 * package's part (calls to the native modules through the engine stand-in's bridge) against a
 * package server on 127.0.0.1, printing what each step gives back.
 * Run alone: mvn -q test -Dtest=StartExample -Dtest.quiet=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    @Test
    public void run() throws Exception {
        TestSupport.reset();
        Activity game = TestSupport.gameActivity();

        TestSupport.PackServer server = new TestSupport.PackServer().start();
        byte[] zip = TestSupport.packageZip("var nbPackage = { version: '2', module: 'GRobotSDK' };\n");
        server.serveV2("1001", "/packages/chat-2.zip", zip, TestSupport.md5(zip), "1");
        print("package server", server.base());

        String params = "{\"gameId\":\"1001\",\"openId\":\"player-7\"}";
        XYEnterManager.preLoad(params);
        // preLoad returns before the download ends; a non-empty PREF_NB_NEW_VERSION is the signal
        // that the package was fetched and recorded.
        TestSupport.waitFor(() -> !FuncUtils.getSharedPreferences(game).getString("PREF_NB_NEW_VERSION", "").isEmpty());
        print("preLoad downloaded version", FuncUtils.getSharedPreferences(game).getString("PREF_NB_NEW_VERSION", ""));

        HippyBridge bridge = TestSupport.showMainView(params);
        print("showMainView shown", XYEnterManager.isShowMainView());
        print("bundle in use", EnterManager.mEngine.bundle.trim());

        print("JsCommonModule.getNativeVersion", bridge.call("JsCommonModule", "getNativeVersion").resolved);
        print("JsCommonModule.getParameters", bridge.call("JsCommonModule", "getParameters").resolved);
        HippyArray messages = new HippyArray();
        HippyMap hello = new HippyMap();
        hello.pushLong("timestamp", 1000L);
        hello.pushString("value", "hello");
        messages.pushMap(hello);
        bridge.call("XYStoreModule", "save", messages);
        print("XYStoreModule.loadMsg", bridge.call("XYStoreModule", "loadMsg", 10, 2000L).resolved);
        print("XYPermissionModule.getPermission(0)", bridge.call("XYPermissionModule", "getPermission", "0").resolved);
        bridge.call("JsCommonModule", "callNativeAction", "grobot://open?page=help");

        XYEnterManager.closeMainView();
        TestSupport.waitFor(() -> !XYEnterManager.isShowMainView());
        print("closeMainView shown", XYEnterManager.isShowMainView());
        // Lists the recorded game-bound messages, each printed in the form
        // object.method(argument).
        for (String[] message : UnityPlayer.messages) {
            print("game received", message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        // The server is stopped before the final reset.
        server.stop();
        TestSupport.reset();
    }
}
