package com.calvodex.servicedesk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The webapp as web.xml joins it, in an embedded Jetty on a free port of 127.0.0.1. */
public class WebAppServer {

    public final Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
    public final WebAppContext context = new WebAppContext();
    /** The session cookie the last login form was served with. */
    public String formSession;

    public WebAppServer() {
        context.setResourceBase("src/main/webapp");
        context.setContextPath("/");
        context.setParentLoaderPriority(true);
        server.setHandler(context);
    }

    public WebAppServer start() throws Exception {
        server.start();
        return this;
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A request on path, without following redirects, carrying the session cookie when one is given. */
    public HttpURLConnection open(String path, String session) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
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
        return new String((con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Posts the login form with its CSRF token and extra form fields; answers the login response. */
    public HttpURLConnection submitLogin(String user, String password, String extra) throws IOException {
        HttpURLConnection form = open("/j_security_check", null);
        String cookie = formSession = form.getHeaderField("Set-Cookie").split(";")[0];
        Matcher token = Pattern.compile("name=\"sdplogincsrfparam\" value=\"([^\"]+)\"").matcher(body(form));
        if (!token.find()) {
            throw new IllegalStateException("no login form");
        }
        HttpURLConnection con = post("/j_security_check", cookie, "j_username=" + URLEncoder.encode(user, "UTF-8") + "&j_password="
                + URLEncoder.encode(password, "UTF-8") + "&sdplogincsrfparam=" + URLEncoder.encode(token.group(1), "UTF-8") + extra);
        return con;
    }

    /** Logs in and returns the session cookie; fails unless the login is accepted. */
    public String login(String user, String password) throws IOException {
        HttpURLConnection con = submitLogin(user, password, "");
        if (con.getResponseCode() != 302) {
            throw new IllegalStateException("login refused: " + body(con));
        }
        String cookie = con.getHeaderField("Set-Cookie");
        return cookie != null ? cookie.split(";")[0] : formSession;
    }
}
