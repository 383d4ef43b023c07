/*
 * Authenticates a login request in one of three ways: a remember-me auth token that matches the
 * login name and domain, a one-time password when OTP login is enabled and requested, or the
 * superclass password check. After that it applies account-lock, captcha and per-user login
 * permission checks. On success it sets session flags for first-login, forced-reset and
 * default-account password changes and reports the result through the callback handler. On failure
 * it invalidates the session. commit and abort then try to upgrade the stored password algorithm,
 * logging any error rather than throwing it.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.internal.SDAuthenticator;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class RememberMeLoginModule extends SDAuthenticator {


	private static Logger logger = Logger.getLogger(RememberMeLoginModule.class.getName());


	@Override
	public boolean authenticate() throws LoginException {
		boolean otpbasedLogin = false;
		if(ServiceDeskUtil.isOTPLoginEnabled())
		{
			// Any value of the OTPLogin parameter selects the OTP flow, but only when the OTP
			// feature is enabled.
			otpbasedLogin = request.getParameter("OTPLogin") !=null  ? true : false;
		}
		// The OTP branch replaces loginName with the account's real login name, so the name as
		// typed is kept here for the later OTP expiry, value and removal lookups.
		String otploginname = loginName;
		Long userIdByOTP=null;
		if(domainName == null)
		{
			domainName = "-";
		}
		preHookForAuthentication();


		if(SDDataManager.getInstance().isDemoBuild()){
			session.setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
		}

		String requestURI = request.getRequestURI();
		// Only this exact API path skips the login-page CSRF validation.
		boolean isApiCall = requestURI.equals("/api/v3/app_resources/authenticate") ? true : false;
		LoginUtil login = new LoginUtil();
		if(!isApiCall){
			login.validateLoginPageCSRF(request);
		}

		if(otpbasedLogin)
		{

			try
			{
				userIdByOTP = MSPFactory.getMSPDeskUtil().getUserIdForOTPLogin(loginName);
				loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userIdByOTP);
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE,"Exception occurred getting login name, OTP login is enabled",ex);
				// Any lookup failure is reported as a failed login rather than passed on.
				throw new FailedLoginException("Error on getting login name, OTP flow");
			}
			if(loginName == null)
			{
				throw new FailedLoginException("Login is not available for this account...");
			}
			logger.log(Level.INFO,"Inside OTP block...");
		}

		boolean result = false;
		RememberMeUtil remMeUtil=new RememberMeUtil();

		PasswordValidator pwd= new PasswordValidator();
		pwd.initialize(subject, callbackHandler, null, null);

		Long userId=null;
		Boolean isForcePasswordResetEnabled = false;
		Boolean isFirstLogin = false;
		String rememberMeAuthenticationType=null;
		domainName = request.getParameter("DOMAIN_NAME");
		// The domain is always re-read from the request, replacing the earlier default: "corp"
		// becomes "CORP", and a missing parameter becomes "-".
		domainName = domainName == null ? "-" : domainName.toUpperCase();

		try 
		{
			boolean hasValidAuthToken = remMeUtil.hasValidAuthTokenAndMatches(request, loginName, domainName);
			// Without a matching token, login continues only if local auth or no-auth is enabled,
			// or local auth is allowed as a fallback after a SAML error. Returning false here
			// skips both the callback output and the session handling at the end.
			if(!hasValidAuthToken && !AuthenticationUtil.isLocalAuthEnabled() && !AuthenticationUtil.isNoAuthEnabled() && !(AuthenticationUtil.canAllowLocalAuthOnSamlError() && AuthenticationUtil.hasSamlError(request))) {
				logger.log(Level.SEVERE,"Local authentication is not allowed.");
				return false;
			}
			userId = remMeUtil.getUserId(loginName, domainName);
			logger.log(Level.INFO, "Local Authentication started for the user with userId: {0}", userId);

			if(login.isUserAlreadyLogin(request, userId, false)){
				throw new LoginException("User Already Login");
			}

			// This inner block only sets flags. Its exceptions are swallowed, and only a "Password
			// expired" message marks the session. The result of pwd.login only decides a log line,
			// so it never rejects the login.
			try {
				request.getSession().removeAttribute("password_expired");
				request.getSession().removeAttribute("firstLoginUser");
				request.getSession().removeAttribute("defaultUserAccount");
				DataObject passwordDO = SDPAPIUtil.getAccountDO(loginName,serviceName,domainName);
				String status = (String) passwordDO.getFirstValue("AaaPasswordStatus","STATUS");
                if (status.equals("NEW")) {
                    isForcePasswordResetEnabled = (Boolean) passwordDO.getFirstValue("AaaPasswordProfile", "CHPASSWD_ONFL");
                    isFirstLogin = true;
                }
                // Because of short-circuiting, the built-in administrator and guest accounts skip
                // validation on their first login. Other accounts skip it when a password change
                // is forced on first login.
                if("administrator".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId)) || "guest".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId))) {
                	if(!isFirstLogin && pwd.login())
                		logger.log(Level.FINE,"Password validation successfully:");
                }else {
                	if(!isForcePasswordResetEnabled && pwd.login())
                		logger.log(Level.FINE, "Password validation successfully:");
                }
			}catch(Exception ex) {
				if ("Password expired".equalsIgnoreCase(ex.getMessage())) {
					request.getSession().setAttribute("password_expired", "true");
				}
			}

			// The account data object must contain both the account and password tables. Each
			// check throws, and the outer catch turns the exception into a LoginException.
			accountDO = new LoginUtil().checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);

			if(accountDO == null)
			{
				throw new PAMException("Account DO fetched is null for the given loginName");
			}
			else if(!accountDO.containsTable("AaaAccount"))
			{
				throw new LoginException("No such account configured for the given loginName");
			}
			else if(!accountDO.containsTable("AaaPassword"))
			{
				throw new LoginException("No password configured for this account");
			}

			// A locked account or an active captcha deletes the user's remember-me details, so a
			// stored token stops working until the next successful password login.
			if(request.getAttribute("account_locked") != null || login.isCaptchaAuthEnabled(request, accountDO)){

				request.setAttribute("AUTHENTICATE_BYEPASS", false);
				if(otpbasedLogin)
				{
					userId = userIdByOTP;
				}
				else{
					userId = remMeUtil.getUserId(loginName, domainName);
				}
				if(userId != null)
				{
					remMeUtil.removeRememberMeDetails(userId);	
				}
				throw new LoginException("Account is locked or captcha is enabled");
			}
			// A token login succeeds without any password check. If the token was issued for a
			// login type other than LOCAL_AUTH, password-expiry and forced-reset prompts are
			// dropped.
			if(hasValidAuthToken)
			{           
				result = true;
				DataObject remMeObject = remMeUtil.getRememberMeDetails(request);
				if(remMeObject != null && remMeObject.containsTable("RememberMeDetails")){
					rememberMeAuthenticationType = (String) remMeObject.getFirstRow("RememberMeDetails").get("AUTHENTICATION_TYPE");
					if(rememberMeAuthenticationType!= null && !"LOCAL_AUTH".equals(rememberMeAuthenticationType)) {
						if(request.getSession().getAttribute("password_expired") != null) {
							request.getSession().removeAttribute("password_expired");
						}
						if(isForcePasswordResetEnabled) {
							isForcePasswordResetEnabled = false;
						}
					}
				}
				request.setAttribute("AUTHENTICATE_BYEPASS", true);
				request.getSession().setAttribute("SDLoginStatus", "Authenticated");
			}
			else
			{
				if(otpbasedLogin)
				{
					Long crntTime = System.currentTimeMillis();
					// Expiry is checked before the OTP value, so an expired code is reported as
					// expired even when it is wrong.
					if(crntTime >  MSPFactory.getMSPDeskUtil().getOTPExpiryTime(otploginname))
					{
					    ServiceDeskUtil.getInstance().populateErrorLog("Login", "OTP provided is expaired for the "+otploginname, "");
						request.setAttribute("OTP_EXPIRED", "true");
						throw new FailedLoginException("OTP provided is expaired..");
					}

					String otp = MSPFactory.getMSPDeskUtil().getOTPforLogin(otploginname);
					if(!password.equals(otp))
					{
						ServiceDeskUtil.getInstance().populateErrorLog("Login", "Invalid otp provided for "+otploginname, "");
						request.setAttribute("OTP_INVALID", "true");
						throw new FailedLoginException("Invalid OTP provided");	
					}
					result = true;
					// The OTP is deleted after one successful use, so a second login with the same
					// code fails the value check.
					MSPFactory.getMSPDeskUtil().removeOTPforLogin(otploginname);
				}
				else
				{
					result = super.authenticate();
				}
				if(result)
				{	
					// Successful password or OTP logins store remember-me details tagged as
					// LOCAL_AUTH.
					remMeUtil.addOrRemoveDetailsAfterSuccess(request, loginName, domainName,"LOCAL_AUTH");
					request.getSession().setAttribute("SDLoginStatus", "Authenticated");
					request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
				}
				request.setAttribute("AUTHENTICATE_BYEPASS", false);
			}

			if(result){
				if(otpbasedLogin)
				{
					userId = userIdByOTP;
				}
				else
				{
					userId = remMeUtil.getUserId(loginName, domainName);
				}
				// The permission check here can still turn an authenticated result into a denial.
				result = remMeUtil.isUserAllowedToLogin(request,loginName,domainName,accountDO);		       	   
			}		
		} catch (Exception e) {
			if(request.getSession().getAttribute("password_expired") != null){
				request.getSession().removeAttribute("password_expired");
			}
			logger.log(Level.FINE,"Exception thrown while login :",e);
			LoginException le = new LoginException("Couldn't send login result via callbacks");
			le.initCause(new Throwable(e));
			throw le;
		} 

		if (result){
			// Status code 0 reports success through the callback handler, and the captcha and lock
			// markers are removed from the request.
			login.sendOutput(0, "Login Successful", callbackHandler);
			request.removeAttribute("captcha_image");
			request.removeAttribute("account_locked");
			logger.log(Level.INFO, "RememberMeLoginModule ---> removeAttribute : captcha_image");
			request.getSession().setAttribute("isUserLoggingIn","true");
			request.getSession().setAttribute("LoggedUserId",userId);
			// The user is registered for concurrent-login checks, matching the earlier
			// isUserAlreadyLogin test.
			login.AddUserToConcurrentLoginCheckMap(request, userId, result);
			super.skipTFA(request,result);
			if(result && isForcePasswordResetEnabled) {
				request.getSession().setAttribute("password_expired", "true");
				request.getSession().setAttribute("firstLoginUser", "true");
			}
			try{
				// The administrator and guest accounts are sent to a password change while their
				// global SECURITY flag says the default password is unchanged. Errors reading the
				// flags are only logged, so they never block a successful login.
				boolean isAdminPwdChanged = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY").toString());
				boolean isGuestPwdChanged = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY").toString());
				if (result) {
					if ("administrator".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId)) && !isAdminPwdChanged) {
						request.getSession().setAttribute("password_expired", "true");
						request.getSession().setAttribute("defaultUserAccount", "true");
					} else if ("guest".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId)) && !isGuestPwdChanged) {
						request.getSession().setAttribute("password_expired", "true");
						request.getSession().setAttribute("defaultUserAccount", "true");
					}
				} 
			}catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while checking is admin and guest password changed", e);
			}
			return result;
		}
		else
		{
			// Status code 2 reports failure. The session is invalidated before the exception is
			// thrown.
			login.sendOutput(2, "Invalid User Name or Password. Access denied !", callbackHandler);
			request.getSession().invalidate();
			throw new FailedLoginException("Invalid Password");
		}		
	}

	@Override
	public boolean commit() throws LoginException {
		// commit always reports true. The algorithm upgrade runs only when the superclass commit
		// succeeds.
		if(super.commit()) {
			updatePwdAlgorithm();
		}
		return true;
	}
	@Override
	public boolean abort() throws LoginException {
		super.abort();
		// The MULTI_FACTOR_AUTH session entry maps a factor number to a JSON status. When factor 1
		// is marked authenticated, the password was verified, so the stored algorithm is upgraded
		// even though the overall login was aborted.
		if (((JSONObject) ((TreeMap) this.session.getAttribute("MULTI_FACTOR_AUTH")).get(1L)).getBoolean("IS_AUTHENTICATED")) {
			updatePwdAlgorithm();
		}
		return true;
	}
	/**
	 * Uses the credentials held by this module. Failures are logged rather than thrown, so commit
	 * and abort results do not depend on them.
	 */
	private void updatePwdAlgorithm() {
		try {
			AuthUtil.updatePasswordAlgorithm(loginName, password, serviceName,domainName);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"AuthUtil.updatePasswordAlgorithm",e);
		}
	}
}
