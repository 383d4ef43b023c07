/*
 * Builds one API call, either from explicit arguments or from a servlet request. In both cases
 * APIFrameworkUtil.parseURL fills the target of the call from the URL and the HTTP method.
 * getInstance extracts the path and input, takes the user from APIContext, and registers the new
 * request there. Later code on the same thread can then reach the request through
 * APIContext.getAPIRequest.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One API call: what it works on (entity, id, parent), what it does (operation or convenience
 * operation, input) and, once handled, its response (er) and result.
 */
public class APIRequest
{
    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public NavigationInfo navigationInfo;
    public String convenienceOperationName;
    /**
     * Never null after construction: a null input argument leaves this empty object in place.
     */
    public JSONObject inputData = new JSONObject();
    public Long userId;
    /**
     * Defaults to an INTERNAL source with authorization checks not skipped.
     */
    public APIRequestPolicy requestPolicy = new APIRequestPolicy();
    public EntityOrRelationshipResponse er;
    public APIResult result;
    /**
     * Per-call key-value store, filled through setTransientValue.
     */
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(String url, EntityOperation operation, String method, JSONObject inputData, Long userId) throws SDPAPIException
    {
        this.operation = operation;
        this.userId = userId;
        if (inputData != null) {
            this.inputData = inputData;
        }
        // parseURL runs last, so it receives this object with the operation, user and input
        // already set.
        APIFrameworkUtil.parseURL(this, url, method);
    }

    /**
     * The call a client sent to the API servlet: the path after /api/v3, the input from the
     * "input_data" parameter or the body, the user the request is authenticated as.
     */
    public static APIRequest getInstance(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws Exception
    {
        // getPathInfo is null when the servlet mapping matched the whole path; the servlet path is
        // used instead.
        String path = request.getPathInfo() != null ? request.getPathInfo() : request.getServletPath();
        int v3 = path.indexOf("/api/v3");// No I18N
        if (v3 >= 0) {
            // Keeps what follows "/api/v3", which is 7 characters long: "/app/api/v3/requests/5"
            // becomes "/requests/5". A path without the marker is kept whole.
            path = path.substring(v3 + 7);
        }
        String input = request.getParameter("input_data");// No I18N
        // The body is read only when input_data is missing or empty and the content type starts
        // with application/json. UTF-8 is used when the request names no encoding.
        if ((input == null || input.isEmpty()) && request.getContentType() != null && request.getContentType().startsWith("application/json")) {// No I18N
            input = new String(request.getInputStream().readAllBytes(), request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8");// No I18N
        }
        // Blank input becomes null, which the constructor replaces with an empty object. Malformed
        // JSON throws from the JSONObject constructor.
        JSONObject inputData = (input == null || input.trim().isEmpty()) ? null : new JSONObject(input);
        APIRequest apiRequest = new APIRequest(path, operation, request.getMethod(), inputData, APIContext.getLoggedInUserId());
        // Overwrites any request the thread already held in APIContext.
        APIContext.setAPIRequest(apiRequest);
        return apiRequest;
    }

    public void setTransientValue(String key, Object value)
    {
        transientValues.put(key, value);
    }

    public APIHandler getAPIHandler() throws Exception
    {
        return entity.getHandlerInstance();
    }
}
