// Stand-in for the maker's persistence cache (com.adventnet.persistence.cache): entries in memory, each tied to its tables.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepositoryImpl implements CacheRepository {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    /** Lower-case table name -> keys of the entries tied to it. */
    private final Map<String, List<String>> keysByTable = new ConcurrentHashMap<>();

    public void addToCache(String key, Object value, List tableNames) {
        if (key == null || value == null) {
            return;
        }
        values.put(key, value);
        if (tableNames != null) {
            for (Object t : tableNames) {
                List<String> keys = keysByTable.computeIfAbsent(t.toString().toLowerCase(), k -> new ArrayList<>());
                synchronized (keys) {
                    keys.add(key);
                }
            }
        }
    }

    public Object getFromCache(String key) {
        return key == null ? null : values.get(key);
    }

    public Object getFromCache(String key, List tableNames, boolean clone) {
        Object value = getFromCache(key);
        return clone && value instanceof DataObject ? ((DataObject) value).clone() : value;
    }

    public void removeCachedData(List tableNames) {
        for (Object t : tableNames) {
            List<String> keys = keysByTable.remove(t.toString().toLowerCase());
            if (keys != null) {
                synchronized (keys) {
                    for (String key : keys) {
                        values.remove(key);
                    }
                }
            }
        }
    }
}
