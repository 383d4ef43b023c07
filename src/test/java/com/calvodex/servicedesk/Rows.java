/*
 * Test helpers that work on the database directly through RelationalAPI connections, one
 * connection per call. sql runs a write and answers a generated key or the update count. value
 * reads one cell. withSetting, user, technician and site build fixtures out of sql calls. After
 * every statement sql drops the cached data of the table it names, so code reading through the
 * persistence cache sees the change.
 */
package com.calvodex.servicedesk;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;

/** Rows the tests insert: plain SQL, then the caches of the written tables are dropped as a write through the persistence layer drops them. */
public final class Rows {

    private Rows() {
    }

    /** A name no earlier run used. */
    public static String unique(String prefix) {
        // Eight hex characters of a random UUID follow the prefix.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Runs the statement; answers the generated key of an insert (the first column of the row, when a number), or the update count. */
    public static long sql(String sql, Object... args) throws Exception {
        // Only statements whose text begins with upper-case INSERT ask for generated keys.
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = sql.startsWith("INSERT") ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, args[i]);
            }
            int count = ps.executeUpdate();
            try (ResultSet keys = sql.startsWith("INSERT") ? ps.getGeneratedKeys() : null) {
                // An insert whose first key column is a number answers that id (e.g. a new
                // SESSION_ID); with no key row or a non-numeric key, the update count is answered
                // instead.
                return keys != null && keys.next() && keys.getObject(1) instanceof Number ? keys.getLong(1) : count;
            }
        } finally {
            // The table is the second word for UPDATE and the third for INSERT INTO or DELETE
            // FROM, e.g. "DELETE FROM GlobalConfig WHERE …" gives GlobalConfig; being in finally,
            // the cache is dropped even when the statement fails.
            String table = sql.trim().split("\\s+")[sql.trim().toUpperCase().startsWith("UPDATE") ? 1 : 2];
            // Cuts a name written against its column list, as in "Table(COL", down to the table.
            CacheManager.getCacheRepository().removeCachedData(Arrays.asList(table.split("\\s|\\(")[0]));
        }
    }

    /** The single value the query answers (null when no row). */
    public static Object value(String sql, Object... args) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // The first column of the first row; any further rows are ignored.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Code run while a setting is changed. */
    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body with the GlobalConfig setting changed, then puts back what was there (or removes the row it made). */
    public static void withSetting(String category, String parameter, String value, Body body) throws Exception {
        // Read in two queries because an existing row may hold a null value, which alone would
        // look like no row.
        Object before = value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter);
        boolean existed = value("SELECT 1 FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter) != null;
        // Written through GlobalConfigUtil so the program sees the new value; the restore below
        // uses sql, which drops the table's cache.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue(parameter, category, value);
        try {
            body.run();
        } finally {
            if (existed) {
                sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = ? AND PARAMETER = ?", before, category, parameter);
            } else {
                sql("DELETE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter);
            }
        }
    }

    /** A user with a login and an account of the service desk, holding the roles (by name, made when missing); answers the user id. */
    public static long user(String name, String... roles) throws Exception {
        // addNewUser answers the user id; the login and account rows then take their ids from the
        // generated keys.
        long userId = ServiceDeskUtil.getInstance().addNewUser(name, "test");
        long loginId = sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", userId, name);
        long accountId = sql("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1)", loginId);
        for (String role : roles) {
            // An existing role of that name is reused, and the link is made by name through an
            // insert-select.
            sql("INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES (?, 1) ON CONFLICT DO NOTHING", role);
            sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ? AND SERVICE_ID = 1", accountId, role);
        }
        return userId;
    }

    /** Makes the user a technician of the default helpdesk. */
    public static void technician(long userId, boolean allowedToViewCost) throws Exception {
        // The PortalUsers key becomes the id of the PortalTechnicians row.
        long portalId = sql("INSERT INTO PortalUsers (USERID, HELPDESKID) VALUES (?, 1)", userId);
        sql("INSERT INTO PortalTechnicians (ID, USERID, ALLOWEDTOVIEWCOST) VALUES (?, ?, ?)", portalId, userId, allowedToViewCost);
    }

    /** A site (an organisation with a SiteDefinition row) named name; answers its id. */
    public static long site(String name) throws Exception {
        // The organisation's generated id doubles as the site id.
        long siteId = sql("INSERT INTO SDOrganization (NAME) VALUES (?)", name);
        sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", siteId);
        return siteId;
    }
}
