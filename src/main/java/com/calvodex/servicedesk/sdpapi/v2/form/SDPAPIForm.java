/*
 * Carries the state of one v2 call between the servlet, the executor and the response writer. The
 * URL parts, the client details and the input are set on it, an executor is chosen, and the
 * executor writes into outputJson and messages before a response is built into responseOutput.
 * outputJson, messages and cookies are final and created once, so code adds to the returned
 * objects rather than replacing them.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One v2 API call: what the URL names (entity, ids, operation, parent and grandparent), the
 * caller's input as an array of entity objects, the module executor that serves it, and what
 * it answers (output by entity name, messages, the response built from them).
 */
public class SDPAPIForm
{
    private String operationName;
    private String entity;
    private Long entityID;
    /**
     * Starts empty, so getEntityIDs never returns null unless a caller stores null.
     */
    private List<Long> entityIDs = new ArrayList<>();
    private String sophisticatedOperation;
    private String parentEntity;
    private String grandParent;
    private Long grandParentId;
    private SDPAPIV2ModuleExecutor moduleExecutor;
    private boolean nonLoginEntity = false;
    private Long clientVersion;
    private HttpServletRequest httpRequest;
    private SDHttpRequestWrapper httpWrapper;
    private Boolean mobileClient = Boolean.FALSE;
    /**
     * Starts as an empty array, so readers can test isEmpty before any input is set.
     */
    private JSONArray inputJsonArray = new JSONArray();
    /**
     * The same object is returned on every call, so entries put by the executor stay in it.
     */
    private final JSONObject outputJson = new JSONObject();
    private final EntityMessages messages = new EntityMessages();
    private JSONObject responseOutput;
    private final List<Cookie> cookies = new ArrayList<>();
    private boolean isMultipartResponse = false;

    /** A call of the operation ("GET", "add", "update" or "delete") through the API of that version. */
    public SDPAPIForm(String operationName, int apiVersion)
    {
        this.operationName = operationName;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
    }

    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public Long getEntityID()
    {
        return entityID;
    }

    public void setEntityID(Long entityID)
    {
        this.entityID = entityID;
    }

    /** The ids of a bulk call; empty when none were given. */
    public List<Long> getEntityIDs()
    {
        return entityIDs;
    }

    /** The comma separated ids of the "ids" parameter; null or blank gives none. */
    public void setEntityIDs(String ids)
    {
        // The list is replaced rather than appended to. "5, 7,,9" gives [5, 7, 9]. A non-numeric
        // id throws NumberFormatException after the earlier ids were added, so "5,x" leaves [5].
        entityIDs = new ArrayList<>();
        if (ids != null)
        {
            for (String id : ids.split(","))
            {
                if (!id.trim().isEmpty())
                {
                    entityIDs.add(Long.valueOf(id.trim()));
                }
            }
        }
    }

    public String getSophisticatedOperation()
    {
        return sophisticatedOperation;
    }

    public void setSophisticatedOperation(String sophisticatedOperation)
    {
        this.sophisticatedOperation = sophisticatedOperation;
    }

    public String getParentEntity()
    {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity)
    {
        this.parentEntity = parentEntity;
    }

    public void setParentEntityID(Long parentEntityID)
    {
    }

    public String getGrandParent()
    {
        return grandParent;
    }

    public void setGrandParent(String grandParent)
    {
        this.grandParent = grandParent;
    }

    public void setGrandParentId(Long grandParentId)
    {
        this.grandParentId = grandParentId;
    }

    public SDPAPIV2ModuleExecutor getModuleExecutor()
    {
        return moduleExecutor;
    }

    public void setModuleExecutor(SDPAPIV2ModuleExecutor moduleExecutor)
    {
        this.moduleExecutor = moduleExecutor;
    }

    /** True when the entity's executor comes from the executors that may serve callers without a login. */
    public boolean isNonLoginEntity()
    {
        return nonLoginEntity;
    }

    public void setNonLoginEntity(boolean nonLoginEntity)
    {
        this.nonLoginEntity = nonLoginEntity;
    }

    public Long getClientVersion()
    {
        return clientVersion;
    }

    /** The client's version as its App_Version header gives it; null when absent. */
    public void setClientVersion(String clientVersion)
    {
        // "  12 " gives 12. Non-numeric text throws NumberFormatException and leaves the previous
        // value in place.
        this.clientVersion = (clientVersion == null || clientVersion.trim().isEmpty()) ? null : Long.valueOf(clientVersion.trim());
    }

    public void setHttpRequest(HttpServletRequest httpRequest)
    {
        this.httpRequest = httpRequest;
    }

    /** The request with its body kept, for reading the input. */
    public SDHttpRequestWrapper getHttpWrapper()
    {
        return httpWrapper;
    }

    public void setHttpWrapper(SDHttpRequestWrapper httpWrapper)
    {
        this.httpWrapper = httpWrapper;
    }

    public void setMobileClient(Boolean mobileClient)
    {
        this.mobileClient = mobileClient;
    }

    /** The caller's input, one object per entity. */
    public JSONArray getInputJsonArray()
    {
        // Listing reads only the first object's "list_info" from this array.
        return inputJsonArray;
    }

    public void setInputJsonArray(JSONArray inputJsonArray)
    {
        // Replaces the array wholesale. Readers call isEmpty on it, so it should not be set to
        // null.
        this.inputJsonArray = inputJsonArray;
    }

    /** What the operation answers, by entity name (an array of objects each) and "list_info". */
    public JSONObject getOutputJson()
    {
        return outputJson;
    }

    /** The success or the failures of the call. */
    public EntityMessages getMessages()
    {
        return messages;
    }

    public JSONObject getResponseOutput()
    {
        return responseOutput;
    }

    public void setResponseOutput(JSONObject responseOutput)
    {
        this.responseOutput = responseOutput;
    }

    /** Cookies to send with the response. */
    public List<Cookie> getCookies()
    {
        // The live list is returned; cookies are added to it directly.
        return cookies;
    }

    /** True when the answer is a file rather than JSON. */
    public boolean getIsMultipartResponse()
    {
        return isMultipartResponse;
    }
}
