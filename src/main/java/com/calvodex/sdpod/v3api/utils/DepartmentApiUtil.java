/*
 * Answers department look-ups such as name, site and active list from one map of department id to
 * department JSON. getDepartments fills that map through the department entity's handler search
 * and keeps it in the cache repository, tied to DepartmentDefinition. After a write to that table,
 * the next call reloads the map. All the public methods read through getDepartments.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Department look-ups through the "department" entity. The departments are read once and cached
 * until DepartmentDefinition is written.
 */
public class DepartmentApiUtil
{
    private static final String CACHE_KEY = "V3API_DEPARTMENTS";// No I18N
    private static final List<String> TABLES = Collections.singletonList("DepartmentDefinition");// No I18N
    /**
     * Created on the first getInstance call; the method is synchronized so only one instance is
     * made.
     */
    private static DepartmentApiUtil instance = null;

    public static synchronized DepartmentApiUtil getInstance()
    {
        if (instance == null) {
            instance = new DepartmentApiUtil();
        }
        return instance;
    }

    public String getDepartmentNameFromLRUCache(Long departmentId) throws Exception
    {
        JSONObject department = getDepartments().get(departmentId);
        // Gives null both for an unknown id and for a department whose name is null.
        return department == null || department.isNull("name") ? null : department.getString("name");// No I18N
    }

    /**
     * The site of the department, or null when it has none (or there is no such department).
     */
    public Long getSite(Long departmentId) throws Exception
    {
        JSONObject department = getDepartments().get(departmentId);
        JSONObject site = department == null ? null : department.optJSONObject("site");// No I18N
        // The site id is stored as a string, so a value that is not a number throws
        // NumberFormatException.
        return site == null ? null : Long.valueOf(site.getString("id"));// No I18N
    }

    public ArrayList<JSONObject> getAllActiveDepartment() throws Exception
    {
        ArrayList<JSONObject> active = new ArrayList<>();
        for (JSONObject department : getDepartments().values()) {
            // A department with no "is_deleted" field counts as active.
            if (!department.optBoolean("is_deleted")) {// No I18N
                active.add(department);
            }
        }
        return active;
    }

    private Map<Long, JSONObject> getDepartments() throws Exception
    {
        Map<Long, JSONObject> departments = (Map<Long, JSONObject>) CacheManager.getCacheRepository().getFromCache(CACHE_KEY, TABLES, false);
        if (departments == null) {
            // A LinkedHashMap keeps the order the search returned, so getAllActiveDepartment lists
            // departments in that order.
            departments = new LinkedHashMap<>();
            Entity entity = Entity.getByName("department");// No I18N
            for (JSONObject department : ((DefaultEntityHandler) entity.getHandlerInstance()).search(null, entity.getKeyColumn(), true, 1, -1)) {
                // The map is keyed by the id as a Long, which is how callers pass department ids.
                departments.put(Long.valueOf(department.getString("id")), department);// No I18N
            }
            CacheManager.getCacheRepository().addToCache(CACHE_KEY, departments, TABLES);
        }
        return departments;
    }
}
