// Stand-in for an HTTP SMS gateway (the URL of an SMSGatewayAction): sends cost one credit each from the balance it was given, and the balance can be read.
package smsgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

/**
 * At http://127.0.0.1:port: /send takes the parameters key, to and text (query string, form or
 * JSON body) and answers {"status":"success","message_id","balance"} or {"status":"failed","error"}
 * (wrong key, no recipient, no credit left); /balance?key= answers {"status":"success","balance"}.
 */
public class SmsGatewayServer {
    private final HttpServer server;
    private final String apiKey;
    private long balance;
    private final List<JSONObject> sent = Collections.synchronizedList(new ArrayList<>());

    public SmsGatewayServer(String apiKey, long credits) throws IOException {
        this.apiKey = apiKey;
        this.balance = credits;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/send", this::send);
        server.createContext("/balance", this::balance);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // The messages sent: {to, text, message_id}.
    public List<JSONObject> getSentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    private synchronized void send(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        JSONObject answer = new JSONObject();
        if (!apiKey.equals(params.get("key"))) {
            answer.put("status", "failed").put("error", "invalid key");
        } else if (params.get("to") == null || params.get("to").trim().isEmpty()) {
            answer.put("status", "failed").put("error", "no recipient");
        } else if (balance <= 0) {
            answer.put("status", "failed").put("error", "insufficient credits");
        } else {
            balance--;
            String id = UUID.randomUUID().toString();
            sent.add(new JSONObject().put("to", params.get("to")).put("text", params.getOrDefault("text", "")).put("message_id", id));
            answer.put("status", "success").put("message_id", id).put("balance", balance);
        }
        reply(exchange, answer);
    }

    private synchronized void balance(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        reply(exchange, apiKey.equals(params.get("key"))
                ? new JSONObject().put("status", "success").put("balance", balance)
                : new JSONObject().put("status", "failed").put("error", "invalid key"));
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            json.keySet().forEach(k -> params.put(k, String.valueOf(json.get(k))));
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
