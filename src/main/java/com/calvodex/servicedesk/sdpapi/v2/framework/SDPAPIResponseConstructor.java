/*
 * Turns a form's finished output into the API answer. The shared instance's
 * invokeResponseConstruction copies every top-level key of the output into a new object, adds the
 * status block built from the form's messages, and stores the result on the form as its response
 * output.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONObject;

/**
 * Builds the v2 answer: the output (entity name: [objects], "list_info") and "response_status"
 * {status_code, status, messages, id}, as the v3 API writes its status.
 */
public class SDPAPIResponseConstructor
{
    private static SDPAPIResponseConstructor instance = null;

    public static synchronized SDPAPIResponseConstructor getInstance()
    {
        if (instance == null)
        {
            instance = new SDPAPIResponseConstructor();
        }
        return instance;
    }

    public void invokeResponseConstruction(SDPAPIForm apiForm) throws Exception
    {
        JSONObject response = new JSONObject();
        JSONObject output = apiForm.getOutputJson();
        for (String key : output.keySet())
        {
            response.put(key, output.get(key));
        }
        // Added after the copy, so a "response_status" key in the output is replaced by the status
        // block.
        response.put("response_status", apiForm.getMessages().getMessagesJSON(apiForm.getEntityID(), false)); // No I18N
        apiForm.setResponseOutput(response);
    }
}
