/*
 * Checks, against a running web app and database, how the request list page draws its selection
 * column in three modes: a select-all header and a checkbox per row, radio buttons for the filter
 * picker, and no such column in print preview. One work order is inserted before all tests, so
 * each page has a known row id to look for. It is removed after the server stops.
 */
package com.adventnet.servicedesk.action;

import static com.calvodex.servicedesk.Rows.sql;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.WebAppServer;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The seeded RequestsView table view renders its CheckBox column through SDCheckBoxTransformer. */
class SDCheckBoxTransformerTest {

    static WebAppServer app;
    static String session;
    static long requestId;

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
        // System.nanoTime in the title keeps repeated runs from clashing. The id that sql answers
        // is what the row's checkbox value and ID cell must show.
        requestId = sql("INSERT INTO WorkOrder (TITLE, CREATEDTIME) VALUES (?, ?)", "Checkbox row " + System.nanoTime(), System.currentTimeMillis());
        app = new WebAppServer().start();
        session = app.login("administrator", "administrator");
    }

    @AfterAll
    static void stop() throws Exception {
        app.server.stop();
        sql("DELETE FROM WorkOrder WHERE WORKORDERID = ?", requestId);
    }

    @Test
    void selectAllHeaderAndACheckboxPerRow() throws Exception {
        HttpURLConnection con = app.open("/RequestsView.cc", session);
        String html = WebAppServer.body(con);
        // The nonce is read from the response header rather than the page, so the assertion below
        // proves the two agree. find() must succeed before group(1) is read.
        Matcher csp = Pattern.compile("'nonce-([^']+)'").matcher(con.getHeaderField("Content-Security-Policy"));
        assertTrue(csp.find());
        // The select-all handler carries the page's CSP nonce, so the policy lets it run.
        assertTrue(html.contains("<th><input type='checkbox' name='checkbox23' nonce=\"" + csp.group(1) + "\" data-event='change'"), html);
        assertTrue(html.contains("<td class=\"headercheckbox\"><input type='checkbox' name='checkbox' value='" + requestId + "'>&nbsp;</td><td>" + requestId + "</td>"), html);
    }

    @Test
    void filterPickersGetRadiosAndPrintPreviewNoColumn() throws Exception {
        String picker = WebAppServer.body(app.open("/RequestsView.cc?FROM=Filter", session));
        assertTrue(picker.contains("<tr><th> </th><th>ID</th>"), picker);
        assertTrue(picker.contains("<input type='radio' name='checkbox' value='" + requestId + "'>"), picker);

        String print = WebAppServer.body(app.open("/RequestsView.cc?isPrintPreview=true", session));
        assertTrue(print.contains("<tr><th>ID</th><th>Subject</th></tr>"), print);
        assertFalse(print.contains("checkbox"), print);
    }
}
