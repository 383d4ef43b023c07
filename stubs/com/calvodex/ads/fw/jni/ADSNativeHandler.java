// Stand-in for the maker's native AD calls (com.calvodex.ads.fw.jni): done over LDAP with the UnboundID SDK against the configured domain controller.
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADSNativeHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSNativeHandler.class.getName());

    /**
     * Checks the user's password in the given domains: the user is looked up by sAMAccountName
     * with the domain's query account, then bound as with the password. IsAuthenticated is "true"
     * or "false", Status says why. The first and last arguments are not used here.
     */
    public static Properties DomainUserADAuth(Object unused, JSONArray domains, String userName, String password, Object unusedToo) {
        Properties result = new Properties();
        result.setProperty("IsAuthenticated", "false"); // No I18N
        result.setProperty("Status", "No domain to authenticate against"); // No I18N
        if (password == null || password.isEmpty()) {
            result.setProperty("Status", "Empty password"); // No I18N
            return result;
        }
        for (int i = 0; i < domains.length(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            try (LDAPConnection con = connect(domain)) {
                SearchResultEntry user = con.searchForEntry(domain.getString("DEFAULT_NAMING_CONTEXT"), SearchScope.SUB, Filter.createEqualityFilter("sAMAccountName", userName)); // No I18N
                if (user == null) {
                    result.setProperty("Status", "No such user in " + domain.getString("DOMAIN_NAME")); // No I18N
                    continue;
                }
                con.bind(user.getDN(), password);
                result.setProperty("IsAuthenticated", "true"); // No I18N
                result.setProperty("Status", "Authenticated"); // No I18N
                return result;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "AD authentication failed: {0}", e.getMessage()); // No I18N
                result.setProperty("Status", e instanceof LDAPException ? ((LDAPException) e).getResultCode().getName() : String.valueOf(e.getMessage()));
            }
        }
        return result;
    }

    /** The entries under base matching the filter: per entry, each asked attribute with its list of values. */
    public static ArrayList executeADQuery(String domainName, String[] attributes, String filter, String base) throws Exception {
        ArrayList<Properties> entries = new ArrayList<>();
        try (LDAPConnection con = connect(ADSDomainHandler.getDomainDetails(domainName))) {
            for (SearchResultEntry entry : con.search(base, SearchScope.SUB, filter, attributes).getSearchEntries()) {
                Properties values = new Properties();
                for (String name : attributes) {
                    Attribute attribute = entry.getAttribute(name);
                    if (attribute != null) {
                        values.put(name, new ArrayList<>(Arrays.asList(attribute.getValues())));
                    } else if ("distinguishedName".equalsIgnoreCase(name)) { // No I18N
                        values.put(name, new ArrayList<>(Arrays.asList(entry.getDN())));
                    }
                }
                entries.add(values);
            }
        }
        return entries;
    }

    /** A connection to the domain controller, bound as the domain's query account when one is set. */
    private static LDAPConnection connect(JSONObject domain) throws Exception {
        LDAPURL url = new LDAPURL(domain.getString("DOMAIN_CONTROLLER"));
        LDAPConnection con = "ldaps".equalsIgnoreCase(url.getScheme()) // No I18N
                ? new LDAPConnection(new SSLUtil().createSSLSocketFactory(), url.getHost(), url.getPort())
                : new LDAPConnection(url.getHost(), url.getPort());
        try {
            if (!domain.optString("USER_NAME").isEmpty()) {
                con.bind(domain.getString("USER_NAME"), CryptoUtil.decrypt(domain.optString("PASSWORD")));
            }
        } catch (Exception e) {
            con.close();
            throw e;
        }
        return con;
    }
}
