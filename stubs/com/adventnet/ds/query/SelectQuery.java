// Stand-in for the maker's query API (com.adventnet.ds.query): a SELECT built from tables, joins, criteria, sorts and groups.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    List getSelectColumns();

    void addJoin(Join join);

    List getJoins();

    List getTableList();

    void addSortColumn(SortColumn sortColumn);

    List getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    void setGroupByClause(GroupByClause groupByClause);

    void addGroupByColumn(Column column);

    List getGroupByColumns();

    Object clone();
}
