// Stand-in for the maker's query API (com.adventnet.ds.query): the SelectQuery of one base table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private ArrayList<Table> tables = new ArrayList<>();
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private ArrayList<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        tables.add(baseTable);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    public List getJoins() {
        return joins;
    }

    /** The base table first, then the referenced table of each join. */
    public List getTableList() {
        return tables;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        groupByColumns = new ArrayList<>(groupByClause.getGroupByColumns());
    }

    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    public List getGroupByColumns() {
        return groupByColumns;
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.tables = new ArrayList<>(tables);
            copy.selectColumns = new ArrayList<>(selectColumns);
            copy.joins = new ArrayList<>(joins);
            copy.sortColumns = new ArrayList<>(sortColumns);
            copy.groupByColumns = new ArrayList<>(groupByColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "SelectQuery " + tables + " columns " + selectColumns + " criteria " + criteria; // No I18N
    }
}
