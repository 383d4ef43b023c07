/*
 * A null-safe form of Entity.getFieldByName: a null entity gives null instead of failing.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Field look-ups on an entity.
 */
public class EntityFields
{
    public static Field getFieldByName(Entity entity, String fieldName)
    {
        return entity == null ? null : entity.getFieldByName(fieldName);
    }
}
