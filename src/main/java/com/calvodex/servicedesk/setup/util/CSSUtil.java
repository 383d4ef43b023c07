/*
 * Reads the administrator's theme settings from GlobalConfig's "theme" category through one shared
 * instance and turns unset values into defaults. The defaults are the Roboto, Arial font, the
 * light theme and no user customizing. A customization stored as JSON comes back as a parsed
 * object.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import org.json.JSONObject;

/**
 * The look of the application as the administrator set it: the theme font, the theme type,
 * whether users may choose their own theme, and the stored UI customizations. Each is a
 * GlobalConfig value of the "theme" category; an unset value gives the default.
 */
public class CSSUtil {
    private static CSSUtil cssUtil = null;
    private static final String CATEGORY = "theme"; // No I18N
    // The font the application uses when the administrator chose none.
    private static final String DEFAULT_FONT = "Roboto, Arial"; // No I18N

    public static synchronized CSSUtil getInstance() {
        if (cssUtil == null) {
            cssUtil = new CSSUtil();
        }
        return cssUtil;
    }

    // The font the administrator chose, or null.
    public String getAdminSetFontFamily() throws Exception {
        // Unlike getFontFamily, this returns an empty or unset value exactly as stored.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("font-family", CATEGORY); // No I18N
    }

    // The font the screens use.
    public String getFontFamily() throws Exception {
        String font = getAdminSetFontFamily();
        // Null and empty both fall back to the default font.
        return font == null || font.isEmpty() ? DEFAULT_FONT : font;
    }

    public boolean getUserAllowedCustomizeTheme() throws Exception {
        // Only a stored "true", in any letter case, allows it; an unset value gives false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("user_customize_theme", CATEGORY)); // No I18N
    }

    // "light" unless set otherwise.
    public String getThemeType() throws Exception {
        String type = GlobalConfigUtil.getInstance().getGlobalConfigValue("type", CATEGORY); // No I18N
        return type == null || type.isEmpty() ? "light" : type; // No I18N
    }

    /**
     * The stored customization of the given kind (e.g. "theme_settings", "organize_tab",
     * "browser_title"): a JSON object when it is stored as one, else the text; null when unset.
     */
    public Object getUICustomization(String name) throws Exception {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(name, CATEGORY);
        // Leading spaces are ignored when testing for "{". Text that starts with "{" but is not
        // valid JSON makes the JSONObject constructor throw.
        if (value != null && value.trim().startsWith("{")) {
            return new JSONObject(value);
        }
        return value;
    }
}
