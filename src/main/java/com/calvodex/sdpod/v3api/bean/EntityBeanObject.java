/*
 * A JSONObject that also remembers the Entity its record belongs to. APIResult uses that entity to
 * choose which internal fields to strip from each nested record.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * One record of an entity in its API form.
 */
public class EntityBeanObject extends JSONObject
{
    private final Entity entity;

    public EntityBeanObject(Entity entity)
    {
        this.entity = entity;
    }

    public EntityBeanObject(Entity entity, JSONObject values)
    {
        this.entity = entity;
        // Copies the top-level values as they are, so nested objects are shared with the source
        // object.
        for (String key : values.keySet()) {
            put(key, values.get(key));
        }
    }

    public static EntityBeanObject getNewBeanObject(Entity entity)
    {
        return new EntityBeanObject(entity);
    }

    public Entity getEntity()
    {
        return entity;
    }

    /**
     * A deep copy, so that changing it leaves this bean untouched.
     */
    @Override
    public Object clone()
    {
        // Copies through the JSON text, so nested values are copied too. Nested beans come back as
        // plain JSONObjects and lose their entity, because parsing builds plain objects.
        return new EntityBeanObject(entity, new JSONObject(toString()));
    }
}
