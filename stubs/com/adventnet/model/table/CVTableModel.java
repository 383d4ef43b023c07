// Stand-in for the maker's table models (com.adventnet.model.table): the rows of a custom view, each a map from the query's columns to values.
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CVTableModel {

    private final List<HashMap<Object, Object>> rows = new ArrayList<>();

    /** Reads every row of the result; the i-th value is keyed by the i-th selected column (by its name for a "*" selection). */
    public CVTableModel(List selectColumns, DataSet ds) throws Exception {
        int count = ds.getColumnCount();
        while (ds.next()) {
            HashMap<Object, Object> row = new HashMap<>();
            for (int i = 1; i <= count; i++) {
                Object key = selectColumns.size() == count ? selectColumns.get(i - 1) : ds.getColumnName(i);
                Object value = ds.getValue(i);
                // Counts come as Integer, whatever width the database gives them.
                if (key instanceof Function && "COUNT".equalsIgnoreCase(((Function) key).getFunctionName()) && value instanceof Number) { // No I18N
                    value = Integer.valueOf(((Number) value).intValue());
                }
                row.put(key, value);
            }
            rows.add(row);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public HashMap getRow(int index) {
        return rows.get(index);
    }
}
