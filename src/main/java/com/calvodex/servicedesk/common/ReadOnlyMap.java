package com.calvodex.servicedesk.common;

import java.util.AbstractMap;

/**
 * A map its holders can read but not change.
 */
public abstract class ReadOnlyMap<K, V> extends AbstractMap<K, V> {
}
