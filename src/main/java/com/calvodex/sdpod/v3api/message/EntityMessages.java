/*
 * Collects the outcome of one API operation. It starts as a success with code 2000, and each
 * failure added turns it into FAILED and appends a message. getMessagesJSON writes the summary
 * out, with the messages left out when there are none.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one API operation: a success, or the failures met while doing it.
 */
public class EntityMessages
{
    private final List<JSONObject> messages = new ArrayList<>();
    private MessageType status = MessageType.SUCCESS;
    /**
     * This holds the first failure's code; it stays 2000 while nothing has failed.
     */
    private int statusCode = 2000;

    public void addFailure(Exception exception)
    {
        // An exception that carries no API code counts as 4000, and one with no message is
        // reported by its toString.
        int code = (exception instanceof SDPAPIException) ? ((SDPAPIException) exception).getErrorCode() : 4000;
        String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
        addFailure(code, message);
    }

    public void addFailure(int code, String message)
    {
        status = MessageType.FAILED;
        // Only the first failure sets the code: a 4008 followed by a 4001 leaves statusCode at
        // 4008.
        if (statusCode == 2000) {
            statusCode = code;
        }
        messages.add(new JSONObject().put("status_code", code).put("type", MessageType.FAILED.getKey()).put("message", message));// No I18N
    }

    public MessageType getStatus()
    {
        return status;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * {"status_code", "status", "messages": [...]}, with "id" when an entity id is given. With
     * onlyFailures the success messages are left out.
     */
    public JSONObject getMessagesJSON(Object entityId, boolean onlyFailures)
    {
        JSONObject json = new JSONObject();
        // The JSON only ever shows 2000 or 4000 here; the precise first code is available from
        // getStatusCode.
        json.put("status_code", status == MessageType.SUCCESS ? 2000 : 4000);// No I18N
        json.put("status", status.getKey());// No I18N
        if (entityId != null) {
            json.put("id", entityId.toString());// No I18N
        }
        JSONArray array = new JSONArray();
        for (JSONObject message : messages) {
            if (!onlyFailures || MessageType.FAILED.getKey().equals(message.optString("type"))) {
                array.put(message);
            }
        }
        // The "messages" key is left out altogether when nothing is selected.
        if (!array.isEmpty()) {
            json.put("messages", array);// No I18N
        }
        return json;
    }
}
