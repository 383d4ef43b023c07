/*
 * Turns admin changes into AdminAuditHistory rows. Callers build a parameter map, often with
 * getParamMapForAdminAudit, and pass either a list of FieldDiff values or a before-and-after pair
 * of DataObjects. The DataObject form flattens both sides into JSON keyed by table and primary
 * key, derives FieldDiffs, and hands them to the list form. The list form turns the diffs into a
 * JSON array for addHistory, which fills one row and writes it with DataAccess.add. The singleton
 * holds no state.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the admin audit history: one AdminAuditHistory row per change of an admin setting, with
 * the module (entity) changed, the record, the operation, who made it and when, the changed fields
 * ([{field, old_value, new_value}]) and, when asked, the record's whole value.
 * Parameters: module, operation, entityId, userId (default: the current user), isCommonData
 * ("true" or true: kept for every helpdesk), currentValue, captureFullJsonValue, entity.
 */
public class AdminAuditHistoryUtil
{
    private static AdminAuditHistoryUtil instance = null;

    public static synchronized AdminAuditHistoryUtil getInstance()
    {
        if (instance == null) {
            instance = new AdminAuditHistoryUtil();
        }
        return instance;
    }

    /**
     * The map has no userId, so addHistory falls back to the logged-in user; isCommonData is
     * stored as a Boolean, which addHistory compares by its text.
     */
    public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, Object currentValue, Entity entity, boolean isCommonData)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("operation", operation);// No I18N
        params.put("module", module);// No I18N
        params.put("entityId", entityId);// No I18N
        params.put("currentValue", currentValue);// No I18N
        params.put("entity", entity);// No I18N
        params.put("isCommonData", isCommonData);// No I18N
        return params;
    }

    /**
     * Records the given changes; the bean, when given, is the record's value after the change.
     */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, EntityBeanObject entityBean, Map params) throws Exception
    {
        JSONArray diff = new JSONArray();
        if (fieldDiffs != null) {
            for (FieldDiff fieldDiff : fieldDiffs) {
                // Null values become JSONObject.NULL so that both keys still appear. Example
                // entry: {"field":"NAME","old_value":"a","new_value":"b"}.
                diff.put(new JSONObject().put("field", fieldDiff.getFieldName()).put("old_value", toJSON(fieldDiff.getOldValue())).put("new_value", toJSON(fieldDiff.getNewValue())));// No I18N
            }
        }
        Object currentValue = params.get("currentValue");// No I18N
        // A currentValue given in params wins over the bean, and whichever is used is stored by
        // its toString.
        if (currentValue == null && entityBean != null) {
            currentValue = entityBean;
        }
        addHistory(params, diff, currentValue);
    }

    /**
     * Records the difference between the rows of two DataObjects, matched by table and primary key:
     * each changed column as "TABLE.COLUMN", each added or removed row as "TABLE" with the row's
     * values. A null side means everything was added (or removed). With captureFullJsonValue the
     * new rows are also kept as the current value.
     */
    public void populateAdminAuditHistory(DataObject newDO, DataObject oldDO, Map params) throws Exception
    {
        // Both sides are flattened the same way, so one row appears under the same key in each and
        // can be paired by key.
        JSONObject newRows = toJSON(newDO);
        JSONObject oldRows = toJSON(oldDO);
        List<FieldDiff> fieldDiffs = new ArrayList<>();
        for (String key : newRows.keySet()) {
            JSONObject newRow = newRows.getJSONObject(key);
            JSONObject oldRow = oldRows.optJSONObject(key);
            // The table name is the part of the key before its first colon.
            String table = key.substring(0, key.indexOf(':'));
            if (oldRow == null) {
                // A row found only on the new side becomes one FieldDiff named after its table,
                // with null as the old value and the whole row as the new one.
                fieldDiffs.add(new FieldDiff(table, null, newRow));
                continue;
            }
            for (String column : newRow.keySet()) {
                // Values are compared as text, so Long 5 and Integer 5 count as equal, and a null
                // on either side shows as "null". Columns found only on the old row are not
                // compared.
                if (!Objects.equals(String.valueOf(newRow.opt(column)), String.valueOf(oldRow.opt(column)))) {
                    fieldDiffs.add(new FieldDiff(table + "." + column, oldRow.opt(column), newRow.opt(column)));
                }
            }
        }
        // Second pass for removed rows: keys found only on the old side, with the old row as the
        // old value and null as the new value.
        for (String key : oldRows.keySet()) {
            if (!newRows.has(key)) {
                fieldDiffs.add(new FieldDiff(key.substring(0, key.indexOf(':')), oldRows.getJSONObject(key), null));
            }
        }
        // Applies only when the flag is Boolean TRUE, not the text "true", when no currentValue
        // was given and when a new DataObject exists.
        if (Boolean.TRUE.equals(params.get("captureFullJsonValue")) && params.get("currentValue") == null && newDO != null) {// No I18N
            // The map is copied before the value is added, so the caller's map stays unchanged.
            params = new HashMap(params);
            // The current value becomes an array holding each new row's column-to-value map.
            params.put("currentValue", new JSONArray(newRows.toMap().values()));// No I18N
        }
        populateAdminAuditHistory(fieldDiffs, null, params);
    }

    /**
     * The DataObject's rows, keyed "TABLE:primary key values".
     */
    private JSONObject toJSON(DataObject dataObject) throws Exception
    {
        JSONObject rows = new JSONObject();
        // A null side gives an empty map, so every row of the other side counts as added or
        // removed.
        if (dataObject == null) {
            return rows;
        }
        for (Object table : dataObject.getTableNames()) {
            Iterator iterator = dataObject.getRows((String) table);
            int index = 0;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject values = new JSONObject();
                for (Object column : row.getColumns()) {
                    values.put((String) column, toJSON(row.get((String) column)));
                }
                StringBuilder pk = new StringBuilder();
                TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
                // A table without a definition has no primary key columns and falls back to the
                // row's position.
                for (String column : definition != null ? definition.getPrimaryKey().getColumnList() : new ArrayList<String>()) {
                    // Each key value is followed by a comma. Example: a WorkOrder row with key 42
                    // gets "WorkOrder:42,", while a row without key columns gets "WorkOrder:#0",
                    // "WorkOrder:#1" and so on, so such rows are paired only by their order.
                    pk.append(row.get(column)).append(',');
                }
                rows.put(table + ":" + (pk.length() > 0 ? pk : "#" + index++), values);
            }
        }
        return rows;
    }

    private static Object toJSON(Object value)
    {
        // Null is mapped to JSONObject.NULL because org.json's put with a null value removes the
        // key instead of storing it.
        return value == null ? JSONObject.NULL : value;
    }

    private void addHistory(Map params, JSONArray diff, Object currentValue) throws Exception
    {
        Object userId = params.get("userId");// No I18N
        // Accepts either Boolean true or the text "true"; any other value, null included, ties the
        // row to the thread's current helpdesk.
        boolean isCommonData = "true".equals(String.valueOf(params.get("isCommonData")));// No I18N
        Row row = new Row("AdminAuditHistory");// No I18N
        row.set("ENTITY", params.get("module"));// No I18N
        row.set("ENTITYID", params.get("entityId"));// No I18N
        row.set("OPERATION", params.get("operation"));// No I18N
        row.set("USERID", userId != null ? userId : APIContext.getLoggedInUserId());// No I18N
        row.set("HELPDESKID", isCommonData ? null : MDHThreadLocal.getHelpdesk());// No I18N
        // The audit time is stored in epoch milliseconds.
        row.set("AUDITTIME", System.currentTimeMillis());// No I18N
        row.set("DIFF", diff.toString());// No I18N
        // The current value is stored as its text, and a null stays null.
        row.set("CURRENTVALUE", currentValue == null ? null : currentValue.toString());// No I18N
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        // The one-row DataObject is written in a single add; a failure propagates to the caller
        // and no row is recorded.
        DataAccess.add(dataObject);
    }

}
