/*
 * Checks which script NBLoader puts in the in-use folder when the query gets no answer. The
 * choices are the built-in package, a recorded NEW zip or a recorded OLD zip, and the current
 * files are kept when nothing newer passes. A package is faked by writing a zip into its cache
 * path and writing its keys into the SharedPreferences that FuncUtils gives. A zip whose recorded
 * md5 differs must be deleted, and its NEW keys must be cleared. Each load is expected to add one
 * load:true to the shared listener.
 */
package com.tencent.up.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.tencent.grobot.TestSupport;
import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.update.UpdateManager;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NBLoaderTest {
    /**
     * Collects events over every load in a test, so the final assertion counts one entry per load.
     */
    private final TestSupport.LoadEvents listener = new TestSupport.LoadEvents();
    private TestSupport.PackServer server;
    private NBLoader loader;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new TestSupport.PackServer().start();
        Application app = RuntimeEnvironment.getApplication();
        loader = NBLoader.getInstance(app);
        // Gives the loader the UpdateManager singleton as its delegate, the same wiring
        // UpdateManagerTest uses.
        loader.setUpdateManagerDelegate(UpdateManager.getInstance(app));
        prefs = FuncUtils.getSharedPreferences(app);
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.reset();
    }

    /** Loads (the server has no answer) and gives the script now in use. */
    private String load() throws Exception {
        // No wait follows the call, so the test relies on the in-use script being written when
        // loadByRequestUrl returns.
        loader.loadByRequestUrl("https://api.example/nb/query", listener);
        File script = new File(DownloadFileManager.getNBRealUseFilesDir(), "index.android.js");
        return new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
    }

    /** Records a package zip as a download leaves it, as NEW or OLD; a wrong md5 stands for a changed zip. */
    private File record(String which, String script, boolean md5Matches) throws Exception {
        // Both the cache folder and the zip name come from the md5 of the script text, so each
        // distinct script gets its own place.
        String urlMd5 = FuncUtils.getStringMD5(script);
        File zip = new File(DownloadFileManager.getNBCachePath(urlMd5), urlMd5 + ".zip");
        Files.write(zip.toPath(), TestSupport.packageZip(script));
        String key = "PREF_NB_" + which + "_";
        // A false md5Matches stores "changed" as ZIP_MD5 so it differs from the zip's real file
        // md5. commit writes synchronously, so the next load sees these keys.
        prefs.edit().putString(key + "URL_MD5", urlMd5).putString(key + "FILENAME", zip.getName())
                .putString(key + "ZIP_MD5", md5Matches ? FuncUtils.getFileMD5(zip.getPath()) : "changed")
                .putString(key + "UNZIP_MD5", "unzipped").commit();
        return zip;
    }

    @Test
    public void picksBuiltInThenTheNewerPackageThenKeepsTheCurrentOne() throws Exception {
        assertTrue(load().contains("builtin"));
        File newer = record("NEW", "newer", true);
        // A NEW zip whose md5 matches is unpacked, and the in-use script then equals its text
        // exactly.
        assertEquals("newer", load());
        // Deleting the zip after it was unpacked must not change the result, because the unpacked
        // files already in use are kept.
        newer.delete();
        assertEquals("newer", load());
        assertEquals(Arrays.asList("load:true", "load:true", "load:true"), listener.events);
    }

    @Test
    public void aZipWhoseMd5NoLongerMatchesIsDeletedAndTheNextSourceUsed() throws Exception {
        // The first load puts the built-in package in use before any package is recorded.
        load();
        File older = record("OLD", "older", true);
        File newer = record("NEW", "newer", false);
        // NEW fails its md5 check, so the loader falls back to OLD and deletes the NEW zip.
        assertEquals("older", load());
        assertFalse(newer.exists());
        // Each NEW key must read as empty. The default "?" would show if the key had been removed
        // instead of set to an empty value.
        for (String key : new String[]{"ZIP_MD5", "VERSION", "FILENAME", "URL_MD5", "UNZIP_MD5"}) {
            assertEquals(key, "", prefs.getString("PREF_NB_NEW_" + key, "?"));
        }

        // The files in use changed and nothing is newer: current, then the older zip (changed too), then built-in.
        Files.write(new File(DownloadFileManager.getNBRealUseFilesDir(), "extra.js").toPath(), new byte[]{1});
        prefs.edit().putString("PREF_NB_OLD_ZIP_MD5", "changed").commit();
        assertTrue(load().contains("builtin"));
        // The refused older zip is deleted as well, as the newer one was.
        assertFalse(older.exists());
        assertEquals(Arrays.asList("load:true", "load:true", "load:true"), listener.events);
    }
}
