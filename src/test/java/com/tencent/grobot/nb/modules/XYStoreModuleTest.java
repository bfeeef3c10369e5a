/*
 * Checks XYStoreModule's message storage through a bridge built straight from a HippyEngine with
 * XYExtendPackages, with no game activity involved. Messages are kept per account, set through
 * account(), and per group. Messages saved with one shared timestamp come back stamped one apart.
 * A load returns the newest rows below start, oldest first, and rejects with code "1" when it
 * finds none. delete drops only the current account's rows older than the given time, in every
 * group.
 */
package com.tencent.grobot.nb.modules;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.TestSupport;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.mtt.hippy.HippyBridge;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XYStoreModuleTest {
    private HippyBridge bridge;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The engine is built with the application context and a null third argument. Only its
        // bridge is kept.
        bridge = new HippyEngine(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new XYExtendPackages()), null).bridge;
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static void account(String openId) {
        // Re-initialises GRobotApplication with gameId "g" and the given openId, which switches
        // the account the store reads and writes.
        GRobotApplication.getInstance().init(RuntimeEnvironment.getApplication(),
                "{\"gameId\":\"g\",\"openId\":\"" + openId + "\"}");
    }

    /** Messages all stamped t, as the JS package sends them. */
    private static HippyArray messages(long t, String... values) {
        HippyArray array = new HippyArray();
        for (String value : values) {
            HippyMap map = new HippyMap();
            map.pushLong("timestamp", t);
            map.pushString("value", value);
            array.pushMap(map);
        }
        return array;
    }

    private void save(String group, long t, String... values) {
        bridge.call("XYStoreModule", "saveWithGroup", messages(t, values), group);
    }

    private List<String> load(String group, int size, long start) {
        return lines(bridge.call("XYStoreModule", "loadMsgWithGroup", size, group, start));
    }

    /** "timestamp value" per message, or "rejected <code>". */
    private static List<String> lines(HippyBridge.Answer answer) {
        List<String> got = new ArrayList<>();
        if (!answer.rejected.isEmpty()) {
            // Only the first rejection's code is reported, read as a string.
            got.add("rejected " + ((HippyMap) answer.rejected.get(0)).getString("code"));
            return got;
        }
        HippyArray array = (HippyArray) answer.resolved.get(0);
        for (int i = 0; i < array.size(); i++) {
            got.add(array.getMap(i).getLong("timestamp") + " " + array.getMap(i).getString("value"));
        }
        return got;
    }

    @Test
    public void saveThenLoadMsgGivesTheMessagesBackStampedApart() {
        account("acc1");
        // save without a group resolves a map with code "0".
        assertEquals("0", ((HippyMap) bridge.call("XYStoreModule", "save", messages(1000, "a", "b", "c"))
                .resolved.get(0)).getString("code"));
        // Saving an empty array still resolves once.
        assertEquals(1, bridge.call("XYStoreModule", "save", new HippyArray()).resolved.size());
        // A start of Long.MAX_VALUE puts no upper bound on the load. Messages all saved at 1000
        // come back as 1000, 1001 and 1002.
        assertEquals(asList("1000 a", "1001 b", "1002 c"),
                lines(bridge.call("XYStoreModule", "loadMsg", 10, Long.MAX_VALUE)));
    }

    @Test
    public void groupsAndAccountsStayApartAndAnEmptyStoreRejects() {
        account("acc1");
        save("default", 1000, "a");
        save("g2", 2000, "b");
        assertEquals(asList("1000 a"), load("default", 10, Long.MAX_VALUE));
        assertEquals(asList("2000 b"), load("g2", 10, Long.MAX_VALUE));

        account("acc2");
        // acc2 has saved nothing, so the same group rejects with code "1".
        assertEquals(asList("rejected 1"), load("default", 10, Long.MAX_VALUE));
    }

    @Test
    public void pagingByStartGivesTheNewestPageBelowStart() {
        account("acc1");
        save("default", 1000, "a", "b", "c");
        // Size 2 with no bound gives the two newest rows, b at 1001 and c at 1002, oldest first.
        // Start 1001 then excludes 1001 itself and leaves only a.
        assertEquals(asList("1001 b", "1002 c"), load("default", 2, Long.MAX_VALUE));
        assertEquals(asList("1000 a"), load("default", 2, 1001));
    }

    @Test
    public void deleteRemovesOnlyThatAccountsOlderRows() {
        // This openId has acc1 as a prefix; its rows must survive acc1's delete below.
        account("acc10");
        save("default", 1000, "x", "y");
        account("acc1");
        save("default", 1000, "a", "b", "c");
        save("g2", 1000, "d");

        // Rows below 1002 are removed: a at 1000 and b at 1001 in default, and d at 1000 in g2. c
        // at 1002 stays.
        assertEquals(1, bridge.call("XYStoreModule", "delete", 1002).resolved.size());

        assertEquals(asList("1002 c"), load("default", 10, Long.MAX_VALUE));
        // g2 is now empty for acc1, so the load rejects.
        assertEquals(asList("rejected 1"), load("g2", 10, Long.MAX_VALUE));
        account("acc10");
        // acc10's rows, stamped 1000 and 1001, are untouched.
        assertEquals(asList("1000 x", "1001 y"), load("default", 10, Long.MAX_VALUE));
    }
}
