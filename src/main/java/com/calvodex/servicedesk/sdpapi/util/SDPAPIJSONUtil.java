/*
 * Converts between persistence rows and JSON through a field map of {json field: column name}.
 * rowToJSON reads with the map and setRowValues writes with the same map, so one map serves both
 * directions.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers of the v2 API.
 */
public class SDPAPIJSONUtil
{
    private static SDPAPIJSONUtil instance = null;

    public static synchronized SDPAPIJSONUtil getInstance()
    {
        if (instance == null)
        {
            instance = new SDPAPIJSONUtil();
        }
        return instance;
    }

    /** The array's values joined by commas, e.g. ["a@x.com","b@x.com"] gives "a@x.com,b@x.com". */
    public String jsonArrayToString(JSONArray array)
    {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < array.length(); i++)
        {
            if (i > 0)
            {
                joined.append(',');
            }
            // Values are written through toString with no quoting. An empty array gives "" and a
            // JSON null gives "null".
            joined.append(array.get(i).toString());
        }
        return joined.toString();
    }

    /** The row as an entity object: "id" from the key column, then each mapped field (null as JSON null). */
    public JSONObject rowToJSON(Row row, String keyColumn, JSONObject fields)
    {
        JSONObject json = new JSONObject();
        json.put("id", row.get(keyColumn)); // No I18N
        for (String field : fields.keySet())
        {
            // Each JSON field is filled from the column the map names for it.
            Object value = row.get(fields.getString(field));
            json.put(field, value == null ? JSONObject.NULL : value);
        }
        return json;
    }

    /** Sets the row's mapped columns from the fields the input carries (JSON null clears, {"id": x} gives x). */
    public void setRowValues(Row row, JSONObject input, JSONObject fields)
    {
        for (String field : fields.keySet())
        {
            // Fields missing from the input leave their columns untouched, while an explicit JSON
            // null clears the column.
            if (input.has(field))
            {
                Object value = input.get(field);
                if (value instanceof JSONObject && ((JSONObject) value).has("id")) // No I18N
                {
                    value = ((JSONObject) value).get("id"); // No I18N
                }
                row.set(fields.getString(field), JSONObject.NULL.equals(value) ? null : value);
            }
        }
    }
}
