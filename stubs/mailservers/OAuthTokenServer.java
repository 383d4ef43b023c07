// Stand-in for an OAuth 2.0 token endpoint (the TOKENURL of an OauthCredential): issues access tokens for registered clients and their refresh tokens, and tells the mail stand-ins which bearer tokens it issued.
package mailservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/**
 * POST /token with grant_type=refresh_token, refresh_token, client_id, client_secret (form encoded)
 * answers {access_token, token_type, expires_in, scope}; an unknown client or refresh token gets
 * 400 invalid_grant / 401 invalid_client as a real endpoint does.
 */
public class OAuthTokenServer {
    private final HttpServer server;
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokenClients = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokenExpiry = new ConcurrentHashMap<>();
    private volatile long expiresIn = 3600;

    public OAuthTokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", this::token);
    }

    // A client and one refresh token it may use.
    public void register(String clientId, String clientSecret, String refreshToken) {
        clientSecrets.put(clientId, clientSecret);
        refreshTokenClients.put(refreshToken, clientId);
    }

    public boolean isValid(String accessToken) {
        Long expiry = accessToken == null ? null : accessTokenExpiry.get(accessToken);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    // Checks an "Authorization: Bearer ..." header value.
    public boolean isValidAuthorization(String header) {
        return header != null && header.startsWith("Bearer ") && isValid(header.substring(7));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getTokenUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new JSONObject().put("error", "invalid_request"));
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = form.get("client_id");
        // Client credentials are read only from the form body here; RFC 6749 requires a token
        // endpoint to also accept them by HTTP Basic authentication.
        if (clientId == null || !form.getOrDefault("client_secret", "").equals(clientSecrets.get(clientId))) {
            reply(exchange, 401, new JSONObject().put("error", "invalid_client"));
            return;
        }
        // Only the refresh_token grant is served, so authorization_code or client_credentials
        // requests get unsupported_grant_type, unlike a full endpoint.
        if (!"refresh_token".equals(form.get("grant_type"))) {
            reply(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        if (!clientId.equals(refreshTokenClients.get(form.get("refresh_token")))) {
            reply(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokenExpiry.put(accessToken, System.currentTimeMillis() + expiresIn * 1000L);
        JSONObject response = new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", expiresIn);
        if (form.get("scope") != null) {
            response.put("scope", form.get("scope"));
        }
        // The answer lacks the Cache-Control: no-store header RFC 6749 requires on token
        // responses, and issues no new refresh token, so the registered one stays usable.
        reply(exchange, 200, response);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
