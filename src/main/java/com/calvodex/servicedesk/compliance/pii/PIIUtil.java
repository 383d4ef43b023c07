/*
 * Reads the PII compliance settings from GlobalConfig under the category PIICompliance, through a
 * single shared instance: one flag for file protection and one encrypted common password, which is
 * decrypted on each read.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * Personal-data compliance settings (GlobalConfig, category PIICompliance): whether files that
 * leave the product (mailed or stored reports) must be password protected, and the common password
 * used when a recipient has none of their own.
 */
public class PIIUtil {

    private static final Logger logger = Logger.getLogger(PIIUtil.class.getName());

    private static PIIUtil piiUtil = null;

    public static synchronized PIIUtil getInstance() {
        if (piiUtil == null) {
            piiUtil = new PIIUtil();
        }
        return piiUtil;
    }

    /**
     * "true" when files must be protected, else "false" (also when the setting is absent).
     */
    public String isFileProtectionRequired() throws Exception {
        // parseBoolean gives true only for "true" in any case, so a null or any other value gives
        // "false"; the answer is returned as a String.
        return String.valueOf(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("FileProtection", "PIICompliance"))); //No I18N
    }

    /**
     * The common file password (kept encrypted), or null when none is set.
     */
    public String getCommonFileProtectPassword() throws Exception {
        String encrypted = GlobalConfigUtil.getInstance().getGlobalConfigValue("CommonFileProtectPassword", "PIICompliance"); //No I18N
        // An empty value is treated as unset, so decrypt is only ever called on a non-empty value.
        if (encrypted == null || encrypted.isEmpty()) {
            logger.log(Level.FINE, "PII :: No common file protection password is set"); //No I18N
            return null;
        }
        // Any exception from decrypt reaches the caller.
        return CryptoUtil.decrypt(encrypted);
    }
}
