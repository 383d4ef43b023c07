// Stand-in for the maker's query API (com.adventnet.ds.query.util): queries stored in the database by id
// (table StoredSelectQuery: QUERYID, TABLENAME, CRITERIA as conditions "Alias.COLUMN op value" joined by AND / OR, read left to right).
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class QueryUtil {

    /** The stored query of that id, selecting all columns of its table. */
    public static SelectQuery getSelectQuery(Long queryID) throws DataAccessException {
        Row row = DataAccess.get("StoredSelectQuery", new Criteria(Column.getColumn("StoredSelectQuery", "QUERYID"), queryID, 0)).getFirstRow("StoredSelectQuery"); // No I18N
        if (row == null) {
            throw new DataAccessException("No stored query " + queryID); // No I18N
        }
        String table = row.getString("TABLENAME");
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        String text = row.getString("CRITERIA");
        if (text != null && !text.trim().isEmpty()) {
            String[] parts = text.split("(?i)\\s+(?=(AND|OR)\\s)"); // No I18N
            Criteria criteria = new Criteria(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                criteria = part.regionMatches(true, 0, "AND", 0, 3) ? criteria.and(new Criteria(part.substring(3))) : criteria.or(new Criteria(part.substring(2))); // No I18N
            }
            sq.setCriteria(criteria);
        }
        return sq;
    }
}
