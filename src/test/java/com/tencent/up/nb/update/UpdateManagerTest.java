/*
 * Checks the update path. The loader queries a local PackServer, and UpdateManager takes the
 * package data from the answer's data, its result or a redirect's query. It then downloads the
 * zip, checks its md5 and puts it in use. Each case waits for a number of listener events, because
 * the outcome arrives later, and then inspects the in-use script and the NEW keys in
 * SharedPreferences. A successful update gives two load:true events, while a refused or failed
 * download gives load:true, load:false, download:false.
 */
package com.tencent.up.nb.update;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.tencent.grobot.TestSupport;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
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
public class UpdateManagerTest {
    private static final String QUERY = "https://api.example/nb/query";
    private final TestSupport.LoadEvents listener = new TestSupport.LoadEvents();
    /**
     * Alias of the listener's list, read directly by the lambdas and assertions.
     */
    private final List<String> events = listener.events;
    private TestSupport.PackServer server;
    private NBLoader loader;
    private UpdateManager updateManager;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.PackServer().start();
        Application app = RuntimeEnvironment.getApplication();
        loader = NBLoader.getInstance(app);
        updateManager = UpdateManager.getInstance(app);
        loader.setUpdateManagerDelegate(updateManager);
        prefs = FuncUtils.getSharedPreferences(app);
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.reset();
    }

    /** Serves a zip holding script and gives the package's data pointing at it. */
    private JSONObject pack(String script, String md5) throws Exception {
        // The zip is served at /<script>.zip, so each test's package has its own path on the
        // server.
        byte[] zip = TestSupport.packageZip(script);
        server.respond("/" + script + ".zip", 200, zip, null);
        String real = TestSupport.md5(zip);
        // pack_md5 is the zip's real md5 unless one is given, which lets a test announce a wrong
        // one. version_no is always 5.
        return new JSONObject().put("sdkType", "1").put("url", server.base() + "/" + script + ".zip")
                .put("pack_md5", md5 == null ? real : md5).put("version_no", "5");
    }

    private void load(int eventsAfter) {
        // Set before each load in this helper. The H5 case calls the loader directly without it.
        updateManager.setNeedDownloadResult(true);
        loader.loadByRequestUrl(QUERY, listener);
        // Waits until at least eventsAfter events arrived. That is 2 for the two load:true of a
        // successful update, and 3 when load:false and download:false follow.
        TestSupport.waitFor(() -> events.size() >= eventsAfter);
    }

    private static String script() throws Exception {
        File script = new File(DownloadFileManager.getNBRealUseFilesDir(), "index.android.js");
        return new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sdkType1InDataDownloadsThePackage() throws Exception {
        JSONObject pack = pack("data", null);
        // The package JSON is nested under data as a string, not as an object.
        server.respond("/nb/query", new JSONObject().put("data", pack.toString()).toString());
        load(2);
        assertEquals(Arrays.asList("load:true", "load:true"), events);
        assertEquals("data", script());
        // The stored NEW zip md5 and version must match what the query announced.
        assertEquals(Arrays.asList(pack.getString("pack_md5"), "5"),
                Arrays.asList(prefs.getString("PREF_NB_NEW_ZIP_MD5", ""), prefs.getString("PREF_NB_NEW_VERSION", "")));
    }

    @Test
    public void aZipWithAnotherMd5IsRefused() throws Exception {
        // The announced md5 is that of an empty string, which differs from the served zip's real
        // md5.
        server.respond("/nb/query", new JSONObject().put("data", pack("bad", FuncUtils.getStringMD5("")).toString()).toString());
        load(3);
        assertEquals(Arrays.asList("load:true", "load:false", "download:false"), events);
        // Nothing is stored for a refused package.
        assertEquals("", prefs.getString("PREF_NB_NEW_ZIP_MD5", ""));
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        JSONObject pack = pack("gone", null);
        // pack already registered a 200 answer for /gone.zip. The test relies on this later answer
        // replacing it, so the download gets a 404.
        server.respond("/gone.zip", 404, new byte[0], null);
        server.respond("/nb/query", new JSONObject().put("data", pack.toString()).toString());
        load(3);
        assertEquals(Arrays.asList("load:true", "load:false", "download:false"), events);
    }

    @Test
    public void anotherSdkTypeInResultSetsTheH5Url() throws Exception {
        // result holds sdkType 2 instead of a package, so only the H5 url is expected and no
        // download is awaited.
        server.respond("/nb/query", new JSONObject().put("result",
                "{\"sdkType\":\"2\",\"url\":\"https://h5.example/page\"}").toString());
        loader.loadByRequestUrl(QUERY, listener);
        // Waits on the url rather than on an event count, because this case is seen through
        // ParamManager.
        TestSupport.waitFor(() -> ParamManager.getH5Url() != null);
        assertEquals("https://h5.example/page", ParamManager.getH5Url());
    }

    @Test
    public void aRedirectsLocationQueryCarriesThePackage() throws Exception {
        JSONObject pack = pack("moved", null);
        // The query answers 302 with no body. Its Location query string carries sdkType, the
        // url-encoded zip url, pack_md5 and version_no 6.
        server.respond("/nb/query", 302, new byte[0], "https://h5.example/x?sdkType=1&url="
                + URLEncoder.encode(pack.getString("url"), "UTF-8") + "&pack_md5=" + pack.getString("pack_md5")
                + "&version_no=6");
        load(2);
        assertEquals("moved", script());
        // A stored version of 6 rather than pack's 5 shows the package data came from the Location
        // query.
        assertEquals("6", prefs.getString("PREF_NB_NEW_VERSION", ""));
    }
}
