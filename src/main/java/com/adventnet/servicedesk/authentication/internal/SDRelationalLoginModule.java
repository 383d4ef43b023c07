package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.FwKerberosAuthenticator;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.internal.SDAuthenticator;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDRelationalLoginModule extends SDAuthenticator {

    private static final Logger logger =Logger.getLogger(SDRelationalLoginModule.class.getName());
    protected static Persistence persistenceRemote = null;
    private Map sharedState = null;
    private Map options = null;
    protected String passWord = null;
    
    private boolean allowAnonymousLogin = false;

    protected Properties prop = new Properties();
    private String serverName = "";
    
    public SDRelationalLoginModule() 
    {
        logger.log(Level.FINE, "initializing SDRelationLoginModule");
        try 
        {
            if (persistenceRemote == null) 
            {
                persistenceRemote = (Persistence)BeanUtil.lookup("Persistence");
            }
        } 
        catch (Exception ie) 
        {
            logger.log(Level.SEVERE, "Exception initializing SDRelationalLoginModule", ie);
        }
    }

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        logger.log(Level.INFO, "SDRelationalLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}", new Object[]{subject, callbackHandler, sharedState, options});
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        if(options.get("ALLOW_ANONYMOUS_LOGIN") != null)
        {
            this.allowAnonymousLogin = new Boolean((String)options.get("ALLOW_ANONYMOUS_LOGIN"));
            logger.log(Level.FINE, "allowAnonymousLogin value obtained from options is : {0}" ,allowAnonymousLogin);
        }
    }

    public boolean authenticate() throws LoginException 
    {
        logger.log(Level.INFO,"SDRelationalLoginModule : login called");
  try {
      if (!AuthenticationUtil.isAdAuthEnabled()){
          return false;
      }
  } catch (Exception e) {
        logger.log(Level.SEVERE,"Error in checking if AD auth is enabled",e);
        return false;
  }          
          preHookForAuthentication();
	  String requestURI = request.getRequestURI();
          boolean isApiCall = requestURI.equals("/api/v3/app_resources/authenticate");
          LoginUtil login = new LoginUtil();
          if(!isApiCall){   //No I18N
          login.validateLoginPageCSRF(request);
	 }
        String showChangePwd = "false";
	Long userId = null;
        if(this.callbackHandler == null)
        {
            throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");
        }
        Principal principal = null;
        Object credential = null;
        Callback[] callbacks = new Callback[4];
        callbacks[0] = new NameCallback("Enter the name : ");
        callbacks[1] = new PasswordCallback("Enter the password : ",true);
        callbacks[2] = new ServiceCallback();
        callbacks[3] = new ServletCallback();
        try 
        {
            this.callbackHandler.handle(callbacks);
        }
        catch(Exception e)
        {
            FailedLoginException fle = new FailedLoginException("Exception while handling callbacks");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }
        int callbacksize = callbacks.length;
        for(int i=0; i<callbacksize;i++)
        {
            logger.log(Level.FINE, "callback : {0}/{1}", new Object[]{i , callbacksize});
            Callback c = callbacks[i];
            if(c instanceof NameCallback)
            {
                NameCallback nc = (NameCallback)c;
                if(nc == null || nc.getName() == null || nc.getName().equals(" "))
                {
                    logger.fine("Cancel button clicked, hence quiting");
                    throw new InvalidParameterException("Parameters recieved via callback is null");
                }
                principal = (Principal)new UserPrincipal(nc.getName());
                logger.log(Level.FINE, "Principal obtained via NameCallback");
                loginName = (principal != null)?principal.getName():"unknown";
            }
            else if(c instanceof PasswordCallback)
            {
                PasswordCallback pc = (PasswordCallback)c;
                credential = pc.getPassword();
                logger.log(Level.FINE, "Password obtained via PasswordCallback");
            }
            else if(c instanceof ServiceCallback)
            {
                serviceName = ((ServiceCallback)c).getServiceName();
                logger.log(Level.FINE, "service name obtained via ServiceCallback is : {0}", serviceName);
            }
            else if(c instanceof ServletCallback)
            {
                request = ((ServletCallback)c).getHttpServletRequest();
                if(request != null)
                {
                    prop.put("request", request);
                }
                logger.log(Level.FINE, "Request obtained via ServletCallback : {0}", request);
            }
            else if(c instanceof DomainCallback)
            {
                domainName = ((DomainCallback)c).getDomainName();
            }
            else 
            {
                logger.log(Level.FINE, "unknown callback received. ignoring this callback : {0}", c);
            }
        }
        
        byte[] password = null;
        boolean result = false;
        String domainName = null;

        RememberMeUtil remMeUtil = new RememberMeUtil();
        try{
            String dName = request.getParameter("DOMAIN_NAME");
            if(dName == null){
                    dName = request.getHeader("DOMAIN_NAME");
            }
            if(dName != null){
                domainName = dName;
                domainName = domainName.toUpperCase();
            }

            userId = remMeUtil.getUserId(loginName, domainName);
            logger.log(Level.INFO, "AD Authentication started for the user with userId: {0}", userId);
            if(login.isUserAlreadyLogin(request, userId, false)){
                throw new LoginException("User Already Login");
            }
        } catch (Exception e) {
            if(userId == null)
                logger.log(Level.SEVERE, "AD Authentication started for user with unknown userId");
            logger.log(Level.INFO, "Exception thrown while login", e);
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }

        DataObject dObj=null;
        Object loginid=null;
        String domName = "-";

        try
        {
            domainName = request.getParameter("DOMAIN_NAME");
            domainName = (domainName == null) ? request.getHeader("DOMAIN_NAME") : domainName;
            domainName = (domainName != null) ? domainName.toUpperCase() : null;

          if(credential instanceof byte[])
            {
                logger.log(Level.FINE, "password obtained via callback is instance of byte []");
                password = (byte[])credential;
            }
            else if(credential instanceof char[])
            {
                logger.log(Level.FINE, "password obtained via callback is instance of char []");
                String p = new String((char[])credential);
                try 
                {
                    password = p.getBytes("UTF-8");
                }
                catch(Exception e)
                {
                    FailedLoginException flex = new FailedLoginException("UnsupportedEncodingException is caught");
                    flex.initCause(e.fillInStackTrace());
                    throw flex;
                }
            }
            else if(credential instanceof String)
            {
                logger.log(Level.FINE, "password obtained via callback is instance of string");
                password = AuthUtil.convertToByteArray((String)credential);
            }
            else
            {
                logger.log(Level.FINE, "password obtained via callback is not instance of byte [] or char[] or string");
                throw new FailedLoginException("Credential type obtained is not supported");
            }
            boolean isAssetBuild=false;
	    try{
	        isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
	      }catch(Exception e){
        	logger.log(Level.SEVERE,"Error in checking the product name",e);
	      }
  	    if(isAssetBuild && !isTechnician(loginName)){
	      logger.log(Level.FINE,"AE Build : This user is not a technician");
	      String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName),serviceName});
              throw new LoginException(message);
	    }
	   	logger.log(Level.INFO, "Inside sdrelational login module and logonDomainName is {0}, domain name is {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(request.getParameter("logonDomainName")),SecurityUtil.getInstance().getMaskedContent(domainName)});
        }
        catch(LoginException le)
        {
        	logger.log(Level.INFO, "Error in authenticating user",le);
        	throw le;
        }
        catch(Exception e)
        {
        	logger.log(Level.INFO, "Error in authenticating user",e);
        }

        request.setAttribute("DOMAIN_NAME", domainName);
	      Boolean userAuthenticated = false;	

        dObj = null;
        if(domainName == null){
            domainName = domName;
        }

	      boolean containsTable = false;
        try {
            dObj = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName,loginName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching user login details", e);
            FailedLoginException fle = new FailedLoginException("Exception while retrieving user login details.");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }
        
	try
        {
            containsTable = dObj.containsTable("AaaUserStatus");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while checking for table AaaUserStatus availability.", e);
        }
        if(!dObj.isEmpty() && containsTable != true){
            logger.log(Level.SEVERE, "Though the user exists in the application, it seems this user login is disabled, and user is not allowed to login into the application.");
            login.sendOutput(2, "User account disabled. Access denied !", callbackHandler);
            String message = ResourcesUtil.formatLogMsg("Account disabled for login : {0} to access service : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
            throw new LoginException(message);
        }
        try
        {
            accountDO = login.checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
        }catch(Exception e){
                    FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
                    fle.initCause(e.fillInStackTrace());
                    throw fle;
        }

        if(request.getAttribute("account_locked")==null && (!login.isCaptchaAuthEnabled(request, accountDO)))
        {
            if(!"-1".equals(domainName)){
                try
                    {
                        passWord = new String(password,"UTF-8");
                        boolean dynamicUserAddition = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
                        if(dObj.isEmpty() && !dynamicUserAddition){
                            logger.log(Level.SEVERE, "Though the user is valid for the domain, since dynamic user addition is disabled, user is not allowed to login into the application.");
                            login.sendOutput(2, "Invalid Login Name. Access denied !", callbackHandler);
                            String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName),serviceName});
                            throw new LoginException(message);
                        }

                            if(!dObj.isEmpty())
                                loginid = dObj.getFirstValue("AaaLogin","LOGIN_ID");
                            if (!result)
                            {
                                result = nativeAuthenticate(domainName,loginName,passWord);
                            }
                            userAuthenticated = result;

                            if(userAuthenticated)
                            {
                                if(loginid == null){
                                    try{
                                         loginName = updateUserDetails(loginName,domainName);
                                        dObj = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName,loginName);
                                    }catch(Exception e){
                                         login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                                         logger.log(Level.SEVERE, "Error at updating the user");
                                         throw e;
                                    }

                                    accountDO = login.checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
                                }
                                result = remMeUtil.isUserAllowedToLogin(request, loginName,domainName,accountDO);
                            }
                    }
                    catch (Exception exp)
                    {
                        logger.log(Level.SEVERE, "Exception Occurred during native AD authentication", exp);
                        result = false;
                    }
            }

            try
            {
                serviceName = (String)accountDO.getFirstValue("AaaService", "NAME");
            }
            catch(Exception e)
            {
                FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
                fle.initCause(e.fillInStackTrace());
                throw fle;
            }

            try
            {
                if(!accountDO.containsTable("AaaAccount"))
                {
                        login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                        String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName),serviceName});
                        throw new LoginException(message);
                }
                if(!accountDO.containsTable("AaaPassword") )
                {
                        login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                        String message = ResourcesUtil.formatLogMsg("No password configured for login : {0} to access service : {1}",new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName),serviceName});
                        throw new LoginException(message);
                }
            }
            catch(DataAccessException dae)
            {
                login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                String message = ResourcesUtil.formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ",new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName),serviceName});
                LoginException nsae = new LoginException(message);
                nsae.initCause(dae.fillInStackTrace());
                throw nsae;
            }

            try{
                if(result){
                    userId = remMeUtil.getUserId(loginName, domainName);

                    remMeUtil.addOrRemoveDetailsAfterSuccess(request, loginName, domainName,"AD_AUTH");
                    request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                    request.getSession().setAttribute("AUTO_RELOAD_FLAG",true);
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, "Error in post authentication steps", e);
            }
                  
            if(result){
                request.getSession().setAttribute("isUserLoggingIn", "true");
                request.getSession().setAttribute("LoggedUserId",userId);
                login.AddUserToConcurrentLoginCheckMap(request, userId, result);
                super.skipTFA(request, result);
                if(!result)
                {
                    login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                    request.getSession().invalidate();
                    throw new FailedLoginException("Invalid Password");
                }
                
                try{
                    HttpSession session = request.getSession();
                    if (!ServiceDeskUtil.getInstance().IsSasBuild()){
                        session.setAttribute("showChangePassword",showChangePwd);
                    }
                    else{
                        request.setAttribute("showChangePassword",showChangePwd);
                    }
                    request.removeAttribute("captcha_image");
                    request.removeAttribute("account_locked");
		            logger.log(Level.INFO, "SDRelationalLoginModule ---> removeAttribute : captcha_image");
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Error in post authentication steps", e);
                }
                return result;
            }
            else{
                throw new LoginException("Authentication failed.");    
            }
        }

        request.setAttribute("AUTHENTICATE_BYEPASS", false);
        
        throw new LoginException("Account is locked or captcha is enabled");
    }
    
    public String updateUserDetails(String loginName,String domainName) throws Exception{
        String samAccountName = null;
        try{
            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
            Object[] arglist = new Object[]{domainName,null,loginName,null,true};
            Class[] partypes = new Class[5];
            partypes[0] = String.class;
            partypes[1] = Long.class;
            partypes[2] = String.class;
            partypes[3] = HttpSession.class;
            partypes[4] = boolean.class;

            Class c = Class.forName("com.adventnet.servicedesk.setup.util.ADImporter");
            Object obj = c.getDeclaredConstructor().newInstance();
            Method importSelectedUsers = c.getMethod("importSelectedUsers",partypes);

            Object o = importSelectedUsers.invoke(obj, arglist);
            samAccountName = (String) o;

        }catch(Exception e){

            throw e;
        }
        finally
        {
            MDHThreadLocal.removeAdditionalInfo("isSchedule");
        }
        return samAccountName;
    }
    private boolean nativeAuthenticate(String domainNameArg,String loginNameArg, String passWordArg){
        logger.log(Level.INFO, "AD: Inside Native Auth method:");
        if(domainNameArg == null){
                domainNameArg = "-";
        }
        boolean result = false;
        try {
            JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainNameArg);
           
            Properties statusProp = ADSNativeHandler.DomainUserADAuth(null,new JSONArray().put(domainDetails), loginNameArg, passWordArg,null);
            
            result = "true".equals(statusProp.getProperty("IsAuthenticated"));
            logger.log(Level.INFO, "AD: NTLM AUthentication result:{0}", statusProp.getProperty("Status"));
            if (result==false) {
                logger.log(Level.INFO, "AD NTLM Authentication failed checking whether a protected User");
                String defaultNamingContext = (String)  domainDetails.get("DEFAULT_NAMING_CONTEXT");
                //Here checking the user is Protected User or not and trying Kerberos Authentication.. If any errors are occurred we skipped it.the result is false always..
                
                String protectedGroupSearch = "(&(objectClass=group)(samAccountName=Protected Users))";
                ArrayList protectedGroupData = ADSNativeHandler.executeADQuery(domainNameArg,new String[]{"distinguishedName"}, protectedGroupSearch, defaultNamingContext);
                String protectedGroupDN = (String) ((ArrayList) ((Properties) protectedGroupData.get(0)).get("distinguishedName")).get(0);
                String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+escapeLdapFilterValue(loginNameArg)+")"+"(memberof="+protectedGroupDN+"))";
                ArrayList protectedUserData = ADSNativeHandler.executeADQuery(domainNameArg,new String[]{"distinguishedName"}, searchString, defaultNamingContext);
                
                if(protectedUserData.size()>0){
                    logger.log(Level.INFO, "protected user found proceeding with Kerberos authentication");
                    try {
                        FwKerberosAuthenticator.doKerberosAuthentication(domainNameArg, loginNameArg, passWordArg);
                        result = true;
                        logger.log(Level.INFO, "User Authenticated Successfully using Kerberos authentication");
                    } catch(LoginException ex){

                        logger.log(Level.SEVERE,"AD kerberos authentication failed", ex);
                    }
                }
                else{
                    logger.log(Level.SEVERE, "protected user not found. Must be wrong password");
                }
           }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in Native Authentication", e);
        }
        return result;
    }

    // Escapes the characters with special meaning in an LDAP search filter value (RFC 4515)
    private static String escapeLdapFilterValue(String value){
        if(value == null){
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for(char ch : value.toCharArray()){
            switch(ch){
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

   private boolean isTechnician(String loginName) 
   {
        boolean isTechnician = false;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
            String[] userId = {"USER_ID"};
            sql.addJoin(new Join("AaaLogin","AaaUser",userId,userId,1));
            sql.addJoin(new Join("AaaUser","SDUser",userId,new String[]{"USERID"},1));
            sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
            sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin","NAME"),loginName,0);
            sql.setCriteria(criteria);
            sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
	    sql.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
	    sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
	    sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
	    DataObject portalTechDO = DataAccessUtil.getInstance().get(sql);
	    if(!portalTechDO.containsTable("PortalTechnicians")){
		return false;
	    }
	    return true;
		}catch(Exception e){
		    logger.log(Level.SEVERE,"Error in verifying if a user is technician",e);
		    return false;
		}
  }

  private void setPortalIdInThreadLocal(){
	Long portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
	if(MDHSettings.getInstance().isMDHSetup()){
		portalId = -portalId;
		MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
	}
	MDHThreadLocal.loadHelpdeskDetails(portalId);
  }


}
