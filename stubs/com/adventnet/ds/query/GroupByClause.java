// Stand-in for the maker's query API (com.adventnet.ds.query): the GROUP BY columns of a query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements java.io.Serializable {

    private final List groupByColumns;

    public GroupByClause(List groupByColumns) {
        this.groupByColumns = new ArrayList(groupByColumns);
    }

    public List getGroupByColumns() {
        return groupByColumns;
    }
}
