/*
 * Lazily created singleton whose one method reads the tour configuration stored under TOUR_CONFIG
 * in the ImplAssist group of the global configuration. Despite the method's name, it returns that
 * stored value rather than a yes or no answer.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The implementation assistance tour, which walks new administrators through the setup.
 */
public class ImplAssistUtil {

    private static ImplAssistUtil instance = null;

    public static synchronized ImplAssistUtil getInstance() {
        if (instance == null) {
            instance = new ImplAssistUtil();
        }
        return instance;
    }

    /** The configured tour (GlobalConfig ImplAssist/TOUR_CONFIG), or null when none is configured. */
    public String checkIfImplTourisConfigured() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("TOUR_CONFIG", "ImplAssist"); // No I18N
    }
}
