/*
 * Reports the kind of database server as a constant, the same on every call.
 */
package com.adventnet.servicedesk.tools;

/**
 * Facts about the database the server runs on.
 */
public class ConnectionUtil {

    /**
     * The kind of database server in use; the SQL the product generates targets PostgreSQL.
     */
    public static String getActiveDBServer() {
        return "postgres"; // No I18N
    }
}
