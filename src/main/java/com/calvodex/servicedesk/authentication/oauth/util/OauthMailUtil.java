/*
 * Supplies OAuth access tokens for mail connections, refreshing them when needed.
 * getAccessTokenValue reads the stored token row and returns the token while it is outside the
 * expiry margin. Otherwise it builds a refresh_token grant from the token row and the credential
 * row that OauthUtil returns, posts it through postForm, and writes the new token, expiry and any
 * new refresh token back to the same row. setHeader puts the result on an EWS service.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import microsoft.exchange.webservices.data.core.ExchangeService;
import org.json.JSONObject;

/**
 * Access tokens of the mail servers that log in with OAuth. The stored token (OauthToken) is used
 * while it is valid; otherwise it is refreshed at the credential's token URL with its refresh
 * token and stored again.
 */
public class OauthMailUtil {
    private static final Logger logger = Logger.getLogger(OauthMailUtil.class.getName());
    /**
     * A single shared instance, created lazily under the class lock by getInstance.
     */
    private static OauthMailUtil oauthMailUtil = null;
    // A token that expires within this time is refreshed before use.
    private static final long EXPIRY_MARGIN = 60 * 1000L;

    public static synchronized OauthMailUtil getInstance() {
        if (oauthMailUtil == null) {
            oauthMailUtil = new OauthMailUtil();
        }
        return oauthMailUtil;
    }

    /**
     * @param isIncoming and mailType ("javamail", "ews", "graph") only tell the log which server
     *                   wants the token.
     */
    public synchronized String getAccessTokenValue(Long credentialId, boolean isIncoming, String mailType) throws Exception {
        // Looks up the OauthToken rows by CREDENTIALID; getRow gives the first row, or null when
        // there is none.
        DataObject tokenDO = DataAccessUtil.getInstance().get("OauthToken", // No I18N
                new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credentialId, 0));
        Row tokenRow = tokenDO.getRow("OauthToken");
        if (tokenRow == null) {
            throw new Exception("No OAuth token is stored for credential " + credentialId); // No I18N
        }
        Long expiry = tokenRow.getLong("ACCESSTOKENEXPIRY");
        String accessToken = tokenRow.getString("ACCESSTOKEN");
        // If the expiry is 30 seconds from now, it falls inside the 60-second margin and the token
        // is refreshed; if it is 5 minutes away, the stored token is returned. A missing token or
        // a missing expiry always leads to a refresh.
        if (accessToken != null && expiry != null && expiry > System.currentTimeMillis() + EXPIRY_MARGIN) {
            return accessToken;
        }
        logger.log(Level.INFO, "Refreshing the access token of credential {0} for {1} {2} mail", new Object[]{credentialId, isIncoming ? "incoming" : "outgoing", mailType}); // No I18N
        Row credentialRow = OauthUtil.getInstance().getOauthCredentialRow(credentialId);
        if (credentialRow == null) {
            throw new Exception("No OAuth credential with id " + credentialId); // No I18N
        }
        // A LinkedHashMap keeps the form fields in the order they are put, which is the order they
        // appear in the body.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token"); // No I18N
        form.put("refresh_token", tokenRow.getString("REFRESHTOKEN")); // No I18N
        form.put("client_id", credentialRow.getString("CLIENTID")); // No I18N
        form.put("client_secret", credentialRow.getString("CLIENTSECRET")); // No I18N
        // The scope is sent only when the credential stores one.
        if (credentialRow.getString("SCOPE") != null) {
            form.put("scope", credentialRow.getString("SCOPE")); // No I18N
        }
        JSONObject response = postForm(credentialRow.getString("TOKENURL"), form);
        // getString throws when the response has no access_token, so a failed refresh stores
        // nothing.
        accessToken = response.getString("access_token");
        tokenRow.set("ACCESSTOKEN", accessToken);
        // expires_in is in seconds and defaults to 3600 when absent; for example, expires_in 1800
        // stores now plus 1,800,000 ms.
        tokenRow.set("ACCESSTOKENEXPIRY", System.currentTimeMillis() + response.optLong("expires_in", 3600) * 1000L); // No I18N
        // The old refresh token is kept unless the server returns a new one.
        if (response.has("refresh_token")) {
            tokenRow.set("REFRESHTOKEN", response.getString("refresh_token"));
        }
        // updateRow marks the changed row in the DataObject, and update then writes that
        // DataObject to the database.
        tokenDO.updateRow(tokenRow);
        DataAccessUtil.getInstance().update(tokenDO);
        return accessToken;
    }

    // Puts the bearer token on every EWS request of the service.
    public void setHeader(ExchangeService service, Long credentialId, boolean isIncoming, String mailType) throws Exception {
        // Putting the header replaces any Authorization value set by an earlier call on the same
        // service.
        service.getHttpHeaders().put("Authorization", "Bearer " + getAccessTokenValue(credentialId, isIncoming, mailType)); // No I18N
    }

    private JSONObject postForm(String tokenUrl, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // Joins the pairs with '&' after URL-encoding each key and value, with a null value
            // sent as empty, for example grant_type=refresh_token&refresh_token=….
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), StandardCharsets.UTF_8));
        }
        // The whole request may take up to 60 seconds, and making the connection up to 30.
        HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl)).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded") // No I18N
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, including other 2xx codes, counts as a failure, and the
        // response body goes into the message.
        if (response.statusCode() != 200) {
            throw new Exception("Token refresh failed with HTTP " + response.statusCode() + " : " + response.body()); // No I18N
        }
        return new JSONObject(response.body());
    }
}
