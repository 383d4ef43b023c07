/*
 * Drives SearchN.do through a web server started once for the class, with admin and guest
 * sessions. One servlet mapped on every forward target writes the path, the query and selected
 * request attributes back as JSON. A test therefore reads either the rendered list page or, for a
 * forward, that JSON, and target joins its path and query. The request row and its archived copy
 * are created once and removed after all tests.
 */
package com.adventnet.servicedesk.search.action;

import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.WebAppServer;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SearchN.do as web.xml and mvc-config.xml join it; the forward targets this part of the program lacks answer where they were reached. */
class SearchNActionTest {

    /**
     * A base-36 nano time makes titles unique to this run, so searches and log counts see only
     * this run's rows.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    static WebAppServer app;
    static String admin;
    static String guest;
    static long requestId;
    static long archivedId;

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
        // sql returns the generated id of the inserted row.
        requestId = sql("INSERT INTO WorkOrder (TITLE, CREATEDTIME) VALUES (?, 0)", "Search " + RUN);
        // A request id the WorkOrder table no longer holds, archived under another id.
        archivedId = sql("INSERT INTO ArchivedWorkOrder (WORKORDERID, ARCHIVEDTIME) VALUES (?, 0)", requestId + 1_000_000_000_000L);
        app = new WebAppServer();
        // One servlet handles every forward path, so each forward answers with what it received.
        HttpServlet target = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // String.valueOf turns a missing query or attribute into the text "null"; put with
                // a null value would drop the key, and getString would then throw.
                JSONObject seen = new JSONObject().put("path", req.getServletPath()).put("query", String.valueOf(req.getQueryString()));
                for (String name : new String[] {"forwardedFrom", "forwardedFromSearch", "globalSearchString", "ErrorMsg"}) {
                    seen.put(name, String.valueOf(req.getAttribute(name)));
                }
                res.getWriter().write(seen.toString());
            }
        };
        // The same servlet instance is mapped under each path the search may forward to.
        for (String path : new String[] {"/WorkOrder.do", "/SDArchiveWorkOrder.do", "/SolutionListView.do", "/jsp/GlobalSearch.jsp", "/jsp/AuthError.jsp"}) {
            app.context.addServlet(new ServletHolder(target), path);
        }
        app.start();
        // login returns the session that open sends with each request.
        admin = app.login("administrator", "administrator");
        guest = app.login("guest", "guest");
    }

    @AfterAll
    static void stop() throws Exception {
        app.server.stop();
        // Removes the trashed row added by the request test along with the rows created in start.
        sql("DELETE FROM TrashedWorkOrder WHERE WORKORDERID = ?", requestId);
        sql("DELETE FROM ArchivedWorkOrder WHERE ARCHIVEDWORKORDERID = ?", archivedId);
        sql("DELETE FROM WorkOrder WHERE WORKORDERID = ?", requestId);
    }

    static String search(String session, String query) throws Exception {
        // Issues a GET on SearchN.do with the given query under the given session and returns the
        // response body.
        return WebAppServer.body(app.open("/SearchN.do?" + query, session));
    }

    static JSONObject forward(String session, String query) throws Exception {
        return new JSONObject(search(session, query));
    }

    /** The built request URL the search forwarded to. */
    static String target(JSONObject seen) {
        // The query reads "null" when the forward carried none.
        return seen.getString("path") + "?" + seen.getString("query");
    }

    @Test
    void requestSearchOpensTheRequestOrTheList() throws Exception {
        String list = search(admin, "selectName=requests&searchText=Search+" + RUN);
        // A plain text search renders the request list itself, holding the matching title as a
        // cell.
        assertTrue(list.contains("id=\"RequestsView\"") && list.contains("<td>Search " + RUN + "</td>"), list);
        String byId = "selectName=requests&subModSelText=requestid&searchText=";
        // An id held in WorkOrder forwards to WorkOrder.do; while the request is not trashed, the
        // query carries woMode twice, trashWO before viewWO.
        assertEquals("/WorkOrder.do?woMode=trashWO&woMode=viewWO&woID=" + requestId, target(forward(admin, byId + requestId)));
        // An id found only in ArchivedWorkOrder opens the archive view with the archived row's own
        // id, not the searched one.
        assertEquals("/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + archivedId, target(forward(admin, byId + (requestId + 1_000_000_000_000L))));
        // An id no request has, archived or not: the list.
        assertTrue(search(admin, byId + (requestId + 2_000_000_000_000L)).contains("id=\"RequestsView\""));
        // Once the request has a TrashedWorkOrder row, the forward carries only woMode=viewWO.
        sql("INSERT INTO TrashedWorkOrder (WORKORDERID, TRASHEDTIME) VALUES (?, 0)", requestId);
        assertEquals("/WorkOrder.do?woMode=viewWO&woID=" + requestId, target(forward(admin, byId + requestId)));
        // A requester's search text always opens a request.
        assertEquals("/WorkOrder.do?woMode=viewWO&woID=printer", target(forward(guest, "selectName=requests&searchText=printer")));
    }

    @Test
    void otherModulesForwardToTheirViews() throws Exception {
        // The Users search renders its list in place instead of forwarding.
        assertTrue(search(admin, "selectName=Users&searchText=adm").contains("<td>administrator</td>"));
        String text = "vpn " + RUN;
        JSONObject solutions = forward(admin, "selectName=solutions&searchText=" + URLEncoder.encode(text, "UTF-8"));
        assertEquals("/SolutionListView.do", solutions.getString("path"));
        // The search text is handed on in the attribute forwardedFromSearch.
        assertEquals(text, solutions.getString("forwardedFromSearch"));
        // Exactly one log entry per search; the run suffix keeps earlier runs' entries out of the
        // count.
        assertEquals(1L, value("SELECT COUNT(*) FROM SystemLog WHERE MODULE = 'Solutions' AND MESSAGE = ?", "Search key : " + text));
        // "+wifi+" decodes to " wifi ", and the forwarded attribute holds it trimmed.
        JSONObject global = forward(admin, "selectName=global_search&searchText=+wifi+");
        assertEquals("/jsp/GlobalSearch.jsp", global.getString("path"));
        assertEquals("wifi", global.getString("globalSearchString"));
        // A module no branch knows lands on the solutions list.
        JSONObject unknown = forward(admin, "selectName=nothing&searchText=x");
        assertEquals("/SolutionListView.do", unknown.getString("path"));
        // The fallback forward sets forwardedFrom rather than forwardedFromSearch.
        assertEquals("x", unknown.getString("forwardedFrom"));
    }

    @Test
    void refusedSearchesGoToAuthError() throws Exception {
        JSONObject noModule = forward(admin, "searchText=x");
        assertEquals("/jsp/AuthError.jsp", noModule.getString("path"));
        // Without selectName the error message names the missing parameter.
        assertTrue(noModule.getString("ErrorMsg").contains("'selectName'"), noModule.toString());
        // The guest is refused global search and the Users list.
        assertEquals("/jsp/AuthError.jsp", forward(guest, "selectName=global_search&searchText=x").getString("path"));
        assertEquals("/jsp/AuthError.jsp", forward(guest, "selectName=Users&searchText=x").getString("path"));
    }

    @Test
    void listViewsHoldOnlyTheRowsContainingTheText() throws Exception {
        long other = sql("INSERT INTO WorkOrder (TITLE, CREATEDTIME) VALUES (?, 0)", "Mouse " + RUN);
        try {
            // The text is sent in upper case, so a match proves the list compares without case.
            String list = search(admin, "selectName=requests&searchText=" + URLEncoder.encode(("search " + RUN).toUpperCase(), "UTF-8"));
            assertTrue(list.contains("<td>Search " + RUN + "</td>") && !list.contains("Mouse " + RUN), list);
            String users = search(admin, "selectName=Users&searchText=ADMIN");
            // "ADMIN" matches administrator but not guest.
            assertTrue(users.contains("<td>administrator</td>") && !users.contains("<td>guest</td>"), users);
        } finally {
            // Removes the second request even when an assertion fails.
            sql("DELETE FROM WorkOrder WHERE WORKORDERID = ?", other);
        }
    }
}
