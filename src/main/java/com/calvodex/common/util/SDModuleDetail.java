/*
 * Immutable holder of a module's API plural name, display plural name and icon file name, all set
 * once in the constructor.
 */
package com.calvodex.common.util;

/**
 * A module (entity) of the product, as SDModules describes it.
 */
public class SDModuleDetail {

    private final String apiPluralName;
    private final String displayPluralName;
    private final String icon;

    public SDModuleDetail(String apiPluralName, String displayPluralName, String icon) {
        this.apiPluralName = apiPluralName;
        this.displayPluralName = displayPluralName;
        this.icon = icon;
    }

    public String getApiPluralName() {
        return apiPluralName;
    }

    public String getDisplayPluralName() {
        return displayPluralName;
    }

    /** The icon's file name, or null when the module has none. */
    public String getIcon() {
        return icon;
    }

    /** Where the icon is served. */
    public String getIconURL() {
        // Joins the fixed directory and the file name; for example, an icon asset.png gives
        // /custom/moduleicons/asset.png.
        return "/custom/moduleicons/" + icon; // No I18N
    }
}
