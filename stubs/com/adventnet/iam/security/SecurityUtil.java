// Stand-in for the maker's security framework (com.adventnet.iam.security): only the calls the project makes.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    /** The request's path inside the web context, without the query string. */
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        return context != null && uri.startsWith(context) ? uri.substring(context.length()) : uri;
    }
}
