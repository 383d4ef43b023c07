/*
 * A lazily created singleton that answers installation questions. It gives folder paths derived
 * from the server.home property, build facts read once from conf/BuildInfo.xml and then cached,
 * the selected locales from global configuration, and branding values. Every path builds on
 * getRootDir, which always ends with a separator, so callers append names directly.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.servicedesk.utils.RebrandUtil;

/**
 * Facts about the installation: its folders, its build (conf/BuildInfo.xml), its languages and
 * branding.
 */
public class SDDataManager {

    private static final Logger logger = Logger.getLogger(SDDataManager.class.getName());

    /**
     * Created by the first getInstance call. The method is synchronized, so concurrent first calls
     * share one instance.
     */
    private static SDDataManager instance = null;

    /**
     * The parsed BuildInfo.xml, cached after the first successful read. It stays null after a
     * failure, so the next lookup tries again.
     */
    private Document buildInfo = null;

    public static synchronized SDDataManager getInstance() {
        if (instance == null) {
            instance = new SDDataManager();
        }
        return instance;
    }

    /** The server home (system property server.home, else the working folder), ending with a separator. */
    public String getRootDir() {
        // The property is read on every call. For example, server.home "/opt/sd" gives "/opt/sd/"
        // where the separator is "/".
        String home = System.getProperty("server.home", System.getProperty("user.dir")); // No I18N
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    public String getLogDir() {
        return getRootDir() + "logs" + File.separator; // No I18N
    }

    private synchronized String getBuildInfo(String name) {
        try {
            if (buildInfo == null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Doctype declarations are refused, so a BuildInfo.xml that carries a DOCTYPE
                // fails to parse and every lookup returns null.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // No I18N
                buildInfo = factory.newDocumentBuilder().parse(new File(getRootDir() + "conf" + File.separator + "BuildInfo.xml")); // No I18N
            }
            NodeList nodes = buildInfo.getElementsByTagName(name);
            // Only the first element with the tag counts, with its text trimmed; a missing tag
            // gives null.
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read conf/BuildInfo.xml", e);
            return null;
        }
    }

    /** The build number of conf/BuildInfo.xml. */
    public String getBuildNumber() {
        return getBuildInfo("BuildNumber"); // No I18N
    }

    /** "64" or "32", the architecture of the running JVM. */
    public String getBuildArchitecture() {
        // Decided by the os.arch text alone: any value containing "64" counts as 64, and anything
        // else, including a missing property, counts as 32.
        return System.getProperty("os.arch", "").contains("64") ? "64" : "32"; // No I18N
    }

    /** A demonstration build (DemoBuild true in conf/BuildInfo.xml). */
    public boolean isDemoBuild() {
        // A missing tag or an unreadable file gives null, which parseBoolean treats as false.
        return Boolean.parseBoolean(getBuildInfo("DemoBuild")); // No I18N
    }

    public boolean isRebranded() {
        return RebrandUtil.getInstance().isRebrand();
    }

    /** The product's display name: the rebranded name, else the licensed product's name. */
    public String getProductName(HttpServletRequest request) {
        if (isRebranded() && RebrandUtil.getInstance().getValue("productName") != null) { // No I18N
            return RebrandUtil.getInstance().getValue("productName"); // No I18N
        }
        return MDHLicense.getInstance().getProductName();
    }

    /** A rebranding setting as a map holding it under "value"; null when the installation is not rebranded or lacks it. */
    public Map getRebrandProperties(String key) {
        String value = isRebranded() ? RebrandUtil.getInstance().getValue(key) : null;
        if (value == null) {
            return null;
        }
        Map props = new HashMap();
        props.put("value", value); // No I18N
        return props;
    }

    /**
     * The locales chosen for the installation (GlobalConfig System/SelectedLanguages, comma
     * separated); empty when none are chosen.
     */
    public ArrayList getSelectedLanguages() {
        ArrayList languages = new ArrayList();
        try {
            String selected = GlobalConfigUtil.getInstance().getGlobalConfigValue("SelectedLanguages", "System"); // No I18N
            if (selected != null) {
                // Blank entries are dropped, so "en_US, ,fr_FR" yields [en_US, fr_FR]. If reading
                // the setting throws, the failure is logged and an empty list is returned.
                for (String locale : selected.split(",")) {
                    if (locale.trim().length() > 0) {
                        languages.add(locale.trim());
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the selected languages", e);
        }
        return languages;
    }
}
