// Stand-in for the maker's security framework (com.adventnet.iam.security): the request as the SecurityFilter passes it on, with its matched rule.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    /** Request attributes the wrapper sets: urlrule holds the matched ActionRule. */
    public enum ZsecAttributes { urlrule }

    private final URLRule urlRule;
    private final ZSecAuthenticationProviderImpl provider;

    public SecurityRequestWrapper(HttpServletRequest request, URLRule urlRule, ZSecAuthenticationProviderImpl provider) {
        super(request);
        this.urlRule = urlRule;
        this.provider = provider;
        request.setAttribute(ZsecAttributes.urlrule.name(), urlRule.getActionRule());
    }

    public ActionRule getURLActionRule() {
        return urlRule.getActionRule();
    }

    /** The value of the request parameter of that name. */
    public Object getURLObject(String name) {
        return getParameter(name);
    }

    /** The client's address, as the authentication provider works it out. */
    public String getRemoteAddr() {
        return provider.getRemoteAddr(this, super.getRemoteAddr());
    }
}
