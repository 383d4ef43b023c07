/*
 * Tests CacheUtil's static caches. Plain entries are tied to tables and dropped when one of those
 * tables is written. LRU entries are keyed by id and the helpdesk id held in MDHThreadLocal, so
 * the same id is kept separately per helpdesk. That helpdesk id is per-thread state, so every test
 * ends with it reset to 1.
 */
package com.adventnet.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job C1: values cached by key until their tables are written; the least-recently-used caches of each helpdesk. */
class CacheUtilTest {

    /**
     * A base-36 nano time keeps this run's cache names apart from entries left by earlier runs.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
    }

    @AfterEach
    void defaultHelpdesk() {
        // Resets the helpdesk even when the LRU test fails while it is set to 2.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @Test
    void cachedValueLastsUntilItsTableIsWritten() throws Exception {
        // A key with an id is stored as name plus "_" plus id, which is why the combined key below
        // reads the same entry.
        CacheUtil.addToCache("TEMPLATES_" + RUN, 7L, "kept", Arrays.asList("NotificationContent"));
        CacheUtil.addToCache("OTHER_" + RUN, "other", Arrays.asList("SMSGatewayService"));
        assertEquals("kept", CacheUtil.getFromCache("TEMPLATES_" + RUN, 7L));
        assertEquals("kept", CacheUtil.getFromCache("TEMPLATES_" + RUN + "_7"));
        assertNull(CacheUtil.getFromCache("TEMPLATES_" + RUN, 8L));

        Row template = new Row("NotificationContent");
        template.set("NOTIFICATIONTYPE", "Cache_Test_" + RUN);
        DataObject dobj = new WritableDataObject();
        dobj.addRow(template);
        // Adding a NotificationContent row drops entries tied to that table, while the entry tied
        // to SMSGatewayService stays.
        DataAccess.add(dobj);
        try {
            assertNull(CacheUtil.getFromCache("TEMPLATES_" + RUN, 7L));
            assertEquals("other", CacheUtil.getFromCache("OTHER_" + RUN));
        } finally {
            // Removes the added row even when an assertion fails.
            DataAccess.delete(template);
        }
    }

    @Test
    void lruCachesKeepEachHelpdesksEntriesWithinTheirBound() throws Exception {
        String cache = "LRU_" + RUN;
        CacheUtil.addToLRUCache(cache, 5L, "five", Arrays.asList("NotificationContent"));
        assertTrue(CacheUtil.checkLRUCacheContainsKey(cache, 5L));
        assertEquals("five", CacheUtil.getFromLRUCache(cache, 5L));
        // The map keys are the id and the helpdesk joined by "_", here "5_1".
        assertEquals("five", CacheUtil.getLRUCacheAsLinkedHashMap(cache).get("5_1"));
        // Another helpdesk sees none of them.
        MDHThreadLocal.setHelpdeskId(2L);
        assertFalse(CacheUtil.checkLRUCacheContainsKey(cache, 5L));
        assertNull(CacheUtil.getFromLRUCache(cache, 5L));
        // Helpdesk 2 gets its own entry under the same id without touching helpdesk 1's.
        CacheUtil.addToLRUCache(cache, 5L, "five of 2", Arrays.asList("NotificationContent"));
        assertEquals("five of 2", CacheUtil.getFromLRUCache(cache, 5L));
        MDHThreadLocal.setHelpdeskId(1L);
        assertEquals("five", CacheUtil.getFromLRUCache(cache, 5L));

        // Past the bound the least recently used entry goes.
        int bound = CacheUtil.getLRUCacheMaxSize(cache);
        // The cache already holds 5_1 and 5_2, so bound-1 more entries make bound+1. The oldest,
        // 5_2, is evicted, since 5_1 was read after 5_2 was added. With a bound of 100, ids 100 to
        // 198 are added.
        for (long id = 100; id < 100 + bound - 1; id++) {
            CacheUtil.addToLRUCache(cache, id, "v", Arrays.asList("NotificationContent"));
        }
        assertEquals(bound, CacheUtil.getLRUCacheSize(cache));
        // Reading 5_1 makes it the most recent, so the next insert evicts 100_1 instead.
        CacheUtil.getFromLRUCache(cache, 5L);
        CacheUtil.addToLRUCache(cache, 99L, "new", Arrays.asList("NotificationContent"));
        assertEquals(bound, CacheUtil.getLRUCacheSize(cache));
        assertTrue(CacheUtil.checkLRUCacheContainsKey(cache, 5L));
        assertFalse(CacheUtil.checkLRUCacheContainsKey(cache, 100L));
        LinkedHashMap copy = CacheUtil.getLRUCacheAsLinkedHashMap(cache);
        // The copy keeps access order, so the newest key sits last, at index bound-1.
        assertEquals("99_1", copy.keySet().toArray()[bound - 1]);

        assertTrue(CacheUtil.removeFromLRUCache(cache, 5L));
        assertNull(CacheUtil.getFromLRUCache(cache, 5L));
        // Removal returns true and shrinks the cache by one.
        assertEquals(bound - 1, CacheUtil.getLRUCacheSize(cache));
        // An unknown cache has no size and returns null rather than 0.
        assertNull(CacheUtil.getLRUCacheSize("NO_SUCH_CACHE_" + RUN));
        CacheUtil.addToCache("PLAIN_" + RUN, "text", null);
        // An LRU call on a plain cache's name throws.
        assertThrows(Exception.class, () -> CacheUtil.checkLRUCacheContainsKey("PLAIN_" + RUN, 1L));
    }
}
