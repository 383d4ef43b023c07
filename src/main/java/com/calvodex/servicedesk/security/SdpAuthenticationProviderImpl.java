/*
 * Decides whether a request may pass the security filter. An existing single sign-on session
 * always passes. Requests under the API prefixes, and mobile notification calls, are checked
 * against a configured URL rule. They are then either exempted as non-login requests or
 * authenticated by the API utility, and external usage is recorded. Every other outcome logs the
 * failure and returns false, writing an error response unless the path is an API image URL.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl 
{
    private static final Logger LOGGER = Logger.getLogger(SdpAuthenticationProviderImpl.class.getPackage().getName());
    private static final String JSESSIONIDSSO = "JSESSIONIDSSO";
	private static final String API_V3_URI = "/api/v3/";
	private static final String API_CMDB_URI = "/api/cmdb/";
	private static final String SDPAPI_URI = "/sdpapi/";
	private static final String SD_CONTEXT = "/sd/";
	private static final String SD_CONTEXT_TRAIL = "/sd";
    private static final String API_NON_LOGIN_EXECUTOR_FILENAME = "SDPAPINonLoginModuleExecutors.properties";
    
    /**
     * Matches paths under /api/v3/ that end in /_images/ followed by 32 to 42 lowercase letters,
     * digits or underscores and an image extension; failures on such paths get no error body
     * written.
     */
    private static final String API_VALID_URL_PATTERN = "/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)$";
    private static final String APICLIENT = "APICLIENT";
    private static final String SDPMOBILE = "sdp_mobile";
    private static final String GET_NOTIFICATIONS = "/getNotifications";

    /**
     * If the request is valid for SDPAPI then return true
     */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		String uri	=	SecurityUtil.getRequestPath(request);
		// Drops one trailing slash so that "/api/v3/requests/" and "/api/v3/requests" match the
		// same rules; "/" itself is kept so it never becomes an empty string.
		uri	=	!"/".equals(uri) && uri.endsWith("/") ? uri.substring(0, uri.length()-1) : uri;
    	// getSession() creates a session when none exists, so this check never sees a null
    	// session.
    	if ( request.getSession().getAttribute( JSESSIONIDSSO ) != null )
		{
			return true;
		}
        // Only API prefixes, or a getNotifications path from the mobile client headers, reach the
        // API checks; anything else falls straight through to the failure log.
        if ( uri.startsWith( API_V3_URI ) || uri.startsWith( SDPAPI_URI ) || uri.startsWith( API_CMDB_URI ) || ((SDPMOBILE.equals(request.getHeader(APICLIENT)) || "sdpmobilenative".equals(request.getHeader("requestFrom"))) && uri.startsWith(GET_NOTIFICATIONS)) )
        {
            SecurityFilterProperties securityFilterConfig = SecurityFilter.getInitParameters( request );
            URLRule urlRule = securityFilterConfig.getURLRule( uri );
            // Without a configured URL rule the request is not authenticated here and ends in the
            // failure path.
            if ( urlRule != null )
            {
                try
                {
                    Boolean isNonLogin = false;
					// The two context checks are independent, and either one may mark the request
					// as non-login.
					if	( SD_CONTEXT.equals( request.getContextPath() ) )
					{
		                isNonLogin = checkIsNonLoginEntity( request );
					}
                    if	( SD_CONTEXT_TRAIL.equals(request.getContextPath()) )
					{
						ActionRule actionRule = (ActionRule) request.getAttribute(SecurityRequestWrapper.ZsecAttributes.urlrule.name());
						if(actionRule != null && actionRule.isOptionalURL()){
							isNonLogin = true;
						}
					}
					// A GET carrying a "key" parameter on an inline image, attachment or enabled
					// sign-off attachment path skips authentication; |= keeps any earlier true.
					boolean isQueryCheck = "GET".equals(request.getMethod()) && request.getParameterMap().containsKey("key");
					isNonLogin |= isQueryCheck && (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(uri).matches() || AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(uri).matches() || ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled() && ServiceDeskUtil.SIGNOFF_ATTACHMENT_URL_PATTERN.matcher(uri).matches());
					
                    if ( !isNonLogin )
                    {
                    	// Failure is reported by throwing, which the catch below turns into a
                    	// false result.
                    	SDPAPIAuthenticationUtil.authenticateAPICall(request);
                    }
					String apiClient = request.getHeader(APICLIENT);
					// Tracks every cmdb call, plus v3 calls whose APICLIENT header is absent or
					// other than sdp_web or sdp_mobile; "/api/v3/requests" sent with "sdp_web" is
					// not tracked.
					if ( ( uri.startsWith( API_V3_URI ) && ( apiClient == null || (!apiClient.equals("sdp_web") && !apiClient.equals("sdp_mobile")) ) ) ||  uri.startsWith( API_CMDB_URI ) ) {
						SDPAPIUtil.trackExternalAPIUsage(uri, request, apiClient);
					}
                    return true;
                }
                catch ( Exception e )
                {
                    LOGGER.log(Level.INFO , "SdpAuthenticationProviderImpl ::: Error while authenticating for the URI : "+uri+"; Message : "+e.getMessage());
                    // When no response is written here, control still falls through to log the
                    // failure and return false.
                    if ( !SecurityUtil.isValidPattern(uri, API_VALID_URL_PATTERN) )
                    {
                        // The error code comes from SDPAPIException; any other exception maps to
                        // 401.
                        int errorCode = (e instanceof SDPAPIException) ? ((SDPAPIException) e).getErrorCode() : HttpServletResponse.SC_UNAUTHORIZED;
						String errorMsg = e.getMessage();
                        SDPAPIUtil.writeFailureResponse( response , errorCode , errorMsg, null );
                    }
                }
            }
        }
		LOGGER.log( Level.INFO , "\n\n************************** SECURITY AUTHENTICATION EXCEPTION **************************\n\n" ) ;
		LOGGER.log( Level.INFO , "SdpAuthenticationProviderImpl ::: Authentication is failed for the URI : "+uri ) ;
		ActionRule rule = (ActionRule)request.getAttribute("urlrule");
		LOGGER.log( Level.INFO , "SdpAuthenticationProviderImpl ::: ActionRule : "+rule ) ;
		LOGGER.log( Level.INFO , "\n\n***************************************************************************************\n\n") ;
		return false;
    }

	/**
	 * Reads the cookie whose name is given by a system property.
	 */
	public String GET_IAM_COOKIE( HttpServletRequest request )
	{
		return SecurityUtil.getCookie( request , System.getProperty( "org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME" ) );
	}

    private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception
    {
        // Takes the last token of the path info as the entity name; an empty token list makes
        // get(-1) throw, which the caller treats as a failed authentication.
        List urlTokenList	=	SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
		int urlLength	=	urlTokenList.size();
		String entity		=	(String) urlTokenList.get(--urlLength);
        // The request is non-login only if the entity appears as a key in the executors map built
        // from the non-login properties file.
        Map nonLoginExecutors	=	com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(entity, API_NON_LOGIN_EXECUTOR_FILENAME);
		return nonLoginExecutors.containsKey(entity);
    }

    public String getRemoteAddr(HttpServletRequest request , String remoteIp) {
        return request.getHeader("X-Forwarded-For") != null ? request.getHeader("X-Forwarded-For").split(",")[0] : remoteIp;
    }
    
}
