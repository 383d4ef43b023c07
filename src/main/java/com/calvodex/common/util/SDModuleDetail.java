package com.calvodex.common.util;

/**
 * A module (entity) of the product, as SDModules describes it.
 */
public class SDModuleDetail {

    private final Long moduleId;
    private final String apiName;
    private final String apiPluralName;
    private final String displayPluralName;
    private final String icon;

    public SDModuleDetail(Long moduleId, String apiName, String apiPluralName, String displayPluralName, String icon) {
        this.moduleId = moduleId;
        this.apiName = apiName;
        this.apiPluralName = apiPluralName;
        this.displayPluralName = displayPluralName;
        this.icon = icon;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getApiName() {
        return apiName;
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
        return "/custom/moduleicons/" + icon; // No I18N
    }
}
