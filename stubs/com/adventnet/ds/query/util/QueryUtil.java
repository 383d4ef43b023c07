// Stand-in for the maker's query API (com.adventnet.ds.query.util): queries stored in the database by id.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.SelectQuery;

public class QueryUtil {

    public static SelectQuery getSelectQuery(Long queryID) throws Exception {
        throw new UnsupportedOperationException("not yet"); // No I18N
    }
}
