// Stand-in for the maker's query API (com.adventnet.ds.query): comparator codes, as the callers use them.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** "*" is the wildcard; without one it is an equality. */
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    /** The text starts with the value; a backslash makes the next character plain. */
    int STARTS_WITH = 10;
}
