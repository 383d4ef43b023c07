// Stand-in for the maker's query API (com.adventnet.ds.query): a join between two tables (by column pairs or by a Criteria).
package com.adventnet.ds.query;

public class Join implements Cloneable, java.io.Serializable {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTableAlias;
    private final String referencedTableName;
    private final String referencedTableAlias;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns,
                baseTable.getTableAlias(), referencedTable.getTableAlias(), joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this.referencedTableName = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.criteria = null;
        this.joinType = joinType;
    }

    /** Joins on a Criteria, written with the table aliases. */
    public Join(String baseTable, String baseTableAlias, String referencedTable, String referencedTableAlias,
            Criteria criteria, int joinType) {
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableName = referencedTable;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.baseColumns = new String[0];
        this.referencedColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getReferencedTableAlias() {
        return referencedTableAlias;
    }

    public Table getReferencedTable() {
        return new Table(referencedTableName, referencedTableAlias);
    }

    public String[] getBaseColumns() {
        return baseColumns;
    }

    public String[] getReferencedColumns() {
        return referencedColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public String toString() {
        return baseTableAlias + (joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ") + referencedTableAlias; // No I18N
    }
}
