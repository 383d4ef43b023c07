/*
 * Holds one state object per thread, created on first use, which the static accessors read and
 * write; nothing is shared between threads. getHelpdesk tells a helpdesk that was never set apart
 * from one explicitly set to null. getUserId prefers an id set on the thread over the login
 * credential. State lasts for the thread's lifetime, so a pooled thread keeps the previous task's
 * helpdesk, user and values until remove is called.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;

/**
 * What the current thread works for: the helpdesk (portal), the user and per-thread values. A
 * thread that never set a helpdesk works for the default helpdesk; a negative helpdesk id is the
 * organisation-wide (ESM) directory of that helpdesk, and a null one no helpdesk at all.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<MDHThreadLocal> CURRENT = ThreadLocal.withInitial(MDHThreadLocal::new);

    /**
     * A separate flag is needed because a null helpdeskId is a real value (no helpdesk), not the
     * unset state.
     */
    private boolean helpdeskSet = false;
    private Long helpdeskId = null;
    private Long userId = null;
    private boolean orgAdminOperation = false;
    private final Map<String, Object> additionalInfo = new HashMap<>();

    public static Long getHelpdesk() {
        MDHThreadLocal local = CURRENT.get();
        // An unset thread gives 1 through MDHSettings; after setHelpdeskId(null) the answer is
        // null.
        return local.helpdeskSet ? local.helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        MDHThreadLocal local = CURRENT.get();
        local.helpdeskSet = true;
        local.helpdeskId = helpdeskId;
    }

    /** Makes the thread work for the helpdesk. */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
    }

    /** True when the thread works in the organisation-wide directory (a negative helpdesk id). */
    public static boolean isESMDirectory() {
        Long helpdesk = getHelpdesk();
        // Neither null nor the default helpdesk is a directory; -2 is.
        return helpdesk != null && helpdesk < 0;
    }

    /** The user the thread works for: the one set on it, else the logged-in user (null if none). */
    public static Long getUserId() {
        MDHThreadLocal local = CURRENT.get();
        if (local.userId != null) {
            return local.userId;
        }
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getUserId();
    }

    public static void setUserId(Long userId) {
        CURRENT.get().userId = userId;
    }

    public static boolean isOrgAdminOperationEnabled() {
        return CURRENT.get().orgAdminOperation;
    }

    public static void setOrgAdminOperation(Boolean enabled) {
        // Null counts as false.
        CURRENT.get().orgAdminOperation = Boolean.TRUE.equals(enabled);
    }

    public static Object getAdditionalInfo(String key) {
        // The map is a plain HashMap, but only its own thread ever reaches it.
        return CURRENT.get().additionalInfo.get(key);
    }

    public static void setAdditionalInfo(String key, Object value) {
        CURRENT.get().additionalInfo.put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        CURRENT.get().additionalInfo.remove(key);
    }

    /** True when the thread serves a request of the native mobile app (header requestFrom: sdpmobilenative). */
    public static boolean isRequestFromSDPMobileNative() {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        // Answers false when SecurityUtil has no current request; the header match ignores case.
        return request != null && "sdpmobilenative".equalsIgnoreCase(request.getHeader("requestFrom")); // No I18N
    }

    /** Forgets everything set on the thread. */
    public static void remove() {
        // Drops the whole state object, so the next access creates a fresh one with no helpdesk
        // set and getHelpdesk returns to the default.
        CURRENT.remove();
    }
}
