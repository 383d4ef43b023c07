/*
 * Looks up OAuth client registrations by id through a single shared instance; OauthMailUtil reads
 * the client id, secret, scope and token URL from the row this returns.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reads the OAuth client registrations (OauthCredential: client id and secret, authorization and
 * token URLs, scope).
 */
public class OauthUtil {
    private static OauthUtil oauthUtil = null;

    public static synchronized OauthUtil getInstance() {
        if (oauthUtil == null) {
            oauthUtil = new OauthUtil();
        }
        return oauthUtil;
    }

    // Null when no credential has this id.
    public Row getOauthCredentialRow(Long credentialId) throws Exception {
        // Selects the OauthCredential rows by CREDENTIALID and returns the first one from the
        // result.
        return DataAccessUtil.getInstance().get("OauthCredential", // No I18N
                new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credentialId, 0)).getRow("OauthCredential");
    }
}
