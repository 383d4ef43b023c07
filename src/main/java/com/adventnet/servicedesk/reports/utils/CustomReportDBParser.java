/*
 * Computes the ordered list of sub-module tables a module report must join. getJoinTables loads
 * the module's ReportSubModules rows, picks the base table, and collects the tables holding the
 * chosen columns. It then adds every table their join criteria lead through and orders them so
 * each comes after the alias it joins from. joinAlias reads that alias out of a row's CRITERIA
 * text, for both the closure step and the ordering step.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Works out which tables a report over a module must read: the module's base table and the
 * sub-module tables of the chosen columns, with every table their join criteria lead through.
 */
public class CustomReportDBParser {

    public CustomReportDBParser() {
    }

    /**
     * ReportSubModules rows: first the module's base table (ReportSubModule_Mapping.BASE_SMID),
     * then each table the columns need, every one after the table its CRITERIA ("a.x=b.y") joins
     * from. The rows carry TABLE_NAME, TABLE_ALIAS, CRITERIA, JOIN_TYPE, CUSTOM_CRITERIA,
     * ISMULTIVALUE and SUBMODULE_ID.
     */
    public Vector getJoinTables(Long moduleId, ArrayList columnIds) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules")); //No I18N
        sql.addSelectColumn(Column.getColumn("ReportSubModules", "*")); //No I18N
        sql.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0)); //No I18N
        // Sorting by SUBMODULE_ID makes the fallback base the lowest id and fixes the order in
        // which rows are scanned.
        sql.addSortColumn(new SortColumn("ReportSubModules", "SUBMODULE_ID", true)); //No I18N
        DataObject subModules = DataAccessUtil.getInstance().get(sql);
        if (!subModules.containsTable("ReportSubModules")) { //No I18N
            throw new Exception("No tables defined for report module " + moduleId); //No I18N
        }
        LinkedHashMap<Long, Row> byId = new LinkedHashMap<>();
        LinkedHashMap<String, Row> byAlias = new LinkedHashMap<>();
        for (Iterator it = subModules.getRows("ReportSubModules"); it.hasNext(); ) { //No I18N
            Row row = (Row) it.next();
            byId.put((Long) row.get("SUBMODULE_ID"), row); //No I18N
            // If two rows share an alias, the later one, with the higher SUBMODULE_ID, is the one
            // found by alias.
            byAlias.put(row.get("TABLE_ALIAS").toString().trim(), row); //No I18N
        }

        Row base = null;
        DataObject mapping = DataAccessUtil.getInstance().get("ReportSubModule_Mapping", new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), moduleId, 0)); //No I18N
        if (mapping.containsTable("ReportSubModule_Mapping")) { //No I18N
            base = byId.get((Long) mapping.getFirstValue("ReportSubModule_Mapping", "BASE_SMID")); //No I18N
        }
        // Without a mapping, or with a BASE_SMID that is not among the module's rows, the lowest
        // SUBMODULE_ID becomes the base.
        if (base == null) {
            base = byId.values().iterator().next();
        }

        // The sub-modules holding the chosen columns.
        List<Row> needed = new ArrayList<>();
        // With no column ids, only the base table is returned; null ids are dropped and the others
        // are parsed from their text.
        if (columnIds != null && !columnIds.isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (Object id : columnIds) {
                if (id != null) {
                    ids.add(Long.valueOf(id.toString()));
                }
            }
            DataObject columns = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), ids.toArray(), 8)); //No I18N
            for (Iterator it = columns.getRows("ReportColumnDetails"); it.hasNext(); ) { //No I18N
                Row sub = byId.get((Long) ((Row) it.next()).get("SUBMODULE_ID")); //No I18N
                // Each sub-module is listed once, in the order its column rows are read.
                if (sub != null && !needed.contains(sub)) {
                    needed.add(sub);
                }
            }
        }

        // Every table a needed one joins from is needed as well, back to the base table.
        for (int i = 0; i < needed.size(); i++) {
            Row from = byAlias.get(joinAlias(needed.get(i)));
            if (from != null && from != base && !needed.contains(from)) {
                needed.add(from);
            }
        }

        // Base first, then each table once the table it joins from is in.
        Vector joinTables = new Vector();
        joinTables.add(base);
        List<String> placed = new ArrayList<>();
        placed.add(base.get("TABLE_ALIAS").toString().trim()); //No I18N
        // The base can be in needed when a chosen column lives in it; removing it keeps it from
        // being listed twice.
        needed.remove(base);
        boolean progress = true;
        // Each pass places every row whose join alias is already placed, or that has none, and a
        // pass that places nothing ends the loop. For needed [C, B] with placed [A], pass one
        // places B and pass two places C, giving [A, B, C].
        while (!needed.isEmpty() && progress) {
            progress = false;
            for (Iterator<Row> it = needed.iterator(); it.hasNext(); ) {
                Row row = it.next();
                String from = joinAlias(row);
                if (from == null || placed.contains(from)) {
                    joinTables.add(row);
                    placed.add(row.get("TABLE_ALIAS").toString().trim()); //No I18N
                    it.remove();
                    progress = true;
                }
            }
        }
        // Rows whose join alias never got placed, such as one naming no row of the module, are
        // appended at the end in their collected order.
        joinTables.addAll(needed);
        return joinTables;
    }

    /**
     * The alias the row's CRITERIA joins from ("a" of "a.x=b.y"), or null without one.
     */
    private static String joinAlias(Row row) {
        Object criteria = row.get("CRITERIA"); //No I18N
        if (criteria == null || criteria.toString().indexOf('=') < 0 || criteria.toString().indexOf('.') < 0) {
            return null;
        }
        // Only the text before the first '=' is read and the right side is never used; the alias
        // is what precedes its first dot, trimmed, so " wo .X = y.Z" gives "wo".
        String left = criteria.toString().split("=")[0];
        return left.substring(0, left.indexOf('.')).trim();
    }
}
