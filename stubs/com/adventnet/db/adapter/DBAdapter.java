// Stand-in for the maker's database adapter (com.adventnet.db.adapter): facts about the PostgreSQL database in use.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;

public class DBAdapter {

    private final String url;

    public DBAdapter(String url) {
        this.url = url;
    }

    /** True when the database is a PostgreSQL server on this host, run with the product. */
    public boolean isBundledDB() {
        return url.startsWith("jdbc:postgresql://127.0.0.1") || url.startsWith("jdbc:postgresql://localhost"); // No I18N
    }

    public String getDBName(Connection connection) throws SQLException {
        return connection.getCatalog();
    }
}
