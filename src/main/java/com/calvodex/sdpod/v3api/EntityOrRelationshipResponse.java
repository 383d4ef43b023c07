/*
 * Collects a call's data and the EntityMessages of its operations, then derives the final status,
 * HTTP code and JSON body. A single FAILED entry decides all three: the status is FAILED, the HTTP
 * code is mapped from that entry's status code, and the data is left out. Subclasses change only
 * how the data is placed, by overriding putData.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The response of one API call on an entity: its data under the entity's name and the messages
 * of the operation.
 */
public class EntityOrRelationshipResponse
{
    protected final String name;
    protected Object data;
    protected String eTag;
    /**
     * Kept in insertion order, and the first entry forms the base of response_status.
     */
    protected final List<EntityMessages> messages = new ArrayList<>();

    public EntityOrRelationshipResponse(String name)
    {
        this.name = name;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public String getETag()
    {
        return eTag;
    }

    public void setETag(String eTag)
    {
        this.eTag = eTag;
    }

    public void addMessages(EntityMessages entityMessages)
    {
        messages.add(entityMessages);
    }

    public List getMessages()
    {
        return messages;
    }

    public MessageType getFinalStatus()
    {
        for (EntityMessages entityMessages : messages) {
            if (entityMessages.getStatus() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    public int getFinalHttpStatusCode(EntityOperation operation)
    {
        for (EntityMessages entityMessages : messages) {
            if (entityMessages.getStatus() == MessageType.FAILED) {
                // The first failed entry decides the code. For example, status code 4008 gives
                // HTTP 404 through SDPAPIException.getHttpStatus.
                return SDPAPIException.getHttpStatus(entityMessages.getStatusCode());
            }
        }
        // Without any failure, ADD answers 201 and every other operation 200.
        return operation == EntityOperation.ADD ? 201 : 200;
    }

    /**
     * {"<name>": data, "response_status": {...}}; a failed operation answers its messages only.
     */
    public JSONObject getResultJSON(EntityOperation operation)
    {
        JSONObject result = new JSONObject();
        if (getFinalStatus() == MessageType.SUCCESS) {
            putData(result);
        }
        result.put("response_status", getResponseStatus());// No I18N
        return result;
    }

    protected void putData(JSONObject result)
    {
        // A null name or null data leaves the key out entirely.
        if (name != null && data != null) {
            result.put(name, data);
        }
    }

    protected JSONObject getResponseStatus()
    {
        if (messages.isEmpty()) {
            // A response with no messages reads as success, with status code 2000.
            return new JSONObject().put("status_code", 2000).put("status", MessageType.SUCCESS.getKey());// No I18N
        }
        // The first entry's JSON is the base, and later entries' messages are appended to it. If
        // any later entry failed, the status fields are overwritten with 4000 and FAILED;
        // otherwise the first entry's fields stay.
        JSONObject status = messages.get(0).getMessagesJSON(null, false);
        for (int i = 1; i < messages.size(); i++) {
            JSONObject next = messages.get(i).getMessagesJSON(null, false);
            if (next.has("messages")) {
                for (Object message : next.getJSONArray("messages")) {
                    // append adds to an existing messages array, or creates one when the base had
                    // no messages.
                    status.append("messages", message);// No I18N
                }
            }
            if (messages.get(i).getStatus() == MessageType.FAILED) {
                status.put("status_code", 4000).put("status", MessageType.FAILED.getKey());// No I18N
            }
        }
        return status;
    }
}
