/*
 * Lists the kinds of translatable resources, each with its file extension, and builds the path of
 * a custom translation file from the install root, a portal folder and the locale.
 */
package com.calvodex.servicedesk.i18n;

import java.io.File;
import java.util.Locale;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The kinds of translated resources an installation may customise. Custom translations live
 * under custom/i18n/&lt;portal id, or esm for the organisation-wide ones&gt;/.
 */
public enum I18NResource {

    /** The messages of the web client, as a plain JavaScript file. */
    PLAIN_JS("js"); // No I18N

    private final String extension;

    I18NResource(String extension) {
        this.extension = extension;
    }

    /** The file of the custom messages of the locale for the portal (a negative id: the organisation's). */
    public String getCustomPropsFilePath(Locale locale, Long portalId) {
        // A null or negative portal id selects the "esm" folder; any other id is used as the
        // folder name.
        String folder = portalId == null || portalId < 0 ? "esm" : portalId.toString(); // No I18N
        // getRootDir is joined with no separator added; for example, portal 3, locale fr_FR and
        // PLAIN_JS give root + custom/i18n/3/ApplicationResources_fr_FR.js.
        return SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "i18n" + File.separator + folder // No I18N
                + File.separator + "ApplicationResources_" + locale + "." + extension; // No I18N
    }
}
