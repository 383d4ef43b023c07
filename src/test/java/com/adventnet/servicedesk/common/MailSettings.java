/*
 * Opens a window over the database in which a test installs mail servers and settings, and closes
 * it by undoing them. The constructor disables the server rows of the five tables that are enabled
 * or still in a helpdesk, recording one undo step per row. add, set, keep and config then add rows
 * or change values while recording how to reverse them; smtp, incoming, oauth and user build
 * common row groups through add. close deletes the added rows, runs the undo steps newest first on
 * one connection and clears the cached tables so the app rereads them.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.Rows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mail settings of the default helpdesk as an admin saves them, pointed at a test's servers.
 * The product keeps one server of a kind and authentication type a helpdesk: while a MailSettings is
 * open, the servers it did not add are put aside (disabled, and the IMAP, POP3, SMTP and EWS ones
 * also out of the helpdesk and the authentication types); close() drops the rows it added and puts
 * back the rows and values it changed.
 */
public class MailSettings implements AutoCloseable {

    /**
     * The constructor walks these tables; close clears their cache along with the other tables it
     * touches.
     */
    static final List<String> SERVER_TABLES = Arrays.asList("OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer", "IncomingMailServer", "IncomingEWSServer");
    /**
     * Newest first, since add inserts at the head, so close deletes children before the parents
     * added with them.
     */
    private final List<Row> added = new ArrayList<>();
    /** SQL that puts back what was changed, with its parameters, run last first. */
    private final List<Object[]> undo = new ArrayList<>();

    public MailSettings() throws Exception {
        PersistenceInitializer.initialize();
        for (String table : SERVER_TABLES) {
            // Graph and EWS server tables key on ID, the others on SERVERID.
            String id = table.startsWith("Graph") || table.endsWith("EWSServer") ? "ID" : "SERVERID";
            // Negating AUTHTYPEID and HELPDESKID takes a row out of its helpdesk and auth type;
            // the undo step negates again, e.g. 1 becomes -1 and then 1. Graph rows are only
            // disabled.
            String aside = table.startsWith("Graph") ? "" : ", AUTHTYPEID = -AUTHTYPEID, HELPDESKID = -HELPDESKID";
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("SELECT " + id + ", ISENABLED FROM " + table + (aside.isEmpty() ? " WHERE ISENABLED" : " WHERE HELPDESKID > 0"))) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // The step keeps the original ISENABLED, so a disabled row that was set aside
                    // comes back disabled.
                    undo.add(new Object[] {"UPDATE " + table + " SET ISENABLED = ?" + aside + " WHERE " + id + " = ?", rs.getBoolean(2), rs.getLong(1)});
                    try (PreparedStatement update = con.prepareStatement("UPDATE " + table + " SET ISENABLED = FALSE" + aside + " WHERE " + id + " = ?")) {
                        update.setLong(1, rs.getLong(1));
                        update.executeUpdate();
                    }
                }
            }
        }
        // Drops cached copies so the app sees the rows set aside.
        CacheManager.getCacheRepository().removeCachedData(SERVER_TABLES);
    }

    public static Row row(String table, Object... columnValues) {
        Row row = new Row(table);
        // columnValues alternates column name and value; an odd count fails at columnValues[i +
        // 1].
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        return row;
    }

    /** Adds the rows (parents before children) to drop them at close. */
    public void add(Row... rows) throws Exception {
        DataObject dobj = new WritableDataObject();
        for (Row row : rows) {
            dobj.addRow(row);
            // Inserted at the head so close deletes in reverse order, children first.
            added.add(0, row);
        }
        DataAccess.add(dobj);
    }

    /** Sets the column of the rows where keyColumn = key until close. */
    public void set(String table, String keyColumn, Object key, String column, Object value) throws Exception {
        keep(table, keyColumn, key, column);
        // A null key is matched by IS NULL, which has no placeholder, so only the value is bound.
        if (key == null) {
            Rows.sql("UPDATE " + table + " SET " + column + " = ?" + where(keyColumn, key), value);
        } else {
            Rows.sql("UPDATE " + table + " SET " + column + " = ?" + where(keyColumn, key), value, key);
        }
    }

    /** Puts the columns of the row where keyColumn = key back at close, whatever changes them meanwhile. */
    public void keep(String table, String keyColumn, Object key, String... columns) throws Exception {
        for (String column : columns) {
            String select = "SELECT " + column + " FROM " + table + where(keyColumn, key);
            // The old value is read now and stored with the SQL and key. Keeping a column twice
            // records two steps; close runs them newest first, so the earliest value is written
            // last and wins.
            undo.add(new Object[] {"UPDATE " + table + " SET " + column + " = ?" + where(keyColumn, key), key == null ? Rows.value(select) : Rows.value(select, key), key});
        }
    }

    private static String where(String keyColumn, Object key) {
        // Null becomes IS NULL because = NULL matches no row in SQL.
        return " WHERE " + keyColumn + (key == null ? " IS NULL" : " = ?");
    }

    /** A column of the default helpdesk's common mail properties. */
    public void common(String column, Object value) throws Exception {
        set("CommonMailProperties", "HELPDESKID", 1L, column, value);
    }

    /** A server setting (GlobalConfig of no helpdesk), added or changed until close. */
    public void config(String parameter, String category, String value) throws Exception {
        String old = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        // No old value means no such setting existed, so undo deletes it; otherwise undo writes
        // the old value back.
        undo.add(old == null ? new Object[] {"DELETE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?", parameter, category}
                : new Object[] {"UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = ? AND CATEGORY = ?", old, parameter, category});
        GlobalConfigUtil.getInstance().updateGlobalConfigValue(parameter, category, value);
    }

    /** An enabled SMTP server (basic login, TLS off) of the protocol (smtp or smtps) sending from the address. */
    public Row smtp(String protocol, int port, String from) throws Exception {
        return smtp(protocol, port, from, 1L);
    }

    /** As smtp(protocol, port, from), of the helpdesk. */
    public Row smtp(String protocol, int port, String from, Long helpdesk) throws Exception {
        Row portRow = port(protocol, port, helpdesk);
        // The server takes the port row's PORTID and the alias its SERVERID, so the three rows go
        // in one add, parent first.
        Row server = row("OutgoingMailServer", "HOSTNAME", "127.0.0.1", "PORTID", portRow.get("PORTID"), "AUTHTYPEID", 1L, "ISENABLED", true, "HELPDESKID", helpdesk);
        add(portRow, server, row("OutgoingMailAliases", "SERVERID", server.get("SERVERID"), "FROMEMAILID", from, "SENDERNAME", "Help Desk"));
        return server;
    }

    /** An enabled IMAP or POP3 server (basic login) of the mailbox. */
    public Row incoming(String protocol, int port, String user, String password) throws Exception {
        Row portRow = port(protocol, port, 1L);
        Row server = row("IncomingMailServer", "HOSTNAME", "127.0.0.1", "USERNAME", user, "USERPWD", password, "PORTID", portRow.get("PORTID"),
                "AUTHTYPEID", 1L, "ISENABLED", true, "HELPDESKID", 1L);
        add(portRow, server);
        return server;
    }

    private static Row port(String protocol, int port, Long helpdesk) {
        // port arrives as int and is stored as long.
        return row("MailPortDetails", "EMAILTYPE", protocol, "PORT", (long) port, "TLSENABLED", false, "AUTHTYPEID", 1L, "HELPDESKID", helpdesk);
    }

    /** An OAuth credential of a client the token server knows, with its refresh token; answers its id. */
    public Long oauth(mailservers.OAuthTokenServer tokens, String client) throws Exception {
        // The token server must know the client, secret and refresh token that the rows below
        // store.
        tokens.register(client, client + "-secret", client + "-refresh");
        Row credential = row("OauthCredential", "CLIENTID", client, "CLIENTSECRET", client + "-secret", "TOKENURL", tokens.getTokenUrl(), "HELPDESKID", 1L);
        add(credential, row("OauthToken", "CREDENTIALID", credential.get("CREDENTIALID"), "REFRESHTOKEN", client + "-refresh", "HELPDESKID", 1L));
        return (Long) credential.get("CREDENTIALID");
    }

    /** A user with the mail address; answers the user id. */
    public Long user(String name, String email) throws Exception {
        Row user = row("AaaUser", "FIRST_NAME", name, "CREATEDTIME", System.currentTimeMillis());
        Row contact = row("AaaContactInfo", "EMAILID", email);
        add(user, row("SDUser", "USERID", user.get("USER_ID")), contact,
                row("AaaUserContactInfo", "USER_ID", user.get("USER_ID"), "CONTACTINFO_ID", contact.get("CONTACTINFO_ID")));
        return (Long) user.get("USER_ID");
    }

    @Override
    public void close() throws Exception {
        // added holds rows newest first, so children are deleted before their parents.
        for (Row row : added) {
            DataAccess.delete(row);
        }
        added.clear();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                Object[] step = undo.get(i);
                try (PreparedStatement ps = con.prepareStatement((String) step[0])) {
                    // p walks the step's values and k the placeholders. The first value, an old
                    // column value or a DELETE's parameter, is always bound even if null. Later
                    // nulls are skipped because where turned them into IS NULL with no
                    // placeholder, e.g. {sql, "x", null} binds only "x".
                    for (int p = 1, k = 1; p < step.length; p++) {
                        if (step[p] != null || p == 1) {
                            ps.setObject(k++, step[p]);
                        }
                    }
                    ps.executeUpdate();
                }
            }
        }
        undo.clear();
        // Besides the server tables this clears those changed by common, config and the port rows.
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer", "IncomingMailServer",
                "IncomingEWSServer", "CommonMailProperties", "GlobalConfig", "MailPortDetails"));
    }
}
