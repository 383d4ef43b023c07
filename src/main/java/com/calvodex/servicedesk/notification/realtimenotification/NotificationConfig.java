/*
 * Reads the two real-time notification switches from GlobalConfig on every call, with no caching.
 * Page notifications default to on and development mode to off.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Settings of the in-page (real time) notifications, GlobalConfig values of the
 * "RealTimeNotification" category: page notifications are on and development mode off unless set
 * otherwise.
 */
public class NotificationConfig {
    private static NotificationConfig notificationConfig = null;
    private static final String CATEGORY = "RealTimeNotification"; // No I18N

    public static synchronized NotificationConfig getInstance() {
        if (notificationConfig == null) {
            notificationConfig = new NotificationConfig();
        }
        return notificationConfig;
    }

    public boolean isPageNotificationsEnabled() throws Exception {
        // Only a value equal to "false" in any case turns notifications off; a missing value or
        // any other text keeps them on.
        return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PAGE_NOTIFICATIONS", CATEGORY)); // No I18N
    }

    public boolean isDevelepmentModeEnabled() throws Exception {
        // Only "true" in any case turns it on, so a missing value means off.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEVELOPMENT_MODE", CATEGORY)); // No I18N
    }
}
