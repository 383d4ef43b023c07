/*
 * Reads the minimum password length from global configuration and checks a password against it.
 * validateForPasswordRule calls getPasswordPolicy on every check, so a changed setting applies
 * from the next call.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import org.json.JSONObject;

/**
 * The password policy of the local accounts (loaded by name, its methods called statically): the
 * least number of characters a password has, GlobalConfig PasswordPolicy/MIN_LENGTH, 8 when unset.
 */
public class SecuritySettingsUtil {

    private static final String DEFAULT_MIN_LENGTH = "8"; // No I18N

    public static JSONObject getPasswordPolicy() throws Exception {
        String minLength = GlobalConfigUtil.getInstance().getGlobalConfigValue("MIN_LENGTH", "PasswordPolicy", DEFAULT_MIN_LENGTH); // No I18N
        // trim lets a stored " 10 " parse as 10. A value that is not a number makes parseInt throw
        // NumberFormatException out of both methods.
        return new JSONObject().put("min_length", Integer.parseInt(minLength.trim())); // No I18N
    }

    /** "success" when the password of the login keeps the policy, else why it does not. */
    public static String validateForPasswordRule(String loginName, String password) throws Exception {
        // loginName plays no part in the check. A null password fails in the same way as a short
        // one. With a minimum of 8, a 7-character password gets the message and an 8-character one
        // gets "success".
        int minLength = getPasswordPolicy().getInt("min_length"); // No I18N
        if (password == null || password.length() < minLength) {
            return "The password must have at least " + minLength + " characters."; // No I18N
        }
        return "success"; // No I18N
    }
}
