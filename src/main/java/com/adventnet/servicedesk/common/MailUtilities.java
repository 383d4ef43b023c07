package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3SSLStore;
import org.eclipse.angus.mail.pop3.POP3Store;
import org.json.JSONObject;

/**
 * Process-wide holder for the mail connectivity helpers; getInstance hands out one shared object
 * per JVM.
 */
public class MailUtilities {
    private static MailUtilities mailutilities = null;
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    private GraphUtil graphUtil = GraphUtil.getInstance();
    private static final List<String> OUTGOINGTABLENAMES = Arrays.asList(
            new String[]{"OutgoingMailServer", "OutgoingMailAliases", "SMTPAuthLoginInfo", "PasswordInfo"});
    public static final String JAVA_MAIL = "javamail";
    public static final String EWS_MAIL = "ews";
    public static final String GRAPH_MAIL = "graph";

    public static MailUtilities getInstance() {
        // Built lazily on first call. Under an MSP license the registered "MAIL_UTIL" class is
        // tried first; if that lookup throws or yields null, the plain MailUtilities is used
        // instead.
        if (mailutilities == null) {
            if (ServiceDeskUtil.isMSPLicense()) {
                try {
                    ServiceDeskUtil.getInstance();

                    mailutilities = ((MailUtilities) ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", null));
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while getting instance of MailUtilities for MSP.", ex);
                }
            }
            if (mailutilities == null) {
                mailutilities = new MailUtilities();
            }
        }
        return mailutilities;
    }

    public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailOption) throws Exception {
        String msg = null;

        String pendingMailCount = null;

        SDResourceBundle bnd = new SDResourceBundle(request);

        JSONObject connectivityJson = new JSONObject();

        // Passing true means the store and folder are already closed when the map comes back, so
        // only the recorded results and counts are read from it here.
        FetcherConnectionMap connectionMap = getIncomingConnectionMap(true, mailOption);

        long conRes = connectionMap.getConnectionResult();
        // A result of 1 is the only success value; every other value is an error code mapped to a
        // message below.
        if (conRes == 1L) {
            pendingMailCount = String.valueOf(connectionMap.getPendingCount());

            request.setAttribute("tryConnection", "Connection Successful.");

            msg = bnd.getString("sdp.admin.email.saveandcheck.success");
        } else {
            // Negative codes come from the JavaMail path in connectIncomingJavaMail; the 3xx and
            // 4xx codes are handled here as well. Any code not listed falls to the generic
            // unknown-failure text.
            switch ((int) conRes) {
                case -40:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.cannotreadmailbox");
                    break;
                case -37:
                    msg = bnd.getString("email.proxy.failure.configuration");
                    break;
                case -36:
                    msg = bnd.getString("email.proxy.failure.authentication");
                    break;
                case -35:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
                    break;
                case -33:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.popsmailbox");
                    break;
                case -32:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
                    break;
                case -31:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
                    break;
                case -30:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
                    break;
                case -20:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
                    break;
                case -10:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.settings");
                    break;
                case 301:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
                    break;
                case 302:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
                    break;
                case 303:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
                    break;
                case 304:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.connectivity");
                    break;
                case 305:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
                    break;
                case 306:
                    msg = bnd.getString("email.proxy.failure.authentication");
                    break;
                case 307:
                    msg = bnd.getString("email.proxy.failure.configuration");
                    break;
                case 400:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
                    break;
                case 401:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("mail.graph.error.unauthorized")});
                    break;
                case 403:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("mail.graph.error.forbidden")});
                    break;
                case 404:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("mail.graph.error.noresource")});
                    break;
                case 405:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("mail.graph.error.invalidmethod")});
                    break;
                case 410:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("mail.graph.error.missing")});
                    break;
                case 413:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("mail.graph.error.maxlimit")});
                    break;
                case 429:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("mail.graph.error.throttled")});
                    break;
                case 430:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("admin.testmail.incoming.37")});
                    break;
                case 431:
                    msg = bnd.getString("admin.email.saveandcheck.failure",
                            new String[]{bnd.getString("admin.testmail.incoming.36")});
                    break;
                default:
                    msg = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown") + "\n\n" +
                            bnd.getString("sdp.error");
                    break;
            }


            // On failure the count shown is "-" rather than 0, so an empty mailbox can be told
            // apart from an unreachable one.
            pendingMailCount = "-";
        }

        request.setAttribute("pendingMailCount", pendingMailCount);
        // The common properties must hold ERRORFOLDERENABLED as a Boolean; if it is missing, the
        // unboxing below throws.
        Boolean errorFolderOption = (Boolean) connectionMap.getCommonMailProperties().get("ERRORFOLDERENABLED");

        boolean isSuccess = (conRes == 1L);

        if (errorFolderOption.booleanValue()) {
            Long errRes = connectionMap.getErrorConnectionResult();
            // A null result means the error folder was never checked, so the overall outcome and
            // message stay as they are.
            if (errRes != null) {
                String errorMessage = null;

                if (errRes.longValue() == 1L) {

                    String errorMailsCount = String.valueOf(connectionMap.getErrorMailsCount());
                    request.setAttribute("errorMailsCount", errorMailsCount);

                    errorMessage = getErrorFolderExceptionMessage((int) errRes.longValue());
                } else {
                    errorMessage = bnd.getString("mail.error.folder.connectivity", new String[]{getErrorFolderExceptionMessage(
                            Integer.valueOf((int) errRes.longValue()))
                    });
                }
                // Overall success needs both the main mailbox and the error folder to connect; for
                // example 1 and 52 reports failure.
                isSuccess = (isSuccess && errRes.longValue() == 1L);

                msg = msg + "\n" + errorMessage;
            }
        }

        connectivityJson.put("type", (isSuccess) ? "success" : "failure");
        connectivityJson.put("message", msg);

        return connectivityJson;
    }

    /**
     * Maps an error-folder result code to user text. Null and any unlisted code both get the
     * failure.54 text. If the bundle cannot be built, a fixed English message is returned instead
     * of throwing.
     */
    public String getErrorFolderExceptionMessage(Integer errorCode) {
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

            if (errorCode == null) {

                return bnd.getString("mail.error.folder.failure.54");
            }
            switch (errorCode.intValue()) {

                case 1:
                    return bnd.getString("mail.error.folder.success.1");

                case 50:
                    return bnd.getString("mail.error.folder.failure.50");

                case 51:
                    return bnd.getString("mail.error.folder.failure.51");

                case 52:
                    return bnd.getString("mail.error.folder.failure.52");

                case 53:
                    return bnd.getString("mail.error.folder.failure.53");

                case 54:
                    return bnd.getString("mail.error.folder.failure.54");
            }

            return bnd.getString("mail.error.folder.failure.54");
        } catch (Exception ex) {

            logger.log(Level.SEVERE, "Exception while getting error folder exception message.", ex);

            return "Unknown error occurred. Please refer logs";
        }
    }


    /**
     * Opens a JavaMail store for the configured incoming server and records the outcome in the
     * returned map. Result codes: 1 means connected with the folder open; -10 means settings could
     * not be read; -31 means authentication failed; -33 means a certificate path (PKIX) failure;
     * -32 means an unknown host; -35 (or a proxy-specific code) means connection refused; -30
     * means any other store error; -40 means connected but the folder could not be opened.
     */
    private FetcherConnectionMap connectIncomingJavaMail(boolean closeResource, DataObject incoming) {
        Folder folder = null;
        Object o = null;


        FetcherConnectionMap connMap = new FetcherConnectionMap("javamail");
        long conRes = 0L;
        String host = null;
        String username = null;
        String password = null;


        String mailbox = null;
        String protocol = null;

        String tls = "false";
        Long proxyId = null;
        int port = 0;
        HashMap<String, Object> commonMap;


        MailAuthType authType;


        try {
            if (!incoming.containsTable("IncomingMailServer")) {
                // Thrown on purpose so that a missing server row ends in the same -10 result as
                // any other lookup failure below.
                throw new NullPointerException("Mail server is empty");
            }

            commonMap = getCommonMailProperties();
            connMap.setCommonMailProperties(commonMap);

            Row incomingRow = incoming.getRow("IncomingMailServer");

            Long authTypeId = incomingRow.getLong("AUTHTYPEID");
            authType = MailAuthType.fromId(authTypeId);
            connMap.setAuthType(authType);

            host = incomingRow.getString("HOSTNAME");
            username = incomingRow.getString("USERNAME");

            mailbox = (String) commonMap.get("mailbox");

            Long portid = incomingRow.getLong("PORTID");
            proxyId = incomingRow.getLong("PROXYID");

            Criteria ct = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portid, 0);

            Row mailPortDetails = getMailPortDetails().getRow("MailPortDetails", ct);

            protocol = mailPortDetails.getString("EMAILTYPE");
            port = mailPortDetails.getLong("PORT").intValue();
            tls = mailPortDetails.getBoolean("TLSENABLED").toString();



            // For OAuth the access token is passed as the password. Any other auth type leaves the
            // password null.
            if (authType.equals(MailAuthType.BASIC)) {

                password = incomingRow.getString("USERPWD");

            } else if (authType.equals(MailAuthType.OAUTH)) {


                password = OauthMailUtil.getInstance().getAccessTokenValue(
                        incomingRow.getLong("OAUTHCREDENTIALID"), true, "javamail");
            }


        } catch (Exception etn) {

            logger.log(Level.SEVERE, "Error in getting mail fetching information.", etn);
            conRes = -10L;
            connMap.setConnectionResult(conRes);

            return connMap;
        }

        logger.log(Level.INFO, "port: {0}, protocol: {1}, tlsenabled: {2}", new Object[]{Integer.valueOf(port), protocol, tls});

        logger.log(Level.FINE, "host : {0}", host);


        Properties props = new Properties();
        String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

        // The SSL protocols get an explicit SSL socket factory with fallback disabled, so a failed
        // TLS handshake raises an error instead of retrying in plain text. Plain pop3 and imap get
        // no socket settings here.
        if (protocol.equalsIgnoreCase("pop3s")) {
            props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);


            props.setProperty("mail.pop3.socketFactory.fallback", "false");


            props.setProperty("mail.pop3.socketFactory.port", (new Integer(port)).toString());


            props.setProperty("mail.pop3.port", (new Integer(port)).toString());

        }


        else if (protocol.equalsIgnoreCase("imaps")) {

            props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);


            props.setProperty("mail.imap.socketFactory.fallback", "false");


            props.setProperty("mail.imap.socketFactory.port", (new Integer(port)).toString());


            props.setProperty("mail.imap.port", (new Integer(port)).toString());



            if (tls.equalsIgnoreCase("true")) {


                props.setProperty("mail.imap.starttls.enable", "true");

            } else {
                props.setProperty("mail.imap.starttls.enable", "false");

            }



            if (authType.equals(MailAuthType.OAUTH)) {

                props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
            }
        }



        try {

            // A trust store failure is only logged; the connection then goes ahead with the
            // factory settings already in props.
            String customTrustStoreModule = getCustomTrustStoreModuleName("incoming", "javamail", authType);



            if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule)) {

                // Every protocol other than pop3s gets the imaps key here.
                String defaultSocketFactoryProp = protocol.equalsIgnoreCase("pop3s") ? "mail.pop3s.socketFactory" : "mail.imaps.socketFactory";


                props.put(defaultSocketFactoryProp, MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Adding socketFactory for CustomTrustStore Failed for javamail.", e);

        }





        // Proxy settings are applied only when the server row names a proxy, proxy details exist,
        // and both host and port are non-empty. Credentials are added only with a non-empty
        // username. Keys follow the lowercased protocol, for example "mail.imaps.proxy.host".
        if (proxyId != null) {
            HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
            if (proxyDetails != null) {

                String proxyHostProp = "mail." + protocol.toLowerCase() + ".proxy.host";
                String proxyPortProp = "mail." + protocol.toLowerCase() + ".proxy.port";
                String proxyUserProp = "mail." + protocol.toLowerCase() + ".proxy.user";
                String proxyPassProp = "mail." + protocol.toLowerCase() + ".proxy.password";

                String proxyHost = proxyDetails.get("proxyHost");
                String proxyPort = proxyDetails.get("proxyPort");
                String proxyUsername = proxyDetails.get("proxyUsername");
                String proxyPassword = proxyDetails.get("proxyPassword");
                if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
                    props.setProperty(proxyHostProp, proxyHost);
                    props.setProperty(proxyPortProp, proxyPort);
                    if (!"".equals(proxyUsername)) {
                        props.setProperty(proxyUserProp, proxyUsername);
                        props.setProperty(proxyPassProp, proxyPassword);
                    }
                    logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from JAVAMAIL through the proxy server");
                }
            }
        }
        try {
            // The extra properties are added last, after the proxy and socket settings. If this
            // throws, the connection still proceeds.
            checkAndAddMailProperties(protocol, props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting additional mail properties.  Hence not setting any additional mail properties.", e);
        }


        Session session = Session.getInstance(props, null);

        try {
            // The common properties must hold maildebug as a Boolean; if it is missing, the
            // unboxing throws.
            Boolean isDebuggerEnabled = (Boolean) commonMap.get("maildebug");

            session.setDebug(isDebuggerEnabled.booleanValue());

            URLName url = new URLName(protocol, host, port, "", username, password);

            // The protocol must be one of pop3s, imaps, pop3 or imap; with any other value no
            // store is created.
            if (protocol.equalsIgnoreCase("pop3s")) {

                o = new POP3SSLStore(session, url);
            } else if (protocol.equalsIgnoreCase("imaps")) {

                o = new IMAPSSLStore(session, url);
            } else if (protocol.equalsIgnoreCase("pop3")) {


                o = new POP3Store(session, url);
            } else if (protocol.equalsIgnoreCase("imap")) {


                o = new IMAPStore(session, url);
            }

            logger.log(Level.INFO, "Obtained mail store from session.");

            ((Store) o).connect(host, port, username, password);

            connMap.setStoreObject((Store) o);
        } catch (AuthenticationFailedException afe) {
            logger.log(Level.SEVERE, "Check if the username and password are correct", afe);

            closeResources(folder, (Store) o);

            conRes = -31L;
            connMap.setConnectionResult(conRes);

            return connMap;
        } catch (MessagingException mexcep) {

            closeResources(folder, (Store) o);


            logger.log(Level.SEVERE, "Exception when connecting to store.", mexcep);

            conRes = -30L;

            // A certificate path failure is reported as -33 and returned at once, ahead of the
            // host and connect checks.
            if (mexcep.toString().contains("PKIX")) {
                conRes = -33L;
                connMap.setConnectionResult(conRes);

                return connMap;
            }
            if (mexcep.getCause() instanceof UnknownHostException) {
                conRes = -32L;
            }
            if (mexcep.getCause() instanceof ConnectException) {
                conRes = -35L;
                // Behind a proxy, a refused connection is mapped to a proxy-specific code instead
                // of -35.
                if (proxyId != null) {
                    conRes = getErrorIdForProxyException(mexcep, "javamail").intValue();
                }
            }

            connMap.setConnectionResult(conRes);

            return connMap;
        }


        try {
            folder = ((Store) o).getFolder(mailbox);
            // 2 is Folder.READ_WRITE.
            folder.open(2);

            Long pendingCount = Long.valueOf(folder.getMessageCount());

            conRes = 1L;
            connMap.setDefaultFolder(folder);

            connMap.setPendingCount(pendingCount);
        } catch (MessagingException folderExcep) {

            logger.log(Level.SEVERE, "Exception when trying to open folder and get pending mail count.", folderExcep);

            // The store stays connected and is still recorded, so the error-folder check below
            // runs even when the default folder failed.
            conRes = -40L;
        }

        // Runs before the result is stored and whether or not the default folder opened.
        checkErrorFolderConnectivity(o, connMap);


        connMap.setConnectionResult(conRes);
        connMap.setSessionObject(session);
        // IMAPSSLStore extends IMAPStore, so this is true for both imap and imaps.
        connMap.setIsImapConnection(o instanceof IMAPStore);
        // After a failed open this is either null or a folder that was never opened.
        connMap.setDefaultFolder(folder);

        // When closing, the map still holds the now-closed store and folder; callers should read
        // only the results and counts from it.
        if (closeResource) {
            closeResources(folder, (Store) o);
        }

        return connMap;
    }
}
