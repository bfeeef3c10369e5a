/*
 * Checks, under Robolectric, how NBApplication.dealParam turns a JSON parameter string into
 * DownloadFileManager.sPatitionId and the values ParamManager keeps.
 */
package com.tencent.up.nb;

import static org.junit.Assert.assertEquals;

import com.tencent.grobot.TestSupport;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NBApplicationTest {
    /**
     * Runs both before and after each test, so static state set by one test does not carry into
     * the next.
     */
    @Before
    @After
    public void reset() {
        TestSupport.reset();
    }

    @Test
    public void theLastPresentKeySetsThePartitionAndTheRawParametersAreKept() {
        NBApplication app = NBApplication.getInstance();
        // With moduleName and gcloudGameId both given, the expected partition is moduleName's m.
        app.dealParam("{\"moduleName\":\"m\",\"appKey\":\"k\",\"gameId\":\"g\",\"gcloudGameId\":\"c\"}");
        assertEquals("m", DownloadFileManager.sPatitionId);
        assertEquals("g", ParamManager.getGameId());
        // Only gcloudGameId is given here, so the partition becomes c; the explicit null openId
        // does not stop that.
        app.dealParam("{\"gcloudGameId\":\"c\",\"openId\":null}");
        assertEquals("c", DownloadFileManager.sPatitionId);
        // An empty gcloudGameId leaves the partition at c, so an empty value is treated as absent.
        app.dealParam("{\"gcloudGameId\":\"\"}");
        assertEquals("c", DownloadFileManager.sPatitionId);

        // Text that is not JSON changes no partition, yet getAllParam still gives the raw string
        // back.
        app.dealParam("{not json");
        assertEquals("c", DownloadFileManager.sPatitionId);
        assertEquals("{not json", ParamManager.getAllParam());
    }
}
