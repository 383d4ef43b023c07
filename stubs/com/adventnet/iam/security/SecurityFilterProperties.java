// Stand-in for the maker's security framework (com.adventnet.iam.security): the rules file of a web context (WEB-INF/security-rules.xml).
package com.adventnet.iam.security;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The root element names the authentication provider class, the login page and the test mode;
 * response-header elements give the default response headers, url elements the URL rules, tried
 * in file order (the first whose path pattern fits the whole request path wins).
 */
public class SecurityFilterProperties {

    private static final Logger LOGGER = Logger.getLogger(SecurityFilterProperties.class.getName());
    private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<>();

    private final List<URLRule> urlRules = new ArrayList<>();
    private final List<ResponseHeaderRule> headerRules = new ArrayList<>();
    private boolean testMode;
    private String loginPage;
    private ZSecAuthenticationProviderImpl authenticationProvider = new ZSecAuthenticationProviderImpl();

    /** Reads a rules file and keeps it as the rules of the named web context. */
    static SecurityFilterProperties load(String contextName, InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        SecurityFilterProperties props = new SecurityFilterProperties();
        props.testMode = Boolean.parseBoolean(root.getAttribute("test-mode"));
        props.loginPage = root.getAttribute("login-page").isEmpty() ? null : root.getAttribute("login-page");
        String provider = root.getAttribute("authentication-provider");
        if (!provider.isEmpty()) {
            try {
                props.authenticationProvider = (ZSecAuthenticationProviderImpl) Class.forName(provider).getDeclaredConstructor().newInstance();
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.SEVERE, "Cannot make the authentication provider " + provider + "; only logged-in users pass", e); // No I18N
            }
        }
        NodeList headers = root.getElementsByTagName("response-header");
        for (int i = 0; i < headers.getLength(); i++) {
            Element header = (Element) headers.item(i);
            props.headerRules.add(new ResponseHeaderRule(header.getAttribute("name"), header.getAttribute("value")));
        }
        NodeList urls = root.getElementsByTagName("url");
        for (int i = 0; i < urls.getLength(); i++) {
            NamedNodeMap attrs = urls.item(i).getAttributes();
            Map<String, String> values = new HashMap<>();
            for (int j = 0; j < attrs.getLength(); j++) {
                values.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            }
            String path = values.remove("path");
            props.urlRules.add(new URLRule(path, new ActionRule(path, values)));
        }
        INSTANCES.put(contextName, props);
        return props;
    }

    /** The name of a web context: ROOT for the root context, else its path without the slash. */
    static String getContextName(String contextPath) {
        return contextPath == null || contextPath.isEmpty() || "/".equals(contextPath) ? "ROOT" : contextPath.substring(1); // No I18N
    }

    /** The rules of the named web context (ROOT for the root one), or null if none were read. */
    public static SecurityFilterProperties getInstance(String contextName) {
        return INSTANCES.get(contextName);
    }

    public static SecurityFilterProperties getInstance(HttpServletRequest request) {
        return getInstance(getContextName(request.getContextPath()));
    }

    /** The first URL rule fitting the path, or null. */
    public URLRule getURLRule(String path) {
        for (URLRule rule : urlRules) {
            if (rule.matches(path)) {
                return rule;
            }
        }
        return null;
    }

    public Collection<ResponseHeaderRule> getDefaultResponseHeaderRules() {
        return headerRules;
    }

    public boolean isTestMode() {
        return testMode;
    }

    String getLoginPage() {
        return loginPage;
    }

    ZSecAuthenticationProviderImpl getAuthenticationProvider() {
        return authenticationProvider;
    }
}
