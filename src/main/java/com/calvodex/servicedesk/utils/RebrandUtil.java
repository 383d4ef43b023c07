/*
 * Loads an optional properties file once, on first access to the singleton, and serves its values;
 * a null props field means the installation is not rebranded. getValue and the list readers all go
 * through props, so with no file every key reads null and every list is empty. Edits to the file
 * are only seen after a restart.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The rebranding of an installation, from conf/rebrand.properties: an installation without that
 * file is not rebranded. Keys: productName, defaultLocale, defaultTimeFormat, defaultDateFormat,
 * LOGINLOGO, HEADERLOGO, and the comma separated lists allowedLanguages, allowedTimeFormats,
 * allowedDateFormats.
 */
public class RebrandUtil {

    private static final Logger logger = Logger.getLogger(RebrandUtil.class.getName());

    private static RebrandUtil instance = null;

    private Properties props = null;

    public static synchronized RebrandUtil getInstance() {
        if (instance == null) {
            instance = new RebrandUtil();
            // load runs inside the synchronized getInstance, so the file is read once and no
            // caller receives the instance before loading ends.
            instance.load();
        }
        return instance;
    }

    private void load() {
        File file = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "rebrand.properties"); // No I18N
        // A missing path or a directory leaves props null.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                Properties p = new Properties();
                p.load(in);
                // props is assigned only after a complete load, so a read error leaves the
                // installation counted as not rebranded rather than half-loaded.
                props = p;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot read " + file, e);
            }
        }
    }

    public boolean isRebrand() {
        return props != null;
    }

    public String getValue(String key) {
        return props == null ? null : props.getProperty(key);
    }

    private String[] getList(String key) {
        String value = getValue(key);
        // Trims the value and splits on commas with any spaces around them. Example: " en , fr,de
        // " gives [en, fr, de]. An empty value gives one empty string, not an empty array.
        return value == null ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    public String[] getAllowedLanguages() {
        return getList("allowedLanguages"); // No I18N
    }

    public String[] getAllowedTimeFormats() {
        return getList("allowedTimeFormats"); // No I18N
    }

    public String[] getAllowedDateFormats() {
        return getList("allowedDateFormats"); // No I18N
    }
}
