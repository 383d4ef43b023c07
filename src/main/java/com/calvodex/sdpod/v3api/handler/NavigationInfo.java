/*
 * An immutable pair of parent entity and parent id. canCopyInlineMedia uses it to load the parent
 * record when no parent bean is passed in.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The parent an entity is reached through in an API path, e.g. /requests/5/notifications: parent
 * "request", parent id 5.
 */
public class NavigationInfo
{
    private final Entity parentEntity;
    private final Long parentId;

    public NavigationInfo(Entity parentEntity, Long parentId)
    {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
    }

    public Entity getParentEntity()
    {
        return parentEntity;
    }

    public Long getParentId()
    {
        return parentId;
    }
}
