/*
 * Reports FIPS mode when any of the JVM's installed security providers has "FIPS" in its name, in
 * any case; the provider list is checked anew on each call.
 */
package com.calvodex.servicedesk.utils;

import java.security.Provider;
import java.security.Security;

/**
 * Whether the JVM runs its cryptography in FIPS mode.
 */
public class FIPSUtil {

    /** True when one of the installed security providers is a FIPS provider. */
    public static boolean isFIPSModeEnabled() {
        for (Provider provider : Security.getProviders()) {
            if (provider.getName().toUpperCase().contains("FIPS")) { // No I18N
                return true;
            }
        }
        return false;
    }
}
