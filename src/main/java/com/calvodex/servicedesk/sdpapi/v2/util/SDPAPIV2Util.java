/*
 * Helpers for one v2 API call's form, on a shared instance: splitting the path into tokens,
 * finding and binding the module executor a token names, and parsing the body into the form's
 * input array. Two further helpers change that array in place: one copies the URL ids into it and
 * the other adds the MSP account to each object. Both therefore only have something to change
 * after loadEntityInputAsJsonArray has set the array.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The v2 API's URL tokens, its module executor registry and its input parser.
 */
public class SDPAPIV2Util
{
    /** Registry of the module executors: entity token=executor class. */
    private static final String MODULE_EXECUTOR_FILENAME = "SDPAPIModuleExecutors.properties"; // No I18N
    /** Registry of the executors of entities served without a login. */
    private static final String NON_LOGIN_EXECUTOR_FILENAME = "SDPAPINonLoginModuleExecutors.properties"; // No I18N
    private static SDPAPIV2Util instance = null;

    public static synchronized SDPAPIV2Util getInstance()
    {
        if (instance == null)
        {
            instance = new SDPAPIV2Util();
        }
        return instance;
    }

    /** The path's non-empty segments, in order, as a list the caller may change: "/requests/5/" gives [requests, 5]; null gives []. */
    public List getV2URLTokensAsList(String pathInfo, SDPAPIForm apiForm)
    {
        List<String> tokens = new ArrayList<>();
        if (pathInfo != null)
        {
            // Splitting on "/" yields empty pieces for leading, trailing and doubled slashes.
            // These are dropped, so "//requests//5" also gives [requests, 5].
            for (String token : pathInfo.split("/"))
            {
                if (!token.isEmpty())
                {
                    tokens.add(token);
                }
            }
        }
        return tokens;
    }

    /**
     * A new executor of the module the token names, bound to the form, or null when no registry
     * names it. An executor from the non-login registry marks the form's entity as non-login.
     */
    public SDPAPIV2ModuleExecutor getV2APIModuleExecutor(String token, SDPAPIForm apiForm) throws Exception
    {
        String className = (String) SDPAPIUtil.getInstance().getModuleClassNamesMap(token, MODULE_EXECUTOR_FILENAME).get(token);
        boolean nonLogin = false;
        // The login registry is searched first, so an entity named in both registries is served as
        // a login module.
        if (className == null)
        {
            className = (String) SDPAPIUtil.getInstance().getModuleClassNamesMap(token, NON_LOGIN_EXECUTOR_FILENAME).get(token);
            nonLogin = className != null;
        }
        if (className == null)
        {
            return null;
        }
        // Each call gets a fresh instance by reflection, so an executor's form field belongs to
        // one call only. The class needs a no-argument constructor.
        SDPAPIV2ModuleExecutor executor = (SDPAPIV2ModuleExecutor) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        executor.setAPIForm(apiForm);
        // Set on every lookup, so finding a login executor also clears any non-login mark already
        // on the form.
        apiForm.setNonLoginEntity(nonLogin);
        return executor;
    }

    /**
     * Reads the input as the form's array of entity objects: a JSON object (one entity) or array
     * (several), optionally wrapped as {"ENTITY": ...}. No input gives an empty array.
     */
    public void loadEntityInputAsJsonArray(SDPAPIForm apiForm, String inputString) throws Exception
    {
        JSONArray input = new JSONArray();
        if (inputString != null && !inputString.trim().isEmpty())
        {
            Object parsed = new JSONTokener(inputString).nextValue();
            // Only an object whose one key is the entity name is unwrapped.
            // {"requests":[{...},{...}]} becomes two objects, while {"requests":{...},"x":1} stays
            // one object with two keys.
            if (parsed instanceof JSONObject && apiForm.getEntity() != null && ((JSONObject) parsed).length() == 1 && ((JSONObject) parsed).has(apiForm.getEntity()))
            {
                parsed = ((JSONObject) parsed).get(apiForm.getEntity());
            }
            if (parsed instanceof JSONArray)
            {
                input = (JSONArray) parsed;
            }
            else if (parsed instanceof JSONObject)
            {
                input.put(parsed);
            }
            else
            {
                // A bare number, string, boolean or null at the top level is refused.
                throw new IllegalArgumentException("The input is not a JSON object or array"); // No I18N
            }
        }
        apiForm.setInputJsonArray(input);
    }

    /**
     * Puts the ids of the URL (or of the "ids" parameter) in the input: each id gets its own copy
     * of the one input object (an object {"id"} alone when there is no input), in place of an id
     * the object has. Input of several objects stays as it is.
     */
    public void populateEntityDetailsInInput(SDPAPIForm apiForm) throws Exception
    {
        JSONArray input = apiForm.getInputJsonArray();
        // The id list is copied, so adding the single URL id leaves the form's own list unchanged.
        // The "ids" list wins over the single id.
        List<Long> ids = new ArrayList<>(apiForm.getEntityIDs());
        if (ids.isEmpty() && apiForm.getEntityID() != null)
        {
            ids.add(apiForm.getEntityID());
        }
        // With no ids, or with several input objects, the input is left as it was; each of those
        // objects must then carry its own id.
        if (ids.isEmpty() || input.length() > 1)
        {
            return;
        }
        JSONObject fields = input.isEmpty() ? new JSONObject() : input.getJSONObject(0);
        JSONArray entities = new JSONArray();
        for (Long id : ids)
        {
            // Each id gets its own copy of the object, so changing one entity does not touch the
            // others. For example, ids [3, 4] and input {"subject":"a","id":9} give
            // [{"subject":"a","id":3},{"subject":"a","id":4}].
            entities.put(new JSONObject(fields.toMap()).put("id", id)); // No I18N
        }
        apiForm.setInputJsonArray(entities);
    }

    /** In an MSP installation, the account the call names (header or parameter account_id) goes in each input object that names none. */
    public void handleRequestForMSP(HttpServletRequest request, SDPAPIForm apiForm) throws Exception
    {
        // The header wins over the request parameter when both are sent.
        String accountId = request.getHeader("account_id") != null ? request.getHeader("account_id") : request.getParameter("account_id"); // No I18N
        if (accountId == null || accountId.trim().isEmpty())
        {
            return;
        }
        JSONArray input = apiForm.getInputJsonArray();
        for (int i = 0; i < input.length(); i++)
        {
            JSONObject entity = input.getJSONObject(i);
            if (!entity.has("account")) // No I18N
            {
                // An object that already names an account keeps it. A value that is not a number
                // makes Long.valueOf throw NumberFormatException.
                entity.put("account", new JSONObject().put("id", Long.valueOf(accountId.trim()))); // No I18N
            }
        }
    }
}
