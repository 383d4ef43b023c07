/*
 * Keeps the records in a JSONArray under the plural name, and adds list_info beside them when the
 * result JSON is built.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a list call: the records under the entity's plural name and "list_info".
 */
public class ListResponse extends EntityOrRelationshipResponse
{
    private JSONObject listInfo = new JSONObject();

    public ListResponse(String pluralName)
    {
        super(pluralName);
        // Starts as an empty array, so records can be appended through getRecords at once. A list
        // with no records still writes [].
        this.data = new JSONArray();
    }

    public JSONArray getRecords()
    {
        return (JSONArray) data;
    }

    public void setListInfo(JSONObject listInfo)
    {
        this.listInfo = listInfo;
    }

    @Override
    protected void putData(JSONObject result)
    {
        super.putData(result);
        // Written only on success, since getResultJSON calls putData only then. It is an empty
        // object unless setListInfo replaced it.
        result.put("list_info", listInfo);// No I18N
    }
}
