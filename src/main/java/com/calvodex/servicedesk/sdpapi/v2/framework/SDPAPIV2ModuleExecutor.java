/*
 * Base of the per-module handlers of the v2 API. Every method reads the protected form field, so
 * setAPIForm must run before any of them. A subclass answers which URLs it takes, which submit
 * actions need one id or several, whether input is validated and which table mapping it uses. Its
 * last step is to run the operation and write the answer into the form's output.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONObject;

/**
 * Serves the v2 API calls of one module. SDPAPIV2Util makes a new executor for each call, bound to
 * the call's form; the servlet asks it which URLs and operations it takes, then runs the operation.
 */
public abstract class SDPAPIV2ModuleExecutor
{
    protected SDPAPIForm apiForm;

    /**
     * Binds the executor to one call; without it the other methods have no form to read.
     */
    public void setAPIForm(SDPAPIForm apiForm)
    {
        this.apiForm = apiForm;
    }

    /** The operation to run: the URL's operation token if any, else the call's operation. */
    public String getSubmitAction()
    {
        // A URL operation token wins over the plain operation name; the name comes back only when
        // the form holds no token.
        return apiForm.getSophisticatedOperation() != null ? apiForm.getSophisticatedOperation() : apiForm.getOperationName();
    }

    /** Whether a caller without a login may make this call; only non-login modules say yes. */
    public Boolean hasNonloginAuthorization(SDPAPIForm apiForm) throws Exception
    {
        // Login modules inherit this refusal and need not override it.
        return Boolean.FALSE;
    }

    /** Whether the module takes the URL as the form now holds it (parents, operation token). */
    public abstract boolean isValidAPIRequest(String pathInfo) throws Exception;

    /** The submit actions that work on one entity id of the URL. */
    public abstract String[] getIDRequiredSubmitAction();

    /** The submit actions that need entity ids, from the URL or the "ids" parameter. */
    public abstract String[] getIDsRequiredSubmitAction();

    /** Whether the input is checked by SDPAPIValidations before the operation runs. */
    public abstract Boolean isValidationNeeded();

    /**
     * The module's table as the list dispatcher and the validations read it: {"table", "key",
     * "fields": {api name: column}, "mandatory": [api names], "sort": column}.
     */
    public abstract JSONObject getEntityMapping();

    /** The mapping when the call is a list served by SDPAPIListUtil, else null. */
    public JSONObject getListDispatchMapping()
    {
        // Any operation other than GET_ALL gives null, so only list calls get a mapping here.
        return "GET_ALL".equals(apiForm.getOperationName()) ? getEntityMapping() : null; // No I18N
    }

    /** Runs the call's operation, leaving what it answers in the form's output. */
    public abstract void invokeOperation() throws Exception;
}
