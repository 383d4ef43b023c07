// Stand-in for the maker's relational API (com.adventnet.db.api): connections to the project's PostgreSQL (one per thread in a transaction) and SQL of queries.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static RelationalAPI instance = null;

    private final Properties params = new Properties();
    private final DBAdapter dbAdapter;
    /** The open transaction of each thread: its connection and what runs when it ends. */
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private final ThreadLocal<List<Runnable>> transactionEnd = new ThreadLocal<>();

    private RelationalAPI() {
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf"); // No I18N
        try (InputStream in = new FileInputStream(conf)) {
            params.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + conf, e); // No I18N
        }
        dbAdapter = new DBAdapter(params.getProperty("url"));
        try {
            // registers the driver with DriverManager also when it sits in the web app's own class loader
            Class.forName(params.getProperty("drivername", "org.postgresql.Driver")); // No I18N
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No JDBC driver " + params.getProperty("drivername"), e); // No I18N
        }
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    /**
     * A new connection to the database of conf/database_params.conf (url, username, password); the caller closes it.
     * While the thread's transaction is open, its one connection, which only the transaction's end closes.
     */
    public Connection getConnection() throws SQLException {
        Connection tx = transaction.get();
        if (tx != null) {
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                if ("close".equals(method.getName())) { // No I18N
                    return null;
                }
                try {
                    return method.invoke(tx, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        }
        return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password", "")); // No I18N
    }

    /**
     * A connection of a named data source: the one database, as the data source's own user when
     * database_params.conf names one (<name>.username, <name>.password encrypted).
     */
    public Connection getConnection(String dataSourceName) throws SQLException {
        String user = params.getProperty(dataSourceName + ".username"); // No I18N
        if (user == null) {
            return getConnection();
        }
        try {
            return DriverManager.getConnection(params.getProperty("url"), user, CryptoUtil.decrypt(params.getProperty(dataSourceName + ".password"))); // No I18N
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /** Opens the thread's transaction: one connection with autocommit off, written and read through getConnection(). */
    public void beginTransaction() throws SQLException {
        Connection con = getConnection();
        con.setAutoCommit(false);
        transaction.set(con);
        transactionEnd.set(new ArrayList<>());
    }

    public void commitTransaction() throws SQLException {
        endTransaction(true);
    }

    public void rollbackTransaction() throws SQLException {
        endTransaction(false);
    }

    private void endTransaction(boolean commit) throws SQLException {
        List<Runnable> actions = transactionEnd.get();
        try (Connection con = transaction.get()) {
            transaction.remove();
            transactionEnd.remove();
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
        } finally {
            actions.forEach(Runnable::run);
        }
    }

    /** Runs the action when the thread's open transaction ends; nothing when none is open. */
    public void atTransactionEnd(Runnable action) {
        if (transactionEnd.get() != null) {
            transactionEnd.get().add(action);
        }
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    /** The SQL text of the query with its values written in as literals (callers run or edit the text). */
    public String getSelectSQL(Query query) throws QueryConstructionException {
        return SQLGenerator.getSelectSQL((SelectQuery) query, null);
    }

    /** Runs the query on the connection; the caller closes the DataSet, then the connection. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        List<Object> values = new ArrayList<>();
        String sql = SQLGenerator.getSelectSQL(query, values);
        LOGGER.fine(sql);
        PreparedStatement ps = connection.prepareStatement(sql);
        SQLGenerator.bind(ps, values);
        return new DataSet(ps.executeQuery(), ps);
    }
}
