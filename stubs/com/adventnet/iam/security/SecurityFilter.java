// Stand-in for the maker's security framework (com.adventnet.iam.security): the filter every request passes first.
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Matches the request to a URL rule of the rules file (init parameter rules-file, by default
 * /WEB-INF/security-rules.xml): no rule, 404. It sets the default response headers, makes the
 * session's credential the thread's, and asks the authentication provider when the rule wants
 * authentication; a refused request with a required one goes no further (to the login page, or 401,
 * unless the provider already answered). The rest goes on as a SecurityRequestWrapper.
 */
public class SecurityFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());

    public void init(FilterConfig config) throws ServletException {
        String rulesFile = config.getInitParameter("rules-file"); // No I18N
        rulesFile = rulesFile == null ? "/WEB-INF/security-rules.xml" : rulesFile; // No I18N
        try (InputStream in = config.getServletContext().getResourceAsStream(rulesFile)) {
            if (in == null) {
                throw new ServletException("No security rules file " + rulesFile); // No I18N
            }
            SecurityFilterProperties.load(SecurityFilterProperties.getContextName(config.getServletContext().getContextPath()), in);
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException("Cannot read the security rules file " + rulesFile, e); // No I18N
        }
    }

    /** The rules of the request's web context. */
    public static SecurityFilterProperties getInitParameters(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request);
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        SecurityFilterProperties props = getInitParameters(request);
        String path = SecurityUtil.getRequestPath(request);
        URLRule urlRule = props.getURLRule(path);
        if (urlRule == null) {
            LOGGER.log(Level.INFO, "No URL rule for {0}", path); // No I18N
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request, urlRule, props.getAuthenticationProvider());
        HttpSession session = request.getSession(false);
        AuthUtil.setUserCredential(session == null ? null : (Credential) session.getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE));
        SecurityUtil.CURRENT_REQUEST.set(wrapper);
        try {
            for (ResponseHeaderRule header : props.getDefaultResponseHeaderRules()) {
                response.setHeader(header.getHeaderName(), header.getHeaderValue().replace("${csp_nonce}", SecurityUtil.getCSPNonce(wrapper)));
            }
            ActionRule actionRule = urlRule.getActionRule();
            if (actionRule.getCustomAttribute("authentication") != null // No I18N
                    && !props.getAuthenticationProvider().isAuthenticated(wrapper, response) && !actionRule.isOptionalURL()) {
                if (!response.isCommitted()) {
                    if (props.getLoginPage() != null) {
                        response.sendRedirect(request.getContextPath() + props.getLoginPage());
                    } else {
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                }
                return;
            }
            chain.doFilter(wrapper, response);
        } finally {
            SecurityUtil.CURRENT_REQUEST.remove();
            AuthUtil.setUserCredential(null);
        }
    }

    public void destroy() {
    }
}
