/*
 * Builds beans for entity records.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Helpers for entity beans.
 */
public class EntityBeanUtil
{
    /**
     * A bean that only names a record by its id, to be passed as the value of a reference field.
     */
    public static EntityBeanObject getTempObject(String entityName, Long id)
    {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
        // The id is stored as a string, the form in which beans hold ids elsewhere; for example,
        // id 3 becomes "3".
        bean.put("id", String.valueOf(id));// No I18N
        return bean;
    }
}
