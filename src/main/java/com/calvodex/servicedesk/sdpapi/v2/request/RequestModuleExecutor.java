/*
 * Handles the v2 requests module over the WorkOrder table. Its fixed mapping ties API field names
 * to columns and is used both to fill rows from input and to turn rows back into JSON. For an add,
 * invokeOperation builds a WorkOrder row and a WorkOrderStates row for each input object and
 * writes them all at once. Any other operation loads every row named by the input ids in one
 * query, then updates or deletes them. Either way the answers go into the form's output under the
 * entity name.
 */
package com.calvodex.servicedesk.sdpapi.v2.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The v2 "requests" module: requests (WorkOrder rows) read, added (with their WorkOrderStates row),
 * updated and deleted by id.
 * Lists are served by SDPAPIListUtil from the same mapping.
 */
public class RequestModuleExecutor extends SDPAPIV2ModuleExecutor
{
    private static final String TABLE = "WorkOrder"; // No I18N
    private static final String KEY = "WORKORDERID"; // No I18N
    /**
     * Shared by all instances and returned by getEntityMapping. Only "subject" is mandatory, and
     * the validation step enforces that for adds.
     */
    private static final JSONObject MAPPING = new JSONObject()
            .put("table", TABLE).put("key", KEY).put("sort", "CREATEDTIME") // No I18N
            .put("fields", new JSONObject().put("subject", "TITLE").put("description", "DESCRIPTION") // No I18N
                    .put("requester", "REQUESTERID").put("created_time", "CREATEDTIME")) // No I18N
            .put("mandatory", new JSONArray().put("subject")); // No I18N

    /** Requests take no parent and no operation token in their URL. */
    public boolean isValidAPIRequest(String pathInfo) throws Exception
    {
        // Any URL that names a parent entity or an operation token is refused; only URLs with
        // neither are taken.
        return apiForm.getParentEntity() == null && apiForm.getSophisticatedOperation() == null;
    }

    public String[] getIDRequiredSubmitAction()
    {
        return new String[]{"GET", "update", "delete"}; // No I18N
    }

    public String[] getIDsRequiredSubmitAction()
    {
        return new String[]{"update", "delete"}; // No I18N
    }

    public Boolean isValidationNeeded()
    {
        // Only adds and updates are validated; reads and deletes skip SDPAPIValidations.
        return "add".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName()); // No I18N
    }

    public JSONObject getEntityMapping()
    {
        return MAPPING;
    }

    public void invokeOperation() throws Exception
    {
        String operation = apiForm.getOperationName();
        JSONArray input = apiForm.getInputJsonArray();
        JSONObject fields = MAPPING.getJSONObject("fields"); // No I18N
        JSONArray output = new JSONArray();
        if ("add".equals(operation)) // No I18N
        {
            DataObject requests = DataAccessUtil.getInstance().constructDataObject();
            for (int i = 0; i < input.length(); i++)
            {
                Row request = new Row(TABLE);
                // Only mapped fields are copied from the input; the two columns below are filled
                // in when the input left them unset.
                SDPAPIJSONUtil.getInstance().setRowValues(request, input.getJSONObject(i), fields);
                // A request without a requester belongs to the calling user, and one without a
                // creation time gets the current time in milliseconds.
                if (request.get("REQUESTERID") == null) // No I18N
                {
                    request.set("REQUESTERID", MDHThreadLocal.getUserId()); // No I18N
                }
                if (request.get("CREATEDTIME") == null) // No I18N
                {
                    request.set("CREATEDTIME", System.currentTimeMillis()); // No I18N
                }
                requests.addRow(request);
                // Its states: the default status and priority (GlobalConfig category Request).
                Row states = new Row("WorkOrderStates"); // No I18N
                // The states row carries the same key value as the request row, which links the
                // two rows written together.
                states.set(KEY, request.get(KEY));
                states.set("STATUSID", GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultStatus", "Request")); // No I18N
                states.set("PRIORITYID", GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultPriority", "Request")); // No I18N
                requests.addRow(states);
                // The answer is taken from the row before the database write below.
                output.put(SDPAPIJSONUtil.getInstance().rowToJSON(request, KEY, fields));
            }
            // All rows of the call reach the database in a single add after the loop.
            DataAccessUtil.getInstance().add(requests);
        }
        else
        {
            // Every input object needs an id; getInputIds throws before any query runs if one
            // lacks it.
            List<Long> ids = getInputIds(input);
            Criteria byIds = new Criteria(Column.getColumn(TABLE, KEY), ids.toArray(), QueryConstants.IN);
            DataObject requests = DataAccessUtil.getInstance().get(TABLE, byIds);
            // Fewer rows than ids means some id was not found, and the whole call fails with 4008
            // before anything changes. A repeated id also counts twice here: ids [5, 5] find one
            // row, and 1 < 2 fails.
            if (requests.size(TABLE) < ids.size())
            {
                throw new SDPAPIException(4008);
            }
            for (int i = 0; i < input.length(); i++)
            {
                JSONObject entity = input.getJSONObject(i);
                // Takes the row for this object's id out of the one data object fetched above.
                Row request = requests.getRow(TABLE, new Criteria(Column.getColumn(TABLE, KEY), entity.getLong("id"), QueryConstants.EQUAL)); // No I18N
                if ("update".equals(operation)) // No I18N
                {
                    SDPAPIJSONUtil.getInstance().setRowValues(request, entity, fields);
                    requests.updateRow(request);
                }
                // A delete answers only the id. A read or update answers the row's mapped fields
                // as they stand after the changes made above.
                output.put("delete".equals(operation) ? new JSONObject().put("id", request.get(KEY)) : SDPAPIJSONUtil.getInstance().rowToJSON(request, KEY, fields)); // No I18N
            }
            if ("update".equals(operation)) // No I18N
            {
                DataAccessUtil.getInstance().update(requests);
            }
            else if ("delete".equals(operation)) // No I18N
            {
                // Deletes with the same IN criteria used for the read, after the output was taken
                // from the loaded rows.
                DataAccessUtil.getInstance().delete(byIds);
            }
        }
        apiForm.getOutputJson().put(apiForm.getEntity(), output);
    }

    /** The ids of the input objects; each must have one. */
    private List<Long> getInputIds(JSONArray input) throws Exception
    {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < input.length(); i++)
        {
            if (!input.getJSONObject(i).has("id")) // No I18N
            {
                // Thrown for the first object without an id, so one missing id fails the whole
                // call.
                throw MessageUtil.getInstance().constructSDException("sdp.api.validation.id.required"); // No I18N
            }
            ids.add(input.getJSONObject(i).getLong("id")); // No I18N
        }
        // Reached only when the input array itself is empty.
        if (ids.isEmpty())
        {
            throw MessageUtil.getInstance().constructSDException("sdp.api.validation.id.required"); // No I18N
        }
        return ids;
    }
}
