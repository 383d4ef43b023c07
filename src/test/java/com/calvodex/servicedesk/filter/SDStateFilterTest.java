package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.Rows;
import com.calvodex.servicedesk.WebAppServer;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDStateFilterTest {

    /**
     * `web` can only tell passed from refused by the status code, while `app` renders real pages,
     * so only the test on `app` reads a body.
     */
    static WebAppServer web;
    static WebAppServer app;
    /**
     * Session ids from the logins in start, shared by all tests; each id belongs to its own
     * server, so requests to `web` carry webSession and requests to `app` carry appSession.
     */
    static String webSession;
    static String appSession;

    @BeforeAll
    static void start() throws Exception {
        web = new WebAppServer();
        // Stands where the views are served: answers 200 for whatever the filter lets through.
        web.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                res.setStatus(200);
            }
        }), "/STATE_ID/*");
        web.start();
        // The webapp as web.xml has it, views served by the table view servlet.
        PersistenceInitializer.initialize();
        // Runs after persistence is initialized and before `app` starts, so the GroupsView rows
        // are in place when the view servlet is asked for that view.
        configureView("GroupsView");
        app = new WebAppServer().start();
        // Every path is behind the login: the requests carry a logged-in session.
        webSession = web.login("administrator", "administrator");
        appSession = app.login("administrator", "administrator");
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops both servers once all tests have run; nothing deletes the rows configureView
        // wrote, which is why every insert skips rows that already exist.
        web.server.stop();
        app.server.stop();
    }

    /** A view listing the configured views by name (each row added once, whatever runs came before). */
    static void configureView(String name) throws Exception {
        // Each statement takes the view name as its only parameter, and the later ones look up the
        // generated NAME_NO and VIEWNAME_NO through that name, so the order matters: first the
        // view and the column list, then the column, then the table view config joining both, and
        // last the displayed column. For GroupsView the result is one column, VIEWNAME under the
        // alias Name, headed "View name".
        String[] statements = {
            "INSERT INTO ViewConfiguration (VIEWNAME) VALUES (?) ON CONFLICT DO NOTHING",
            "INSERT INTO ACColumnConfigurationList (NAME) VALUES (?) ON CONFLICT DO NOTHING",
            "INSERT INTO ACColumnConfiguration (NAME_NO, COLUMNNAME, COLUMNALIAS) SELECT NAME_NO, 'VIEWNAME', 'Name' FROM ACColumnConfigurationList WHERE NAME = ? ON CONFLICT DO NOTHING",
            "INSERT INTO ACTableViewConfig (NAME, TABLENAME, COLUMNCONFIGLIST) SELECT v.VIEWNAME_NO, 'ViewConfiguration', l.NAME_NO"
                + " FROM ViewConfiguration v JOIN ACColumnConfigurationList l ON l.NAME = v.VIEWNAME WHERE v.VIEWNAME = ? ON CONFLICT DO NOTHING",
            "INSERT INTO ACTableColumns (VIEWNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME) SELECT VIEWNAME_NO, 0, 'Name', 'View name' FROM ViewConfiguration WHERE VIEWNAME = ?"
                + " ON CONFLICT DO NOTHING",
        };
        for (String sql : statements) {
            Rows.sql(sql, name);
        }
    }

    @Test
    void onlyListedNamesPass() throws Exception {
        // Only /STATE_ID/<number>/<name>.cc with an accepted name passes; an unknown name (Nope),
        // an extra path segment (a/) and a non-numeric id (x) each get 404.
        assertEquals(200, web.status("/STATE_ID/1/GroupsView.cc", webSession));
        assertEquals(404, web.status("/STATE_ID/1/Nope.cc", webSession));
        assertEquals(404, web.status("/STATE_ID/1/a/GroupsView.cc", webSession));
        assertEquals(404, web.status("/STATE_ID/x/GroupsView.cc", webSession));
        // Helpdesk and view suffixes pass only for their base names.
        assertEquals(200, web.status("/STATE_ID/7/Groups_HD_3.cc", webSession));
        // Suffixes can combine, a view suffix _2 before a helpdesk suffix _HD_5, and a base name
        // can itself contain underscores, as Department_People does.
        assertEquals(200, web.status("/STATE_ID/7/RelView_2_HD_5.cc", webSession));
        assertEquals(200, web.status("/STATE_ID/7/Department_People_2_HD_5.cc", webSession));
        assertEquals(404, web.status("/STATE_ID/7/Nope_HD_3.cc", webSession));
        assertEquals(404, web.status("/STATE_ID/7/Nope_2.cc", webSession));
    }

    @Test
    void allowedPathReachesTheViewServlet() throws Exception {
        // `app` has no catch-all servlet, so a 200 here means the request went through the filter
        // to the view servlet.
        HttpURLConnection con = app.open("/STATE_ID/1/GroupsView.cc", appSession);
        assertEquals(200, con.getResponseCode());
        String html = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The header comes from the DISPLAYNAME seeded in ACTableColumns, and the cell comes from
        // the ViewConfiguration row itself, because the view lists that table's VIEWNAME column.
        assertTrue(html.contains("<th>View name</th>"), html);
        assertTrue(html.contains("<td>GroupsView</td>"), html);
    }
}
