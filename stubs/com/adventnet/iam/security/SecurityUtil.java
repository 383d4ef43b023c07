// Stand-in for the maker's security framework (com.adventnet.iam.security): only the calls the project makes.
package com.adventnet.iam.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    private static final String CSP_NONCE = "csp_nonce"; // No I18N
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The request the SecurityFilter is working on in this thread. */
    static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    /** The request's path inside the web context, without the query string. */
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        return context != null && uri.startsWith(context) ? uri.substring(context.length()) : uri;
    }

    /** The request the current thread serves, or null outside a request. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** The Content-Security-Policy nonce of this request, made once per request. */
    public static String getCSPNonce(HttpServletRequest request) {
        String nonce = (String) request.getAttribute(CSP_NONCE);
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            request.setAttribute(CSP_NONCE, nonce);
        }
        return nonce;
    }

    /** The value of the request's cookie of that name, or null. */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null && name != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** Whether the whole value fits the regular expression. */
    public static boolean isValidPattern(String value, String regex) {
        return value != null && Pattern.compile(regex).matcher(value).matches();
    }

    /** Whether the regular expression is found in the value. */
    public static boolean matchPattern(String value, String regex) {
        return value != null && Pattern.compile(regex).matcher(value).find();
    }
}
