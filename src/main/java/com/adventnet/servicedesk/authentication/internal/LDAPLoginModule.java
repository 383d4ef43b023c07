/*
 * Login module that authenticates a user against an LDAP directory by binding with the user's
 * stored DN and the supplied password. initialize stores the subject, callback handler, shared
 * state and options. authenticate then gathers the name, password, service and servlet request
 * through callbacks, checks the account records, lock and captcha state, and calls
 * authenticateUser. On success it records session attributes and concurrent-login state.
 * authenticateUser delegates to createLdapInitContext, which reads the adapter settings and user
 * DN through getLDAPDO and opens and closes an InitialLdapContext. A successful open is taken as
 * proof that the credentials are valid.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.internal.SDAuthenticator;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class LDAPLoginModule extends SDAuthenticator {

    private static Logger logger = Logger.getLogger(LDAPLoginModule.class.getName());
    private Map sharedState = null;                 //state shared between the login modules
    private Map options = null;                   //module specific options
    /**
     * loginName and passWord are filled in during authenticate and stay on the instance after it
     * returns.
     */
    protected String loginName = null;
    protected String passWord = null;
    private boolean allowAnonymousLogin = false;
    /**
     * Receives the servlet request under the key "request" once the ServletCallback delivers it.
     */
    protected Properties prop = new Properties();

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

        logger.log(Level.INFO, "LDAPLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}", new Object[]{subject, callbackHandler, sharedState, options});
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        if (options.get("ALLOW_ANONYMOUS_LOGIN") != null) {
            // Boolean's string constructor yields true only for "true", ignoring case; any other
            // value leaves the flag false.
            allowAnonymousLogin = new Boolean((String) options.get("ALLOW_ANONYMOUS_LOGIN")).booleanValue();//No I18N
            logger.log(Level.FINE, "allowAnonymousLogin value obtained from options is : {0}", allowAnonymousLogin);  //No I18N
        }
    }

    @Override
    public boolean authenticate() throws LoginException {

        logger.log(Level.INFO, "LDAPLoginModule : login called");
        try {
            // When LDAP authentication is disabled, or the check itself fails, the method returns
            // false without touching callbacks or the session.
            if (!AuthenticationUtil.isLdapAuthEnabled()) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in checking if Ldap Auth is enabled", e); //No I18N
            return false;
        }

        preHookForAuthentication();
        
        // This reads the request held before the callback loop, after preHookForAuthentication has
        // run; the ServletCallback below may replace it.
        String requestURI = request.getRequestURI();
        // Only this exact API path skips the login-page CSRF validation; every other URI is
        // checked.
        boolean isApiCall = requestURI.equals("/api/v3/app_resources/authenticate");
        
        LoginUtil login = new LoginUtil();
        if(!isApiCall)
        {
        	//The login page CSRF token is checked only for non-API calls
        	login.validateLoginPageCSRF(request);
        }
        
        String showChangePwd = "false";
        Long userId = null;

        if (callbackHandler == null) {
            throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user"); //No I18N
        }
        Principal principal = null;
        Object credential = null;

        ServletCallback sl = new ServletCallback();
        // All four callbacks go to the handler in one call; the loop then dispatches on each
        // callback's type to pick up the name, password, service name and request.
        Callback callbacks[] = new Callback[4];
        callbacks[0] = new NameCallback("Enter the name : ");     //No I18N
        callbacks[1] = new PasswordCallback("Enter the password : ", true);//No I18N
        callbacks[2] = new ServiceCallback();
        callbacks[3] = sl;
        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            FailedLoginException fle = new FailedLoginException("Exception while handling callbacks");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }
        Callback cb;
        int callbacksize = callbacks.length;
        for (int i = 0; i < callbacksize; ++i) {
            logger.log(Level.FINE, "callback : {0}/{1}", new Object[]{i, callbacksize});  //No I18N
            cb = callbacks[i];
            if (cb instanceof NameCallback) {
                NameCallback nc = (NameCallback) cb;
                // A null name or a single space is treated as a cancelled login and raises
                // InvalidParameterException, not a LoginException.
                if (nc == null || nc.getName() == null || nc.getName().equals(" ")) {// When user click cancel button in login page 
                    logger.fine("Cancel button clicked, hence quiting");
                    throw new InvalidParameterException("Parameters recieved via callback is null");
                }

                principal = new UserPrincipal(nc.getName());
                logger.log(Level.FINE, "Principal obtained via NameCallback");//No I18N
                loginName = principal != null ? principal.getName() : "unknown";//No I18N
            } else if (cb instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback) cb;
                credential = pc.getPassword();
                logger.log(Level.FINE, "Password obtained via PasswordCallback");  //No I18N
            } else if (cb instanceof ServiceCallback) {
                serviceName = ((ServiceCallback) cb).getServiceName();
                logger.log(Level.FINE, "service name obtained via ServiceCallback is : {0}", serviceName);  //No I18N
            } else if (cb instanceof ServletCallback) {
                request = ((ServletCallback) cb).getHttpServletRequest();
                if (request != null) {
                    prop.put("request", request);
                }
                logger.log(Level.FINE, "Request obtained via ServletCallback : {0}", request);            //No I18N
            } else {
                logger.log(Level.FINE, "unknown callback received. ignoring this callback : {0}", cb);//No I18N
            }
        }

        byte[] password = null;
        boolean result = false;

        // The password is normalised to bytes. char[] is encoded as UTF-8, a String goes through
        // AuthUtil, and any other type, including null, fails the login.
        if (credential instanceof byte[]) {
            logger.log(Level.FINE, "password obtained via callback is instance of byte []");                          //No I18N
            password = (byte[]) credential;
        } else if (credential instanceof char[]) {
            logger.log(Level.FINE, "password obtained via callback is instance of char []");                //No I18N
            String p = new String((char[]) credential);
            try {
                password = p.getBytes("UTF-8");               //No I18N
            } catch (Exception e) {
                FailedLoginException flex = new FailedLoginException("UnsupportedEncodingException is caught");
                flex.initCause(e.fillInStackTrace());
                throw flex;
            }
        } else if (credential instanceof String) {
            logger.log(Level.FINE, "password obtained via callback is instance of string");                //No I18N
            password = AuthUtil.convertToByteArray((String) credential);
        } else {
            logger.log(Level.FINE, "password obtained via callback is not instance of byte [] or char[] or string");                                     //No I18N
            throw new FailedLoginException("Credential type obtained is not supported");
        }

        // A supplied domain is upper-cased; when none is present and domainName is still null, "-"
        // is used for the lookups below.
        if (request.getParameter("DOMAIN_NAME") != null) {
            domainName = request.getParameter("DOMAIN_NAME").toUpperCase();
        }

        logger.log(Level.INFO, "received data >>> domain:{0}", SecurityUtil.getInstance().getMaskedContent(domainName));
        if (domainName == null) {
            domainName = "-";
        }
        RememberMeUtil remMeUtil = new RememberMeUtil();
        try {
            // Any exception here, including the "User Already Login" one thrown below, is wrapped
            // into a LoginException carrying a generic message.
            userId = remMeUtil.getUserId(loginName, domainName);
            logger.log(Level.INFO, "LDAP Authentication started for the user with userId: {0}", userId);

            if (login.isUserAlreadyLogin(request, userId, false)) {

                throw new LoginException("User Already Login"); //No  Need to Translate
            }

        } catch (Exception e) {
            if(userId == null) {
               logger.log(Level.SEVERE, "LDAP Authentication started for user with unknown userId");
            }
            logger.log(Level.INFO, "Exception thrown while login", e);  //No I18N
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new java.lang.Throwable(e));
            throw le;
        }

        try {
            // accountDO comes from the bad-login check, and serviceName is then replaced by the
            // NAME from its AaaService row.
            accountDO = login.checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
            serviceName = (String) accountDO.getFirstValue("AaaService", "NAME");
        } catch (Exception e) {
            FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");//No I18N
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }
        try {
            // An AaaAccount row and an AaaPassword row are both required; each miss sends output
            // code 2 through the callbacks before throwing.
            if (!accountDO.containsTable("AaaAccount")) {                                         //No I18N
                login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",
                        new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                throw new LoginException(message);
            }
            if (!accountDO.containsTable("AaaPassword")) {                                        //No I18N
                login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                String message = ResourcesUtil.formatLogMsg("No password configured for login : {0} to access service : {1}",
                        new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
                throw new LoginException(message);
            }

        } catch (DataAccessException dae) {
            login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
            String message = ResourcesUtil.formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ",
                    new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), serviceName});
            LoginException nsae = new LoginException(message);
            nsae.initCause(dae.fillInStackTrace());
            throw nsae;

        }
        // A locked account or active captcha stops the login before any LDAP bind is attempted.
        if ((request.getAttribute("account_locked") != null) || login.isCaptchaAuthEnabled(request, accountDO)) {
            request.setAttribute("AUTHENTICATE_BYEPASS", false);
            throw new LoginException("Account is locked or captcha is enabled");
        }

        try {
            // The bytes are decoded back to a UTF-8 string, the form the LDAP bind takes as its
            // credential.
            passWord = new String(password, "UTF-8");

            try {
                // An exception from authenticateUser is logged and leaves result false, so it ends
                // as the "Authentication failed" LoginException below.
                result = authenticateUser(loginName, passWord, serviceName,domainName);
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception Occurred during LDAP Authentication", exp);
            }

            if (result == false) {
                throw new LoginException("Authentication failed");   //No I18N
            }

            // From here the bind has succeeded: remember-me details are stored, the session is
            // marked authenticated, and the user id is looked up again.
            remMeUtil.addOrRemoveDetailsAfterSuccess(sl.getHttpServletRequest(), loginName, domainName, "LDAP_AUTH");
            
            request.getSession().setAttribute("SDLoginStatus", "Authenticated");
            request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);

            userId = remMeUtil.getUserId(loginName, domainName);

            // From here, result reflects whether the user may log in. A non-LoginException in
            // these steps is logged and sets result to false.
            result = remMeUtil.isUserAllowedToLogin(request, loginName, domainName, accountDO);

        } catch (LoginException e) {
            // LoginExceptions, including a failed bind, are rethrown directly and skip the session
            // invalidation below.
            logger.log(Level.SEVERE, "Authentication Failed", e);      //No I18N
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in post authentication steps", e);      //No I18N
            result = false;
        }

        if (!result) {
            // Reached when the login check returns false or a later step fails; the session is
            // discarded, code 2 is sent, and the login fails.
            request.getSession().invalidate();
            login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
            FailedLoginException lex = new FailedLoginException("Invalid Password");
            throw lex;
        }

        request.getSession().setAttribute("isUserLoggingIn", "true");
        request.getSession().setAttribute("LoggedUserId", userId);

        try {

            HttpSession session = request.getSession();

            // showChangePwd is always "false" here; it is stored on the session or on the request
            // depending on the build type.
            if (!ServiceDeskUtil.getInstance().IsSasBuild()) {
                session.setAttribute("showChangePassword", showChangePwd);
            } else {
                request.setAttribute("showChangePassword", showChangePwd);
            }

            request.removeAttribute("captcha_image");
            request.removeAttribute("account_locked");
            logger.log(Level.INFO, "LDAPLoginModule ---> removeAttribute : captcha_image");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in post authentication steps", e);      //No I18N
        }

        // Runs only after a successful login, so result is true both for the concurrent-login map
        // and for skipTFA.
        login.AddUserToConcurrentLoginCheckMap(request, userId, result);
        super.skipTFA(request, result);
        return result;
    }

    /**
     * To validate the Password with LDAP/AD
     *
     * @param username user name
     * @param inputPassword Password to validate
     * @param service service name
     * @param domainName domain of the user
     * @return true if the LDAP bind with the user's credentials succeeded
     */
    public boolean authenticateUser(String username, String inputPassword, String service,String domainName) {
        // An empty password would make an unauthenticated bind that the server may accept
        if (inputPassword == null || inputPassword.isEmpty()) {
            logger.log(Level.SEVERE, "Failed to validate password : empty password supplied");
            return false;
        }
        // Every failure, whether bad credentials, missing DN or a lookup error, collapses to
        // false, so callers cannot tell the causes apart.
        try {
            createLdapInitContext(username, inputPassword,domainName);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to validate password ", ex);
            return false;
        }
    }

    /**
     *
     * @param username Loginname of the user
     * @param credential Credential
     * @param domainName domain of the user
     * @throws NamingException
     * @throws Exception
     */
    private void createLdapInitContext(String username, Object credential, String domainName) throws NamingException, Exception {

        //LDAP settings are collected in a HashTable    
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // These stay null when the lookup fails; the factory then gets a default, while a missing
        // DN aborts the bind.
        String factoryName = null;
        String providerURL = null;
        String userDN = null;
        String isSSL = null;

        try {
            // getLDAPDO returns null when its query fails; the resulting exception is caught here,
            // leaving every setting null so the DN check below throws.
            DataObject dataObj = getLDAPDO(username, domainName);
            if (dataObj.containsTable("LDAPAdapter")) {
                Row resRow = dataObj.getFirstRow("LDAPAdapter");
                // The SDUser row linked to the adapter row supplies the user's DN.
                Row rw1 = dataObj.getRow("SDUser", resRow);

                factoryName = (String) resRow.get("INITIAL_CONTEXT_FACTORY");
                providerURL = (String) resRow.get("DOMAINCONTROLLER");
                isSSL = (String) resRow.get("IS_SECURED");
                userDN = (String) rw1.get("USER_DN");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting LDAP domain controller details", e);
        }

        if (factoryName == null) {
            factoryName = "com.sun.jndi.ldap.LdapCtxFactory";
        }

        // The literal text "NULL", in any case, counts as a missing DN, like null or empty.
        if (userDN == null || userDN.isEmpty() || userDN.equalsIgnoreCase("NULL")) {
            logger.log(Level.SEVERE, "user_dn supplied is null or empty. Cannot validate the user credentials");
            throw new Exception("Empty user_Dn provided. Cannot validate user credentials");
        }

        env.put(Context.INITIAL_CONTEXT_FACTORY, factoryName); //No I18N
        // A simple bind sends the DN and the password as given; no other mechanism is tried.
        env.put(Context.SECURITY_AUTHENTICATION, "simple"); //No I18N
        env.put(Context.PROVIDER_URL, providerURL); //No I18N
        env.put(Context.SECURITY_PRINCIPAL, userDN); //No I18N
        env.put(Context.SECURITY_CREDENTIALS, credential); //No I18N

        // Only an IS_SECURED value of exactly "SSL" switches the connection to SSL.
        if (isSSL != null && "SSL".equals(isSSL)) {
            env.put(Context.SECURITY_PROTOCOL, "ssl"); //No I18N
        }

        // The constructor performs the bind and throws on rejection; the context is closed at once
        // because only the bind outcome is needed.
        LdapContext ctx = new InitialLdapContext(env, null);
        ctx.close();
    }

    private DataObject getLDAPDO(String username, String domainName) {
        try {
            // Joins AaaLogin to SDUser to LDAPAdapter and filters on login name and domain name,
            // so one query yields the user's DN and the directory settings.
            SelectQueryImpl queryImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Column column = Column.getColumn("AaaLogin", "USER_ID");
            queryImpl.addSelectColumn(column);

            column = Column.getColumn("AaaLogin", "*");
            queryImpl.addSelectColumn(column);
            column = Column.getColumn("LDAPAdapter", "*");
            queryImpl.addSelectColumn(column);
            column = Column.getColumn("SDUser", "*");
            queryImpl.addSelectColumn(column);

            Join join = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
            queryImpl.addJoin(join);
            join = new Join("SDUser", "LDAPAdapter", new String[]{"LDAP_ID"}, new String[]{"LDAP_ID"}, 2);
            queryImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, 0);
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 0));
            queryImpl.setCriteria(criteria);

            DataObject dataObj = DataAccessUtil.getInstance().get(queryImpl);
            return dataObj;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting LDAP domain controller details", e);
        }
        // Returns null when the query throws; createLdapInitContext handles that case through its
        // own catch.
        return null;
    }
}
