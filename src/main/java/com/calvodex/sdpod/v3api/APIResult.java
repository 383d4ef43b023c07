/*
 * Wraps a response and forwards the status and JSON calls to it. Before the data is sent,
 * removeInternalFields walks the response data. It strips fields that the entity marks internal,
 * recursing into arrays and into nested entity records.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of an API call, as sent back to the client.
 */
public class APIResult
{
    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er)
    {
        this.er = er;
    }

    public int getFinalHttpStatusCode(EntityOperation operation)
    {
        return er.getFinalHttpStatusCode(operation);
    }

    public JSONObject getResultJSON(EntityOperation operation)
    {
        return er.getResultJSON(operation);
    }

    /**
     * Drops the internal fields of the entity (and of the records nested in it) before the data
     * leaves the server.
     */
    public void removeInternalFields(Entity entity)
    {
        // Nothing is stripped when there is no entity or no response.
        if (entity != null && er != null) {
            removeInternalFields(entity, er.getData());
        }
    }

    private void removeInternalFields(Entity entity, Object data)
    {
        if (data instanceof JSONArray) {
            for (Object record : (JSONArray) data) {
                removeInternalFields(entity, record);
            }
        } else if (data instanceof JSONObject) {
            JSONObject record = (JSONObject) data;
            // A record built as an EntityBeanObject carrying its own entity is checked against
            // that entity. Plain objects use the entity passed down from the parent.
            Entity recordEntity = record instanceof EntityBeanObject && ((EntityBeanObject) record).getEntity() != null ? ((EntityBeanObject) record).getEntity() : entity;
            for (Field field : recordEntity.getFields()) {
                if (field.isInternal()) {
                    record.remove(field.getName());
                }
            }
            // Nested arrays and beans are walked with this record's entity as their fallback.
            // Plain JSONObject values stored directly under a key are not walked.
            for (String key : record.keySet()) {
                Object value = record.get(key);
                if (value instanceof EntityBeanObject || value instanceof JSONArray) {
                    removeInternalFields(recordEntity, value);
                }
            }
        }
    }
}
