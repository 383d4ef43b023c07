/*
 * A HashMap whose add and removeKey simply call put and remove; it adds no locking of its own.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.HashMap;

/**
 * The map behind the per-user report properties ("&lt;userId&gt;_&lt;name&gt;" keys). Callers
 * synchronize on it.
 */
public class MyHashMap extends HashMap<Object, Object> {

    public void add(String key, Object value) {
        put(key, value);
    }

    public Object removeKey(Object key) {
        return remove(key);
    }
}
