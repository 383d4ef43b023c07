/*
 * Reads the URL scheme that clients should use from the installation's tray icon settings file,
 * and falls back to http.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.start.TrayIconInfoParser;

/**
 * How clients reach the server.
 */
public class SDClientUtil {

    private static final Logger logger = Logger.getLogger(SDClientUtil.class.getName());

    /** The scheme of the server's web URLs (RequestScheme of conf/TrayIconInfo.xml), "http" by default. */
    public static String getRequestScheme() {
        try {
            // The file is parsed again on every call. Any failure is logged and the default is
            // returned, so callers get no exception.
            Properties info = new TrayIconInfoParser(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "TrayIconInfo.xml").getSystemInfo(); // No I18N
            if (info != null && info.getProperty("RequestScheme") != null) { // No I18N
                return info.getProperty("RequestScheme"); // No I18N
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the request scheme from TrayIconInfo.xml", e);
        }
        return "http"; // No I18N
    }
}
