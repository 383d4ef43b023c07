/*
 * Implements the JAAS LoginModule steps for the product's modules. initialize keeps the subject
 * and handler, and login gathers the credentials and request and then calls the subclass's
 * authenticate. LoginContext then calls commit on success or abort on failure. The attempted and
 * succeeded flags carry each module's outcome between these calls, and a request attribute makes
 * sure that, of all the modules that abort for one request, only one counts the failed login.
 */
package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;

import java.security.Principal;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Base of the product's login modules. login() asks the callback handler for the login name,
 * password, service and servlet request, fills the fields below and then runs the module's
 * authenticate(): false means the module does not take part (its authentication type is off), a
 * LoginException means the login failed. commit() and abort() hand the outcome on to LoginUtil.
 */
public abstract class SDAuthenticator implements LoginModule
{
	private static Logger logger = Logger.getLogger(SDAuthenticator.class.getName());
	/** Longest login name accepted (the width of AaaLogin.NAME); longer names are refused before any lookup. */
	private static final int LOGIN_NAME_MAX_LENGTH = 250;

	protected Subject subject = null;
	protected CallbackHandler callbackHandler = null;
	protected HttpServletRequest request = null;
	protected HttpSession session = null;
	protected String loginName = null;
	protected String password = null;
	protected String serviceName = null;
	protected String domainName = null;
	/**
	 * Stays null in this class; a module that finds the account must set it, because commit passes
	 * it to LoginUtil and abort counts a failure only when it is non-null.
	 */
	protected DataObject accountDO = null;

	/** authenticate() did not answer false, so the module took part in this login. */
	private boolean attempted = false;
	/**
	 * Result of the last authenticate(); commit adds a principal only when it is true.
	 */
	private boolean succeeded = false;
	private Principal principal = null;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
	{
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}

	public boolean login() throws LoginException
	{
		if(callbackHandler == null)
		{
			throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");
		}
		NameCallback nameCallback = new NameCallback("Enter the name : ");	// No I18N
		PasswordCallback passwordCallback = new PasswordCallback("Enter the password : ", false);	// No I18N
		ServiceCallback serviceCallback = new ServiceCallback();
		ServletCallback servletCallback = new ServletCallback();
		try
		{
			// All four callbacks are filled in one handle call; any exception from the handler is
			// rethrown as FailedLoginException with the original as its cause.
			callbackHandler.handle(new Callback[]{nameCallback, passwordCallback, serviceCallback, servletCallback});
		}
		catch(Exception e)
		{
			FailedLoginException fle = new FailedLoginException("Exception while handling callbacks");
			fle.initCause(e);
			throw fle;
		}
		loginName = nameCallback.getName();
		char[] pwd = passwordCallback.getPassword();
		// The password is copied into a String before clearPassword wipes the callback's array; it
		// stays null when the handler supplied none.
		password = pwd == null ? null : new String(pwd);
		passwordCallback.clearPassword();
		serviceName = serviceCallback.getServiceName();
		request = servletCallback.getHttpServletRequest();
		// The domain, the session and abort all depend on the request, so without one the login
		// cannot go on.
		if(request == null)
		{
			throw new FailedLoginException("No request received through the ServletCallback");
		}
		domainName = request.getParameter("DOMAIN_NAME");
		// getSession() creates a session when the request has none, so the attribute below always
		// has a session to go on.
		session = request.getSession();
		// The first factor of this attempt is not passed yet.
		session.setAttribute("MULTI_FACTOR_AUTH", getAuthFactors(false));

		// attempted is set to true before authenticate runs, so an exception thrown out of it
		// leaves attempted true and abort counts the failure; a false answer sets attempted back
		// to false (not taking part), and true keeps it true.
		attempted = true;
		succeeded = false;
		succeeded = authenticate();
		attempted = succeeded;
		return succeeded;
	}

	/**
	 * The local password check: the password is validated against the one stored for the account.
	 * A password that matched but has expired still counts as valid; the caller marks the session
	 * so that the user is asked to change it.
	 */
	public boolean authenticate() throws LoginException
	{
		// The validator gets this module's subject and callback handler, with no shared state or
		// options.
		PasswordValidator validator = new PasswordValidator();
		validator.initialize(subject, callbackHandler, null, null);
		try
		{
			return validator.login();
		}
		catch(LoginException e)
		{
			// Only this exact message, compared without regard to case, turns a failure into
			// success; every other failure is logged and answered false, which login() treats as
			// the module not taking part, so no exception leaves this method.
			if("Password expired".equalsIgnoreCase(e.getMessage()))
			{
				return true;
			}
			logger.log(Level.INFO, "Local password validation failed : {0}", e.getMessage());
			return false;
		}
	}

	/**
	 * Checks made before any module looks the user up: a login name longer than any stored one is
	 * refused and marked on the request, so that the failure is not counted as a bad login.
	 */
	protected void preHookForAuthentication() throws LoginException
	{
		// A null name passes this check; a name of 251 characters is refused, while one of 250
		// goes on.
		if(loginName != null && loginName.length() > LOGIN_NAME_MAX_LENGTH)
		{
			// The marker is set before the throw so that whoever handles the failure can tell this
			// refusal apart from a wrong password.
			request.setAttribute("login_name_max_length_exceed", "true");
			throw new FailedLoginException("Login name exceeds " + LOGIN_NAME_MAX_LENGTH + " characters");
		}
	}

	/**
	 * Records the first factor's result as the whole of the login: no second factor follows.
	 */
	protected void skipTFA(HttpServletRequest request, boolean result)
	{
		// Uses the session of the given request, creating one if needed, rather than the session
		// field.
		request.getSession().setAttribute("MULTI_FACTOR_AUTH", getAuthFactors(result));
	}

	/**
	 * Map keyed by factor number, kept in order by the TreeMap; only factor 1 is ever written
	 * here.
	 */
	private static TreeMap<Long, JSONObject> getAuthFactors(boolean firstFactorPassed)
	{
		TreeMap<Long, JSONObject> factors = new TreeMap<Long, JSONObject>();
		factors.put(1L, new JSONObject().put("IS_AUTHENTICATED", firstFactorPassed));
		return factors;
	}

	public boolean commit() throws LoginException
	{
		if(!succeeded)
		{
			return false;
		}
		// The principal is kept in a field so that logout removes the same object commit added.
		principal = new UserPrincipal(loginName);
		subject.getPrincipals().add(principal);
		return new LoginUtil().commit(accountDO, request, subject);
	}

	public boolean abort() throws LoginException
	{
		// request stays null when login() failed before the servlet callback was read; there is
		// then nothing to mark.
		if(request == null)
		{
			return false;
		}
		// A failed attempt may have invalidated the session it started in.
		session = request.getSession();
		// Only filled in when absent, so a result already recorded by skipTFA or by login() in
		// this session is kept.
		if(session.getAttribute("MULTI_FACTOR_AUTH") == null)
		{
			session.setAttribute("MULTI_FACTOR_AUTH", getAuthFactors(false));
		}
		// Every module that took part in the login aborts; the failed login is counted once.
		if(!attempted || accountDO == null || request.getAttribute("LOGIN_FAILURE_COUNTED") != null)
		{
			return false;
		}
		// Clearing attempted stops a second abort on this same module from counting again.
		attempted = false;
		request.setAttribute("LOGIN_FAILURE_COUNTED", Boolean.TRUE);
		return new LoginUtil().abort(request, accountDO, loginName, serviceName);
	}

	public boolean logout() throws LoginException
	{
		// Only a principal added by commit is removed; logout always returns true.
		if(principal != null)
		{
			subject.getPrincipals().remove(principal);
			principal = null;
		}
		succeeded = false;
		return true;
	}
}
