/*
 * Reads API paths into the entity, id, parent and convenience operation of a request, and checks
 * that the records a path refers to exist. parseURL walks the path's tokens one at a time, moving
 * down to a child entity each time a name follows an id. getNavigationInfo reuses that parsing
 * through a new APIRequest. validateURL looks up the parent record and each given id through the
 * entities' default handlers.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading API paths. A path is "/<plural>[/<id>]" repeated down the relations, e.g.
 * "/users/5/images/12": the first name is an entity's plural name, each later name is a field of
 * the entity before it that refers to another entity (or another entity's plural name). A last
 * name that is no entity names a convenience operation, e.g. "/schedulers/schedule_action".
 */
public class APIFrameworkUtil
{
    /**
     * Fills the request's entity, id, parent and convenience operation (name_method, e.g.
     * "schedule_action_put") from the path; 4007 when the path names no entity.
     */
    public static void parseURL(APIRequest request, String url, String method) throws SDPAPIException
    {
        List<String> tokens = new ArrayList<>();
        // Empty tokens are dropped, so a leading, trailing or doubled slash changes nothing.
        for (String token : url.split("/")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        Entity entity = tokens.isEmpty() ? null : Entity.getByPluralName(tokens.get(0));
        if (entity == null) {
            throw new SDPAPIException(4007);
        }
        Entity parent = null;
        Long parentId = null;
        Long id = null;
        for (int i = 1; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // Only the first number after each entity name is taken as its id; a second number in
            // a row is looked up as a name and ends in 4007.
            if (id == null && token.matches("\\d+")) {
                id = Long.valueOf(token);
                continue;
            }
            Field field = entity.getFieldByName(token);
            // A reference field of the current entity is tried first, then any entity's plural
            // name.
            Entity child = (field != null && field.isReference()) ? Entity.getByName(field.getRefEntityName()) : Entity.getByPluralName(token);
            // The walk moves down only after an id, so the id becomes the parent id. For
            // "/users/5/images/12", "images" makes users (5) the parent, and then 12 becomes the
            // image id.
            if (child != null && id != null) {
                parent = entity;
                parentId = id;
                entity = child;
                id = null;
            } else if (i == tokens.size() - 1) {
                // For "/schedulers/schedule_action" with PUT this gives "schedule_action_put"; a
                // child name that is last but has no id before it is also read this way.
                request.convenienceOperationName = token + "_" + method.toLowerCase();
            } else {
                throw new SDPAPIException(4007);
            }
        }
        request.entity = entity;
        request.entityId = id;
        // For a one-level path the parent and parent id are both null.
        request.navigationInfo = new NavigationInfo(parent, parentId);
    }

    /**
     * The parent an API path reaches its last entity through.
     */
    public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException
    {
        // The navigation info is whatever the new request holds once it is constructed from the
        // path.
        APIRequest request = new APIRequest(path, null, "get", null, null);// No I18N
        return request.navigationInfo;
    }

    /**
     * Throws unless the path reached the entity through a parent record and every id is a record
     * of the entity.
     */
    public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception
    {
        if (entity == null || navigationInfo == null || navigationInfo.getParentEntity() == null || navigationInfo.getParentId() == null) {
            throw new SDPAPIException(4007);
        }
        DefaultEntityHandler parentHandler = (DefaultEntityHandler) navigationInfo.getParentEntity().getHandlerInstance();
        // The parent is checked before the ids; with an empty ids array only the parent is
        // checked.
        if (parentHandler.getBean(navigationInfo.getParentId()) == null) {
            throw new SDPAPIException(4008);
        }
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        for (Long id : ids) {
            if (handler.getBean(id) == null) {
                throw new SDPAPIException(4008);
            }
        }
    }
}
