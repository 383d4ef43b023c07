// Stand-in for the maker's persistence cache (com.adventnet.persistence.cache): a cache whose entries can be tied to tables.
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {

    void addToCache(String key, Object value, List tableNames);

    Object getFromCache(String key);

    /** The entry, or a clone of it when asked (a DataObject is cloned so the cached one stays as it is). */
    Object getFromCache(String key, List tableNames, boolean clone);

    /** Drops every entry tied to any of the tables; DataAccess calls it for each table it writes. */
    void removeCachedData(List tableNames);
}
