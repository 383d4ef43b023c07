/*
 * Wraps a single CacheRepositoryImpl and keeps entries apart by prefixing their keys. Ordinary
 * entries get the thread's helpdesk id and a colon; shared entries get "common:". Reads try the
 * helpdesk key before the common key, while table-based invalidation passes straight to the
 * wrapped store.
 */
package com.calvodex.mdh;

import java.util.List;

import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;

/**
 * The product's cache repository (named in the persistence settings): each helpdesk keeps its
 * own entries, and common entries serve every helpdesk. A read looks at the current helpdesk's
 * entries first, then at the common ones. Entries drop when one of their tables is written.
 */
public class SDPCacheRepositoryImpl implements CacheRepository {

    private final CacheRepository entries = new CacheRepositoryImpl();

    private static String helpdeskKey(String key) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // Without a helpdesk on the thread the key stays unprefixed, so all threads lacking a
        // helpdesk share those entries. With helpdesk 7, key "x" becomes "7:x".
        return helpdeskId == null || key == null ? key : helpdeskId + ":" + key;
    }

    private static String commonKey(String key) {
        return key == null ? null : "common:" + key; // No I18N
    }

    public void addToCache(String key, Object value, List tableNames) {
        entries.addToCache(helpdeskKey(key), value, tableNames);
    }

    public Object getFromCache(String key) {
        Object value = entries.getFromCache(helpdeskKey(key));
        // A null result counts as a miss, so the common value is returned whenever the helpdesk
        // entry is absent.
        return value != null ? value : entries.getFromCache(commonKey(key));
    }

    public Object getFromCache(String key, List tableNames, boolean clone) {
        Object value = entries.getFromCache(helpdeskKey(key), tableNames, clone);
        return value != null ? value : entries.getFromCache(commonKey(key), tableNames, clone);
    }

    public void removeCachedData(List tableNames) {
        // Invalidation is not limited to one helpdesk: all prefixes live in the same wrapped
        // store, so any entry tied to the tables can be dropped.
        entries.removeCachedData(tableNames);
    }

    /** Caches the value for every helpdesk. */
    public void addToCommonCache(String key, Object value, List tableNames) {
        entries.addToCache(commonKey(key), value, tableNames);
    }

    public Object getFromCommonCache(String key, List tableNames, boolean clone) {
        // Reads only the common key, never the helpdesk one.
        return entries.getFromCache(commonKey(key), tableNames, clone);
    }
}
