package com.calvodex.servicedesk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The webapp as web.xml joins it, in an embedded Jetty on a free port. */
public class WebAppServer {

    public final Server server = new Server(0);
    public final WebAppContext context = new WebAppContext();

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

    public int status(String path) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path).openConnection();
        return con.getResponseCode();
    }
}
