/*
 * Drives the SDK's entry points from a game Activity that TestSupport makes. It covers showing and
 * closing the main view, the JsCommonModule calls the JS package would make through HippyBridge,
 * and DrawableTarget's image loading. The tests assert on EnterManager.mEngine, on the values each
 * call's Answer was resolved with, and on the messages UnityPlayer records. PackServer counts the
 * requests made to each path.
 */
package com.tencent.up.nbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tencent.grobot.TestSupport;
import com.tencent.grobot.XYEnterManager;
import com.tencent.mtt.hippy.HippyBridge;
import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.utils.ContextHolder;
import com.tencent.up.nb.common.DeviceUtils;
import com.tencent.up.nb.image.DrawableTarget;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EnterManagerTest {
    private TestSupport.PackServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.PackServer().start();
        activity = TestSupport.gameActivity();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.reset();
    }

    private static HippyBridge showMainView() {
        // Both ids are read back later from getParameters.
        return TestSupport.showMainView("{\"gameId\":\"g1\",\"openId\":\"o1\"}");
    }

    @Test
    public void showMainViewShowsTheBuiltInPackageAndCloseTakesItAway() {
        showMainView();
        // mEngine is the static engine field, and its bundle is the in-use script, here the
        // built-in one.
        assertTrue(EnterManager.mEngine.bundle.contains("builtin"));
        // Showing the view is expected to query that path exactly once.
        assertEquals(1, server.count("/native/pack/nburl"));

        XYEnterManager.closeMainView();
        // Closing finishes later, so the test waits for isShowMainView to turn false before it
        // expects mEngine to be null.
        TestSupport.waitFor(() -> !XYEnterManager.isShowMainView());
        assertNull(EnterManager.mEngine);
        // Element 1 of each UnityPlayer message holds the name compared here, and OnGRobotClose
        // must be the last one sent.
        assertEquals("OnGRobotClose", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1]);
    }

    @Test
    public void commonModuleAnswersTheJsPackage() throws Exception {
        HippyBridge bridge = showMainView();

        // The first resolved value is a HippyMap whose parameters entry holds the JSON given to
        // showMainView.
        HippyMap parameters = (HippyMap) bridge.call("JsCommonModule", "getParameters").resolved.get(0);
        JSONObject json = new JSONObject(parameters.getString("parameters"));
        assertEquals("g1", json.getString("gameId"));
        assertEquals("o1", json.getString("openId"));

        assertEquals(DeviceUtils.verName, bridge.call("JsCommonModule", "getNativeVersion").resolved.get(0));

        List<String> urls = new ArrayList<>();
        // urls::add receives each URL that callNativeAction forwards.
        XYEnterManager.setURLCallback(urls::add);
        bridge.call("JsCommonModule", "callNativeAction", "grobot://open?page=1");
        // Waits for the OnUrlCallback message to Unity, then expects the callback to have got the
        // same URL.
        TestSupport.waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("OnUrlCallback")));
        assertEquals("grobot://open?page=1", urls.get(0));
    }

    /** Keeps the drawable an image request delivered, or the source of a failed one. */
    private static final class ImageResult implements HippyImageLoader.Callback {
        /**
         * An AtomicReference makes a value set by the loader visible to the test thread polling in
         * waitFor.
         */
        final AtomicReference<Object> got = new AtomicReference<>();

        @Override
        public void onRequestSuccess(HippyDrawable drawable) {
            got.set(drawable);
        }

        @Override
        public void onRequestFail(Throwable cause, String source) {
            // A failure stores the source String and a success stores a HippyDrawable, so the test
            // tells them apart by type.
            got.set(source);
        }
    }

    @Test
    public void drawableTargetDeliversLocalImagesAndReportsMissingOnes() throws Exception {
        // Done by hand, as the HippyEngine constructor would do it, because no engine is made in
        // this test.
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes an 8x6 PNG so the loader has a real image file to decode.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageResult image = new ImageResult();
        new DrawableTarget().fetchImage(png.getAbsolutePath(), image, null);
        TestSupport.waitFor(() -> image.got.get() != null);
        assertNotNull(((HippyDrawable) image.got.get()).getBitmap());

        ImageResult missing = new ImageResult();
        String none = new File(png.getParent(), "none.png").getAbsolutePath();
        new DrawableTarget().fetchImage(none, missing, null);
        TestSupport.waitFor(() -> missing.got.get() != null);
        // For a missing file, the failure's source is the absolute path that was requested.
        assertEquals(none, missing.got.get());
    }
}
