// Stand-in for the maker's record store (com.zoho.mickey.ds): index factory.
package com.zoho.mickey.ds;

public class Indexes {

    public static Index createNonUniqueIndex(String column) {
        return new Index(column);
    }
}
