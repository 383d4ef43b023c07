/*
 * Supplies a transformer for SDQueryExecutor that copies each row of the data set into a RowMap
 * and indexes it by its id column, in row order.
 */
package com.calvodex.servicedesk.utils;

import java.util.LinkedHashMap;

/**
 * Turns the rows of a query into a map, in row order, from the value of the column named "id"
 * (as a Long) to the whole row.
 */
public class HashDSTransformer {

    public static SDQueryExecutor.SDDataSetTransformer<LinkedHashMap<Long, RowMap<String, Object>>> getTransformer() {
        return dataSet -> {
            LinkedHashMap<Long, RowMap<String, Object>> rows = new LinkedHashMap<>();
            int count = dataSet.getColumnCount();
            while (dataSet.next()) {
                RowMap<String, Object> row = new RowMap<>();
                // Columns are numbered from 1, as in JDBC, up to the column count read once before
                // the loop.
                for (int i = 1; i <= count; i++) {
                    row.put(dataSet.getColumnName(i), dataSet.getValue(i));
                }
                // getLong finds "id" in any case. A later row with the same id replaces the
                // earlier one but keeps its position, and a row without an id is stored under the
                // null key.
                rows.put(row.getLong("id"), row); // No I18N
            }
            return rows;
        };
    }
}
