/*
 * Keeps one shared instance that reports the licence details read from Wield and stops the task
 * engine when asked.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.tools.prevalent.Wield;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence state of the installation, and the shutdown when the server must not run.
 */
public class LicenseExpire {

    private static Logger logger = Logger.getLogger(LicenseExpire.class.getName());

    private static LicenseExpire licenseExpire = null;

    /**
     * Synchronized so that two concurrent first calls still create only one instance.
     */
    public static synchronized LicenseExpire getInstance() {
        if (licenseExpire == null) {
            licenseExpire = new LicenseExpire();
        }
        return licenseExpire;
    }

    /** Caches the licence details as PRODUCTLICENSE_INFO; without a licence key the LICENSEID is empty. */
    public HashMap getLicenseInfo() {
        Wield wield = Wield.getInstance();
        // A fresh map is built on every call, so the details reflect Wield at the time of the
        // call.
        HashMap licenseInfo = new HashMap();
        licenseInfo.put("LICENSEID", ""); // No I18N
        licenseInfo.put("USERTYPE", wield.getUserType()); // No I18N
        licenseInfo.put("LICENSETYPE", wield.getLicenseTypeString()); // No I18N
        try {
            CacheUtil.addToCache("PRODUCTLICENSE_INFO", licenseInfo, null); // No I18N
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Licence details not cached", e); // No I18N
        }
        return licenseInfo;
    }

    /** Stops the scheduled work of the server; the caller then refuses to go on. */
    public void invokeShutDown() {
        logger.log(Level.SEVERE, "Server shut down invoked"); // No I18N
        // Stopping the engine is all this method does. It returns normally afterwards.
        ResourcesUtil.getInstance().getTaskEngine().stop();
    }
}
