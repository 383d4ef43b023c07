// Stand-in for the maker's licence library (com.adventnet.tools.prevalent): holds no licence key, so the user type is always unregistered.
package com.adventnet.tools.prevalent;

public class Wield {

    private static Wield wield = null;

    public static Wield getInstance() {
        if (wield == null) {
            wield = new Wield();
        }
        return wield;
    }

    /** "R" registered, "T" trial, "F" free: without a licence key this is the free, unregistered type. */
    public String getUserType() {
        return "F"; // No I18N
    }

    /** The licensed product type; there is no licence, so there is none. */
    public String getLicenseTypeString() {
        return null;
    }
}
