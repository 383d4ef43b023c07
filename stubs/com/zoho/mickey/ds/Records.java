// Stand-in for the maker's record store (com.zoho.mickey.ds): records read from a query of the database.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class Records {

    public static Query query(SelectQuery query) {
        return new Query(query);
    }

    public static class Query {
        private final SelectQuery query;

        Query(SelectQuery query) {
            this.query = query;
        }

        /** Only in-memory records exist here: the whole result is read when the stream is asked for. */
        public Query type(Record.Type type) {
            return this;
        }

        /** One record per result row, keyed by the selected column names. */
        public Stream<Record> stream() {
            List<Record> records = new ArrayList<>();
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    DataSet ds = RelationalAPI.getInstance().executeQuery(query, con)) {
                int count = ds.getColumnCount();
                List selected = query.getSelectColumns();
                String[] names = new String[count];
                for (int i = 1; i <= count; i++) {
                    // Named as the query names its columns; "*" selections by the database's column names.
                    names[i - 1] = selected.size() == count ? ((Column) selected.get(i - 1)).getColumnName() : ds.getColumnName(i).toUpperCase(Locale.ROOT);
                }
                while (ds.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= count; i++) {
                        values.put(names[i - 1], ds.getValue(i));
                    }
                    records.add(new Record(values));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read records of " + query, e); // No I18N
            }
            return records.stream();
        }
    }
}
