/*
 * Test helpers that reset the SDK's static state, drive the Robolectric main looper, and run a
 * local HTTP server that the SDK's requests are sent to. reset clears every singleton and static
 * these tests touch, including the nb.server property, so setUp and tearDown both start clean.
 * PackServer.start points nb.server at its own base URL, so URLRequester talks to it. respond
 * fills a path-to-answer map that the handler reads on each request. waitFor keeps idling the main
 * looper so that posted callbacks such as startEngine actually run while background work finishes.
 */
package com.tencent.grobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.nb.modules.XYVoiceModule;
import com.tencent.mtt.hippy.HippyBridge;
import com.tencent.up.nb.ILoadListener;
import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.update.UpdateManager;
import com.tencent.up.nb.update.download.DownloadManager;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.update.download.util.GlobalUtil;
import com.tencent.up.nb.update.request.URLRequester;
import com.tencent.up.nbsdk.EnterManager;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared by the tests: resets the SDK's singletons, and serves packages on 127.0.0.1. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The SDK keeps its state in statics, which outlive a Robolectric test. */
    public static void reset() {
        // Each line only drops a reference or restores a default value, so the order of these
        // lines does not matter.
        NBApplication.instance = null;
        NBLoader.sInstance = null;
        NBLoader.context = null;
        NBLoader.mNBListener = null;
        UpdateManager.mUpdateManager = null;
        DownloadManager.sInstance = null;
        GlobalUtil.sInstance = null;
        DownloadFileManager.sPatitionId = "default";
        ParamManager.moduleName = "";
        ParamManager.allParam = null;
        ParamManager.h5Url = null;
        ParamManager.NBUrl = null;
        EnterManager.mActivity = null;
        EnterManager.mViewContext = null;
        EnterManager.mEngine = null;
        EnterManager.mShowRequested = false;
        EnterManager.mExtPackages = new ArrayList<>();
        XYEnterManager.mActivity = null;
        XYEnterManager.mCallback = null;
        XYEnterManager.extPack = null;
        XYVoiceModule.isRecording = false;
        XYVoiceModule.shutdownGvoiceTimer();
        GRobotManager.onDestroy();
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
        // Without clearing this, a later test's requests would still go to a server that has
        // already been stopped.
        System.clearProperty(URLRequester.SERVER_PROPERTY);
    }

    /** The game's activity, with a content view, handed to the SDK as Unity does. */
    public static Activity gameActivity() {
        // setup() moves the activity through create, start and resume before it is returned.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        game.setContentView(new FrameLayout(game));
        UnityPlayer.currentActivity = game;
        return game;
    }

    /** The game's showMainView, run until the view is shown; gives the engine's bridge. */
    public static HippyBridge showMainView(String json) {
        XYEnterManager.showMainView(json);
        // Waits until XYEnterManager.isShowMainView() is true, then reads the bridge field of
        // EnterManager.mEngine.
        waitFor(XYEnterManager::isShowMainView);
        return EnterManager.mEngine.bridge;
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    public static void waitFor(BooleanSupplier condition) {
        // Fails the test after 10 seconds. Between checks it runs pending main-looper work and
        // sleeps 10 ms so other threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One final idle runs anything that was posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    public static void settle() {
        // Calls waitFor with a condition that depends only on time, so the looper is idled about
        // every 10 ms for 500 ms before the test asserts that nothing happened.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** An NBLoader listener that keeps "load:<success>" and "download:<success>" in order. */
    public static final class LoadEvents implements ILoadListener {
        /**
         * Thread-safe list, since callbacks may arrive on a thread other than the test thread.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onDownloadResult(boolean success) {
            events.add("download:" + success);
        }

        @Override
        public void onLoadResult(boolean success, boolean isNew) {
            events.add("load:" + success);
        }
    }

    /** The lower-case hex md5 of bytes, as the pack server gives it. */
    public static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two hex digits (for example 0x0a gives 0a), so the 16-byte digest
        // gives 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A package zip holding the bundle the engine reads. */
    public static byte[] packageZip(String script) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A single entry named index.android.js that holds the script as UTF-8.
            zip.putNextEntry(new ZipEntry("index.android.js"));
            zip.write(script.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * A pack server on 127.0.0.1: each path answers what respond gave it (404 otherwise) and
     * counts its requests. start() also points the SDK's server names at it.
     */
    public static final class PackServer {
        private final HttpServer server;
        private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
        public final List<String> requests = new CopyOnWriteArrayList<>();

        public PackServer() throws IOException {
            // Port 0 lets the system choose a free port; base() reads back the port that was
            // chosen.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The full URI, including the query, is recorded, but answers are looked up by
                // path only, so /a?md5=x is served by the answer for /a.
                requests.add(exchange.getRequestURI().toString());
                Object[] answer = answers.get(path);
                int status = answer == null ? 404 : (Integer) answer[0];
                byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
                if (answer != null && answer[2] != null) {
                    exchange.getResponseHeaders().add("Location", (String) answer[2]);
                }
                // A length of -1 tells HttpServer there is no body, which is how an empty answer
                // such as the 404 is sent.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }

        public PackServer start() {
            server.start();
            // From here on, URLRequester.resolve sends every request to this server's scheme, host
            // and port.
            System.setProperty(URLRequester.SERVER_PROPERTY, base());
            return this;
        }

        public void stop() {
            // Delay 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }

        public String base() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public void respond(String path, int status, byte[] body, String location) {
            answers.put(path, new Object[]{status, body, location});
        }

        public void respond(String path, String json) {
            respond(path, 200, json.getBytes(StandardCharsets.UTF_8), null);
        }

        public long count(String path) {
            // Matches by prefix on the full request strings, so count("/a") also counts /a?x=1 and
            // /ab.
            return requests.stream().filter(r -> r.startsWith(path)).count();
        }

        /** Serves zip at path and gives PackLoaderV2's answer pointing at it. */
        public String serveV2(String gameId, String path, byte[] zip, String md5, String forced) {
            respond(path, 200, zip, null);
            // The link carries md5 and forced as query parameters, for example base +
            // /p.zip?md5=abc&forced=1.
            String link = base() + path + "?md5=" + md5 + "&forced=" + forced;
            // The nburl answer puts the link in realLink; the JSON is built by plain
            // concatenation, so gameId and link must not contain quotes.
            respond("/native/pack/nburl", "{\"errCode\":0,\"data\":{\"appKey\":\"YOUR_APP_KEY\",\"gameId\":\""
                    + gameId + "\",\"system\":\"Android\",\"reqVersion\":\"2\",\"realLink\":\"" + link + "\"}}");
            return link;
        }
    }
}
