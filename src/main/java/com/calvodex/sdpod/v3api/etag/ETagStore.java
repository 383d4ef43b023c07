/*
 * Keeps a process-wide concurrent map from "entity:id:operation" keys to the last ETag sent for
 * that key. Handlers put a tag on each read and clear all of a record's tags on each write, so
 * conditional requests are answered from memory.
 */
package com.calvodex.sdpod.v3api.etag;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ETags last sent for each record (and each convenience operation on it). A write to the
 * record forgets them, so a client's If-None-Match matches only while the record is unchanged.
 */
public class ETagStore
{
    private static final Map<String, String> TAGS = new ConcurrentHashMap<>();

    public static boolean isETagValid(Entity entity, Long entityId, String eTag)
    {
        return isETagValid(entity, entityId, null, eTag);
    }

    public static boolean isETagValid(Entity entity, Long entityId, String operationName, String eTag)
    {
        // A null tag never matches, and neither does a tag for a key that has nothing stored.
        return eTag != null && eTag.equals(TAGS.get(key(entity, entityId, operationName)));
    }

    public static void putETag(Entity entity, Long entityId, String operationName, String eTag)
    {
        TAGS.put(key(entity, entityId, operationName), eTag);
    }

    public static void removeETags(Entity entity, Long entityId)
    {
        // The trailing colon keeps record 5 from clearing the tags of record 51. The base tag,
        // which has an empty operation, goes together with every operation's tag.
        String prefix = entity.getName() + ":" + entityId + ":";
        TAGS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    private static String key(Entity entity, Long entityId, String operationName)
    {
        // A null operation becomes the empty string, so the key looks like "request:5:".
        return entity.getName() + ":" + entityId + ":" + (operationName == null ? "" : operationName);
    }
}
