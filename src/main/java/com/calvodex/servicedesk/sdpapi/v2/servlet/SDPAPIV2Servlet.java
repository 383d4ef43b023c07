/*
 * Routes HTTP GET, PUT, POST and DELETE calls for the service desk API either to the v3 entity
 * handler or to the older v2 form-based pipeline. Each verb passes an operation name to
 * doOperation, which first screens MSP or SCP builds against the API restriction settings. It then
 * sends the call to handleCall for v3 Accept headers, request notifications or conversations, most
 * attachments and any URL the v2 parser rejects. Otherwise it fills an SDPAPIForm from the URL
 * tokens, then authenticates, checks the client version, loads input, runs the module executor and
 * writes the form's output. The v3 path builds an APIRequest, answers 304 on a matching ETag, runs
 * the handler and writes JSON or a streamed file, clearing APIContext thread-local state when it
 * ends.
 */
package com.calvodex.servicedesk.sdpapi.v2.servlet;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIListUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIV2Servlet extends HttpServlet
{

    private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());
    /**
     * Maps the operation names passed by the four verb methods to v3 EntityOperation values;
     * lookups are case-sensitive, so the keys must match those strings exactly ("GET" upper case,
     * the others lower case).
     */
    private static HashMap<String, EntityOperation> operationMap = null;

    static {
        operationMap = new HashMap<>();
        operationMap.put("GET", EntityOperation.GET);
        operationMap.put("add", EntityOperation.ADD);
        operationMap.put("update", EntityOperation.UPDATE);
        operationMap.put("delete", EntityOperation.DELETE);

    }

    /**
     * The doGet method of the servlet. <br>
     *
     * @param request  the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException      if an error occurred 
     */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        // Any exception thrown out of doOperation is swallowed, so the method returns with
        // whatever doOperation had already written to the response, possibly nothing.
        try {
            doOperation(request, response, "GET");
        } catch (Exception e) {
            return;
        }
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        try {
            // PUT is treated as the "update" operation on both the v2 and v3 paths.
            doOperation(request, response, "update");
        } catch (Exception e) {
            return;
        }
    }

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        try {
            // POST is treated as the "add" operation on both the v2 and v3 paths.
            doOperation(request, response, "add");
        } catch (Exception e) {
            return;
        }
	}
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // DELETE is treated as the "delete" operation; exceptions are swallowed the same way
            // as in doGet.
            doOperation(request, response, "delete");
        }
        catch (Exception e)
        {
            return;
        }
    }
	/**
	 * The doOperation method of the servlet. <br>
	 *
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws Exception
	 */
	private void doOperation(HttpServletRequest request, HttpServletResponse response, String operation) throws Exception
	{
        
		// The form is created before any routing so the v2 path can fill it; its operation name
		// may later change from GET to GET_ALL.
		SDPAPIForm apiForm = new SDPAPIForm(operation, 2);
		try {
			// Screening applies only to MSP or SCP builds: the call goes on if the session holds
			// JSESSIONIDSSO or handleAPIRequestForMSPOrSCP allows it. Otherwise that method has
			// already written a 401, so the call just returns.
			if(ServiceDeskUtil.isMSPOrSCP()) {
				request.getAttribute("SDPMSP_V3_AUTH_MODE");
				//sessions holding JSESSIONIDSSO skip the V3 API restriction
				boolean skipV3APIRestriction = request.getSession().getAttribute("JSESSIONIDSSO") != null; 
				if (skipV3APIRestriction || handleAPIRequestForMSPOrSCP(request, response)) {
					// Even when allowed, calls under the /sd context path go on only if the path
					// info starts with /portal_solutions; a null path or /requests, for example,
					// gets a 401.
					if("/sd".equals(request.getContextPath())) {
						String path = request.getPathInfo();
						if(path == null || !path.startsWith("/portal_solutions")) {
							String errorMsg = "V3API restricted for Path: "+path;
							logger.info(errorMsg);
							SDPAPIUtil.writeFailureResponse(response, 401, errorMsg, null);
							return;
						}
					}
				}else {
					return;
				}
			} 
		}catch(Exception ex) {
			// Any exception during screening answers 401 and stops the call, so a failed check
			// cannot fall through to the handlers below.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			SDPAPIUtil.writeFailureResponse(response, 401, "Exception while trying to validate whether the API request is allowed", null);
			return;
		}
        // An Accept header carrying the v3 JSON media type goes straight to the v3 handler,
        // skipping v2 URL parsing and form setup entirely.
        String acceptHeader = request.getHeader("Accept");
        if (acceptHeader != null && (acceptHeader.endsWith("vnd.calvodex.v3+json") ||  (acceptHeader.equals("application/vnd.calvodex.sdp.v3+json")))){
            handleCall(request, response, operationMap.get(operation));
            return;
        }
        apiForm.setHttpRequest(request);
		// The path info is split into v2 tokens; the form is passed along with it. The first token
		// decides the special routes below.
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), apiForm);
		// A path made of the single token "activities" is answered from the bridge's activity
		// list; in a build that is not a service desk build nothing is written and the call just
		// returns.
		if (urlTokenList.size() == 1 &&  urlTokenList.contains("activities"))
		{
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                // The bridge is loaded by class name at run time; a failure here is outside the
                // inner try, so it leaves doOperation and is swallowed by the verb method.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

                try
                {
                    Boolean isRequestFromClient = isRequestFromWebClient(request);
                    // The optional input_data parameter is parsed as JSON and is null when absent;
                    // malformed JSON falls into the catch below.
                    String inputString = request.getParameter("input_data");
                    final JSONObject inputJson = inputString == null ? null : new JSONObject(inputString);

                    ListResponse listResponse = sdpBridge.getActivityList(inputJson, isRequestFromClient);
                    APIResult result = new APIResult(listResponse);
                    sendResponse(request, response, result, operationMap.get(operation));
                }
                catch (Exception apiException)
                {
                    // Failures are wrapped as messages in an "activities" entity response so the
                    // client still gets a JSON body with the status the result computes.
                    logger.log(Level.SEVERE, apiException.getMessage(), apiException);
                    EntityMessages messages = new EntityMessages();
                    messages.addFailure(apiException);
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("activities");
                    er.addMessages(messages);
                    APIResult result = new APIResult(er);
                    sendResponse(request, response, result, operationMap.get(operation));
                }
            }
			return;
		}
		else if ("requests".equalsIgnoreCase((String)urlTokenList.get(0)) && (urlTokenList.contains("notifications") || urlTokenList.contains("conversations"))) 
        {
            // Any path whose first token is requests and that contains notifications or
            // conversations is handled by the v3 handler.
            handleCall(request, response, operationMap.get(operation));
            return;
        }
		
		try {
			// loadURLInputsToForm throws for URLs the v2 parser cannot handle, and the catch below
			// hands those to the v3 handler instead of failing.
			loadURLInputsToForm(request, apiForm);
			boolean isReleaseNotification = "notifications".equals(apiForm.getParentEntity()) && "releases".equals(apiForm.getGrandParent());
			// Attachments with a parent go to v3 unless the parent is notifications; notification
			// attachments stay in v2 except when the grandparent is releases, e.g.
			// releases/3/notifications/7 parent tokens route to v3.
			if ("attachments".equals(apiForm.getEntity()) && apiForm.getParentEntity() != null && (!apiForm.getParentEntity().equals("notifications") || isReleaseNotification)) {
				handleCall(request, response, operationMap.get(operation));
				return;
			}
		}catch (Exception ex){
			//URLs that are not valid for the v2 API are handled by the v3 handler
			handleCall(request, response, operationMap.get(operation));
			return;
		}
		
		try
		{
            // The order matters: the caller is authenticated before the version check and input
            // loading, and any exception in these steps is turned into an error message on the
            // form. The output is still written afterwards, so errors reach the client in the v2
            // response format.
            invokeUserAuthentication(request, response, apiForm);
            checkMCVersionCompatibility(request, response, apiForm);
			loadInputDataFromRequest(request, response, apiForm);
			invokeModuleExecutor(request, response, apiForm);
		}
		catch (Exception apiException)
		{
			logger.log(Level.INFO, "Exception while processing api request. Message ---> ", apiException);
			MessageUtil.getInstance().handleServiceDeskException(apiForm, apiException);
		}
		writeOutputInResponse(request, response, apiForm);
	}
	
	/**
	 * Returns true when the MSP or SCP call may go on; every false return comes after a 401 has
	 * been written to the response.
	 */
	private boolean handleAPIRequestForMSPOrSCP(HttpServletRequest request,HttpServletResponse response) {
		try {
			// The APICLIENT header wins; requestFrom is read only when APICLIENT is absent.
			String requestFrom = request.getHeader("APICLIENT");
			if(requestFrom == null) {
				requestFrom = request.getHeader("requestFrom");
			}
			// Under an SCP license, calls from the native mobile client are allowed before any
			// configuration is read.
			if(ServiceDeskUtil.isSCPLicense() && ("sdpmobilenative".equalsIgnoreCase(requestFrom)|| "sdp_mobile".equalsIgnoreCase(requestFrom))) {
				// In SCP mobile native API requests are allowed.
				return true;
			}
			// When the RestrictUnsecureAPI setting is anything but "true" no restriction applies
			// and every call is allowed.
			String restrictAPIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictUnsecureAPI", "APIV3");
			if(!"true".equals(restrictAPIs)) {
				return true;
			}else {
				String allowCallFromLocalHost = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowLocalHostAPIAccess", "API");
				// Localhost calls pass only when AllowLocalHostAPIAccess is "true" and the request
				// actually comes from localhost.
				if("true".equals(allowCallFromLocalHost) && SDPAPIAuthenticationUtil.getInstance().isRequestFromLocalhost(request)) {
					return true;
				}
				String path = request.getServletPath();
				
				// The full path checked against the allowed list joins servlet path and path info,
				// e.g. /api/v3 and /requests give /api/v3/requests, and is checked together with
				// the HTTP method.
				path = path + request.getPathInfo();
				String method = request.getMethod();
				if(SDPAPIAuthenticationUtil.getInstance().isAllowedAPI(path, method, true, requestFrom)) {
					return true;
				}else {
					String errorMsg = "V3API restricted for Path:"+path+" Method:"+method;
					logger.info(errorMsg);
					SDPAPIUtil.writeFailureResponse(response, 401, errorMsg, null);		
				}
			}
		}catch(Exception e) {
			// Any exception while checking is answered with a 401 and the method returns false.
			SDPAPIUtil.writeFailureResponse(response, 401, "Exception while trying to validate whether the API request is allowed", null);		
		}
		return false;
	}
	
    /**
     * Runs one v3 API call end to end, and every failure is turned into a JSON failure response
     * rather than thrown to the caller.
     */
    private void handleCall(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws ServletException, IOException
    {
        long startTime = System.currentTimeMillis();
        // Accept header details and the portal name go into APIContext thread-local state, which
        // the finally block clears for the next request on this thread.
        APIContext.storeAcceptsHeaderInfo(request);
        // "fw_default" stays the portal name when the help desk portal lookup throws.
        String portal = "fw_default";
        try{
            portal = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
        }
        catch(Exception th)
        {
            //ignore
        }
        APIContext.storeCurrentPortal(portal);

        // "start" holds the absolute start time; every other entry is milliseconds elapsed since
        // then, logged in the finally block.
        HashMap<String, Long> time = new HashMap<String, Long>();
        time.put("start", startTime);
        try
        {

            // Entity metadata must be loaded before any call can be served; otherwise the call
            // fails with error 12000.
            if (!Entity.isInitialized())
            {
                logger.log(Level.WARNING, "Entity is not initialized");
                throw new SDPAPIException(12000);
            }
			// The request is expected to be wrapped by the security filter; a URL rule whose path
			// ends in the generic catch-all pattern means no specific rule matched this path, so
			// the call fails with 4007.
			ActionRule rule = ((SecurityRequestWrapper)request).getURLActionRule();
            if (rule.getPath().endsWith("/[a-z0-9_/]+"))
            {
                logger.severe("URL Rule for the given path is not configured");
                throw new SDPAPIException(4007);
            }
            time.put("init", System.currentTimeMillis() - startTime);
            
            APIRequest apiRequest = APIRequest.getInstance(request, response, operation);

            // Client type flags and selected headers are stored as transient values on the
            // APIRequest for handlers to read.
            boolean fromWebClient = isRequestFromWebClient(request);
            setRequestSource(request, apiRequest);
            apiRequest.setTransientValue("fromWebClient", fromWebClient);
            apiRequest.setTransientValue("fromMobileClient", isRequestFromMobileClient(request));
            apiRequest.setTransientValue("Referer", request.getHeader("Referer"));
            apiRequest.setTransientValue("from", request.getHeader("from"));
			apiRequest.setTransientValue("from_custom_function", "customfunction".equalsIgnoreCase(request.getHeader("functionType")));
            apiRequest.setTransientValue("accept", request.getHeader("Accept"));

            // If-Modified-Since is passed on only for GET of media under a parent whose entity has
            // a media cache configuration.
            if (apiRequest.entity.getName().equals("media") && apiRequest.operation == EntityOperation.GET && apiRequest.navigationInfo.getParentId()!=null    && MediaCacheConfig.MODULE_VS_CONFIG.get(apiRequest.navigationInfo.getParentEntity().getName()) != null) {
                apiRequest.setTransientValue("If-Modified-Since",request.getHeader("If-Modified-Since"));
            }

            SDResourceBundle bnd = new SDResourceBundle(request);
            
            // The resource bundle and the test mode flag are put in MDHThreadLocal so code further
            // down can read them without the request.
            MDHThreadLocal.setAdditionalInfo("SDResourceBundle", bnd);
            
            boolean testMode = SecurityFilterProperties.getInstance(request).isTestMode();
            MDHThreadLocal.setAdditionalInfo("TEST_MODE", testMode);
            
            if (apiRequest.entity == null)
            {
                throw new SDPAPIException(4007);
            }

            // Callback functions may not add, update or delete entities in the Admin or mdh
            // groups; such calls fail with 4002.
            if ("callbackfunction".equalsIgnoreCase(request.getHeader("functionType")) && (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation)) && ("Admin".equalsIgnoreCase(apiRequest.entity.getGroup()) || "mdh".equalsIgnoreCase(apiRequest.entity.getGroup())))
            {
                throw new SDPAPIException(4002);
            }

            // ETags are checked for convenience operations (keyed by operation name) and for GET
            // of a single entity by ID; other calls never take the 304 shortcut.
            boolean validETag = false;
            String incomingETag = request.getHeader("If-None-Match");

            if (apiRequest.convenienceOperationName != null)
            {
                validETag = ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, apiRequest.convenienceOperationName, incomingETag);
            }
            else if (apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entityId != null)
            {
                validETag = ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, incomingETag);
            }

            if (validETag)
            {
                // A matching ETag answers 304 with no body, and the handler is never run.
                writeResponse(response, null, "application/json", 304, null);
                return;
            }

            time.put("got entityObj", System.currentTimeMillis() - startTime);
            APIHandler handler = apiRequest.getAPIHandler();
            time.put("getting handler", System.currentTimeMillis() - startTime);
            // The handler puts its outcome in apiRequest.result, which sendResponse reads below.
            handler.handleAPICall(apiRequest);


            time.put("getting response obj", System.currentTimeMillis() - startTime);
            // Internal fields are stripped only for plain entity operations that produced a
            // result; convenience operation results are sent as they are.
            if ((apiRequest.convenienceOperationName == null || apiRequest.convenienceOperationName.trim().isEmpty()) && apiRequest.result !=null)
            {
                apiRequest.result.removeInternalFields(apiRequest.entity);
            }

            sendResponse(request, response, apiRequest.result, operation);
        }
        catch (SDPAPIException sdpException)
        {
            // SDPAPIException is turned into a failure response without a SEVERE log; any other
            // exception is logged first and then handled the same way.
            exceptionHandling(request, response, operation, sdpException);
            return;
        }
        catch (Exception exception)
        {
            logger.log(Level.SEVERE, exception.getMessage(), exception);
            exceptionHandling(request, response, operation, exception);
            return;
        }
        finally
        {
            time.put("after writing response", System.currentTimeMillis() - startTime);
            // Runs on every exit, including the 304 return, so thread-local API context never
            // leaks into the next request.
            APIContext.clearThreadLocal();

            logger.info("time taken:" + time);
        }
    }

    /**
     * Web client calls are tagged SDP_CLIENT; other calls are MOBILE_CLIENT only when
     * MDHThreadLocal marks them as native mobile, not from the headers isRequestFromMobileClient
     * reads, and EXTERNAL_CLIENT otherwise.
     */
    private void setRequestSource(HttpServletRequest request, APIRequest apiRequest)
    {
        if (isRequestFromWebClient(request))
        {
            apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
        }
        else
        {
            if (MDHThreadLocal.isRequestFromSDPMobileNative())
            {
                apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
            }
            else
            {
                apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
            }
        }
    }

    /**
     * Wraps the exception as a failure message in an unnamed entity response; sendResponse then
     * takes the HTTP status from the result's final status code.
     */
    private void exceptionHandling(HttpServletRequest request, HttpServletResponse response, EntityOperation operation, Exception exception)
    {
        EntityMessages messages = new EntityMessages();
        messages.addFailure(exception);
        EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(null);
        entityOrRelationshipResponse.addMessages(messages);
        APIResult apiResult = new APIResult(entityOrRelationshipResponse);
        sendResponse(request, response, apiResult, operation);
    }
    
	/**
     * To check whether request is from Web Client (SD Client)
     *
     * @param req
     * @return true when the request is from the web client
     */
	private boolean isRequestFromWebClient(HttpServletRequest req)
    {
		// The key is looked up as TECHNICIAN_KEY header, then parameter, then AUTHTOKEN header,
		// then parameter.
		String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
		if (techKey == null) {
			techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
		}
		// Custom function calls count as web client calls even when they carry a key.
		if ("customfunction".equalsIgnoreCase(req.getHeader("functionType"))){
			return true;
		}
		// A call with no key at all is a web client call; e.g. a request with only an AUTHTOKEN
		// parameter returns false.
		return techKey == null;
    }

    private boolean isRequestFromMobileClient(HttpServletRequest req)
    {
        // Either header may match, and the match is case-sensitive, unlike the case-insensitive
        // APICLIENT check in loadURLInputsToForm.
        return (req.getHeader("APICLIENT") != null && req.getHeader("APICLIENT").equals("sdp_mobile")) ||
                (req.getHeader("requestFrom") != null && req.getHeader("requestFrom").equals("sdpmobilenative"));
    }

    private void invokeUserAuthentication(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception 
    {
        // Non-login entities skip the normal authentication only when their module executor grants
        // non-login authorization; all other calls go through invokeApiAuthentication.
        if(apiForm.isNonLoginEntity()) {
        	Boolean isAuthenticated = apiForm.getModuleExecutor().hasNonloginAuthorization(apiForm);
        	if(isAuthenticated) {
        		logger.log(Level.FINE, "Api request passed through the non login-authentication");
        		return;
        	}
        }
        SDPAPIAuthenticationUtil.getInstance().invokeApiAuthentication(request, response, apiForm, "json");
        logger.log(Level.FINE, "Api request passed through the authentication");
    }

    /*
     * To load tokens in URL to Form
     * throws exceptions in not valid URL
     *
     * */
    private void loadURLInputsToForm(HttpServletRequest request, SDPAPIForm apiForm) throws Exception
    {
        // The ids parameter is stored first because the token parsing below checks whether any
        // entity IDs were given.
        apiForm.setEntityIDs(request.getParameter("ids"));
        String apiClient = request.getHeader("APICLIENT");
        if (apiClient == null)
        {
            apiClient = request.getHeader("requestFrom");
        }
        if ("sdp_mobile".equalsIgnoreCase(apiClient) || "sdpmobilenative".equalsIgnoreCase(apiClient))
        {
            apiForm.setMobileClient(Boolean.TRUE);
        }
        // Token parsing sets the module executor on the form, which the GET_ALL switch and the
        // path check below both rely on.
        loadURLTokensToForm(request, apiForm);
        // A GET with neither a single entity ID nor an ids list becomes GET_ALL, i.e. a listing.
        if("GET".equals(apiForm.getOperationName()) && apiForm.getEntityID() == null && apiForm.getEntityIDs().size() == 0){
        	apiForm.setOperationName("GET_ALL");
        }
        if (!apiForm.getModuleExecutor().isValidAPIRequest(request.getPathInfo()))
        {
            throwInvalidURLException();
        }
    }

    /*
     * This method to load all tokens in URL
     * The entity, entity ID and operation tokens are loaded by
     * "loadEntityOperationTokensToForm" and the remaining parent and grand parent
     * tokens by "loadParentTokensToForm"
     *
     * */
	private void loadURLTokensToForm(HttpServletRequest request, SDPAPIForm apiForm) throws Exception
    {
        List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), apiForm);
        int urlLength = urlTokenList.size();
        
        // && binds tighter than ||, so loans and bookings are rejected only together with history;
        // changes only with approval_levels, while checklists or images anywhere, or an empty
        // path, are always rejected.
        if (urlLength == 0 || 
        		(urlTokenList.contains("asset_loans") || urlTokenList.contains("asset_bookings")) && urlTokenList.contains("history") ||
        				urlTokenList.contains("changes") && urlTokenList.contains("approval_levels") ||
        					urlTokenList.contains("checklists") || urlTokenList.contains("images"))
        {
            throwInvalidURLException();
        }
        // Entity tokens are read from the end first; loadParentTokensToForm then removes those
        // from the same list and reads what remains as parents.
        loadEntityOperationTokensToForm(urlTokenList, urlLength, apiForm);
        loadParentTokensToForm(apiForm, urlTokenList);
    }

    /*
     *
     * Method to set entity or operation details from URL
     * For Example , if URL ends with ${entity}/${entityId}/${operation} tokens then this method
     * sets the entity, entity ID and operation from them
     *
     * */

    private void loadEntityOperationTokensToForm(List urlTokenList, int urlLength, SDPAPIForm apiForm) throws Exception
    {
    	List<String> historyModules = Arrays.asList("requests", "ziaconfigurations");
        // The pre-decrement makes urlLength the index of the last token, so it also counts the
        // tokens still in front of it.
        String token = (String) urlTokenList.get(--urlLength);

        // A GET ending in a non-numeric token is first taken as a listing; history is allowed only
        // when the first token is requests or ziaconfigurations, and if the last token has no
        // executor the operation goes back to GET.
        if ("GET".equals(apiForm.getOperationName()) && !StringUtil.isNumeric(token))
        {
            apiForm.setOperationName("GET_ALL");
            if("history".equals(token) && !historyModules.contains(urlTokenList.get(0))) {
            	throwInvalidURLException();
            }
            if (!hasModuleExecutor(apiForm, token))
            {
                apiForm.setOperationName("GET");
            }
        }

        // hasModuleExecutor also stores the executor on the form, so the executor left there comes
        // from the last token that matched.
        if (hasModuleExecutor(apiForm, token))
        {
            apiForm.setEntity(token);
        }
        else if (urlLength > 0)
        {
            if (StringUtil.isNumeric(token))
            {
                apiForm.setEntityID(Long.parseLong(token));
                if (urlLength < 1)
                {
                    throwInvalidURLException();
                }
                // For requests/12/notes/5 the entity is notes with ID 5 when notes has an
                // executor; requests/12 is left for the parent parsing.
                if (hasModuleExecutor(apiForm, (String) urlTokenList.get(--urlLength)))
                {
                    apiForm.setEntity((String) urlTokenList.get(urlLength));
                }
            }
            else
            {
                apiForm.setSophisticatedOperation(token);
                // Without an "ids" parameter, an operation token needs at least two tokens before
                // it, as in entity/ID/operation, and the token just before it must be the numeric
                // entity ID. With "ids", the entity token alone is enough.
                if (((apiForm.getEntityIDs().size() == 0) && (urlLength < 2)) || (urlLength < 1))
                {
                    throwInvalidURLException();
                }
                if((apiForm.getEntityIDs()).size() == 0){
                    if (StringUtil.isNumeric((String) urlTokenList.get(--urlLength)) )
                    {
                        apiForm.setEntityID(Long.parseLong((String) urlTokenList.get(urlLength)));
                    }
                    else
                    {
                        throwInvalidURLException();
                    }
                }
                // With an ids list no ID token is consumed, so for requests/close with ids given
                // the token right before the operation is taken as the entity.
                if (hasModuleExecutor(apiForm, (String) urlTokenList.get(--urlLength)))
                {
                    apiForm.setEntity((String) urlTokenList.get(urlLength));
                }
            }
        }
        // The ID check runs only when some token matched an executor; a failed check throws the
        // "id required" validation error.
        if (apiForm.getModuleExecutor() != null && !check_If_EntityIdRequired(apiForm))
        {
            throw MessageUtil.getInstance().constructSDException("sdp.api.validation.id.required");
        }
    }

    /*
     * URL parent tokens will be set from this method
     * for Example , if URL has
     *  ${entity}/${entity ID}/${parent}/${parent ID} tokens then this method will
     *  set the entity and entity ID as parent and parent ID
     *
     * */

    private void loadParentTokensToForm(SDPAPIForm apiForm, List urlTokenList) throws Exception
    {
    	// Removes the first token equal to the entity name, the last token equal to the entity ID
    	// and the first equal to the operation, so only parent name and ID pairs should remain.
    	urlTokenList.remove(apiForm.getEntity());
    	if(apiForm.getEntityID() != null) {
    		urlTokenList.remove(urlTokenList.lastIndexOf(apiForm.getEntityID().toString()));
    	}
    	if(apiForm.getSophisticatedOperation() != null) {
    		urlTokenList.remove(apiForm.getSophisticatedOperation());
    	}
        int urlLength = urlTokenList.size();
        if (urlLength > 0)
        {
            // Two tokens give a parent, four give a parent and a grandparent; e.g.
            // releases/3/notifications/7 give parent notifications 7 and grandparent releases 3,
            // and any other count is invalid.
            if (urlLength == 2 || urlLength == 4)
            {
                String token = (String) urlTokenList.get(--urlLength);
                if (StringUtil.isNumeric(token))
                {
                    apiForm.setParentEntityID(Long.parseLong(token));
                }
                else
                {
                    throwInvalidURLException();
                }
                apiForm.setParentEntity((String) urlTokenList.get(--urlLength));
                if (urlLength > 0)
                {
                    token = (String) urlTokenList.get(--urlLength);
                    if (StringUtil.isNumeric(token))
                    {
                        apiForm.setGrandParentId(Long.parseLong(token));
                    }
                    else
                    {
                        throwInvalidURLException();
                    }
                    apiForm.setGrandParent((String) urlTokenList.get(--urlLength));
                }
            }
            else
            {
                throwInvalidURLException();
            }
        }
    }

    /**
     * Returns whether the token names a v2 module; on a match the executor is stored on the form
     * as a side effect.
     */
    private boolean hasModuleExecutor(SDPAPIForm apiForm, String token) throws Exception
    {
        SDPAPIV2ModuleExecutor v2Executor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor(token, apiForm);
        if (v2Executor != null)
        {
            apiForm.setModuleExecutor(v2Executor);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Always throws, so callers rely on it to end the parse at the point of the invalid token.
     */
    private void throwInvalidURLException() throws Exception
    {
        throw MessageUtil.getInstance().constructSDException("sdp.api.validation.url.invalid");
    }

    /*
     * This method returns false when the submit action needs entity IDs but none are given,
     * unless an entity is set and the submit action also accepts a single entity ID
     * It requires the module executor of the form to be set
     *
     * */
    private boolean check_If_EntityIdRequired(SDPAPIForm apiForm) throws Exception
    {
        String submitAction = apiForm.getModuleExecutor().getSubmitAction();
        ArrayList idRequiredSubmitActions = new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDRequiredSubmitAction()));
        ArrayList idsRequiredSubmitActions = new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDsRequiredSubmitAction()));
        boolean idRequired = idRequiredSubmitActions.contains(submitAction);
        boolean idsRequired = idsRequiredSubmitActions.contains(submitAction);

        if (apiForm.getEntityIDs().size() == 0 && idsRequired)
        {
            if (apiForm.getEntity() != null && idRequired)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }
    
	 private void checkMCVersionCompatibility(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception{
		 
		 // The App_Version header is stored on the form and read back as a number; a missing
		 // header skips the check.
		 apiForm.setClientVersion(request.getHeader("App_Version"));
		 Long clientVersion = apiForm.getClientVersion();
		 
		 if(clientVersion == null)
			 return;
		 // Clients below version 4000 are rejected, e.g. 3999 fails and 4000 passes.
		 if(clientVersion < 4000L)
			 throw MessageUtil.getInstance().constructSDException("sdp.api.v2.version.notcompatible");
	 }

    private void loadInputDataFromRequest(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
    {
        // The raw input string is read, parsed into the form's JSON array, and then entity details
        // from the URL are filled into that input, in that order.
        String inputString = loadInputFromRequest(request, apiForm);
        SDPAPIV2Util.getInstance().loadEntityInputAsJsonArray(apiForm, inputString);
        SDPAPIV2Util.getInstance().populateEntityDetailsInInput(apiForm);
    }

    private String loadInputFromRequest(HttpServletRequest request, SDPAPIForm apiForm) throws Exception
    {
        // The wrapper is stored on the form before reading, so later code reads the same payload
        // through it.
        apiForm.setHttpWrapper(new SDHttpRequestWrapper(request, apiForm));
        String payloadString = apiForm.getHttpWrapper().getPayloadString();

        String apiClient = request.getHeader("APICLIENT");
        if (apiClient == null)
        {
            apiClient = request.getHeader("requestFrom");
        }
        String inputString = "";
        // Native mobile clients send form input under "data", others under "INPUT_DATA"; this
        // match is case-sensitive.
        String inputDataKey = ("sdp_mobile".equals(apiClient) || "sdpmobilenative".equals(apiClient) )? "data" : "INPUT_DATA";
        // A non-empty request body wins over parameters; if the named parameter is empty too,
        // "input_data" is tried, and the result may still be null.
        if ((payloadString != null) && (!"".equals(payloadString)))
        {
            inputString = payloadString;
        }
        else
        {
            inputString = apiForm.getHttpWrapper().getParameter(inputDataKey);
            if (inputString == null || "".equals(inputString))
            {
                inputString = apiForm.getHttpWrapper().getParameter("input_data");
            }
        }
        return inputString;
    }

	private void invokeModuleExecutor(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		SDPAPIV2ModuleExecutor moduleExecutor = apiForm.getModuleExecutor();
		Boolean isValidationNeeded = moduleExecutor.isValidationNeeded();
		Boolean validationSuccess = true;
		// Input validation runs only when the executor asks for it; when it fails, neither the
		// list dispatcher nor the operation runs.
		if (isValidationNeeded)
		{
			validationSuccess = SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm);
		}
		// MSP handling runs under an MSP license whatever the validation result.
		if(ServiceDeskUtil.isMSPLicense()) {
			SDPAPIV2Util.getInstance().handleRequestForMSP(request, apiForm);
			
		}
		if (validationSuccess)
		{
			// Executors with a list dispatch mapping are served by the list dispatcher; all others
			// run their own operation.
			if (moduleExecutor.getListDispatchMapping() != null)
			{
				SDPAPIListUtil.getInstance().listDispatcher(request, response, apiForm);
			}
			else
			{
				moduleExecutor.invokeOperation();
			}
		}
	}
		
	private void writeOutputInResponse(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		try
		{
			// For a multipart response whose first entity entry has a filePath, the file is
			// streamed instead of JSON, and the method returns without writing cookies.
			if(apiForm.getIsMultipartResponse()){
	    		JSONObject detailsJson = ((JSONArray)apiForm.getOutputJson().get(apiForm.getEntity())).getJSONObject(0);
	    		if(detailsJson.has("filePath")){
			        String filePath = (String)detailsJson.get("filePath");
			        // The authentication ID is passed on only when the entry carries one.
			        if(detailsJson.has("authenticationID")){ 
			            com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().sendAttachement(filePath, request, response, (String)detailsJson.get("fileName"), null, Long.valueOf(detailsJson.getLong("authenticationID")));
			        }else{
			        	com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().sendAttachement(filePath, request, response, (String)detailsJson.get("fileName"), null);
	            	}
			        return;
	    		}
			}
			// Otherwise the form's output is built, written as JSON, and the form's cookies are
			// added after the body.
			SDPAPIResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
			writeOutput(apiForm.getResponseOutput().toString(), response);
			this.addCookies(response, apiForm.getCookies());
		}
		catch (Exception e)
		{
			// A failure while building the response writes a plain message to the client instead
			// of JSON.
			writeOutput("Error occured while constructing response", response);
			e.printStackTrace();
		}
	}
	
	private void writeOutput(String output, HttpServletResponse response) throws Exception
	{
		// Sets JSON content headers and an attachment disposition; the writer is left open here.
		response.setHeader("Content-Type", "application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition","attachment; filename=apiResponse.json");
		
		PrintWriter pout = response.getWriter();
		pout.print(output);
	}

	private void sendResponse(HttpServletRequest request, HttpServletResponse response, APIResult result, EntityOperation operation)
    {
        int responseCode = 200;
        // A null result writes nothing; a file result is streamed, and a failure while streaming
        // is only logged.
        if (result != null)
        {
            if (result.er instanceof FileResponse)
            {
                try
                {
                    writeResponse(request, response, (FileResponse) result.er);
                }
                catch (Exception ex)
                {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
            else
            {
                // The status comes from the result for this operation; a null JSON body writes
                // nothing at all.
                responseCode = result.getFinalHttpStatusCode(operation);
                JSONObject responseJsonObj = result.getResultJSON(operation);

                if (responseJsonObj != null)
                {
                    String incomingETag = request.getHeader("If-None-Match");
                    String responseETag = result.er.getETag();

                    // An If-None-Match header equal to the result's ETag turns the status into
                    // 304, and writeResponse then sends no body.
                    if (incomingETag != null && incomingETag.equals(responseETag))
                    {
                        responseCode = 304;
                    }

                    writeResponse(response, responseJsonObj.toString(), "application/json", responseCode, result.er.getETag());
                }
            }
        }
    }

    private void writeResponse(HttpServletResponse response, String result, String contentType, int responseCode, String etag)
    {
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.setStatus(responseCode);
        response.setHeader("Content-disposition", "attachment; filename=apiResponse.json");
        // A 304 gets only no-cache headers and no body; any other status carries the ETag header
        // only when the ETag is non-empty.
        if (responseCode == 304)
        {
            response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
            return;
        }
        else
        {
            if (etag != null && !etag.isEmpty())
            {
                response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
                response.setHeader("ETag", etag);
            }
        }

        // The writer is closed after printing, which ends the response body.
        PrintWriter pout = null;
        try
        {
            pout = response.getWriter();
            pout.print(result);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally
        {
            if (pout != null)
            {
                pout.close();
            }
        }
    }
	
	private void writeResponse(HttpServletRequest request,  HttpServletResponse response, FileResponse fr) throws Exception{
		
        ServletOutputStream outs = null;
        BufferedInputStream bis = null;
        String path = fr.getFilePath();
        boolean isSecureFileExist = false;
        // When a password-protected zip exists for the path, f is replaced by the unzipped file,
        // which is deleted in the finally block.
        File f = new File(path);

        try
        {
        	
        	AttachmentUtil.getInstance();
			if(AttachmentUtil.isPasswordProtectedZipFileExist(path)){
			
				f = AttachmentUtil.getInstance().unzipEncryptedFile(path, fr.getAuthenticationID(), fr.getFileName());
				isSecureFileExist = true;
			}
			
			if (f.exists())
            {
                final String fileName = fr.getFileName();
                final String contentType = fr.getContentType()!=null?fr.getContentType():SDPAPIUtil.getContentTypeForFileResponse(request, fileName);
                int BUF_LEN = 4096;
                final byte[] bufr = new byte[BUF_LEN];
                int c = 0;

                // The file length is cast to int and is used for both the input stream and the
                // Content-Length header.
                fr.setFileLength((int)f.length());
                bis = AttachmentAPIUtil.getInstance().getBufferedInputStreamForResponse(fr, f);

                if (fr.getCacheControl() == null)
                {
                    response.setDateHeader("Expires", 0L);
                    response.setHeader("Pragma", "noCache");
                    if (request.getProtocol().equals("HTTP/1.1"))
                    {
                        response.setHeader("Cache-Control", "no-cache");
                    }

                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");
                }
                else
                {
                    //Caching    
                    response.setHeader("Pragma", "cache");
                    response.setHeader("Cache-Control", fr.getCacheControl()); 
                    response.setHeader("Last-Modified", InlineImageUtil.getMStoRFC());
                }

                response.setHeader("Content-Disposition",SDPAPIUtil.getContentDispositionForFileResponse(request, fileName));
                response.setContentType(contentType);
                response.setContentLength(fr.getFileLength());

                outs = response.getOutputStream();

                // The file is copied in 4096-byte chunks until read returns -1.
                while ((c = bis.read(bufr, 0, BUF_LEN)) != -1)
                {
                    outs.write(bufr, 0, c);
                }
            }
            // File access is logged for every path not containing "images", whether or not the
            // file existed.
            String requestPath=SecurityUtil.getRequestPath(request);
            if(!requestPath.contains("images")){
			    SDPAPIUtil.logFileIO(requestPath, f.getName(), f.length(), f.getParent(), ServiceDeskUtil.getInstance().getUserId(), null , SDPAPIUtil.getClientIP(request), false);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // A failure is reported as a JSON failure response through exceptionHandling as a GET.
            exceptionHandling(request, response, EntityOperation.GET, e);
        }
        finally
        {
            // Files marked for deletion are closed and deleted first; the nested finally still
            // closes the input stream and removes any unzipped temp file if flushing the output
            // fails.
            if (fr.isToDelete())
            {
                if (bis != null)
                {
                    bis.close();
                }
                f.delete();
            }
            try
            {
                if (outs != null)
                {
                    outs.flush();
                    outs.close();
                }
            }
            finally
            {
                if (bis != null)
                {
                    bis.close();
                }
                if(isSecureFileExist) {
                	AttachmentUtil.getInstance();
                	AttachmentUtil.deleteUnzippedFile(f);
                }
            }
        }
	}

	private void addCookies(HttpServletResponse response, List<Cookie> cookies) {
		// A null cookie list is ignored; each cookie in the list is added to the response in turn.
		if(cookies != null) {
			for (Cookie c : cookies) {
				response.addCookie(c);
			}
		}
		
	}
}
