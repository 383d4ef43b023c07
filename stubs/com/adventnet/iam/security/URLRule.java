// Stand-in for the maker's security framework (com.adventnet.iam.security): a url element of the rules file, matched against request paths.
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class URLRule {

    private final Pattern pattern;
    private final ActionRule actionRule;

    public URLRule(String path, ActionRule actionRule) {
        this.pattern = Pattern.compile(path);
        this.actionRule = actionRule;
    }

    /** Whether the whole request path fits the rule's pattern. */
    public boolean matches(String requestPath) {
        return pattern.matcher(requestPath).matches();
    }

    public ActionRule getActionRule() {
        return actionRule;
    }

    public String toString() {
        return "URLRule[" + pattern + "]"; // No I18N
    }
}
