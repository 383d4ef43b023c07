// Stand-in for the maker's authentication framework (com.adventnet.authentication): the login entry (j_security_check) running the JAAS login of the service AdventNetServiceDesk.
package com.adventnet.authentication;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.mdh.MDHUsers;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * GET shows the login form, with a fresh login CSRF token (sdplogincsrfparam) in the session.
 * POST logs in with j_username, j_password and DOMAIN_NAME through the login modules of the JAAS
 * configuration (jaas.conf, set as java.security.auth.login.config when none is set). On success the
 * account session is recorded (AaaAccSession, AaaAccHttpSession), the session gets the credential and
 * the single sign-on id JSESSIONIDSSO, and the browser goes to the application; on failure the form is
 * shown again with the modules' message (and the captcha they ask for).
 */
public class LoginServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(LoginServlet.class.getName());
    public static final String SERVICE_NAME = "AdventNetServiceDesk"; // No I18N
    private static final String CSRF_PARAM = "sdplogincsrfparam"; // No I18N

    public void init() {
        if (System.getProperty("java.security.auth.login.config") == null) { // No I18N
            System.setProperty("java.security.auth.login.config", LoginServlet.class.getResource("/jaas.conf").toExternalForm()); // No I18N
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        showLoginPage(request, response, null);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LoginHandler handler = new LoginHandler(request);
        Subject subject = new Subject();
        try {
            new LoginContext(SERVICE_NAME, subject, handler).login();
            startSession(request, subject.getPrincipals(UserPrincipal.class).iterator().next().getName());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Login failed: {0}", e.getMessage()); // No I18N
            showLoginPage(request, response, handler.error != null ? handler.error : e.getMessage());
            return;
        }
        // The remember-me cookie the login modules leave to set (RememberMeUtil).
        if (request.getAttribute(RememberMeUtil.COOKIE_ATTRIBUTE) != null) {
            response.addCookie((Cookie) request.getAttribute(RememberMeUtil.COOKIE_ATTRIBUTE));
        }
        response.sendRedirect(request.getContextPath() + "/");
    }

    /** Records the account session and puts the user's credential and single sign-on id in the session. */
    private void startSession(HttpServletRequest request, String loginName) throws Exception {
        WritableCredential credential = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(loginName, SERVICE_NAME, request.getParameter("DOMAIN_NAME")));
        if (credential.getUserId() == -1L) {
            throw new LoginException("No account of " + loginName + " for " + SERVICE_NAME); // No I18N
        }
        credential.setHostName(request.getRemoteAddr());
        MDHUsers.getInstance().addRolesForUser(credential);
        String ssoId = UUID.randomUUID().toString();
        DataObject sessionDO = DataAccess.constructDataObject();
        Row accSession = new Row("AaaAccSession");
        accSession.set("ACCOUNT_ID", credential.getAccountId());
        accSession.set("OPENTIME", System.currentTimeMillis());
        accSession.set("STATUS", "ACTIVE"); // No I18N
        sessionDO.addRow(accSession);
        Row httpSession = new Row("AaaAccHttpSession");
        httpSession.set("SESSION_ID", accSession.get("SESSION_ID"));
        httpSession.set("SSO_ID", ssoId);
        sessionDO.addRow(httpSession);
        DataAccess.add(sessionDO);
        HttpSession session = request.getSession();
        session.setAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE, AuthUtil.transform(credential));
        session.setAttribute("JSESSIONIDSSO", ssoId); // No I18N
    }

    private void showLoginPage(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        String token = UUID.randomUUID().toString();
        request.getSession().setAttribute(CSRF_PARAM, token);
        response.setContentType("text/html; charset=UTF-8"); // No I18N
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><title>Login</title></head><body>"); // No I18N
        // What LoginUtil marks on the request (lock, captcha, concurrent login) tells more than the modules' message.
        if (request.getAttribute("account_locked") != null) {
            message = "The account is locked after too many failed logins; try again later."; // No I18N
        } else if (request.getAttribute("invalid_captcha") != null) {
            message = "The text does not match the image."; // No I18N
        } else if (request.getAttribute("error_message_for_concurrent_login") != null) {
            message = "The user is already logged in from another address."; // No I18N
        }
        if (message != null) {
            out.println("<p class=\"error\">" + IAMEncoder.encodeHTML(message) + "</p>"); // No I18N
        }
        out.println("<form method=\"post\" action=\"" + IAMEncoder.encodeHTML(request.getContextPath()) + "/j_security_check\">"); // No I18N
        out.println("<input type=\"hidden\" name=\"" + CSRF_PARAM + "\" value=\"" + token + "\">"); // No I18N
        out.println("<input name=\"j_username\" placeholder=\"User name\"> <input type=\"password\" name=\"j_password\" placeholder=\"Password\"> <input name=\"DOMAIN_NAME\" placeholder=\"Domain\">"
                + " <label><input type=\"checkbox\" name=\"" + RememberMeUtil.REMEMBER_ME_PARAM + "\" value=\"true\"> Keep me signed in</label>"); // No I18N
        Object captcha = request.getAttribute("captcha_image");
        if (captcha != null) {
            out.println("<img src=\"" + IAMEncoder.encodeHTML(captcha.toString()) + "\" alt=\"captcha\"> <input name=\"captcha_text\">"); // No I18N
        }
        out.println("<button type=\"submit\">Login</button></form></body></html>"); // No I18N
    }

    /** Answers the login modules' callbacks from the login request; keeps the last error message they give. */
    private static class LoginHandler implements CallbackHandler {

        private final HttpServletRequest request;
        private String error;

        LoginHandler(HttpServletRequest request) {
            this.request = request;
        }

        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(request.getParameter("j_username"));
                } else if (callback instanceof PasswordCallback) {
                    String password = request.getParameter("j_password");
                    ((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
                } else if (callback instanceof ServiceCallback) {
                    ((ServiceCallback) callback).setServiceName(SERVICE_NAME);
                } else if (callback instanceof ServletCallback) {
                    ((ServletCallback) callback).setHttpServletRequest(request);
                } else if (callback instanceof DomainCallback) {
                    String domain = request.getParameter("DOMAIN_NAME");
                    ((DomainCallback) callback).setDomainName(domain == null ? "-" : domain.toUpperCase(Locale.ROOT));
                } else if (callback instanceof TextOutputCallback) {
                    TextOutputCallback output = (TextOutputCallback) callback;
                    if (output.getMessageType() == TextOutputCallback.ERROR) {
                        error = output.getMessage();
                    }
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }
}
