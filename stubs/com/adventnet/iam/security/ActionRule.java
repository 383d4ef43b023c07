// Stand-in for the maker's security framework (com.adventnet.iam.security): what a URL rule of the rules file says about its requests.
package com.adventnet.iam.security;

import java.util.Map;

/**
 * The attributes of a url element of the rules file: "authentication" is "required" (the
 * authentication provider must accept the request) or "optional" (it is asked, but the request
 * goes on either way); without it the provider is not asked. Other attributes are custom ones.
 */
public class ActionRule {

    private final String path;
    private final Map<String, String> attributes;

    public ActionRule(String path, Map<String, String> attributes) {
        this.path = path;
        this.attributes = attributes;
    }

    /** The path pattern of the rule. */
    public String getPath() {
        return path;
    }

    /** Whether the URL may be used without a login. */
    public boolean isOptionalURL() {
        return "optional".equals(attributes.get("authentication")); // No I18N
    }

    public String getCustomAttribute(String name) {
        return attributes.get(name);
    }

    public String toString() {
        return "ActionRule[" + path + ", " + attributes + "]"; // No I18N
    }
}
