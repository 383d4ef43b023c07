/*
 * Starts the webapp on its embedded server with one extra servlet at /probe, which answers as JSON
 * what the filters left on the request, the response and the session. The tests log in, send
 * requests to /probe with that session, and compare the echo with what the filters must have set:
 * the UTF-8 decoding, the response content type, the locale, the user attributes and the rejection
 * of certain parameter names. One server serves both tests; it is started before them and stopped
 * after.
 */
package com.adventnet.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebAppServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EncodingFilterTest {

    static WebAppServer app;

    @BeforeAll
    static void start() throws Exception {
        app = new WebAppServer();
        // Stands behind the filters: answers what the request and its session hold on arrival.
        app.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                HttpSession session = req.getSession();
                // The content type is read before anything is written, so only what the filters
                // set shows. Attributes go through String.valueOf because JSONObject.put with a
                // null value drops the key; an absent attribute still yields a key, holding the
                // text null.
                JSONObject seen = new JSONObject().put("encoding", req.getCharacterEncoding()).put("contentType", res.getContentType())
                        .put("locale", String.valueOf(session.getAttribute("org.apache.struts.action.LOCALE"))).put("text", req.getParameter("text"));
                for (String name : new String[] {"userName", "loginName", "userID", "accountID", "userType"}) {
                    seen.put(name, String.valueOf(session.getAttribute(name)));
                }
                res.getWriter().write(seen.toString());
            }
        }), "/probe");
        app.start();
    }

    @AfterAll
    static void stop() throws Exception {
        app.server.stop();
    }

    @Test
    void requestEncodedAndSessionUserFilled() throws Exception {
        String session = app.login("administrator", "administrator");
        // The text is sent percent-encoded as UTF-8 bytes, e.g. ü as %C3%BC. The echo equals the
        // original only if the request's encoding was set to UTF-8 before the servlet read the
        // parameter.
        HttpURLConnection con = app.post("/probe", session, "text=" + URLEncoder.encode("Grüße €", "UTF-8"));
        JSONObject seen = new JSONObject(WebAppServer.body(con));
        assertEquals("UTF-8", seen.getString("encoding"));
        // Spaces are removed and the case is lowered, so spellings such as "text/html;
        // charset=UTF-8" compare equal.
        assertEquals("text/html;charset=utf-8", seen.getString("contentType").replace(" ", "").toLowerCase());
        assertEquals("Grüße €", seen.getString("text"));
        // The policy's nonce placeholder is filled with the request's nonce.
        assertTrue(con.getHeaderField("Content-Security-Policy").matches(".*script-src 'self' 'nonce-[^'$]+';.*"), con.getHeaderField("Content-Security-Policy"));
        // These attributes are filled from the logged-in account; the administrator is expected to
        // have 2 as both its user and its account id.
        assertEquals("administrator", seen.getString("userName"));
        assertEquals("administrator", seen.getString("loginName"));
        assertEquals("2", seen.getString("userID"));
        assertEquals("2", seen.getString("accountID"));
        assertEquals("Technician", seen.getString("userType"));
        assertTrue(seen.getString("locale").startsWith("en"), seen.toString());

        // A second login as guest, with a GET through open, shows that the attributes follow each
        // session's own user and not the last login.
        JSONObject guest = new JSONObject(WebAppServer.body(app.open("/probe", app.login("guest", "guest"))));
        assertEquals("guest", guest.getString("userName"));
        assertEquals("Requester", guest.getString("userType"));
    }

    @Test
    void excludedParameterNamesGoToTheErrorPage() throws Exception {
        String session = app.login("administrator", "administrator");
        for (String name : new String[] {"class.classLoader", "form.class.x", "Class['y']"}) {
            // Each name is URL-encoded into the query string of a request that carries a valid
            // session, so the redirect can only come from the parameter name.
            HttpURLConnection con = app.open("/probe?" + URLEncoder.encode(name, "UTF-8") + "=1", session);
            assertEquals(302, con.getResponseCode(), name);
            assertTrue(con.getHeaderField("Location").endsWith("/jsp/AuthError.jsp"), con.getHeaderField("Location"));
        }
        // Names that contain "class" only inside a longer word reach the servlet with status 200,
        // so the check is narrower than a substring match.
        assertEquals(200, app.status("/probe?className=1&subclass=2", session));
    }
}
