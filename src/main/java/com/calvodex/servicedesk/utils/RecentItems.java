/*
 * Holds one user's recent-items map together with the flags a periodic flush needs: dirty for
 * unsaved changes, locked while the map is in use, and a count of idle flushes. The fields are
 * volatile and the map is synchronized, so the flushing thread and request threads see each
 * other's updates. Callers set, clear and reset these flags themselves.
 */
package com.calvodex.servicedesk.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's recently visited items, kept in memory (item key to its details) and written to the
 * RecentItems table by a periodic flush when they changed. A list the flush skipped many times in
 * a row (the user stopped visiting items) is dropped from memory.
 */
public class RecentItems {

    /** Flushes without a change after which the list is dropped from memory. */
    public static final int MAX_SKIPPED_SCHEDULES = 10;

    private final Map riMap = Collections.synchronizedMap(new LinkedHashMap());
    private volatile boolean dirty = false;
    private volatile boolean locked = false;
    private volatile int skippedSchedules = 0;

    public Map getRIMap() {
        return riMap;
    }

    public boolean isDirtyMap() {
        return dirty;
    }

    public void setMapasDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLock(boolean locked) {
        this.locked = locked;
    }

    public void incrementSkippedSchedules() {
        skippedSchedules++;
    }

    public void resetSkippedSchedules() {
        skippedSchedules = 0;
    }

    public boolean isMarkedForRemoval() {
        // Example: after 10 increments with no reset in between, the list counts as ready for
        // removal.
        return skippedSchedules >= MAX_SKIPPED_SCHEDULES;
    }
}
