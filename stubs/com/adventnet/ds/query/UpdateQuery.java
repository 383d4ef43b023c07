// Stand-in for the maker's query API (com.adventnet.ds.query): UPDATE of one table's rows matching a Criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();
}
