/*
 * Runs the webapp under src/main/webapp in an embedded Jetty and adds a /test-call servlet through
 * which a test runs code inside a real request. inRequest stores the call in pending, fetches
 * /test-call with a session cookie, and the servlet, on a server thread, stores the result or the
 * failure, which inRequest then answers or rethrows. Volatile fields carry these values across the
 * two threads, and synchronized keeps one call in flight. login and submitLogin fetch the login
 * form, lift its CSRF token and post the credentials to get a session cookie. request builds a
 * stand-alone request proxy for code run outside the server.
 */
package com.calvodex.servicedesk;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.calvodex.mdh.MDHThreadLocal;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** The webapp as web.xml joins it, in an embedded Jetty on a free port of 127.0.0.1; as a test class's extension, up for its tests. */
public class WebAppServer implements BeforeAllCallback, AfterAllCallback {

    /**
     * Port 0 lets the system pick a free port; port() reads the one it got.
     */
    public final Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
    public final WebAppContext context = new WebAppContext();
    /** The session cookie the last login form was served with. */
    public String formSession;
    /** The response body of the last inRequest call. */
    public String lastBody;
    private volatile Call pending;
    private volatile Object result;
    private volatile Throwable failure;

    /** A call made inside a request of the webapp, behind its filters, as the program's pages make it. */
    public interface Call {
        Object call(HttpServletRequest req, HttpServletResponse res) throws Exception;
    }

    public WebAppServer() {
        // A path relative to the working directory, so tests must run from the project root.
        context.setResourceBase("src/main/webapp");
        context.setContextPath("/");
        // Classes come from the test's class path first, so statics such as NotificationUtil's
        // instance are the same ones the test reads.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                try {
                    // Everything is caught here so the failure reaches the test thread instead of
                    // an error page.
                    result = pending.call(req, res);
                } catch (Throwable e) {
                    failure = e;
                } finally {
                    // The server's thread is reused: it works for no helpdesk or user of this call.
                    MDHThreadLocal.remove();
                }
            }
        }), "/test-call");
    }

    /** Runs the call in a request (with the query string, or none) of the session; answers what it returned, throws what it threw. */
    public synchronized Object inRequest(String session, String query, Call call) throws Exception {
        // Reset before each call so a value from an earlier call is never answered for this one.
        pending = call;
        result = null;
        failure = null;
        HttpURLConnection con = open("/test-call" + (query == null || query.isEmpty() ? "" : "?" + query), session);
        // Reading the body waits for the whole response, so the servlet has set result or failure
        // before they are read.
        lastBody = body(con);
        if (failure instanceof Error) {
            throw (Error) failure;
        } else if (failure != null) {
            throw (Exception) failure;
        } else if (con.getResponseCode() != 200) {
            throw new IllegalStateException("the call was not reached: " + con.getResponseCode());
        }
        return result;
    }

    public WebAppServer start() throws Exception {
        server.start();
        return this;
    }

    @Override
    public void beforeAll(ExtensionContext extensionContext) throws Exception {
        start();
    }

    @Override
    public void afterAll(ExtensionContext extensionContext) throws Exception {
        server.stop();
    }

    public int port() {
        // The first connector is the one the constructor's address created.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A request on path, without following redirects, carrying the session cookie when one is given. */
    public HttpURLConnection open(String path, String session) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
        // Redirects are not followed, so a login's 302 is seen as such.
        con.setInstanceFollowRedirects(false);
        if (session != null) {
            con.setRequestProperty("Cookie", session);
        }
        return con;
    }

    public int status(String path) throws IOException {
        return open(path, null).getResponseCode();
    }

    public int status(String path, String session) throws IOException {
        return open(path, session).getResponseCode();
    }

    /** POSTs the form body; the answer is read from the returned connection. */
    public HttpURLConnection post(String path, String session, String body) throws IOException {
        HttpURLConnection con = open(path, session);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return con;
    }

    public static String body(HttpURLConnection con) throws IOException {
        // Codes of 400 and above have their body only on the error stream.
        return new String((con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Posts the login form with its CSRF token and extra form fields; answers the login response. */
    public HttpURLConnection submitLogin(String user, String password, String extra) throws IOException {
        HttpURLConnection form = open("/j_security_check", null);
        // The form's session cookie must come back with the post, and is kept in formSession in
        // case the login sets no new one.
        String cookie = formSession = form.getHeaderField("Set-Cookie").split(";")[0];
        Matcher token = Pattern.compile("name=\"sdplogincsrfparam\" value=\"([^\"]+)\"").matcher(body(form));
        if (!token.find()) {
            throw new IllegalStateException("no login form");
        }
        // extra is appended as given, so it must start with "&" and be encoded already.
        HttpURLConnection con = post("/j_security_check", cookie, "j_username=" + URLEncoder.encode(user, "UTF-8") + "&j_password="
                + URLEncoder.encode(password, "UTF-8") + "&sdplogincsrfparam=" + URLEncoder.encode(token.group(1), "UTF-8") + extra);
        return con;
    }

    /** Logs in and returns the session cookie; fails unless the login is accepted. */
    public String login(String user, String password) throws IOException {
        HttpURLConnection con = submitLogin(user, password, "");
        // An accepted login answers a redirect; anything else means it was refused.
        if (con.getResponseCode() != 302) {
            throw new IllegalStateException("login refused: " + body(con));
        }
        String cookie = con.getHeaderField("Set-Cookie");
        // With no new cookie on the login response, the form's session stays the logged-in one.
        return cookie != null ? cookie.split(";")[0] : formSession;
    }

    /** A request made outside the webapp: the parameters given, from 127.0.0.1 in English, no session; the attributes set on it go to attributes. */
    public static HttpServletRequest request(Map<String, String> params, Map<String, Object> attributes) {
        // Only four methods are answered; any other, such as getSession or getAttribute, gives
        // null.
        return (HttpServletRequest) Proxy.newProxyInstance(WebAppServer.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getParameter":
                    return params.get(a[0]);
                case "getRemoteAddr":
                    return "127.0.0.1";
                case "getLocale":
                    return Locale.ENGLISH;
                case "setAttribute":
                    return attributes.put((String) a[0], a[1]);
                default:
                    return null;
            }
        });
    }
}
