/*
 * Drives XYEnterManager's static entry points the way a game would, against a local pack server
 * and a game activity supplied by TestSupport. One test feeds preLoad configs of growing
 * completeness and expects a loader with a PackManager delegate only once both gameId and openId
 * are present. The other test opens the main view in its own GRobotActivity and follows it until
 * closeMainView finishes it. Throughout, it checks the show and close messages sent to the game.
 */
package com.tencent.grobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.grobot.nb.pack.PackManager;
import com.tencent.up.nb.NBLoader;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XYEnterManagerTest {
    private TestSupport.PackServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // Static state is reset before the server starts and again in tearDown, so the null-loader
        // check below sees nothing left over from an earlier test.
        TestSupport.reset();
        server = new TestSupport.PackServer().start();
        game = TestSupport.gameActivity();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.reset();
    }

    private static String lastGameMessage() {
        // Each recorded game message is an array whose element 1 holds the method name. This takes
        // the newest one and throws if the game has been sent nothing.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1];
    }

    @Test
    public void preLoadNeedsGameIdAndOpenIdThenAsksThePackServer() {
        // An empty config and a config with a gameId but no openId must both leave the loader
        // uncreated.
        XYEnterManager.preLoad("");
        XYEnterManager.preLoad("{\"gameId\":\"g1\"}");
        assertNull(NBLoader.sInstance);

        XYEnterManager.preLoad("{\"gameId\":\"g1\",\"openId\":\"o1\"}");
        assertTrue(NBLoader.sInstance.getUpdateMangerDelegate() instanceof PackManager);
        // The pack request is sent asynchronously, so this polls until the server has seen exactly
        // one request carrying appKey, gameId and openId.
        TestSupport.waitFor(() -> server.count("/native/pack/nburl?appKey=YOUR_APP_KEY&gameId=g1&openId=o1") == 1);
        // Preloading alone does not count as showing the main view.
        assertFalse(XYEnterManager.isShowMainView());
    }

    @Test
    public void showMainViewInItsOwnActivityWhenAskedAndCloseFinishesIt() {
        XYEnterManager.showMainView("{\"gameId\":\"g1\",\"openId\":\"o1\",\"newActivity\":true}");
        // The start happens asynchronously; peek waits without consuming the intent, and the next
        // line then takes it.
        TestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GRobotActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric does not create started activities by itself, so the captured intent is
        // built into a GRobotActivity here.
        GRobotActivity robot = Robolectric.buildActivity(GRobotActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> robot.getWindow().getDecorView().findViewWithTag("NB_VIEW_TAG") != null);
        // The view is up in its own activity, yet isShowMainView still reports false.
        assertFalse(XYEnterManager.isShowMainView());
        assertEquals("OnGRobotShow", lastGameMessage());

        XYEnterManager.closeMainView();
        TestSupport.waitFor(robot::isFinishing);
        assertNull(robot.getWindow().getDecorView().findViewWithTag("NB_VIEW_TAG"));
        assertEquals("OnGRobotClose", lastGameMessage());
    }
}
