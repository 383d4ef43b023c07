// Stand-in for the maker's usage tracker (com.me.tools.zcutil): tracks nothing and sends nothing off the machine.
package com.me.tools.zcutil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrack implements Runnable {

    private static final Logger logger = Logger.getLogger(METrack.class.getName());

    private static boolean enabled = false;

    public METrack(String confDir, String rootDir, String framework, String formConfigXml) {
        this(confDir, rootDir, framework, formConfigXml, null, false, null);
    }

    public METrack(String confDir, String rootDir, String framework, String formConfigXml, String licenseDir, boolean loadQuery, Properties proxy) {
        logger.log(Level.FINE, "Tracker set up with conf {0}; nothing is sent from this stand-in", confDir); // No I18N
    }

    /** Nothing is collected or sent. */
    public void run() {
        logger.log(Level.FINE, "Tracker run: enabled={0}, nothing sent", enabled); // No I18N
    }

    /** No customer is ever registered with a tracking service, so there is no id. */
    public static String getCustomerID() {
        return null;
    }

    public static void enable(Properties proxy) {
        enabled = true;
    }

    public static void disable(Properties proxy) {
        enabled = false;
    }

    public static void shutdown(Properties proxy) {
        enabled = false;
    }
}
