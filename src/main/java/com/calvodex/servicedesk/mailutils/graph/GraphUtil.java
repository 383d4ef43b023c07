/*
 * Builds OkHttp and Graph SDK clients from one Graph mail server row, chosen by isIncoming.
 * getGraphMap reads the row, and getOkHttpClient uses it to attach a per-request token provider
 * and, when the row has a proxy id, the proxy. getGraphServiceClient wraps that HTTP client and
 * points it at the row's endpoint. No server settings or tokens are cached: every call reads the
 * row again.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Microsoft Graph clients for the incoming and outgoing Graph mail servers (GraphMailServer):
 * requests go to the server's GRAPHENDPOINT with the bearer token of its OAuth credential, through
 * the network proxy when the server names one.
 */
public class GraphUtil {
    private static GraphUtil graphUtil = null;

    /**
     * Lazy singleton, created under the class lock on the first call. The instance holds no
     * fields, so all calls work from fresh settings.
     */
    public static synchronized GraphUtil getInstance() {
        if (graphUtil == null) {
            graphUtil = new GraphUtil();
        }
        return graphUtil;
    }

    /**
     * The server's settings: GRAPHENDPOINT, EMAILID, OAUTHCREDENTIALID and GRAPHPROXYID (its proxy
     * id, null without a proxy).
     */
    public static HashMap<String, Object> getGraphMap(boolean isIncoming) throws Exception {
        Row row = MailUtilities.getGraphServerRow(isIncoming);
        HashMap<String, Object> graphMap = new HashMap<>();
        graphMap.put("GRAPHENDPOINT", row.getString("GRAPHENDPOINT")); // No I18N
        graphMap.put("EMAILID", row.getString("EMAILID")); // No I18N
        // getLong fixes the type that getOkHttpClient casts back to Long.
        graphMap.put("OAUTHCREDENTIALID", row.getLong("OAUTHCREDENTIALID")); // No I18N
        // Stored raw from PROXYID; only its presence matters, because the proxy host, port and
        // login come from HttpClientUtil, not from this id.
        graphMap.put("GRAPHPROXYID", row.get("PROXYID")); // No I18N
        return graphMap;
    }

    public OkHttpClient getOkHttpClient(boolean isIncoming) throws Exception {
        HashMap<String, Object> graphMap = getGraphMap(isIncoming);
        // Captured once so the provider below asks for the token of this credential on every
        // request.
        final Long credentialId = (Long) graphMap.get("OAUTHCREDENTIALID");
        // The token is fetched (and refreshed when due) for each request.
        IAuthenticationProvider authProvider = (URL requestUrl) -> {
            try {
                return CompletableFuture.completedFuture(OauthMailUtil.getInstance().getAccessTokenValue(credentialId, isIncoming, "graph")); // No I18N
            } catch (Exception ex) {
                CompletableFuture<String> failed = new CompletableFuture<>();
                failed.completeExceptionally(ex);
                return failed;
            }
        };
        // newBuilder copies the default client, so the Graph middleware with this provider stays
        // in place while the proxy is added.
        OkHttpClient.Builder builder = HttpClients.createDefault(authProvider).newBuilder();
        if (graphMap.get("GRAPHPROXYID") != null) {
            HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
            // Both host and port must be non-empty; otherwise the client connects directly even
            // though the server names a proxy.
            if (proxyDetails != null && !proxyDetails.get("proxyHost").isEmpty() && !proxyDetails.get("proxyPort").isEmpty()) {
                // Integer.parseInt throws NumberFormatException for a non-numeric port, and that
                // aborts building the client.
                builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyDetails.get("proxyHost"), Integer.parseInt(proxyDetails.get("proxyPort"))))); // No I18N
                if (!proxyDetails.get("proxyUsername").isEmpty()) {
                    String credential = Credentials.basic(proxyDetails.get("proxyUsername"), proxyDetails.get("proxyPassword")); // No I18N
                    // OkHttp calls the authenticator after a 407 from the proxy; the request is
                    // retried with the Basic credential built once above.
                    builder.proxyAuthenticator((route, response) -> response.request().newBuilder().header("Proxy-Authorization", credential).build()); // No I18N
                }
            }
        }
        return builder.build();
    }

    public GraphServiceClient<Request> getGraphServiceClient(boolean isIncoming) throws Exception {
        // A new OkHttpClient is built on every call, so settings changed since the last call take
        // effect.
        GraphServiceClient<Request> client = GraphServiceClient.builder().httpClient(getOkHttpClient(isIncoming)).buildClient();
        String endpoint = (String) getGraphMap(isIncoming).get("GRAPHENDPOINT"); // No I18N
        // With a null or empty endpoint, the SDK's default service root stays in use.
        if (endpoint != null && !endpoint.isEmpty()) {
            // One trailing slash is cut, for example "…/v1.0/" becomes "…/v1.0". Only one is
            // removed, so an endpoint ending in "//" keeps one slash.
            client.setServiceRoot(endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint);
        }
        return client;
    }
}
