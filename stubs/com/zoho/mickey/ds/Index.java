// Stand-in for the maker's record store (com.zoho.mickey.ds): an index on one column.
package com.zoho.mickey.ds;

public class Index {

    final String column;

    Index(String column) {
        this.column = column;
    }
}
