// Stand-in for the maker's self-service framework (com.calvodex.adsf.utils): the paths of its two-factor authentication endpoints.
package com.calvodex.adsf.utils;

public class SDTFAUtil {

    public static final String adsAuthenticatorServletURL = "/ADSAuthenticatorServlet"; // No I18N
    public static final String restAPIWCTwoFactorAction = "/RestAPI/WC/TwoFactorAction"; // No I18N
    public static final String restAPITwoFactorAction = "/RestAPI/TwoFactorAction"; // No I18N
}
