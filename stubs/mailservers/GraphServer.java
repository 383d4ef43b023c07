// Stand-in for the Microsoft Graph mail API (the GRAPHENDPOINT of a GraphMailServer): mail folders of its RemoteMailbox and sendMail, for bearer tokens its OAuthTokenServer issued.
package mailservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves, under {endpoint} = http://127.0.0.1:port/v1.0:
 * GET me/mailFolders/{id or well-known name}[?$expand=childFolders],
 * GET me/mailFolders?$top=n[&$skip=m][&$expand=childFolders] (paged with @odata.nextLink),
 * POST users/{address}/[microsoft.graph.]sendMail (recorded in the RemoteMailbox, 202).
 */
public class GraphServer {
    private static final String BASE = "/v1.0";
    private final HttpServer server;
    private final RemoteMailbox mailbox;
    private final OAuthTokenServer tokenServer;

    public GraphServer(RemoteMailbox mailbox, OAuthTokenServer tokenServer) throws IOException {
        this.mailbox = mailbox;
        this.tokenServer = tokenServer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE + "/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!tokenServer.isValidAuthorization(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> query = OAuthTokenServer.parseForm(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        boolean expand = "childFolders".equals(query.get("$expand"));
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && path.equals("/me/mailFolders")) {
            int top = Integer.parseInt(query.getOrDefault("$top", "10"));
            int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
            List<RemoteMailbox.Folder> folders = mailbox.root.children;
            JSONArray value = new JSONArray();
            for (int i = skip; i < Math.min(folders.size(), skip + top); i++) {
                value.put(toJson(folders.get(i), expand));
            }
            JSONObject page = new JSONObject().put("value", value);
            if (skip + top < folders.size()) {
                page.put("@odata.nextLink", getEndpoint() + "/me/mailFolders?$top=" + top + "&$skip=" + (skip + top) + (expand ? "&$expand=childFolders" : ""));
            }
            OAuthTokenServer.reply(exchange, 200, page);
        } else if ("GET".equals(method) && path.startsWith("/me/mailFolders/")) {
            // Lookup here accepts an id, root or msgfolderroot, or any top folder's display name,
            // whereas Microsoft Graph takes only an id or a well-known name such as inbox or
            // sentitems.
            RemoteMailbox.Folder folder = mailbox.find(URLDecoder.decode(path.substring("/me/mailFolders/".length()), StandardCharsets.UTF_8));
            if (folder == null) {
                error(exchange, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            } else {
                OAuthTokenServer.reply(exchange, 200, toJson(folder, expand));
            }
        } else if ("POST".equals(method) && path.startsWith("/users/") && path.endsWith("sendMail")) {
            // The action is also addressed by its qualified name, users/{id}/microsoft.graph.sendMail.
            String user = URLDecoder.decode(path.substring("/users/".length(), path.lastIndexOf('/')), StandardCharsets.UTF_8);
            // Only the mailbox's own address is accepted as the user, case-insensitively, while
            // Microsoft Graph also takes the user's object id.
            if (!user.equalsIgnoreCase(mailbox.getAddress())) {
                error(exchange, 404, "ErrorInvalidUser", "The requested user '" + user + "' is invalid.");
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!body.has("message")) {
                error(exchange, 400, "ErrorInvalidRequest", "The message is missing.");
                return;
            }
            mailbox.recordSent(body.getJSONObject("message"));
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        } else {
            error(exchange, 400, "BadRequest", "Unsupported request " + method + " " + path);
        }
    }

    private JSONObject toJson(RemoteMailbox.Folder folder, boolean expand) {
        // The unreadItemCount is always 0 in this stub, whereas Microsoft Graph reports the
        // folder's real number of unread items.
        JSONObject json = new JSONObject().put("id", folder.id).put("displayName", folder.displayName)
                .put("parentFolderId", folder.parent == null ? JSONObject.NULL : folder.parent.id)
                .put("childFolderCount", folder.children.size()).put("unreadItemCount", 0).put("totalItemCount", folder.totalCount);
        if (expand) {
            JSONArray children = new JSONArray();
            folder.children.forEach(child -> children.put(toJson(child, false)));
            json.put("childFolders", children);
        }
        return json;
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        OAuthTokenServer.reply(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }
}
