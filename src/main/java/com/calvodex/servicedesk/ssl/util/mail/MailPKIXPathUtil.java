/*
 * Lets the mail settings check whether a mail host's certificate is trusted and, if it is not,
 * keep that host's chain as a trust store per module that later mail connections use. Every
 * network call goes through connect. It opens a plain socket, through the configured HTTP proxy
 * when asked, runs STARTTLS when asked, and hands the socket to PKIXPathUtil. Stores are kept as
 * Base64 PKCS12 text, one row per module and helpdesk. getStoreRow reads them and saveStore
 * inserts or updates them. getCurrentHelpdesk takes the helpdesk from the thread's MDH context, so
 * calls must run on a thread whose context is set to the intended helpdesk.
 */
package com.calvodex.servicedesk.ssl.util.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONObject;

/**
 * Custom trust stores of the mail servers, one per module (e.g. "OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER")
 * and helpdesk, kept in CustomTrustStore (no helpdesk: the ESM directory), and the TLS handshake
 * checks against the mail hosts, with STARTTLS on plain SMTP, IMAP and POP3 ports.
 */
public class MailPKIXPathUtil {
    private static final Logger logger = Logger.getLogger(MailPKIXPathUtil.class.getName());
    private static MailPKIXPathUtil mailPKIXPathUtil = null;
    private static final String TABLE = "CustomTrustStore"; // No I18N
    /**
     * Used both as the connect timeout and as the read timeout, in milliseconds, so a host that
     * stays silent fails each step within 30 seconds.
     */
    private static final int TIMEOUT = 30000;

    /**
     * The shared instance is created on first use. The method is synchronized so that two threads
     * cannot each create one.
     */
    public static synchronized MailPKIXPathUtil getInstance() {
        if (mailPKIXPathUtil == null) {
            mailPKIXPathUtil = new MailPKIXPathUtil();
        }
        return mailPKIXPathUtil;
    }

    public boolean isCustomTrustStoreConfigured(String module) throws Exception {
        // Looks only at the current helpdesk's row, so a store that exists only under another
        // helpdesk does not count here.
        return getStoreRow(module, getCurrentHelpdesk()) != null;
    }

    public SSLSocketFactory getSocketFactoryForModule(String module) throws Exception {
        Row row = getStoreRow(module, getCurrentHelpdesk());
        if (row == null) {
            throw new Exception("No custom trust store for " + module); // No I18N
        }
        // Throws instead of falling back to the default trust store. Callers that can live without
        // a store check isCustomTrustStoreConfigured first.
        return PKIXPathUtil.getSocketFactory(PKIXPathUtil.fromBase64(row.getString("TRUSTSTORE")));
    }

    // A null target is the ESM directory.
    public void copyTrustStore(String module, Long fromHelpdeskId, Long toHelpdeskId) throws Exception {
        // Copies nothing when the source has no store. A store already at the target is
        // overwritten, not merged, because saveStore updates it in place.
        Row row = getStoreRow(module, fromHelpdeskId);
        if (row != null) {
            saveStore(module, toHelpdeskId, row.getString("TRUSTSTORE"));
        }
    }

    /**
     * Trusts the certificates the host presents: a new store when isNew (or none exists yet),
     * else they join the module's store. params may ask for the proxy ("connect_with_proxy").
     */
    public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isNew, JSONObject params, boolean startTLS) throws Exception {
        X509Certificate[] chain;
        // The socket is opened, with STARTTLS when asked, and closed inside this block; only the
        // captured chain is kept. A null params means no proxy.
        try (Socket socket = connect(host, port, params != null && params.optBoolean("connect_with_proxy"), startTLS)) { // No I18N
            chain = PKIXPathUtil.fetchCertificateChain(socket, host, port);
        }
        Long helpdeskId = getCurrentHelpdesk();
        // isNew skips reading the existing row so the store starts empty. saveStore still finds
        // that row and overwrites it, which replaces every certificate trusted before.
        Row row = isNew ? null : getStoreRow(module, helpdeskId);
        KeyStore trustStore = row == null ? PKIXPathUtil.newTrustStore() : PKIXPathUtil.fromBase64(row.getString("TRUSTSTORE"));
        for (int i = 0; i < chain.length; i++) {
            // Aliases are host:port:index, so smtp.example.com:587:0 is the leaf and :1 the next
            // certificate. Trusting the same host and port again replaces those aliases, while
            // other hosts' entries stay. An older chain's higher indexes also stay when the new
            // chain is shorter.
            trustStore.setCertificateEntry(host + ":" + port + ":" + i, chain[i]);
        }
        // The store is serialized back to Base64 and written for the same helpdesk it was read
        // from.
        saveStore(module, helpdeskId, PKIXPathUtil.toBase64(trustStore));
        logger.log(Level.INFO, "Custom trust store of {0} now trusts {1}:{2}", new Object[]{module, host, String.valueOf(port)});
    }

    // {truststoreid, module} of the current helpdesk's store; empty when there is none.
    public JSONObject fetchValuesForModuleName(String module) throws Exception {
        JSONObject values = new JSONObject();
        Row row = getStoreRow(module, getCurrentHelpdesk());
        if (row != null) {
            values.put("truststoreid", row.get("TRUSTSTOREID")); // No I18N
            values.put("module", module); // No I18N
        }
        return values;
    }

    public void removeCustomTrustStore(String module, Long helpdeskId, JSONObject params) throws Exception {
        // Deletes by module and the helpdesk passed in, not the current one. params are only
        // logged.
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(getCriteria(module, helpdeskId));
        logger.log(Level.INFO, "Custom trust store of {0} removed, params {1}", new Object[]{module, params});
    }

    // {type: success} or {type: error, code, message}; code PKIX_FAILED when the host is not trusted.
    public JSONObject getHandshakeStatus(String host, int port, boolean isProxyEnabled, boolean startTLS) {
        // A null trust store means the JDK's default one, so this tests whether the host is
        // trusted without any custom store.
        return handshake(host, port, null, isProxyEnabled, startTLS);
    }

    public JSONObject getHandshakeStatusWithCustomTrustStore(String host, int port, String module, boolean isProxyEnabled, boolean startTLS) {
        KeyStore trustStore = null;
        try {
            // If the store is missing or cannot be read, trustStore stays null. The check then
            // runs against the JDK's default trust store, and the result shows as PKIX_FAILED
            // rather than as a storage error.
            Row row = getStoreRow(module, getCurrentHelpdesk());
            trustStore = row == null ? null : PKIXPathUtil.fromBase64(row.getString("TRUSTSTORE"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to read the custom trust store of " + module, ex);
        }
        return handshake(host, port, trustStore, isProxyEnabled, startTLS);
    }

    private JSONObject handshake(String host, int port, KeyStore trustStore, boolean isProxyEnabled, boolean startTLS) {
        try (Socket socket = connect(host, port, isProxyEnabled, startTLS)) {
            return PKIXPathUtil.handshake(socket, host, port, trustStore);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to connect to " + host + ":" + port, ex);
            JSONObject result = new JSONObject();
            result.put("type", "error"); // No I18N
            result.put("code", PKIXPathUtil.ErrorCode.HANDSHAKE_FAILED.getErrorCode()); // No I18N
            result.put("message", String.valueOf(ex.getMessage())); // No I18N
            return result;
        }
    }

    // A plain socket to the host (through the HTTP proxy when asked), past STARTTLS when asked.
    private Socket connect(String host, int port, boolean useProxy, boolean startTLS) throws Exception {
        HashMap<String, String> proxy = useProxy ? HttpClientUtil.fetchProxyDetails() : null;
        Socket socket;
        InetSocketAddress address;
        // An empty proxy host means no proxy is configured. A null map, because no proxy was asked
        // for or the settings could not be read, also connects directly.
        if (proxy != null && !proxy.get("proxyHost").isEmpty()) {
            // The proxy port must be numeric here, or parseInt throws out of connect.
            socket = new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.get("proxyHost"), Integer.parseInt(proxy.get("proxyPort"))))); // No I18N
            // The address is left unresolved, so the proxy resolves the host name instead of this
            // machine.
            address = InetSocketAddress.createUnresolved(host, port);
        } else {
            socket = new Socket();
            // The name is resolved here, and an unknown name fails at socket.connect.
            address = new InetSocketAddress(host, port);
        }
        try {
            socket.connect(address, TIMEOUT);
            // The read timeout also limits each readLine during STARTTLS and the later TLS
            // handshake.
            socket.setSoTimeout(TIMEOUT);
            if (startTLS) {
                startTLS(socket);
            }
            return socket;
        } catch (Exception ex) {
            // Closes the socket on any failure, because the caller never receives it and could not
            // close it.
            socket.close();
            throw ex;
        }
    }

    // The greeting tells the protocol: "220" SMTP, "* OK" IMAP, "+OK" POP3.
    private void startTLS(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String greeting = readLine(in);
        String reply;
        if (greeting.startsWith("220")) {
            reply = greeting;
            // SMTP multi-line replies put '-' after the code on every line but the last, for
            // example "220-hello" and then "220 ready". This loop skips to the last greeting line.
            while (reply.length() > 3 && reply.charAt(3) == '-') {
                reply = readLine(in);
            }
            // The multi-line EHLO reply is read to its end so that the STARTTLS reply is not
            // confused with one of its lines.
            send(out, "EHLO sdp-localhost"); // No I18N
            do {
                reply = readLine(in);
            } while (reply.length() > 3 && reply.charAt(3) == '-');
            send(out, "STARTTLS"); // No I18N
            reply = readLine(in);
            // SMTP answers 220 when it is ready for TLS. Any other reply, such as 454, ends the
            // attempt.
            if (!reply.startsWith("220")) {
                throw new IOException("STARTTLS refused: " + reply); // No I18N
            }
        } else if (greeting.startsWith("* OK")) {
            // The tag a1 marks the server's final reply. Untagged "*" lines that come before it
            // are skipped.
            send(out, "a1 STARTTLS"); // No I18N
            // Loops until a line starts with the tag. A server that closes the connection first
            // ends the loop through readLine's exception.
            do {
                reply = readLine(in);
            } while (!reply.startsWith("a1 "));
            if (!reply.startsWith("a1 OK")) {
                throw new IOException("STARTTLS refused: " + reply); // No I18N
            }
        } else if (greeting.startsWith("+OK")) {
            // POP3's STLS is answered with a single line, +OK or -ERR.
            send(out, "STLS"); // No I18N
            reply = readLine(in);
            if (!reply.startsWith("+OK")) {
                throw new IOException("STLS refused: " + reply); // No I18N
            }
        } else {
            // A greeting from another protocol fails here. A server that waits for the client, as
            // on ports that start TLS at once, sends no greeting, so readLine times out instead.
            throw new IOException("Unknown server greeting: " + greeting); // No I18N
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        // Lines end in CRLF and are sent as ASCII bytes, as the mail protocols expect. flush sends
        // the command before the reply is awaited.
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    // Reads byte by byte, so nothing past the line is taken from the stream the TLS layer reads next.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Stops at LF and drops every CR, so "220 ok\r\n" gives "220 ok".
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // End of stream before any byte is read is an error. A last line without LF at end of
        // stream is returned as it is.
        if (b == -1 && line.size() == 0) {
            throw new IOException("Connection closed by the server"); // No I18N
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    /**
     * ESM mail operations keep their stores under no helpdesk, like the rest of the ESM mail
     * settings (see MailUtilities.isESMOperation).
     */
    private Long getCurrentHelpdesk() {
        // Returns null (no helpdesk) only in an MDH setup during an ESM mail operation or in the
        // ESM directory. Otherwise the thread's helpdesk is used.
        if (MDHSettings.getInstance().isMDHSetup()
                && (MDHThreadLocal.getAdditionalInfo("esm_mail_operation") != null || MDHThreadLocal.isESMDirectory())) { // No I18N
            return null;
        }
        return MDHThreadLocal.getHelpdesk();
    }

    private Criteria getCriteria(String module, Long helpdeskId) {
        return new Criteria(Column.getColumn(TABLE, "MODULENAME"), module, 0) // No I18N
                .and(new Criteria(Column.getColumn(TABLE, "HELPDESKID"), helpdeskId, 0)); // No I18N
    }

    private Row getStoreRow(String module, Long helpdeskId) throws Exception {
        // Null when no row matches this module and helpdesk.
        return MDHSettings.getInstance().getAllHelpdeskData(TABLE, getCriteria(module, helpdeskId)).getRow(TABLE);
    }

    private void saveStore(String module, Long helpdeskId, String trustStore) throws Exception {
        // Inserts when this module and helpdesk have no row yet. Otherwise it updates only
        // TRUSTSTORE, matched by TRUSTSTOREID, so a module and helpdesk keep a single row.
        Row row = getStoreRow(module, helpdeskId);
        if (row == null) {
            DataObject storeDO = new WritableDataObject();
            row = new Row(TABLE);
            row.set("MODULENAME", module); // No I18N
            row.set("HELPDESKID", helpdeskId); // No I18N
            row.set("TRUSTSTORE", trustStore); // No I18N
            storeDO.addRow(row);
            MDHSettings.getInstance().addAllHelpdeskData(storeDO);
        } else {
            UpdateQuery update = new UpdateQueryImpl(TABLE);
            update.setUpdateColumn("TRUSTSTORE", trustStore); // No I18N
            update.setCriteria(new Criteria(Column.getColumn(TABLE, "TRUSTSTOREID"), row.get("TRUSTSTOREID"), 0)); // No I18N
            MDHSettings.getInstance().updateAllHelpdeskData(update);
        }
    }
}
