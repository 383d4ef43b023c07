/*
 * Null sorts before any value, and identical references compare equal; keys of different classes
 * fall back to text order, so Integer 10 and String "9" compare as "10" before "9".
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders keys of the same Comparable type by their natural order (ids numerically, names as
 * text); mixed or other keys are ordered by their text.
 */
public class CompareImpl implements Comparator<Object> {

    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null || o2 == null) {
            return o1 == null ? -1 : 1;
        }
        if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
            return ((Comparable<Object>) o1).compareTo(o2);
        }
        return o1.toString().compareTo(o2.toString());
    }
}
