/*
 * Wraps an API request so its body can be read once and then served again from memory.
 * getPayloadString reads the reader only for bodies that are neither form-encoded nor multipart
 * and caches the result, including a null one, behind a flag.
 */
package com.calvodex.servicedesk.framework.util;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * An API request (of the call apiForm) with its body kept: the body is read once, and a form-encoded body is left to
 * the request's parameters.
 */
public class SDHttpRequestWrapper extends HttpServletRequestWrapper {

    private String payload = null;
    /**
     * A separate flag is needed because null is a valid cached result for form and multipart
     * bodies.
     */
    private boolean payloadRead = false;

    public SDHttpRequestWrapper(HttpServletRequest request, SDPAPIForm apiForm) {
        super(request);
    }

    /** The body of the request (null for a form-encoded or multipart body, whose values are parameters). */
    public synchronized String getPayloadString() throws IOException {
        if (!payloadRead) {
            payloadRead = true;
            // A missing content type becomes "", so that body is read like any other.
            String contentType = getContentType() == null ? "" : getContentType().toLowerCase();
            // Form-encoded and multipart bodies are left unread so the container can still parse
            // them into parameters; reading the stream first would leave those parameters empty.
            if (!contentType.startsWith("application/x-www-form-urlencoded") && !contentType.startsWith("multipart/")) { // No I18N
                StringBuilder body = new StringBuilder();
                BufferedReader reader = getReader();
                char[] buffer = new char[4096];
                // Reads in 4096-char chunks until read returns -1, the end of the stream.
                for (int n; (n = reader.read(buffer)) > 0;) {
                    body.append(buffer, 0, n);
                }
                payload = body.toString();
            }
        }
        return payload;
    }
}
