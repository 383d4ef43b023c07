/*
 * Keeps bounded, access-ordered maps in the persistence cache repository, one per cache name,
 * created lazily on the first write and sized from a properties file that is loaded once. Writers
 * go through getLRUMap, which builds the map and registers it with the tables whose changes should
 * drop it. Readers only look the map up and answer null when it is absent. Per-helpdesk caches and
 * common caches live in different parts of SDPCacheRepositoryImpl, so a value is found only by the
 * getter that matches the adder used to store it.
 */
package com.calvodex.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;

/**
 * Least-recently-used caches: bounded maps, in access order, held in the cache repository under
 * the cache's name and dropped with their tables. The entries of a per-helpdesk cache are keyed
 * id_&lt;helpdesk&gt;; those of a common cache by the id alone. The bounds come from
 * conf/lru_cache.properties (the cache's name, "user" for per-user caches, "default").
 */
public class CommonCacheUtil {

    private static final Logger logger = Logger.getLogger(CommonCacheUtil.class.getName());

    /**
     * Loaded once and kept even when it is empty, so a missing or unreadable file is logged only
     * the first time, after which every cache uses the 1000 default.
     */
    private static Properties sizes = null;

    private static synchronized Properties getSizes() {
        if (sizes == null) {
            Properties props = new Properties();
            File file = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "lru_cache.properties"); // No I18N
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot read " + file, e);
            }
            sizes = props;
        }
        return sizes;
    }

    private static int getSize(String name) {
        // Lookup order is the cache's own key, then "default", then 1000; for example, with only
        // default=500 set, every name gives 500. A non-numeric value throws NumberFormatException.
        String size = getSizes().getProperty(name, getSizes().getProperty("default", "1000")); // No I18N
        return Integer.parseInt(size.trim());
    }

    /** The most entries the cache holds. */
    public static int getLRUCacheMaxSize(String cacheName) {
        return getSize(cacheName);
    }

    /** The most entries a cache of users (one entry a user) holds. */
    public static int getLRUCacheMaxSizeForUser() {
        return getSize("user"); // No I18N
    }

    private static Map newLRUMap(final int maxSize) {
        // Access order (true) moves each get or put to the tail, and removeEldestEntry drops the
        // head once a put pushes the size past maxSize. With maxSize 2, putting a and b, reading
        // a, then putting c evicts b. The synchronized wrapper lets threads share the map.
        return Collections.synchronizedMap(new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxSize;
            }
        });
    }

    private static Object entryKey(Object id) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // With helpdesk 3, id 42 becomes the key "42_3", so equal ids from different helpdesks do
        // not collide; a null helpdesk keeps the raw id as the key.
        return helpdeskId == null ? id : id + "_" + helpdeskId;
    }

    /** The number of entries, or null while the cache is not built. */
    public static Integer getLRUCacheSize(String cacheName) {
        Object cached = CacheManager.getCacheRepository().getFromCache(cacheName);
        return cached instanceof Map ? Integer.valueOf(((Map) cached).size()) : null;
    }

    /**
     * Synchronized so that two first writers cannot each build and register a map and lose the
     * other's entries.
     */
    private static synchronized Map getLRUMap(String cacheName, List tableNames, boolean common) {
        SDPCacheRepositoryImpl repository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        Object cached = common ? repository.getFromCommonCache(cacheName, tableNames, false) : repository.getFromCache(cacheName);
        if (!(cached instanceof Map)) {
            cached = newLRUMap(getLRUCacheMaxSize(cacheName));
            if (common) {
                repository.addToCommonCache(cacheName, cached, tableNames);
            } else {
                repository.addToCache(cacheName, cached, tableNames);
            }
        }
        return (Map) cached;
    }

    /** Caches the value under the id for the current helpdesk; the cache drops when one of the tables is written. */
    public static void addToLRUCache(String cacheName, Object id, Object value, List tableNames) {
        if (id != null && value != null) {
            getLRUMap(cacheName, tableNames, false).put(entryKey(id), value);
        }
    }

    public static Object getFromLRUCache(String cacheName, Object id) {
        Object cached = CacheManager.getCacheRepository().getFromCache(cacheName);
        return id != null && cached instanceof Map ? ((Map) cached).get(entryKey(id)) : null;
    }

    /** Caches the value under the id for every helpdesk. */
    public static void addToLRUCommonCache(String cacheName, Object id, Object value, List tableNames) {
        if (id != null && value != null) {
            getLRUMap(cacheName, tableNames, true).put(id, value);
        }
    }

    public static Object getFromLRUCommonCache(String cacheName, Object id) {
        Object cached = ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache(cacheName, null, false);
        return id != null && cached instanceof Map ? ((Map) cached).get(id) : null;
    }
}
