/*
 * Builds, once at class load, a read-only map from module name to a freshness period in seconds.
 * Each listed module gets one day (86400 seconds), a module that is not listed has no entry, and
 * any attempt to change the map throws UnsupportedOperationException.
 */
package com.calvodex.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * How long browsers may keep the media (photos) of a module: module name to the seconds a
 * fetched copy stays fresh. Requests for such media are answered "not modified" when the copy is
 * still current.
 */
public class MediaCacheConfig {

    private static final long ONE_DAY = 24 * 60 * 60L;

    public static final Map<String, Long> MODULE_VS_CONFIG;

    static {
        Map<String, Long> config = new HashMap<>();
        config.put("users", ONE_DAY); // No I18N
        config.put("technicians", ONE_DAY); // No I18N
        config.put("requesters", ONE_DAY); // No I18N
        MODULE_VS_CONFIG = Collections.unmodifiableMap(config);
    }
}
