/*
 * Checks an add or update call's input against the mapping of the form's module executor. The
 * check does not stop at the first fault, so every unknown field and every missing mandatory value
 * becomes its own failure message. Only the returned flag says whether the call may go on.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the input of an add or update against the module's mapping before it runs.
 */
public class SDPAPIValidations
{
    private static SDPAPIValidations instance = null;

    public static synchronized SDPAPIValidations getInstance()
    {
        if (instance == null)
        {
            instance = new SDPAPIValidations();
        }
        return instance;
    }

    /**
     * True when there is input and each object names only mapped fields (and "id"); an add must also
     * give every mandatory field a value. Each fault becomes a failure message of the form.
     */
    public Boolean invokeAPIInputValidation(SDPAPIForm apiForm) throws Exception
    {
        JSONObject mapping = apiForm.getModuleExecutor().getEntityMapping();
        JSONObject fields = mapping.getJSONObject("fields"); // No I18N
        JSONArray input = apiForm.getInputJsonArray();
        boolean valid = true;
        // Empty input stops at once with 4001, before any field is checked.
        if (input.isEmpty())
        {
            apiForm.getMessages().addFailure(4001, "No input given"); // No I18N
            return false;
        }
        for (int i = 0; i < input.length(); i++)
        {
            JSONObject entity = input.getJSONObject(i);
            for (String field : entity.keySet())
            {
                // "id" is allowed though unmapped, because ids are copied into each input object.
                // For example, {"id":5,"subject":"a","foo":1} adds one 4001 failure for foo.
                if (!"id".equals(field) && !fields.has(field)) // No I18N
                {
                    apiForm.getMessages().addFailure(4001, "Unknown field " + field); // No I18N
                    valid = false;
                }
            }
            if ("add".equals(apiForm.getOperationName())) // No I18N
            {
                // A mapping without "mandatory" gives an empty array, so nothing is required.
                JSONArray mandatory = mapping.optJSONArray("mandatory", new JSONArray()); // No I18N
                for (int m = 0; m < mandatory.length(); m++)
                {
                    Object value = entity.opt(mandatory.getString(m));
                    // Absent, JSON null and blank text all count as missing, so {"subject":"  "}
                    // fails with 4012.
                    if (value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty())
                    {
                        apiForm.getMessages().addFailure(4012, "Mandatory field missing: " + mandatory.getString(m)); // No I18N
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }
}
