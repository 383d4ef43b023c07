/*
 * Runs v3 API requests inside the server without HTTP, and provides servlet helpers for API
 * responses. Every invoke method turns its arguments into a URL, an HTTP method and an
 * EntityOperation; an explicit url wins, otherwise getURL builds /<plural name>[/<id>] from the
 * entity. All of them funnel into the private invoke, which builds the APIRequest, applies the
 * authorization skip, request policy and transient values, and runs the entity's handler with the
 * request installed in APIContext. Callers read the outcome from the returned APIRequest. The
 * remaining static methods write failure JSON, choose content type and disposition for files, find
 * the client address, and log API and file use.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.PrintWriter;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Calls the v3 API from inside the server, as a given user, and the servlet helpers of the API.
 * The flags the callers pass: skipAuthorization is kept in the request's policy; this product's
 * handlers have no field rules, triggers or notifications of their own, so the skip flags for
 * those leave nothing out, and a call is handled the same whether it is a bulk or an internal
 * one. A Map given as transient values is set on the request.
 */
public class SDPAPIUtil
{
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    public static APIRequest invokeAddAPI(String entityName, String url, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipValidation, Boolean skipTriggers, Boolean skipNotifications, Object transientValues, Boolean isBulkOperation, Boolean isInternalCall) throws Exception
    {
        // Without a url, posts to the collection path, e.g. /notifications for an entity whose
        // plural name is notifications.
        return invoke(url != null ? url : getURL(entityName, null), EntityOperation.ADD, "post", inputData, userId, skipAuthorization, transientValues);// No I18N
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String url, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipValidation, Boolean skipTriggers, Boolean skipNotifications, Object transientValues, Boolean isBulkOperation, Boolean isInternalCall) throws Exception
    {
        // A null url gives the record path, e.g. /notifications/5.
        return invoke(url != null ? url : getURL(entityName, entityId), EntityOperation.UPDATE, "put", inputData, userId, skipAuthorization, transientValues);// No I18N
    }

    public static APIRequest invokeDeleteAPI(String entityName, Long entityId, String url, Long userId, Boolean skipAuthorization, Boolean skipTriggers, Boolean skipNotifications, Object transientValues) throws Exception
    {
        // DELETE sends no input data.
        return invoke(url != null ? url : getURL(entityName, entityId), EntityOperation.DELETE, "delete", null, userId, skipAuthorization, transientValues);// No I18N
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, String url, JSONObject inputData, boolean skipAuthorization, boolean skipValidation, boolean isBulkOperation, Object transientValues) throws Exception
    {
        // Runs as the logged-in user of the current APIContext, since no user is passed.
        return invoke(url != null ? url : getURL(entityName, entityId), EntityOperation.GET, "get", inputData, APIContext.getLoggedInUserId(), skipAuthorization, transientValues);// No I18N
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, String parentEntityName, String url, Long parentId, Long userId, boolean skipAuthorization, boolean skipValidation, Object transientValues, String convenienceOperationName, Object requestPolicy, boolean isInternalCall) throws Exception
    {
        if (url == null) {
            // With parent and child entities whose plural names are users and notifications,
            // parentId 5 and operation "unread", the URL is /users/5/notifications/unread; a null
            // parentId gives /users/notifications/unread.
            url = (parentEntityName != null ? getURL(parentEntityName, parentId) : "") + getURL(entityName, null) + (convenienceOperationName != null ? "/" + convenienceOperationName : "");
        }
        return invoke(url, EntityOperation.GET, "get", inputData, userId, skipAuthorization, transientValues, requestPolicy);// No I18N
    }

    /**
     * A call on an entity: a module names the module the entity's records belong to and is sent
     * as the input's "module".
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, String url, String module, String convenienceOperationName, Boolean skipAuthorization, Boolean skipValidation, Boolean skipTriggers, Long userId, Boolean isBulkOperation, Object transientValues, Boolean isInternalCall) throws Exception
    {
        if (module != null) {
            // JSONObject.put changes and returns the same object, so the caller's inputData gains
            // "module"; a null input becomes a new object holding only that key.
            inputData = (inputData != null ? inputData : new JSONObject()).put("module", module);// No I18N
        }
        if (url == null) {
            url = getURL(entityName, entityId) + (convenienceOperationName != null ? "/" + convenienceOperationName : "");
        }
        return invoke(url, operation, getMethod(operation), inputData, userId, skipAuthorization, transientValues);
    }

    /**
     * A named operation on an entity, e.g. "schedule_action_put" is PUT /schedulers/schedule_action.
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String url, EntityOperation operation, JSONObject inputData, Long userId, String operationName, Object transientValues, boolean skipAuthorization, boolean skipValidation, boolean skipTriggers, boolean skipNotifications, Object requestPolicy, Boolean isInternalCall) throws Exception
    {
        String method = getMethod(operation);
        // A name ending in "_" plus the method loses that suffix, so "approve" under PUT stays
        // "approve". The suffix must match the operation's method: "schedule_action_get" under PUT
        // is sent whole.
        String name = operationName.endsWith("_" + method) ? operationName.substring(0, operationName.length() - method.length() - 1) : operationName;
        return invoke((url != null ? url : getURL(entityName, entityId)) + "/" + name, operation, method, inputData, userId, skipAuthorization, transientValues, requestPolicy);
    }

    private static String getMethod(EntityOperation operation)
    {
        // ADD, UPDATE and DELETE map to their verbs; GET and every other operation fall through to
        // get.
        switch (operation) {
            case ADD:
                return "post";// No I18N
            case UPDATE:
                return "put";// No I18N
            case DELETE:
                return "delete";// No I18N
            default:
                return "get";// No I18N
        }
    }

    private static String getURL(String entityName, Long entityId) throws SDPAPIException
    {
        // An unknown name throws SDPAPIException with code 4007 instead of producing a URL.
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new SDPAPIException("Unknown API entity: " + entityName, 4007);// No I18N
        }
        return "/" + entity.getPluralName() + (entityId != null ? "/" + entityId : "");
    }

    /**
     * Runs the call as the thread's current API call and puts back the one it interrupted.
     */
    private static APIRequest invoke(String url, EntityOperation operation, String method, JSONObject inputData, Long userId, Boolean skipAuthorization, Object transientValues) throws Exception
    {
        return invoke(url, operation, method, inputData, userId, skipAuthorization, transientValues, null);
    }

    /**
     * A request policy given replaces the request's own, skipAuthorization included.
     */
    private static APIRequest invoke(String url, EntityOperation operation, String method, JSONObject inputData, Long userId, Boolean skipAuthorization, Object transientValues, Object requestPolicy) throws Exception
    {
        APIRequest apiRequest = new APIRequest(url, operation, method, inputData, userId);
        // Boolean.TRUE.equals treats a null flag as false.
        apiRequest.requestPolicy.skipAuthorization = Boolean.TRUE.equals(skipAuthorization);
        if (requestPolicy instanceof APIRequestPolicy) {
            apiRequest.requestPolicy = (APIRequestPolicy) requestPolicy;
        }
        // Keys are turned into strings; a transientValues of any other type, null included, is
        // ignored.
        if (transientValues instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) transientValues).entrySet()) {
                apiRequest.setTransientValue(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        // The current request is saved and restored in finally. A handler that calls the API again
        // therefore sees its own request during the nested call and the outer one afterwards, even
        // when it throws.
        APIRequest outer = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try {
            // The request chooses its own handler; an exception propagates to the caller after the
            // restore.
            apiRequest.getAPIHandler().handleAPICall(apiRequest);
        } finally {
            APIContext.setAPIRequest(outer);
        }
        // The request comes back whatever the handler recorded in it, e.g. the result field read
        // by AttachmentAPIUtil.
        return apiRequest;
    }

    /**
     * The record with the id in its API form, or null.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception
    {
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new SDPAPIException("Unknown API entity: " + entityName, 4007);// No I18N
        }
        // The entity's handler must be a DefaultEntityHandler, or the cast throws
        // ClassCastException.
        return ((DefaultEntityHandler) entity.getHandlerInstance()).getBean(entityId);
    }

    /**
     * The referred record (id, name and its other stored fields), or null.
     */
    public static JSONObject getRefEntityPartialData(Entity entity, Long entityId) throws Exception
    {
        // A null entity or id gives null without reaching the handler; the bean is returned as a
        // JSONObject.
        return (entity == null || entityId == null) ? null : ((DefaultEntityHandler) entity.getHandlerInstance()).getBean(entityId);
    }

    /**
     * Writes an API failure: the HTTP status of the code and {"response_status": {...}}, with the
     * extra keys given.
     */
    public static void writeFailureResponse(HttpServletResponse response, int errorCode, String message, JSONObject extraInfo)
    {
        try {
            EntityMessages messages = new EntityMessages();
            messages.addFailure(errorCode, message);
            JSONObject status = messages.getMessagesJSON(null, false);
            // Extra keys are added to the status object and overwrite keys of the same name.
            if (extraInfo != null) {
                for (String key : extraInfo.keySet()) {
                    status.put(key, extraInfo.get(key));
                }
            }
            // Status, type and encoding are set before getWriter, because the writer's charset is
            // fixed when it is obtained.
            response.setStatus(SDPAPIException.getHttpStatus(errorCode));
            response.setContentType("application/json");// No I18N
            response.setCharacterEncoding("UTF-8");// No I18N
            PrintWriter writer = response.getWriter();
            writer.print(new JSONObject().put("response_status", status));// No I18N
            writer.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot write the API failure response", e);// No I18N
        }
    }

    /**
     * Logs each API call made by a client other than the product's own web and mobile clients.
     */
    public static void trackExternalAPIUsage(String uri, HttpServletRequest request, String apiClient)
    {
        // Logs every call it is given at INFO level; choosing which clients count as external is
        // left to the caller.
        LOGGER.log(Level.INFO, "External API call {0} {1} from client {2} at {3}", new Object[]{request.getMethod(), uri, apiClient, getClientIP(request)});// No I18N
    }

    public static String getContentTypeForFileResponse(HttpServletRequest request, String fileName)
    {
        // The container's MIME mapping comes first, then the JDK's guess from the file name, then
        // application/octet-stream; a name with an unknown extension therefore gets octet-stream.
        String contentType = request.getServletContext() != null ? request.getServletContext().getMimeType(fileName) : null;
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromName(fileName);
        }
        return contentType != null ? contentType : "application/octet-stream";// No I18N
    }

    /**
     * Images other than SVG are shown inline, other files are downloaded; the name is sent both plain and
     * UTF-8 encoded.
     */
    public static String getContentDispositionForFileResponse(HttpServletRequest request, String fileName)
    {
        String contentType = getContentTypeForFileResponse(request, fileName);
        // SVG is an image type but is sent as a download, not inline.
        String type = contentType.startsWith("image/") && !contentType.startsWith("image/svg") ? "inline" : "attachment";// No I18N
        // URLEncoder writes a space as "+", which filename* would read literally, so it is turned
        // into %20: "a b.pdf" becomes a%20b.pdf.
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        // Double quotes are removed from the plain name so that none can end the quoted string
        // early.
        return type + "; filename=\"" + fileName.replace("\"", "") + "\"; filename*=UTF-8''" + encoded;// No I18N
    }

    /**
     * Logs a file sent to or received from a client.
     */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String directory, Long userId, String module, String clientIP, boolean isUpload)
    {
        // The module suffix ", module X" is added only when a module is given.
        LOGGER.log(Level.INFO, "File {0}: {1} ({2} bytes) in {3} for {4} by user {5} from {6}{7}", new Object[]{isUpload ? "uploaded" : "downloaded", fileName, fileSize, directory, requestPath, userId, clientIP, module != null ? ", module " + module : ""});// No I18N
    }

    public static String getClientIP(HttpServletRequest request)
    {
        String forwarded = request.getHeader("X-Forwarded-For");// No I18N
        // The first comma-separated entry of X-Forwarded-For, trimmed, is used as the client; when
        // the header is absent or empty, the remote address of the connection is used.
        return (forwarded != null && !forwarded.isEmpty()) ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
    }
}
