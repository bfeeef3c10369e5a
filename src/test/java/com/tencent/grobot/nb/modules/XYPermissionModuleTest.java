/*
 * Exercises the JS-facing XYPermissionModule through the stub HippyBridge that TestSupport returns
 * after showing the main view in the game activity. Microphone access is granted and storage is
 * denied up front. That fixes the answers: type "0" is the microphone, type "1" is storage, and
 * permission_state is 0 for granted and 1 for not granted. setPermission and requestPermission
 * stay pending until XYEnterManager.onRequestPermissionsResult relays the game's result to the
 * module. A second showMainView must keep a single view and route those results to the new engine.
 */
package com.tencent.grobot.nb.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.TestSupport;
import com.tencent.grobot.XYEnterManager;
import com.tencent.mtt.hippy.HippyBridge;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nbsdk.EnterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class XYPermissionModuleTest {
    private static final String MODULE = "XYPermissionModule";
    private TestSupport.PackServer server;
    private Activity game;
    private HippyBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.PackServer().start();
        game = TestSupport.gameActivity();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Showing the main view builds the engine whose bridge the module calls go through.
        bridge = TestSupport.showMainView("{\"gameId\":\"g1\",\"openId\":\"o1\"}");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.reset();
    }

    /**
     * Asserts that there is exactly one answer and returns it as a map.
     */
    private static HippyMap only(java.util.List<Object> answers) {
        assertEquals(1, answers.size());
        return (HippyMap) answers.get(0);
    }

    @Test
    public void getPermissionKnowsTheManifestsTypesOnly() {
        HippyMap microphone = only(bridge.call(MODULE, "getPermission", "0").resolved);
        // The microphone is granted, so its state is 0. Storage, checked next, is denied, so its
        // state is 1.
        assertEquals(0, microphone.get("permission_state"));
        assertEquals(1, only(bridge.call(MODULE, "getPermission", "1").resolved).get("permission_state"));
        // Both an unknown type number and a non-numeric type reject with code 1.
        assertEquals(1, only(bridge.call(MODULE, "getPermission", "9").rejected).get("code"));
        assertEquals(1, only(bridge.call(MODULE, "getPermission", "mic").rejected).get("code"));
        // checkState uses the opposite scale from permission_state: the granted microphone gives 1
        // and the denied storage gives 0.
        assertEquals(1, bridge.call(MODULE, "checkState", 0).resolved.get(0));
        assertEquals(0, bridge.call(MODULE, "checkState", 1).resolved.get(0));
    }

    @Test
    public void setPermissionIsAnsweredByTheGamesPermissionResult() {
        // Asking for storage makes the game activity request WRITE_EXTERNAL_STORAGE. The answer
        // stays empty until the result arrives with PERMISSION_CODE.
        HippyBridge.Answer granted = bridge.call(MODULE, "setPermission", "1");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(granted.resolved.isEmpty() && granted.rejected.isEmpty());
        XYEnterManager.onRequestPermissionsResult(XYPermissionModule.PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, only(granted.resolved).get("permission_state"));

        HippyBridge.Answer denied = bridge.call(MODULE, "setPermission", "1");
        XYEnterManager.onRequestPermissionsResult(XYPermissionModule.PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result rejects the pending call with code 1.
        assertEquals(1, only(denied.rejected).get("code"));

        // The microphone is already granted, so this resolves at once with state 0 and no request
        // is made.
        assertEquals(0, only(bridge.call(MODULE, "setPermission", "0").resolved).get("permission_state"));
    }

    @Test
    public void requestPermissionIsAnsweredOnceWithTheUsersChoice() {
        HippyBridge.Answer microphone = bridge.call(MODULE, "requestPermission", 0);
        // The request is posted, so the looper is settled before checking which permission the
        // game asked for.
        TestSupport.settle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(microphone.resolved.isEmpty());
        // Here the result is passed with request code 100, and the answer is a bare number, 0 for
        // denied.
        XYEnterManager.onRequestPermissionsResult(100,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList(0), microphone.resolved);

        HippyBridge.Answer storage = bridge.call(MODULE, "requestPermission", 1);
        TestSupport.settle();
        XYEnterManager.onRequestPermissionsResult(100,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList(1), storage.resolved);

        // With only the Application as the current context, requestPermission resolves 0 at once
        // instead of asking.
        GRobotApplication.getInstance().setCurrContext(game.getApplication());
        assertEquals(Collections.singletonList(0), bridge.call(MODULE, "requestPermission", 1).resolved);
    }

    @Test
    public void aSecondShowMainViewKeepsOneViewWhoseModulesTheGameReaches() {
        XYEnterManager.showMainView("{\"gameId\":\"g1\",\"openId\":\"o1\"}");
        // Waits until the engine has been replaced, which shows up as a bridge different from the
        // one captured in setUp.
        TestSupport.waitFor(() -> EnterManager.mEngine != null && EnterManager.mEngine.bridge != bridge);
        ViewGroup content = game.findViewById(android.R.id.content);
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Counts the content children tagged NB_VIEW_TAG; exactly one must remain after the
            // second show.
            shown += EnterManager.NB_VIEW_TAG.equals(content.getChildAt(i).getTag()) ? 1 : 0;
        }
        assertEquals(1, shown);

        // The call goes through the new engine's bridge, so a granted result must reach that
        // engine's module.
        HippyBridge.Answer granted = EnterManager.mEngine.bridge.call(MODULE, "setPermission", "1");
        XYEnterManager.onRequestPermissionsResult(XYPermissionModule.PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, only(granted.resolved).get("permission_state"));
    }

    @Test
    public void getAllPermissionListsTheManifestsPermissions() {
        // The map under "permission" must hold exactly these three manifest permissions, each
        // mapped to an Integer.
        HippyMap all = (HippyMap) only(bridge.call(MODULE, "getAllPermission").resolved).get("permission");
        assertEquals(3, all.size());
        for (String permission : new String[]{Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            assertTrue(permission, all.get(permission) instanceof Integer);
        }
    }
}
