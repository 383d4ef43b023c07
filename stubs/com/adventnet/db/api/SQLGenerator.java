// Stand-in for the maker's SQL generation (com.adventnet.db.api): PostgreSQL text of queries, values as ? parameters.
package com.adventnet.db.api;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class SQLGenerator {

    public static String getSelectSQL(SelectQuery query, List<Object> values) throws QueryConstructionException {
        throw new QueryConstructionException("not yet"); // No I18N
    }

    public static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
    }
}
