// Stand-in for the maker's directory-services framework (com.calvodex.ads.fw): multi-factor authentication bookkeeping.
package com.calvodex.ads.fw.authentication;

import java.util.Map;
import java.util.TreeMap;
import org.json.JSONObject;

public class ADSAuthenticatorUtil {

    /**
     * The factor being worked on: the lowest factor not yet passed (IS_AUTHENTICATED false or
     * absent), or the one after the last when every factor is passed.
     */
    public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> authFactors) {
        for (Map.Entry<Long, JSONObject> factor : authFactors.entrySet()) {
            if (!factor.getValue().optBoolean("IS_AUTHENTICATED", false)) {
                return factor.getKey();
            }
        }
        return authFactors.isEmpty() ? 1L : authFactors.lastKey() + 1;
    }
}
