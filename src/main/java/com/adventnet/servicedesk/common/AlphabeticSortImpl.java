/*
 * Null is compared as an empty string, so null and "" are equal and both sort before any non-empty
 * text.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Alphabetical order of the values' text, ignoring case (names that differ only in case compare
 * equal).
 */
public class AlphabeticSortImpl implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
        String s1 = o1 == null ? "" : o1.toString();
        String s2 = o2 == null ? "" : o2.toString();
        return s1.compareToIgnoreCase(s2);
    }
}
