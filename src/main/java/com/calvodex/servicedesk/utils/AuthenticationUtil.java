/*
 * Answers login questions from GlobalConfig flags and from the request: which authentication
 * methods are on, whether a failed SAML login may fall back to a local one, and whether the caller
 * is the mobile app. Each flag is read from configuration on every call, so a change applies at
 * once.
 */
package com.calvodex.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Which kinds of login the administrator allows (GlobalConfig category User_Login): local
 * passwords (on unless set to false), LDAP, Active Directory, and no authentication (off unless
 * set to true).
 */
public class AuthenticationUtil {

    private static final String CATEGORY = "User_Login"; // No I18N

    /**
     * A missing value gives byDefault. A value that is present counts as true only if it is
     * "true", ignoring case and surrounding spaces. " TRUE " is true, while "yes" or "" is false
     * even where the default is true.
     */
    private static boolean isSet(String parameter, boolean byDefault) throws DataAccessException {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY);
        return value == null ? byDefault : "true".equalsIgnoreCase(value.trim()); // No I18N
    }

    public static boolean isLocalAuthEnabled() throws DataAccessException {
        // The only flag that is on by default, so a configuration with no entry allows local
        // logins.
        return isSet("Enable_LocalAuthentication_Login", true); // No I18N
    }

    public static boolean isLdapAuthEnabled() throws DataAccessException {
        return isSet("Enable_LDAP_Authentication", false); // No I18N
    }

    public static boolean isAdAuthEnabled() throws DataAccessException {
        return isSet("Enable_AD_Authentication", false); // No I18N
    }

    public static boolean isNoAuthEnabled() throws DataAccessException {
        return isSet("Enable_No_Authentication", false); // No I18N
    }

    /** Whether a local login may be tried when the single sign-on (SAML) login failed. */
    public static boolean canAllowLocalAuthOnSamlError() throws DataAccessException {
        return isSet("Allow_LocalAuth_On_SAML_Error", false); // No I18N
    }

    /** True when the session records a failed SAML login (session attribute SAML_ERROR). */
    public static boolean hasSamlError(HttpServletRequest request) {
        // getSession(false) does not create a session, so checking a request that has none leaves
        // it without one and gives false.
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute("SAML_ERROR") != null; // No I18N
    }

    /** True for a request of the mobile apps (header APICLIENT sdp_mobile or requestFrom sdpmobilenative). */
    public static boolean isRequestFromMobileApp(HttpServletRequest request) {
        // Both headers are compared ignoring case, and a missing header (null) matches nothing.
        return "sdp_mobile".equalsIgnoreCase(request.getHeader("APICLIENT")) // No I18N
                || "sdpmobilenative".equalsIgnoreCase(request.getHeader("requestFrom")); // No I18N
    }
}
