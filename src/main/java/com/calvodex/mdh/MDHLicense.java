/*
 * Caches the licence facts read from Wield in a lazily built singleton: the user type, the edition
 * (Standard when Wield gives none) and a map of licensed modules. Module checks go through
 * isModuleLicensed, which needs both a registered or trial user type and a "true" entry in the
 * shared map. The static edition checks reach the singleton through getInstance and test the
 * prefix of the edition text.
 */
package com.calvodex.mdh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.adventnet.tools.prevalent.Wield;

/**
 * The licence of the installation, as the licence library (Wield) reports it: the user type
 * (R registered, T trial, F free), the edition, and the licensed modules (module name to "true").
 */
public class MDHLicense {

    /** The product this server is. */
    public static final String PRODUCT_NAME = "AdventNet CalvoDex ServiceDesk Plus"; // No I18N

    /** The authentication service the product's accounts belong to. */
    public static final String SERVICE_NAME = "AdventNetServiceDesk"; // No I18N

    /** The edition of an installation whose licence names none. */
    private static final String BASIC_EDITION = "Standard"; // No I18N

    private static MDHLicense instance = null;

    private String userType = null;
    private String licenseType = null;
    /**
     * A ConcurrentHashMap, so readers may iterate it while initLicenseProps clears it; the getter
     * hands out this live map rather than a copy.
     */
    private final ConcurrentHashMap licenseProps = new ConcurrentHashMap();

    public static synchronized MDHLicense getInstance() {
        if (instance == null) {
            instance = new MDHLicense();
            // initLicenseProps runs inside the synchronized getInstance, so no caller sees an
            // instance before its fields have been read.
            instance.initLicenseProps();
        }
        return instance;
    }

    /**
     * Reads the licence again. The licensed modules are those of a registered or trial licence;
     * the licence library holds no module list, so none is licensed.
     */
    public synchronized void initLicenseProps() {
        Wield wield = Wield.getInstance();
        userType = wield.getUserType();
        String type = wield.getLicenseTypeString();
        // Blank or whitespace-only text counts as no edition, so getLicenseType never returns null
        // or blank and the startsWith checks below never throw.
        licenseType = type == null || type.trim().length() == 0 ? BASIC_EDITION : type;
        licenseProps.clear();
    }

    /** True when the product runs as a hosted service (system property SasBuild). */
    public boolean IsSasBuild() {
        return Boolean.getBoolean("SasBuild"); // No I18N
    }

    public String getProductName() {
        return PRODUCT_NAME;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /** The edition: Enterprise, Professional, Standard, or an MSP or SCP edition. */
    public String getLicenseType() {
        return licenseType;
    }

    /** Licensed module to "true". */
    public ConcurrentHashMap getLicenseProperties() {
        return licenseProps;
    }

    /** True when a registered or trial licence includes the module. */
    public boolean isModuleLicensed(String module) {
        // Both conditions must hold: user type F, or a module whose value is anything but "true"
        // in any case, gives false. A null module throws, because ConcurrentHashMap rejects null
        // keys.
        return ("R".equals(userType) || "T".equals(userType)) && "true".equalsIgnoreCase((String) licenseProps.get(module)); // No I18N
    }

    /** True when the licence allows several helpdesks. */
    public boolean isMDHLicense() {
        return isModuleLicensed("MDH"); // No I18N
    }

    public static boolean isMSPLicense() {
        // A case-sensitive prefix test: "MSP Enterprise" matches, "msp" does not.
        return getInstance().getLicenseType().startsWith("MSP"); // No I18N
    }

    public static boolean isSCPLicense() {
        return getInstance().getLicenseType().startsWith("SCP"); // No I18N
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    /** An SCP licence that counts technicians across all helpdesks. */
    public static boolean isSCPGlobalTechCountLicense() {
        return isSCPLicense() && getInstance().isModuleLicensed("GlobalTechCount"); // No I18N
    }

    /** The licence as JSON: user type, edition and the licensed modules. */
    public JSONObject getAvailableLicense() {
        JSONObject license = new JSONObject();
        license.put("user_type", userType); // No I18N
        license.put("license_type", licenseType); // No I18N
        // In org.json, put with a null value removes the key, so a null user type leaves user_type
        // out. An empty module map gives "modules": {}.
        license.put("modules", new JSONObject((Map) licenseProps)); // No I18N
        return license;
    }

    /** Whether the module is licensed, as {key: true|false}. Every helpdesk shares the licence. */
    public JSONObject getLicenseDetails(String key, Long helpdeskId) {
        JSONObject details = new JSONObject();
        details.put(key, isModuleLicensed(key));
        return details;
    }
}
