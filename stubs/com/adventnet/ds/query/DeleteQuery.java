// Stand-in for the maker's query API (com.adventnet.ds.query): DELETE of one table's rows matching a Criteria.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {

    String getTableName();
}
