/*
 * Gets a connection from RelationalAPI, runs either raw SQL text or a SelectQuery, and passes the
 * resulting DataSet to a caller-supplied transformer whose return value becomes the result. The
 * transformer must finish all its reading inside transform, because the data set and the
 * connection close as soon as it returns.
 */
package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

/**
 * Runs a query and hands its rows to a transformer, which builds the result; the connection and
 * rows are closed afterwards.
 */
public class SDQueryExecutor {

    private static final Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());

    /** Turns the rows of a query into a result. */
    @FunctionalInterface
    public interface SDDataSetTransformer<T> {
        T transform(DataSet dataSet) throws SQLException;
    }

    /** Runs the SQL text. */
    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // The statement is not closed on its own here; it is handed to the DataSet together
            // with its result set.
            Statement statement = connection.createStatement();
            try (DataSet dataSet = new DataSet(statement.executeQuery(sql), statement)) {
                // The return sits inside both try blocks, so the data set and the connection close
                // after transform has built its result, whether it returns or throws.
                return transformer.transform(dataSet);
            }
        }
    }

    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws SQLException, QueryConstructionException {
        // The same as the three-argument form with logging off.
        return execQuery(query, transformer, false);
    }

    /** Runs the query; with logQuery its SQL is logged first. */
    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer, boolean logQuery) throws SQLException, QueryConstructionException {
        if (logQuery) {
            // The SQL text is only built when logging is asked for, so the default path skips that
            // work.
            logger.log(Level.INFO, "Executing {0}", RelationalAPI.getInstance().getSelectSQL(query));
        }
        // Resources close in reverse order: the data set first, then the connection.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
            return transformer.transform(dataSet);
        }
    }
}
