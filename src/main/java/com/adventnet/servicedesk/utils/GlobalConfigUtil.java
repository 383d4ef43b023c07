/*
 * Serves server settings keyed by category and parameter, reading from one cached copy of the
 * whole GlobalConfig table and writing straight to the database. getGlobalConfigDO loads the full
 * table on a cache miss and stores it under CACHE_KEY against the GlobalConfig table. Lookups then
 * filter that copy in memory with getGlobalConfigCriteria. Writes go through
 * updateGlobalConfigValue, which reads the matching row from the database, not the cache, before
 * updating or inserting it.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

/**
 * Reads and writes the server settings of the GlobalConfig table (CATEGORY, PARAMETER,
 * PARAMVALUE). The table is read once and kept in the cache until it is written.
 */
public class GlobalConfigUtil {

    private static final String CACHE_KEY = "GLOBAL_CONFIG_TABLE"; // No I18N

    private static GlobalConfigUtil instance = null;

    public static synchronized GlobalConfigUtil getInstance() {
        if (instance == null) {
            instance = new GlobalConfigUtil();
        }
        return instance;
    }

    /** PARAMETER = parameter and CATEGORY = category. */
    public Criteria getGlobalConfigCriteria(String parameter, String category) {
        return new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0) // No I18N
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)); // No I18N
    }

    private DataObject getGlobalConfigDO() throws DataAccessException {
        List tables = new ArrayList();
        tables.add("GlobalConfig"); // No I18N
        // The table list ties the cached entry to GlobalConfig; a miss, shown by null, triggers a
        // read of every row with no criteria.
        DataObject configDO = (DataObject) CacheManager.getCacheRepository().getFromCache(CACHE_KEY, tables, false);
        if (configDO == null) {
            configDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null); // No I18N
            CacheManager.getCacheRepository().addToCache(CACHE_KEY, configDO, tables);
        }
        return configDO;
    }

    /** The value of the setting, or null when it is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        // The criteria are evaluated against the cached DataObject, not the database, so no query
        // runs after the first load; a missing setting and a null PARAMVALUE both give null.
        Object value = getGlobalConfigDO().getValue("GlobalConfig", "PARAMVALUE", getGlobalConfigCriteria(parameter, category)); // No I18N
        return value == null ? null : value.toString();
    }

    /** The value of the setting, or defaultValue when it is not set. */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    /** Sets the value of the setting, adding the setting when it does not exist yet. */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException {
        Criteria criteria = getGlobalConfigCriteria(parameter, category);
        DataObject configDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria); // No I18N
        // An empty result means the pair is new; the insert then reuses that same empty DataObject
        // and adds one row holding the category, parameter and value.
        if (configDO.containsTable("GlobalConfig")) { // No I18N
            configDO.set("GlobalConfig", "PARAMVALUE", value); // No I18N
            DataAccessUtil.getInstance().update(configDO);
        } else {
            Row row = new Row("GlobalConfig"); // No I18N
            row.set("CATEGORY", category); // No I18N
            row.set("PARAMETER", parameter); // No I18N
            row.set("PARAMVALUE", value); // No I18N
            configDO.addRow(row);
            DataAccessUtil.getInstance().add(configDO);
        }
    }

    /**
     * Same as updateGlobalConfigValue; both names lead to the same update-or-insert path.
     */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException {
        updateGlobalConfigValue(parameter, category, value);
    }
}
