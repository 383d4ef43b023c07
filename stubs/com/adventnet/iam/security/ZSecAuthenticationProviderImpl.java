// Stand-in for the maker's security framework (com.adventnet.iam.security): the authentication provider the SecurityFilter asks; the rules file names the class to use.
package com.adventnet.iam.security;

import com.adventnet.authentication.util.AuthUtil;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl {

    /** Whether the request comes from a logged-in user; this default asks for the session's credential. */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return AuthUtil.getUserCredential() != null;
    }

    /** The client's address as the wrapped request reports it; remoteIp is the connection's. */
    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        return remoteIp;
    }
}
