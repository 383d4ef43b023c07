// Stand-in for the maker's query API (com.adventnet.ds.query): rows from a 1-based start; a count of 0 or less means all.
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {

    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }
}
