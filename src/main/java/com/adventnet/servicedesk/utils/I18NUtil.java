/*
 * Shared instance giving the current thread's helpdesk id with a fallback, and the right-to-left
 * switch read from GlobalConfig.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.mdh.MDHThreadLocal;

/**
 * Language settings of the helpdesk portals.
 */
public class I18NUtil {

    private static I18NUtil i18nUtil = null;

    public static synchronized I18NUtil getInstance() {
        if (i18nUtil == null) {
            i18nUtil = new I18NUtil();
        }
        return i18nUtil;
    }

    /** The current helpdesk's id, or -1 (the ESM directory) when the thread has none. */
    public static Long getNullSafePortalId() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null ? Long.valueOf(-1L) : helpdeskId;
    }

    /** The setting that turns on right-to-left pages for right-to-left languages. */
    public boolean isRTLEnabled() throws Exception {
        // parseBoolean gives true only for "true" in any letter case; an unset value falls back to
        // "false", and any other text reads as false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RTL_ENABLED", "I18N", "false")); // No I18N
    }
}
