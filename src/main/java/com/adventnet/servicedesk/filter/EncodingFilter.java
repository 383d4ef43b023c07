/*
 * A servlet filter that prepares each request before the rest of the chain. It applies the
 * configured encoding and content type, fills CSP nonce placeholders on two-factor login pages,
 * caches locale and user identity in the session, reads every parameter so the security wrapper
 * checks it, and loosens the Content-Security-Policy when the URL's action rule asks for that.
 * init reads three init parameters that doFilter depends on. doFilter runs its steps in a fixed
 * order and can end early, through an invalidated session or a redirect, without calling the
 * chain. The private helpers rewrite the CSP header string and build a websocket origin from the
 * request URL and a stored gateway port.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.ResponseHeaderRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.servicedesk.utils.BrowserCountUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EncodingFilter implements Filter{
    /**
     * Filled by init from the "encoding" init parameter; when null, the request character encoding
     * is left as the container set it.
     */
    protected String encoding = null;
    protected String contentType = null ;
    /**
     * Regular expression from the "excludeParams" init parameter; a parameter name that fully
     * matches it (String.matches) ends the request with a redirect.
     */
    protected String regex = null ;
    protected FilterConfig filterConfig = null;
    private static Logger logger=Logger.getLogger(EncodingFilter.class.getName());
    public static final Long STATUS_ONLINE = new Long(1);
    public static final Long STATUS_OFFLINE = new Long(2);
    private String get_method_name = "GET";
    private String post_method_name = "POST";
    /**
     * Parameter name whose value is read through the wrapper's URL-object accessor instead of
     * getParameter.
     */
    private String inputStream = "input_stream";
    /**
     * Custom action-rule attribute; only the string "true" (Boolean.parseBoolean) turns on the CSP
     * loosening.
     */
    private final String unsafe_csp = "unsafe-csp";
    
    /**
     * Drops the configuration set by init, together with the method names used by the parameter
     * check.
     */
    public void destroy(){
        encoding = null;
        filterConfig = null;
        get_method_name = null;
        post_method_name = null;
    }
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException{
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String requestURI = SecurityUtil.getRequestPath(httpRequest);
        
        // Only forwarded dispatches to the authenticator servlet URL get the default response
        // headers of the "ROOT" security properties added here, with Access-Control-Allow-Origin
        // left out.
        if(DispatcherType.FORWARD.equals(request.getDispatcherType()) && ((HttpServletRequest) request).getRequestURI().equals(SDTFAUtil.adsAuthenticatorServletURL))
        {
           response.setCharacterEncoding(encoding);
           SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance("ROOT");
           Collection<ResponseHeaderRule> headerRules = filterProps.getDefaultResponseHeaderRules();
           List<String> notNeededHeaders = new ArrayList<>();
           notNeededHeaders.add("Access-Control-Allow-Origin");
           for(ResponseHeaderRule headerRule : headerRules) {
               if(!notNeededHeaders.contains(headerRule.getHeaderName())) {
                   ((HttpServletResponse) response).addHeader(headerRule.getHeaderName(), headerRule.getHeaderValue());
               }
           }
        }
        
        // On the authenticator page and TFALogin.jsp, the literal ${csp_nonce} in either CSP
        // header becomes this request's nonce, e.g. "'nonce-${csp_nonce}'" turns into
        // "'nonce-abc'" for nonce abc; absent or empty headers are left as they are.
        if(SDTFAUtil.adsAuthenticatorServletURL.equals(requestURI) || "/jsp/tfa/TFALogin.jsp".equals(requestURI)) {
        	String sdpNonce = SecurityUtil.getCSPNonce((HttpServletRequest) request);
        	
        	Arrays.asList(new String[]{"Content-Security-Policy-Report-Only", "Content-Security-Policy"}).forEach(headerName -> {
        		String headerValue = httpResponse.getHeader(headerName);
        		if(headerValue != null && !headerValue.isEmpty()){
        			String newHeaderValue = headerValue.replace("${csp_nonce}", sdpNonce);
        			httpResponse.setHeader(headerName, newHeaderValue);
        		}
        	});
        }
        
        // The two REST two-factor endpoints get only the response encoding here.
        if(((HttpServletRequest) request).getRequestURI().equals(SDTFAUtil.restAPIWCTwoFactorAction) || ((HttpServletRequest) request).getRequestURI().equals(SDTFAUtil.restAPITwoFactorAction) )
        {
        	response.setCharacterEncoding(encoding);
        }
        
        if(encoding != null){
            request.setCharacterEncoding(encoding);
        }
        if(contentType != null){
            response.setContentType(contentType);
        } 
        
        HttpServletRequest httprequest = (HttpServletRequest) request;
        String uri = httprequest.getRequestURI();
        // .html URIs set the response charset again after setContentType, but only when a content
        // type is configured.
        if(uri.endsWith(".html") && contentType != null)
        { 
            response.setCharacterEncoding(encoding);
        }        
        HttpServletResponse httpresponse = (HttpServletResponse) response;
        HttpSession session = httprequest.getSession();
        // The web content root path is cached in a shared static by the first request that gets
        // here.
        if(ServiceDeskUtil.webContenPath == null){
          ServiceDeskUtil.webContenPath = session.getServletContext().getRealPath("/");
        }
        Locale locale = null;
        // The fallback to the request's Accept-Language locale runs only when the lookup throws; a
        // null result without an exception means nothing is stored under the Struts locale key.
        try{
            locale = ResourcesUtil.getInstance().getLocale(httprequest);
        }
        catch(Exception e){
            e.printStackTrace();
            if(locale == null){
                locale = request.getLocale();
            }
        }
        if(locale != null){
            session.setAttribute("org.apache.struts.action.LOCALE", locale);
        }
        // User details load once per session, because a set "userName" skips the block; any
        // exception is printed and the request still goes on.
        try{
            String userName = (String)session.getAttribute("userName");
            if(userName == null){
                Credential cred = AuthUtil.getUserCredential();
                if(cred != null){
                    // A user id of -1 means the credential is not resolved; if reloading fails,
                    // the session is invalidated and the filter returns without calling the chain.
                    if((cred.getUserId()).longValue() == -1){
                        if(!ServiceDeskUtil.getInstance().reloadCredentials(httprequest)){
                            logger.log(Level.SEVERE,"Encoding filter - User ID is -1 - unable to reload user credential - NOT proceeding further");
                            session.invalidate();
                            return;
                        }
                    }
                    String loginName = cred.getLoginName();
                    long userID = cred.getUserId();
                    userName = ServiceDeskUtil.getInstance().getUserName(new Long(userID));
                    long acctID = cred.getAccountId();
                    
                    session.setAttribute("userName", userName);
                    session.setAttribute("loginName", loginName);
                    session.setAttribute("userID", new Long(userID));
                    session.setAttribute("accountID", new Long(acctID));
                    // Any user type other than "Technician" is stored as "Requester".
                    if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userID)))){
                        session.setAttribute("userType", "Technician");
                    }
                    else{
                        session.setAttribute("userType", "Requester");
                    }
                    BrowserCountUtil.getInstance().storeBrowserLogin(httprequest);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // Touch every parameter so the request wrapper validates it, and reject excluded parameter names
        if(((HttpServletRequest) request).getMethod().equals(get_method_name) || ((HttpServletRequest) request).getMethod().equals(post_method_name)){
            Enumeration enumeration = request.getParameterNames();
            while(enumeration.hasMoreElements()){
                String key = (String) enumeration.nextElement();
                // The cast means the input_stream key works only on a SecurityRequestWrapper; the
                // return values are discarded because only the validation done during the read
                // matters.
                if(inputStream.equals(key)) ((SecurityRequestWrapper)request).getURLObject(inputStream).toString();
                else  request.getParameter(key);
                // The name is tested after its value was read, and the first match redirects to
                // jsp/AuthError.jsp, a path relative to the current URI.
                if(key != null && regex != null && key.matches(regex)){
                    httpresponse.sendRedirect("jsp/AuthError.jsp");
                	return;
                }
            }
        }
        
        // Only original requests, not forwards or includes, that arrive wrapped are considered for
        // CSP changes.
        if(DispatcherType.REQUEST.equals(request.getDispatcherType()) && request instanceof SecurityRequestWrapper){
            HttpServletResponse resp = (HttpServletResponse) response;
            String csp = resp.getHeader("Content-Security-Policy");
            // For /WebRemote.do the gateway's websocket origin is added to the policy so the page
            // can open the remote-session socket.
            if(SecurityUtil.getRequestPath((HttpServletRequest)request).equals("/WebRemote.do")) {
              String reqUrl = String.valueOf(((SecurityRequestWrapper) request).getRequestURL());
              if(csp!= null) {
              csp = addUnsafeForWebRDP("default-src",csp,reqUrl);
              }
            }
            ActionRule actionRule = ((SecurityRequestWrapper)request).getURLActionRule();
            if((actionRule != null && Boolean.parseBoolean(actionRule.getCustomAttribute(unsafe_csp))) && csp != null)
            {
                // Nonce sources are removed because browsers ignore 'unsafe-inline' while a nonce
                // is present. '+' in the nonce is escaped since replaceAll takes a regex, so
                // "'nonce-a+b'" uses the pattern "nonce-a\+b" and leaves "''", which the last
                // replaceAll deletes.
                csp = csp.replaceAll("nonce-"+SecurityUtil.getCSPNonce(httprequest).replaceAll("\\+", "\\\\+"), "");
                csp = addUnsafe("script-src",csp);
                csp = addUnsafe("style-src",csp);
                csp = addUnsafe("default-src",csp);
                csp = csp.replaceAll("''", "");
                resp.setHeader("Content-Security-Policy", csp);
            }
        }
        chain.doFilter(request, response);
    }
    
    public void init(FilterConfig filterConfig) throws ServletException{
        this.filterConfig = filterConfig;
        encoding = filterConfig.getInitParameter("encoding");
        contentType = filterConfig.getInitParameter("contentType");
        regex = filterConfig.getInitParameter("excludeParams");
    }
    
    /**
     * Finds the first occurrence of src, takes the text up to the next ';' or the end as the
     * directive, and puts each missing keyword right after the first src. Example: "script-src
     * 'self'" first gives "script-src 'unsafe-inline'  'self'", then "script-src 'unsafe-eval'
     * 'unsafe-inline'  'self'".
     */
    private String addUnsafe(String src, String csp)
    {
        int index = csp.indexOf(src);
        if(index == -1)
        {
            return csp;
        }
        int endIdx = csp.indexOf(";",index);
        if(endIdx == -1)
        {
            endIdx = csp.length();
        }
        String directive = csp.substring(index, endIdx);
        if(!directive.contains("unsafe-inline"))
        {
            csp = csp.replaceFirst(src, src+" 'unsafe-inline' ");
        }
        if(!directive.contains("unsafe-eval"))
        {
            csp = csp.replaceFirst(src, src+" 'unsafe-eval' ");
        }
        return csp;
    }
    
    private String addUnsafeForWebRDP(String src, String csp,String reqUrl)
    {
      String webRdpUrl=null;
        try {
      webRdpUrl = getSdpHostedUrl(reqUrl);
        }catch(Exception e) {
            logger.log(Level.INFO,"Exception while getting the SDP URL");
            return csp;
        }
      String[] values = csp.split(";");
      String connectSrc = ""; 
      String defaultSrc = "";
      for(int i = 0 ; i< values.length; i++) {
          if(values[i].trim().startsWith("connect-src")) {
              connectSrc = values[i];
          } else if(values[i].trim().startsWith("default-src")) {
              defaultSrc = values[i];
          }
      }
      if(!connectSrc.equals("")) {
          if(!connectSrc.contains(webRdpUrl)) {
          csp = csp.replaceFirst("connect-src", "connect-src " + webRdpUrl );
          }
      }
      else if(!defaultSrc.equals("")) {
          if(!defaultSrc.contains(webRdpUrl)) { 
          csp = csp.replaceFirst("default-src", "default-src " + webRdpUrl );
          }
      }else {
          csp = csp+";default-src " +webRdpUrl ;
      }
      
        return csp;
    }
    private String getSdpHostedUrl(String reqUrl) throws Exception
    { 
        String webRdpUrl = "";
        URL url = new URL(reqUrl);
        String sdpProtocol= url.getProtocol();
        String sdpServerName = url.getHost();
        String webRdpProtocol = "";
        String webRdpPort = "";
        Criteria serverPortCri = new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverPort", 0);
        DataObject gatewayConfPortDo = DataAccessUtil.getInstance().get("GatewayConf",serverPortCri );
        webRdpPort = gatewayConfPortDo.getFirstRow("GatewayConf").getString("PARAMVALUE");
        if(sdpProtocol.equalsIgnoreCase("HTTPS"))
           { 
               webRdpProtocol = "wss";
           }
       else if(sdpProtocol.equalsIgnoreCase("HTTP"))
           {
               webRdpProtocol = "ws";
           }
        webRdpUrl = webRdpProtocol+"://"+sdpServerName+":"+webRdpPort;
        return webRdpUrl;
    }
 }
