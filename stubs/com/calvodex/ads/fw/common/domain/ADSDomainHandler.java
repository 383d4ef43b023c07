// Stand-in for the maker's directory-services framework (com.calvodex.ads.fw): the configured AD domains, read from conf/ad-domains.conf.
package com.calvodex.ads.fw.common.domain;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import org.json.JSONObject;

/**
 * conf/ad-domains.conf under server.home holds, per domain name in upper case,
 * DOMAIN.url (ldap:// or ldaps:// URL of a domain controller), DOMAIN.naming_context,
 * DOMAIN.user (DN the queries bind as) and DOMAIN.password (CryptoUtil-encrypted).
 */
public class ADSDomainHandler {

    /** DOMAIN_NAME, DOMAIN_CONTROLLER, DEFAULT_NAMING_CONTEXT, USER_NAME and PASSWORD of the domain. */
    public static JSONObject getDomainDetails(String domainName) throws Exception {
        Properties conf = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "ad-domains.conf"); // No I18N
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                conf.load(in);
            }
        }
        String key = domainName == null ? "" : domainName.toUpperCase(Locale.ROOT);
        if (conf.getProperty(key + ".url") == null) {
            throw new Exception("No AD domain configured as " + domainName); // No I18N
        }
        JSONObject details = new JSONObject();
        details.put("DOMAIN_NAME", key);
        details.put("DOMAIN_CONTROLLER", conf.getProperty(key + ".url"));
        details.put("DEFAULT_NAMING_CONTEXT", conf.getProperty(key + ".naming_context", ""));
        details.put("USER_NAME", conf.getProperty(key + ".user", ""));
        details.put("PASSWORD", conf.getProperty(key + ".password", ""));
        return details;
    }
}
