/*
 * Exercises the request API end to end against one embedded server, authenticating with the seeded
 * technician key. call sends one request with its method, the key header and an optional form
 * field, then returns the parsed JSON answer with the HTTP status added under "http". status and
 * message read the API's own status code and first message from that answer. The tests add, read,
 * update and delete requests, and check stored rows directly through Rows.value. Each test creates
 * the requests it uses, and one subject carries System.nanoTime so that its value differs from run
 * to run.
 */
package com.calvodex.servicedesk.sdpapi.v2.servlet;

import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.WebAppServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SDPAPIV2ServletTest {

    /**
     * Has to match the key seeded for the administrator technician;
     * SdpAuthenticationProviderImplTest uses the same value.
     */
    static final String KEY = "6C1E3A58-4F0B-4D2C-9E7A-2B5D8F1A0C37";

    /**
     * Registered as a static field, the extension works at class level, so this one instance
     * serves every test, and requests added by one test remain visible to the others.
     */
    @RegisterExtension
    static final WebAppServer app = new WebAppServer();

    /** A v2 call with the seeded technician key; input_data as a form field; the answer with its HTTP status as "http". */
    static JSONObject call(String method, String path, String input) throws IOException {
        // No session is passed, so the key header alone has to authenticate the call.
        HttpURLConnection con = app.open(path, null);
        con.setRequestMethod(method);
        con.setRequestProperty("TECHNICIAN_KEY", KEY);
        // GET and DELETE usually pass null and send no body; any input is URL-encoded as the
        // single input_data field, so the quotes and braces in the JSON survive the form encoding.
        if (input != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(("input_data=" + URLEncoder.encode(input, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The body has to be JSON whatever the status, including the 404 below, or the JSONObject
        // constructor throws. put returns the same object, so the answer carries both the API
        // status and the HTTP status.
        return new JSONObject(WebAppServer.body(con)).put("http", con.getResponseCode());
    }

    static int status(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    static String message(JSONObject answer) {
        // Reads only the first message; org.json throws JSONException when messages is missing or
        // empty.
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
    }

    @Test
    void requestAddedReadUpdatedAndDeleted() throws Exception {
        String subject = "Printer jam " + System.nanoTime();
        JSONObject added = call("POST", "/api/v3/requests", "{\"requests\":{\"subject\":\"" + subject + "\",\"description\":\"Tray 2\"}}");
        // 2000 is the API's success code inside response_status, separate from the HTTP status.
        assertEquals(2000, status(added));
        long id = added.getJSONArray("requests").getJSONObject(0).getLong("id");
        // The key's technician (the administrator) is the requester.
        assertEquals(2, added.getJSONArray("requests").getJSONObject(0).getLong("requester"));

        JSONObject got = call("GET", "/api/v3/requests/" + id, null);
        assertEquals(subject, got.getJSONArray("requests").getJSONObject(0).getString("subject"));
        // The same read with the key as a query parameter instead of a header; the answer is sent
        // as a JSON attachment download.
        assertEquals("attachment; filename=apiResponse.json", app.open("/api/v3/requests/" + id + "?TECHNICIAN_KEY=" + KEY, null).getHeaderField("Content-disposition"));

        // The PUT sends only the subject; the read after it checks that the description from the
        // POST is kept, so an update changes only the fields it names.
        call("PUT", "/api/v3/requests/" + id, "{\"requests\":{\"subject\":\"" + subject + " (toner)\"}}");
        JSONObject updated = call("GET", "/api/v3/requests/" + id, null);
        assertEquals(subject + " (toner)", updated.getJSONArray("requests").getJSONObject(0).getString("subject"));
        assertEquals("Tray 2", updated.getJSONArray("requests").getJSONObject(0).getString("description"));

        assertEquals(2000, status(call("DELETE", "/api/v3/requests/" + id, null)));
        JSONObject gone = call("GET", "/api/v3/requests/" + id, null);
        // After deletion the read still answers, but its first message carries 4008 as its own
        // status_code.
        assertEquals(4008, gone.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }

    @Test
    void refusedOperationsAnswerTheirMessages() throws Exception {
        assertEquals("Mandatory field missing: subject", message(call("POST", "/api/v3/requests", "{\"requests\":{\"description\":\"no subject\"}}")));
        // A PUT on the collection path has no id in the URL and is refused; the body does not give
        // one either.
        assertEquals("The ID of the entity is required.", message(call("PUT", "/api/v3/requests", "{\"requests\":{\"subject\":\"x\"}}")));
        // Unknown modules and refused combinations go to the v3 handler, which does not know them.
        JSONObject unknown = call("GET", "/api/v3/no_such_module/1", null);
        // Only here is the HTTP status checked. An unknown module gives 404 at the HTTP level as
        // well, and its message matches the one for checklists under a request.
        assertEquals(404, unknown.getInt("http"));
        assertEquals("Invalid URL", message(unknown));
        assertEquals("Invalid URL", message(call("GET", "/api/v3/requests/1/checklists", null)));
    }

    @Test
    void addedRequestIsWholeAndTheUrlIdDecidesWhichIsWritten() throws Exception {
        long id = call("POST", "/api/v3/requests", "{\"requests\":{\"subject\":\"Scanner offline\"}}").getJSONArray("requests").getJSONObject(0).getLong("id");
        long other = call("POST", "/api/v3/requests", "{\"requests\":{\"subject\":\"Monitor flickers\"}}").getJSONArray("requests").getJSONObject(0).getLong("id");
        // A request added with only a subject is stored with default states: status Open and
        // priority Low, joined through WorkOrderStates.
        assertEquals("Open|Low", value("SELECT s.STATUSNAME || '|' || p.PRIORITYNAME FROM WorkOrderStates w JOIN StatusDefinition s ON s.STATUSID = w.STATUSID"
                + " JOIN PriorityDefinition p ON p.PRIORITYID = w.PRIORITYID WHERE w.WORKORDERID = ?", id));

        // The body names `other`, but the id in the URL decides: `id` gets the new subject and
        // `other` keeps its own.
        call("PUT", "/api/v3/requests/" + id, "{\"requests\":{\"id\":" + other + ",\"subject\":\"Scanner back\"}}");
        assertEquals("Scanner back", call("GET", "/api/v3/requests/" + id, null).getJSONArray("requests").getJSONObject(0).getString("subject"));
        assertEquals("Monitor flickers", call("GET", "/api/v3/requests/" + other, null).getJSONArray("requests").getJSONObject(0).getString("subject"));

        // Likewise the DELETE removes the request named in the URL even though the body names
        // `other`, so `other` is still there to be deleted with 2000.
        call("DELETE", "/api/v3/requests/" + id, "{\"requests\":{\"id\":" + other + "}}");
        assertEquals(null, value("SELECT 1 FROM WorkOrder WHERE WORKORDERID = ?", id));
        assertEquals(2000, status(call("DELETE", "/api/v3/requests/" + other, null)));
    }
}
