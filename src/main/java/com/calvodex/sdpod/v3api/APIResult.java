package com.calvodex.sdpod.v3api;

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
     * Drops the entity's internal fields from the data before it leaves the server.
     */
    public void removeInternalFields(Entity entity)
    {
        if (entity == null || er == null) {
            return;
        }
        Object data = er.getData();
        if (data instanceof JSONArray) {
            for (Object record : (JSONArray) data) {
                removeInternalFields(entity, record);
            }
        } else {
            removeInternalFields(entity, data);
        }
    }

    private void removeInternalFields(Entity entity, Object record)
    {
        if (record instanceof JSONObject) {
            for (Field field : entity.getFields()) {
                if (field.isInternal()) {
                    ((JSONObject) record).remove(field.getName());
                }
            }
        }
    }
}
