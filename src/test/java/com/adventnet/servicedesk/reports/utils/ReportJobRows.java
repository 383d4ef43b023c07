package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.WebAppServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Rows the report job tests (R8-R14) write: users with a login, mail address and roles, requests and
 * tabular reports over the seeded request module. Plain SQL; the caches of the written table are dropped
 * as a write through the persistence layer drops them.
 */
public final class ReportJobRows {

    private ReportJobRows() {
    }

    /** A call made inside a request of the webapp, as the report pages make them. */
    public interface Call {
        Object call(HttpServletRequest req, HttpServletResponse res) throws Exception;
    }

    /** The webapp as web.xml joins it, with the administrator and the guest logged in. */
    public static final class Web {
        public final WebAppServer server = new WebAppServer();
        public final String admin;
        public final String guest;
        private Call pending;
        private Object result;

        public Web() throws Exception {
            PersistenceInitializer.initialize();
            server.context.addServlet(new ServletHolder(new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse res) {
                    try {
                        result = pending.call(req, res);
                    } catch (Exception e) {
                        result = e;
                    }
                }
            }), "/reportjobs");
            server.start();
            admin = server.login("administrator", "administrator");
            guest = server.login("guest", "guest");
        }

        /** Runs the call in a request of the session with the query string; answers what it returned and the response body. */
        public synchronized Object[] inRequest(String session, String query, Call call) throws Exception {
            pending = call;
            result = null;
            String body = WebAppServer.body(server.open("/reportjobs" + query, session));
            if (result instanceof Exception) {
                throw (Exception) result;
            }
            return new Object[] {result, body};
        }
    }

    /** Runs the statement; answers the first generated key, or the update count. */
    public static long sql(String sql, Object... args) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            int count = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : count;
            }
        } finally {
            String[] words = sql.trim().split("[\\s(]+");
            CacheManager.getCacheRepository().removeCachedData(Arrays.asList(words[words[0].equalsIgnoreCase("UPDATE") ? 1 : 2]));
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... args) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** A technician of the default helpdesk with a login (named as the user), the mail address and the roles. */
    public static long user(String name, String email, String... roles) throws Exception {
        long userId = sql("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES (?, 0)", name);
        sql("INSERT INTO SDUser (USERID, STATUS) VALUES (?, 'ACTIVE')", userId);
        sql("INSERT INTO PortalUsers (USERID, STATUS, HELPDESKID) VALUES (?, 'ACTIVE', 1)", userId);
        long contact = sql("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", email);
        sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contact);
        long login = sql("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-')", userId, name);
        long account = sql("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) VALUES (?, 1, 2)", login);
        for (String role : roles) {
            sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ? AND SERVICE_ID = 1", account, role);
        }
        return userId;
    }

    /** This thread acts as the user in the default helpdesk, as a scheduled report does for its owner. */
    public static void actAs(long userId) throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(userId);
        ServiceDeskUtil.getInstance().loadTechCredentials(userId, String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId)));
    }

    /** A parent request titled as given, with its status and priority (1 Open/High, 2 Closed/Low) and technician. */
    public static long request(String title, long status, long priority, Long technician) throws Exception {
        long id = sql("INSERT INTO WorkOrder (TITLE, CREATEDTIME, ISPARENT) VALUES (?, ?, TRUE)", title, System.currentTimeMillis());
        sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, PRIORITYID, OWNERID) VALUES (?, ?, ?, ?)", id, status, priority, technician);
        return id;
    }

    /**
     * A tabular report of the request module in the folder listing request id, subject and status of the
     * requests whose subject contains the filter text.
     */
    public static long report(String name, long folder, long owner, boolean isPublic, String filter) throws Exception {
        long id = sql("INSERT INTO CustomReport_Details (REPORT_NAME, REPORT_TITLE, MODULE_ID, FOLDER_ID, REPORTTYPE_ID, IS_PUBLIC, OWNERID, HELPDESKID)"
            + " VALUES (?, ?, 1, ?, 1, ?, ?, 1)", name, name, folder, isPublic, owner);
        sql("INSERT INTO CustomReport_DisplayCols (REPORTID, COLUMN_ID, COLUMN_ORDER) VALUES (?, 1, 1), (?, 2, 2), (?, 4, 3)", id, id, id);
        sql("INSERT INTO CustomReportFilterColumns (REPORTID, COLUMN_ID, CRITERIA_ID, MATCH_TYPE, VALUE) VALUES (?, 2, '3', 'and', ?)", id, filter);
        return id;
    }
}
