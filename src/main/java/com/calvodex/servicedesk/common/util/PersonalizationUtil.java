/*
 * Reads per-user settings from UserPersonalization through a single shared instance. A single
 * setting is looked up by user, module and name, with the current thread's user as the default;
 * readAllUserPersonalization groups every row of one user into a JSON object per module, turning
 * values that look like JSON objects into objects.
 */
package com.calvodex.servicedesk.common.util;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * What each user set up for themselves, by module and name (UserPersonalization: USERID,
 * MODULENAME, PROPNAME, PROPVALUE).
 */
public class PersonalizationUtil {

    private static PersonalizationUtil instance = null;

    public static synchronized PersonalizationUtil getInstance() {
        if (instance == null) {
            instance = new PersonalizationUtil();
        }
        return instance;
    }

    /** The current user's value of the setting, or null. */
    public String getUserPersonalization(String module, String name) throws DataAccessException {
        // The user id comes from MDHThreadLocal, that is, from the user of the request this thread
        // is serving.
        return getUserPersonalization(MDHThreadLocal.getUserId(), module, name);
    }

    public String getUserPersonalization(Long userId, String module, String name) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("UserPersonalization", "USERID"), userId, 0) // No I18N
                .and(new Criteria(Column.getColumn("UserPersonalization", "MODULENAME"), module, 0)) // No I18N
                .and(new Criteria(Column.getColumn("UserPersonalization", "PROPNAME"), name, 0)); // No I18N
        // Returns PROPVALUE of the first matching row, so when several rows share the same user,
        // module and name, only one of them is read.
        return (String) DataAccessUtil.getInstance().get("UserPersonalization", criteria).getFirstValue("UserPersonalization", "PROPVALUE"); // No I18N
    }

    /** All the user's settings: module to {name: value}; values holding JSON objects are read as such. */
    public JSONObject readAllUserPersonalization(String userId) throws DataAccessException {
        JSONObject all = new JSONObject();
        // Long.valueOf throws NumberFormatException when userId is null or not a number.
        Iterator it = DataAccessUtil.getInstance().get("UserPersonalization", new Criteria(Column.getColumn("UserPersonalization", "USERID"), Long.valueOf(userId), 0)) // No I18N
                .getRows("UserPersonalization"); // No I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String module = (String) row.get("MODULENAME"); // No I18N
            String value = (String) row.get("PROPVALUE"); // No I18N
            // The module's object is created the first time the module appears and reused for its
            // later rows; a repeated PROPNAME in one module overwrites the earlier value.
            JSONObject settings = all.optJSONObject(module);
            if (settings == null) {
                settings = new JSONObject();
                all.put(module, settings);
            }
            Object parsed = value;
            // For example, {"a":1} becomes a nested object, [1] stays a string, and a broken {x
            // falls back to the raw string.
            if (value != null && value.trim().startsWith("{")) {
                try {
                    parsed = new JSONObject(value);
                } catch (Exception e) {
                    parsed = value;
                }
            }
            // A null value is stored as JSONObject.NULL because org.json's put with null removes
            // the key instead of keeping it.
            settings.put((String) row.get("PROPNAME"), parsed == null ? JSONObject.NULL : parsed); // No I18N
        }
        return all;
    }
}
