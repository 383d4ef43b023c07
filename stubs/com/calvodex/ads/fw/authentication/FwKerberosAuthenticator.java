// Stand-in for the maker's directory-services framework (com.calvodex.ads.fw): Kerberos logins, which no KDC answers here, so every attempt is refused.
package com.calvodex.ads.fw.authentication;

import javax.security.auth.login.LoginException;

public class FwKerberosAuthenticator {

    public static void doKerberosAuthentication(String domainName, String userName, String password) throws LoginException {
        throw new LoginException("Kerberos authentication is not available for domain " + domainName); // No I18N
    }
}
