/*
 * Checks how API requests to one embedded server are authenticated: by the TECHNICIAN_KEY header,
 * by a logged-in session, or not at all. get builds a connection carrying either one, both or
 * neither, and failure asserts the 401 JSON refusal and returns its first message. A refused
 * request outside the API paths is expected to be redirected to the login page instead of getting
 * JSON.
 */
package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebAppServer;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SdpAuthenticationProviderImplTest {

    @RegisterExtension
    static final WebAppServer app = new WebAppServer();

    /**
     * A null key leaves the header off; the session is passed to app.open as given, null included.
     */
    static HttpURLConnection get(String path, String key, String session) throws Exception {
        HttpURLConnection con = app.open(path, session);
        if (key != null) {
            con.setRequestProperty("TECHNICIAN_KEY", key);
        }
        return con;
    }

    static String failure(HttpURLConnection con) throws Exception {
        // The refusal has to be a 401 with a JSON body whose response_status is "failed", not a
        // redirect.
        assertEquals(401, con.getResponseCode());
        JSONObject status = new JSONObject(WebAppServer.body(con)).getJSONObject("response_status");
        assertEquals("failed", status.getString("status"));
        return status.getJSONArray("messages").getJSONObject(0).getString("message");
    }

    @Test
    void apiCallsPassByKeyOrLoginSession() throws Exception {
        assertEquals(200, get("/api/v3/requests", "6C1E3A58-4F0B-4D2C-9E7A-2B5D8F1A0C37", null).getResponseCode());
        // A logged-in session needs no key.
        String session = app.login("administrator", "administrator");
        HttpURLConnection bySession = get("/api/v3/requests", null, session);
        assertEquals(200, bySession.getResponseCode());
        assertTrue(new JSONObject(WebAppServer.body(bySession)).has("requests"));
        // Attachment and inline image downloads that carry their key are not asked for one: the API answers them.
        assertEquals(404, get("/api/v3/attachments/5/download?key=abc", null, null).getResponseCode());
        assertEquals(404, get("/api/v3/requests/5/images/7?key=abc", null, null).getResponseCode());
        assertEquals("No technician key and no login session", failure(get("/api/v3/attachments/5/download", null, null)));
    }

    @Test
    void refusedCallsGetTheJsonFailure() throws Exception {
        // An unknown key gets a message of its own, different from the one for no key at all.
        assertEquals("Invalid technician key", failure(get("/api/v3/requests", "00000000-0000-0000-0000-000000000000", null)));
        assertEquals("No technician key and no login session", failure(get("/api/v3/requests", null, null)));
        // /sdpapi paths also count as API paths and get the JSON refusal.
        assertEquals("No technician key and no login session", failure(get("/sdpapi/requests", null, null)));
        // Outside the API paths a refused request goes to the login page instead.
        HttpURLConnection page = get("/SearchN.do", "6C1E3A58-4F0B-4D2C-9E7A-2B5D8F1A0C37", null);
        assertEquals(302, page.getResponseCode());
        assertTrue(page.getHeaderField("Location").endsWith("/j_security_check"));
    }
}
