/*
 * Runs PackManager as NBLoader's update delegate against the local pack server. The v2 endpoint
 * /native/pack/nburl names a zip, its MD5 and a forced flag. The zip is downloaded, checked
 * against that MD5 and unzipped into a cache keyed by the URL's MD5. Its index.android.js becomes
 * the script in the real-use folder. Preferences under PREF_NB_ record NEW_ details, and the
 * previous NEW_ details move to OLD_ on the next update. The listener logs each outcome as
 * "load:<bool>" or "download:<bool>" in one list that grows across loads within a test.
 */
package com.tencent.grobot.nb.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.TestSupport;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackManagerTest {
    private final TestSupport.LoadEvents listener = new TestSupport.LoadEvents();
    private final List<String> events = listener.events;
    private TestSupport.PackServer server;
    private NBLoader loader;
    private PackManager packManager;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.PackServer().start();
        Application app = RuntimeEnvironment.getApplication();
        GRobotApplication.getInstance().setRootContext(app);
        loader = NBLoader.getInstance(app);
        // Built for gameId g1 and openId o1, and installed as the loader's delegate on the next
        // line.
        packManager = new PackManager("g1", "o1", false);
        loader.setUpdateManagerDelegate(packManager);
        prefs = FuncUtils.getSharedPreferences(app);
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.reset();
    }

    /** Loads as the game does, asking for the download's result (as when no built-in package is found). */
    private void load(int eventsAfter) {
        // eventsAfter is a running total, because events is never cleared within a test. A second
        // load therefore waits for 4, not 2.
        packManager.setNeedDownloadResult(true);
        loader.loadByRequestUrl("https://api.example/native/pack/url", listener);
        TestSupport.waitFor(() -> events.size() >= eventsAfter);
    }

    private String pref(String key) {
        // An empty string means the key was never written.
        return prefs.getString("PREF_NB_" + key, "");
    }

    private static String script() throws Exception {
        File script = new File(DownloadFileManager.getNBRealUseFilesDir(), "index.android.js");
        return new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aV2AnswerIsDownloadedCheckedUnzippedAndRecordedAsNewThenOld() throws Exception {
        byte[] first = TestSupport.packageZip("first");
        // serveV2 returns the zip URL, whose MD5 names both the cache folder and the recorded file
        // name. The final "0" is the server's forced flag.
        String urlMd5 = FuncUtils.getStringMD5(server.serveV2("g1", "/a.zip", first, TestSupport.md5(first), "0"));
        load(2);
        // A good download gives two successful loads and leaves the new package's script in place.
        assertEquals(Arrays.asList("load:true", "load:true"), events);
        assertEquals("first", script());
        String cache = DownloadFileManager.getNBCachePath(urlMd5);
        assertTrue(new File(cache, "index.android.js").exists());
        // NEW_ holds the zip MD5, the URL MD5, that MD5 plus ".zip", version "2" and the MD5 of
        // the unzipped cache folder.
        assertEquals(Arrays.asList(TestSupport.md5(first), urlMd5, urlMd5 + ".zip", "2", FuncUtils.getUnzipFilesMD5(cache)),
                Arrays.asList(pref("NEW_ZIP_MD5"), pref("NEW_URL_MD5"), pref("NEW_FILENAME"), pref("NEW_VERSION"),
                        pref("NEW_UNZIP_MD5")));

        byte[] second = TestSupport.packageZip("second");
        server.serveV2("g1", "/b.zip", second, TestSupport.md5(second), "0");
        load(4);
        assertEquals("second", script());
        // After the second update, the first package's details sit under OLD_ and NEW_ holds the
        // second zip's MD5.
        assertEquals(Arrays.asList(TestSupport.md5(first), urlMd5, urlMd5 + ".zip", "2"),
                Arrays.asList(pref("OLD_ZIP_MD5"), pref("OLD_URL_MD5"), pref("OLD_FILENAME"), pref("OLD_VERSION")));
        assertEquals(TestSupport.md5(second), pref("NEW_ZIP_MD5"));
        // /a.zip was fetched only once across both loads.
        assertEquals(1, server.count("/a.zip"));
    }

    @Test
    public void aZipWithAnotherMd5IsRefused() throws Exception {
        // The declared MD5 is that of an empty array, so it cannot match the zip.
        server.serveV2("g1", "/a.zip", TestSupport.packageZip("bad"), TestSupport.md5(new byte[0]), "0");
        load(3);
        // The mismatch is reported as a failed load and a failed download. Nothing is recorded,
        // and the built-in script stays.
        assertEquals(Arrays.asList("load:true", "load:false", "download:false"), events);
        assertEquals(1, server.count("/a.zip"));
        assertEquals("", pref("NEW_ZIP_MD5"));
        assertTrue(script().contains("builtin"));
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        server.serveV2("g1", "/a.zip", TestSupport.packageZip("gone"), TestSupport.md5(new byte[0]), "0");
        // A 404 for the zip ends with the same events as an MD5 mismatch.
        server.respond("/a.zip", 404, new byte[0], null);
        load(3);
        assertEquals(Arrays.asList("load:true", "load:false", "download:false"), events);
    }

    @Test
    public void aV2ErrorFallsBackToV1() throws Exception {
        byte[] zip = TestSupport.packageZip("v1");
        server.respond("/v1.zip", 200, zip, null);
        // A v2 errCode of 1 makes the manager ask /native/pack/url. Its data object carries the
        // URL, pack_md5 and version_no used on the next lines.
        server.respond("/native/pack/nburl", "{\"errCode\":1}");
        server.respond("/native/pack/url", new JSONObject().put("data", new JSONObject().put("sdkType", "1")
                .put("url", server.base() + "/v1.zip").put("pack_md5", TestSupport.md5(zip)).put("version_no", "7")
                .toString()).toString());
        load(2);
        assertEquals(1, server.count("/native/pack/url"));
        assertEquals("v1", script());
        assertEquals("7", pref("NEW_VERSION"));
    }

    @Test
    public void withForcedOffOnlyTheServersForcedFlagStartsADownload() throws Exception {
        // With forced off, a server flag of "0" still brings the nburl query but no zip fetch.
        // Settling makes sure no late download slips in.
        packManager.setForced(false);
        byte[] zip = TestSupport.packageZip("forced");
        server.serveV2("g1", "/a.zip", zip, TestSupport.md5(zip), "0");
        load(1);
        TestSupport.waitFor(() -> server.count("/native/pack/nburl") == 1);
        TestSupport.settle();
        assertEquals(0, server.count("/a.zip"));

        // The same zip with a forced flag of "1" is downloaded; two more events bring the total to
        // 3.
        server.serveV2("g1", "/a.zip", zip, TestSupport.md5(zip), "1");
        load(3);
        assertEquals("forced", script());
    }

    @Test
    public void loadByDownloadUrlDownloadsThePackageItsQueryNames() throws Exception {
        byte[] zip = TestSupport.packageZip("direct");
        server.respond("/d.zip", 200, zip, null);
        packManager.setNeedDownloadResult(true);
        loader.loadByDownloadUrl("nb://pack?sdkType=1&url=" + URLEncoder.encode(server.base() + "/d.zip", "UTF-8")
                + "&pack_md5=" + TestSupport.md5(zip) + "&version_no=9", listener);
        TestSupport.waitFor(() -> events.size() == 1);
        assertEquals("direct", script());
        assertEquals("9", pref("NEW_VERSION"));
    }
}
