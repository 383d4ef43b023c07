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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import okhttp3.Request;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.microsoft.graph.core.ClientException;
import java.net.URI;
import java.util.EnumSet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Collections;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.microsoft.graph.http.GraphServiceException;
import java.net.URISyntaxException;
import javax.servlet.http.HttpServletResponse;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import org.json.JSONArray;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import java.net.MalformedURLException;
import java.net.URL;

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

    // Result codes: 1 success, 50 no folder name, 51 no folder found, 52 several folders found,
    // 53 folder could not be opened, 54 exception while checking
    private void checkErrorFolderConnectivity(Object object, FetcherConnectionMap connMap) {
        // Returns without storing a result code when there is no connection object or map, so the
        // previous result stays in place.
        if (object == null || connMap == null){
            return;
        }
        HashMap<String, Object> commonMap;
        try {
            commonMap = connMap.getCommonMailProperties();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get commonMailProperties and so failed to check error folder connectivity", ex);
            // 54 is stored here too, so a caller reads the same code whether the properties could
            // not be read or the check itself threw.
            connMap.setErrorConnectionResult(54L);
            return;
        }
        if ((Boolean) commonMap.get("ERRORFOLDERENABLED")) {
            // 0 means "not decided yet". A name lookup sets 51 or 52 to skip opening the folder.
            // Only a single match leaves 0, so the identifier is opened and counted below.
            long errRes = 0;
            try {
                String folderName = (String) commonMap.get("ERRORFOLDERNAME");
                String folderId = (String) commonMap.get("ERRORFOLDERIDENTIFIER");
                if (!isNullOrEmptyString(folderName)) {
                    if (object instanceof Store) {
                        Store store = (Store) object;
                        // A stored identifier is used directly. The name search runs only when
                        // none is stored, and a single match is saved so later checks can skip the
                        // listing.
                        if (isNullOrEmptyString(folderId)) {
                            ArrayList<Folder> errorFolders = new ArrayList<>();
                            // The "*" pattern lists folders at every level below the default
                            // folder. Because names are compared case-insensitively, "Errors"
                            // under two different parents counts as two matches and gives 52.
                            for (Folder f : store.getDefaultFolder().list("*")) {
                                if (folderName.equalsIgnoreCase(f.getName())) {
                                    errorFolders.add(f);
                                }
                            }
                            if (errorFolders.isEmpty()) {
                                errRes = 51L;
                            } else if (errorFolders.size() > 1) {
                                errRes = 52L;
                            } else {
                                // The full name is the identifier that store.getFolder takes back
                                // below.
                                folderId = errorFolders.get(0).getFullName();
                                updateFolderIdentifier(folderId);
                            }
                        }
                        if (errRes == 0) {
                            try {
                                // The folder is not opened here. A name that no longer exists
                                // fails on getMessageCount with a MessagingException and is
                                // reported as 53.
                                Folder errorFolder = store.getFolder(folderId);
                                Long errorMailsCount = (long) errorFolder.getMessageCount();
                                errRes = 1L;
                                connMap.setErrorFolder(errorFolder);
                                connMap.setErrorMailsCount(errorMailsCount);
                            } catch (MessagingException me) {
                                logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count. Folder ID : {0}", folderId);
                                logger.log(Level.SEVERE, "Exception trace - ", me);
                                errRes = 53L;
                            }
                        }
                    }
                    else if (object instanceof ExchangeService) {
                        ExchangeService service = (ExchangeService) object;
                        if (isNullOrEmptyString(folderId)) {
                            ArrayList<microsoft.exchange.webservices.data.core.service.folder.Folder> errorFolders = new ArrayList<>();
                            // Only the first page of at most 10 matches is read. Two matches
                            // already give 52, so the cap does not change the outcome.
                            FolderView fv = new FolderView(10);
                            // Asks only for the id and display name, which are all the loop below
                            // reads.
                            PropertySet ps = new PropertySet(BasePropertySet.IdOnly);
                            ps.add(FolderSchema.DisplayName);
                            fv.setPropertySet(ps);
                            fv.setTraversal(FolderTraversal.Deep);
                            // The server filter is an exact match; the loop repeats the check
                            // case-insensitively before counting.
                            SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
                            FindFoldersResults ffr = service.findFolders(WellKnownFolderName.Root, sf, fv);
                            for (microsoft.exchange.webservices.data.core.service.folder.Folder f : ffr.getFolders()) {
                                if (folderName.equalsIgnoreCase(f.getDisplayName())) {
                                    errorFolders.add(f);
                                }
                            }
                            if (errorFolders.isEmpty()) {
                                errRes = 51L;
                            } else if (errorFolders.size() > 1) {
                                errRes = 52L;
                            } else {
                                // The unique id is saved and later bound through new
                                // FolderId(...).
                                folderId = errorFolders.get(0).getId().getUniqueId();
                                updateFolderIdentifier(folderId);
                            }
                        }
                        if (errRes == 0) {
                            try {
                                microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, new FolderId(folderId));
                                Long errorMailsCount = (long) errorFolder.getTotalCount();
                                errRes = 1L;
                                connMap.setErrorFolder(errorFolder);
                                connMap.setErrorMailsCount(errorMailsCount);
                            } catch (Exception me) {
                                logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                errRes = 53L;
                            }
                        }
                    }
                    else if (object instanceof GraphServiceClient) {
                        GraphServiceClient<Request> graphServiceClient = (GraphServiceClient<Request>) object;
                        List<MailFolder> errorFolders = new ArrayList<>();
                        List<String> innerChildFoldersList = new LinkedList<>(); // ids of child folders whose own children are still to be searched
                        if (isNullOrEmptyString(folderId)) {
                            // The first request returns up to 25 top-level folders per page, each
                            // with its direct children expanded. Deeper levels are fetched through
                            // the queue below.
                            MailFolderCollectionPage mailFoldersPage = 
                                    graphServiceClient.me().mailFolders().buildRequest().top(25).expand("childFolders").get();
                            if (mailFoldersPage != null) {
                                List<MailFolder> mailFoldersList = mailFoldersPage.getCurrentPage();
                                while (mailFoldersList != null){
                                    for (MailFolder mailFolder : mailFoldersList) {
                                        searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, false);
                                    }
                                    // Pages are followed until no next page exists or a page
                                    // request returns null.
                                    if(mailFoldersPage.getNextPage() != null){
                                        mailFoldersPage = mailFoldersPage.getNextPage().buildRequest().get();
                                        if(mailFoldersPage != null){
                                            mailFoldersList = mailFoldersPage.getCurrentPage();
                                        }
                                        else{
                                            mailFoldersList = null;
                                        }
                                    }
                                    else{
                                        mailFoldersList = null;
                                    }
                                }
                            }
                            // The queue is worked oldest first. Each fetched folder can add its
                            // own children with subfolders, so the search goes one level deeper
                            // per round until the queue is empty.
                            while (innerChildFoldersList.size() > 0) {
                                MailFolder mailFolder = graphServiceClient.me().mailFolders(innerChildFoldersList.remove(0)).buildRequest().expand("childFolders").get();
                                // The fetched folder is passed with ignoreCurrentFolder set
                                // because it was already compared when it appeared as a child of
                                // its parent. Comparing it again would count it twice and give 52.
                                searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, true);
                            }
                            if (errorFolders.isEmpty()) {
                                errRes = 51L;
                            } else if (errorFolders.size() > 1) {
                                errRes = 52L;
                            } else {
                                // The count comes from the listing already fetched, and errRes
                                // becomes 1, so the single-folder request below is skipped.
                                MailFolder errorFolder = errorFolders.get(0);
                                updateFolderIdentifier(errorFolder.id);
                                errRes = 1L;
                                connMap.setErrorFolder(errorFolder);
                                connMap.setErrorMailsCount(errorFolder.totalItemCount.longValue());
                            }
                        }
                        if(errRes == 0){
                            try {
                                MailFolder mailFolder = graphServiceClient.me().mailFolders(folderId).buildRequest().get();
                                // A missing totalItemCount fails when unboxed and ends as 53.
                                long errorMailsCount = mailFolder.totalItemCount;
                                errRes = 1L;
                                connMap.setErrorFolder(mailFolder);
                                connMap.setErrorMailsCount(errorMailsCount);
                            }
                            catch (Exception me) {
                                logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                errRes = 53L;
                            }
                        }
                    }
                } else {
                    errRes = 50L;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to check error folder connectivity.", ex);
                errRes = 54L;
            }
            connMap.setErrorConnectionResult(errRes);
        }
    }
    
    /**
     * Matches the folder itself unless told not to, then its expanded children. Children that
     * report subfolders are queued by id for a later fetch.
     */
    private void searchFolderForName(MailFolder mailFolder, String folderName, List<MailFolder> errorFolders, List<String> innerChildFoldersList, boolean ignoreCurrentFolder){
        if(mailFolder != null){
            if(!ignoreCurrentFolder && folderName.equalsIgnoreCase(mailFolder.displayName)) {
                errorFolders.add(mailFolder);
            }
            // Only the page of children returned with the folder is read.
            List<MailFolder> childFolders = mailFolder.childFolders == null ? null : mailFolder.childFolders.getCurrentPage();
            if(childFolders == null){
                return;
            }
            for (MailFolder childFolder : childFolders) {
               if (folderName.equalsIgnoreCase(childFolder.displayName)) {
                   errorFolders.add(childFolder);
               }
               if (childFolder.childFolderCount > 0){
                   innerChildFoldersList.add(childFolder.id);
               }
            }
        }
    }
    /**
     * Saves the identifier in the CommonMailProperties row the properties were read from. Failures
     * are only logged, so the connectivity check goes on with the identifier it just found. An empty
     * table leaves nothing saved.
     */
    private void updateFolderIdentifier(String folderId) {
        try {
            if (!isNullOrEmptyString(folderId)) {
                DataObject commonDO = DataAccessUtil.getInstance().get("CommonMailProperties", isESMOperation() ? applyNullCriteria("CommonMailProperties") : applyNotNullCriteria("CommonMailProperties"));
                if (!commonDO.isEmpty()) {
                    Row r = commonDO.getFirstRow("CommonMailProperties");
                    r.set("ERROR_FOLDER_IDENTIFIER", folderId);
                    commonDO.updateRow(r);
                    ResourcesUtil.getInstance().update(commonDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to update error folder identifier.", ex);
        }
    }

    // get the additional mail properties for the protocol and add them to the properties object
    public void checkAndAddMailProperties(String protocol,Properties props) throws Exception {
        // Rows lacking a name or a value are skipped. A name given twice ends with the last row's
        // value.
        Iterator iter = getAdditionalMailProperties(protocol);
        if (iter != null) {
            while (iter.hasNext()) {
                Row tempRow = (Row) iter.next();
                String propName = (String) tempRow.get("PROPNAME");
                String propValue = (String) tempRow.get("PROPVALUE");
                if (propName != null && propValue != null) {
                    logger.log(Level.INFO, "Property to be added : {0}, value : {1}", new String[]{propName, propValue});
                    props.setProperty(propName, propValue);
                }
            }
        }
    }

    public void closeResources(Folder folder, Store store) {
        try {
            logger.log(Level.INFO, "Before closing folder in closeResources");
            // close(true) expunges messages marked deleted. The folder is closed before the store
            // because a folder cannot outlive its store's connection.
            if (folder != null &&  folder.isOpen()) {
                logger.log(Level.INFO, "folder is open so closing...");
                folder.close(true);
            }
            logger.log(Level.INFO, "before closing store");
            if (store != null) {
                if ((store.isConnected())) {
                    logger.log(Level.INFO, "store is connected so closing...");
                    store.close();
                }
            }
        } catch (Exception xcep) {
            logger.log(Level.SEVERE, "Exception when closing folder/store", xcep);
        }
    }

    public void closeResources(FetcherConnectionMap connMap) {
        // Only the "javamail" type holds Jakarta Mail folders, so the casts below hold for it. The
        // error folder is passed without a store so the store stays connected until the default
        // folder is closed last.
        if (connMap != null && "javamail".equals(connMap.getMailServer())) {
            closeResources((Folder) connMap.getErrorFolder(), null);
            closeResources((Folder) connMap.getDefaultFolder(), connMap.getStoreObject());
        }
    }

    public boolean isSMTPAuthRequired(Long accountId) throws Exception {
        return isSMTPAuthRequired(accountId, null);
    }

    public boolean isSMTPAuthRequired(Long accountId, Long helpdeskID) throws Exception {
        String data = "false";
        DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        // The cached global config is narrowed to the rows of the current mode before the lookup.
        globalDO = globalDO.getDataObject("GlobalConfig", isESMOperation() ? applyNullCriteria("GlobalConfig") : applyNotNullCriteria("GlobalConfig"));

        String gconParameter = "REQUIRE_AUTHENTICATION";
        // Under an MSP license a nonzero account gets its own key. Account 5 reads
        // "REQUIRE_AUTHENTICATIONFOR_ACC_5"; null or 0 reads "REQUIRE_AUTHENTICATION".
        if(ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)){
            gconParameter += "FOR_ACC_"+accountId;
        }
        Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SMTPOutgoingMail",0);
        Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),gconParameter,0);
        ct1 = ct1.and(ct2);
        if(helpdeskID != null){
        	ct1 = ct1.and(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskID,0);
        }
        // No matching row leaves "false". Boolean.parseBoolean is true only for "true" in any
        // case.
        Object obj = globalDO.getValue("GlobalConfig","PARAMVALUE",ct1);
        if(obj!= null){
            data = obj.toString();
        }
        logger.log(Level.INFO, " Is SMTP Authentication Required : {0}",data);
        return Boolean.parseBoolean(data);
    }

    public void setSMTPAuthentication(boolean isRequired) throws Exception{
        setSMTPAuthentication(isRequired, null);
    }
    
    public void setSMTPAuthentication(boolean isRequired, Long accountId) throws Exception{
        try{
            String gconCategory ="SMTPOutgoingMail";
            String gconParameter = "REQUIRE_AUTHENTICATION";
            // Builds the same key as isSMTPAuthRequired so the value written here is the one read
            // there.
            if(ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)){
                gconParameter += "FOR_ACC_"+accountId;
            }
            String data = isRequired +"";
            String table = "GlobalConfig";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            sq.addSelectColumn(Column.getColumn(table, "*"));
            Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),gconCategory,0);
            Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),gconParameter,0);
            ct1 = ct1.and(ct2);
            ct1 = ct1.and(isESMOperation() ? applyNullCriteria("GlobalConfig") : applyNotNullCriteria("GlobalConfig"));
            sq.setCriteria(ct1);
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            // Adds the row when it is missing, otherwise updates the first match.
            if(dObject.isEmpty()){
                Row row = new Row(table);
                row.set("CATEGORY", gconCategory);
                row.set("PARAMETER", gconParameter);
                row.set("PARAMVALUE", data);
                dObject.addRow(row);
                ResourcesUtil.getInstance().add(dObject);
            }
            else{
                Row row = dObject.getFirstRow(table);
                row.set("PARAMVALUE",data);
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured while setting SMTPAuthentication", e);
            // The exception is logged and then passed on to the caller.
            throw(e);
        }
      }

    public DataObject getIncomingMailServerDetails() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("IncomingMailServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
        // An empty result is still a non-null DataObject and is cached, so the table is not read
        // again on each call.
        if(mailDO == null){
             mailDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
             CacheUtil.addToCache("INCOMING_MAIL_SERVER",mailDO, tableNames);
        }
        return mailDO;
    }

    public DataObject getIncomingEWSServerDetails() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("IncomingEWSServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_EWS_SERVER");
        if(mailDO == null){
             mailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
             CacheUtil.addToCache("INCOMING_EWS_SERVER",mailDO, tableNames);
        }
        return mailDO;
    }

    public DataObject getMailPortDetails() throws Exception {
        List<String> tableNames = Arrays.asList(new String[] { "MailPortDetails" });
        DataObject portDO = (DataObject) getFromCache("MAIL_PORT_DETAILS", tableNames);
        if (portDO == null) {
            portDO = DataAccessUtil.getInstance().get("MailPortDetails", (Criteria) null);
            // Narrowed to the current mode before caching, so the cached object holds only those
            // rows.
            portDO = portDO.getDataObject("MailPortDetails", isESMOperation() ? applyNullCriteria("MailPortDetails") : applyNotNullCriteria("MailPortDetails"));
            addToCache("MAIL_PORT_DETAILS", portDO, tableNames);
        }
        return portDO;
    }
    
    public JSONObject getMailPortDetailsJson(Long accountId) {
        List<String> tableNames = Arrays.asList(new String[] { "MailPortDetails" });
        String cacheKey = "MAIL_PORT_DETAILS_JSON";
        // Under an MSP license each account gets its own entry, and 0 is folded into null. Account
        // 7 uses "MAIL_PORT_DETAILS_JSON_7"; 0 or null uses "MAIL_PORT_DETAILS_JSON_null".
        if(ServiceDeskUtil.isMSPLicense() && accountId != null){
            accountId = accountId.equals(0L) ? null : accountId;
            cacheKey = cacheKey+"_"+accountId;
        }
        JSONObject mailPortDetailsJson = (JSONObject) getFromCache(cacheKey, tableNames);
        if (mailPortDetailsJson == null) {
            mailPortDetailsJson = new JSONObject();
            try {
                DataObject mailPortDetailsDO = getMailPortDetails();
                if (mailPortDetailsDO != null && !mailPortDetailsDO.isEmpty()) {
                    JSONObject basicJson = new JSONObject();
                    JSONObject oauthJson = new JSONObject();
                    Criteria cri = null;
                    if(ServiceDeskUtil.isMSPLicense()){
                        // Under an MSP license only rows of that account, or rows with a null
                        // account for null or 0, are read. Otherwise every row is read.
                        cri = new Criteria(new Column("MailPortDetails","ACCOUNTID"), accountId, 0);
                    }
                    Iterator mailPortDetailsRows = mailPortDetailsDO.getRows("MailPortDetails",cri);
                    while (mailPortDetailsRows.hasNext()) {
                        Row mailPortDetailRow = (Row) mailPortDetailsRows.next();
                        JSONObject protocolDetail = new JSONObject();
                        protocolDetail.put("port", mailPortDetailRow.getLong("PORT"));
                        protocolDetail.put("tls", mailPortDetailRow.getBoolean("TLSENABLED"));
                        // Any auth type other than BASIC goes under "oauth". The result looks like
                        // {"basic":{"<EMAILTYPE>":{"port":..,"tls":..}},"oauth":{..}}, and a
                        // repeated EMAILTYPE keeps the last row.
                        if (MailAuthType.BASIC == MailAuthType.fromId(mailPortDetailRow.getLong("AUTHTYPEID"))) {
                            basicJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        } else {
                            oauthJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        }
                    }
                    mailPortDetailsJson.put("basic", basicJson);
                    mailPortDetailsJson.put("oauth", oauthJson);
                }
                // An empty JSON object is cached when there are no rows. After an exception the
                // object built so far is returned but not cached.
                addToCache(cacheKey, mailPortDetailsJson, tableNames);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting mail port details as JSON.", ex);
            }
        }
        return mailPortDetailsJson;
    }

    public DataObject getOutgoingJavaMailServer() throws Exception {
        // The entry is tied to all four tables the query reads.
        DataObject mailDO = (DataObject) getFromCache("OUTGOING_MAIL_SERVER", OUTGOINGTABLENAMES);
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get(getOutgoingJavaMailServerQuery());
            addToCache("OUTGOING_MAIL_SERVER", mailDO, OUTGOINGTABLENAMES);
        }
        return mailDO;
    }

    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SENDERNAME"));
        sq.addSelectColumn(Column.getColumn("SMTPAuthLoginInfo", "*"));
        sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        // Each alias yields its own row for the server.
        Join join1 = new Join("OutgoingMailServer", "OutgoingMailAliases", new String[] { "SERVERID" }, new String[] { "SERVERID" }, 1);
        sq.addJoin(join1);
        Join join2 = new Join("OutgoingMailServer", "SMTPAuthLoginInfo", new String[] { "SERVERID" }, new String[] { "SERVERID" }, 1);
        sq.addJoin(join2);
        // PasswordInfo is reached through SMTPAuthLoginInfo, so this join must come after join2.
        Join join3 = new Join("SMTPAuthLoginInfo", "PasswordInfo", new String[] { "PASSWORDID" }, new String[] { "PASSWORDID" }, 1);
        sq.addJoin(join3);
        Criteria portalOrEsmCriteria = isESMOperation() ? applyNullCriteria("OutgoingMailServer") : applyNotNullCriteria("OutgoingMailServer");
        sq.setCriteria(portalOrEsmCriteria);
        return sq;
    }

	public DataObject getOutgoingEWSMailServer() throws Exception{
		SelectQuery sql = null;
		DataObject mailDO = null;
		List<String> tableNames = Arrays.asList("OutgoingEWSServer");
		// The entry is tied to OutgoingEWSServer, so it is looked up and stored against that
		// table.
		mailDO = (DataObject) getFromCache("OUTGOING_EWS_SERVER", tableNames);
		if(mailDO == null){
			sql = getOutgoingEWSMailServerQuery();
			mailDO = DataAccessUtil.getInstance().get(sql);
			addToCache("OUTGOING_EWS_SERVER",mailDO, tableNames);
		}
		return mailDO;
	}

	protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {
		SelectQuery sql = null;
		sql = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
		sql.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
		// ESM operations use the null criteria and all others use the not-null criteria, so each
		// reads its own rows.
		Criteria cri = isESMOperation() ? applyNullCriteria("OutgoingEWSServer") : applyNotNullCriteria("OutgoingEWSServer");
		sql.setCriteria(cri);
		return sql;
	}

public DataObject getOutgoingMailAliases() throws Exception {
		DataObject dobj = getEnabledOutgoingJavaMailServer();
		// A null criteria keeps every alias row of the enabled server.
		return dobj.getDataObject("OutgoingMailAliases", null);
	}

	private static Integer syncInt = new Integer(1);
	public String getIncomingMailAliases() throws Exception {
		String selectedServer = getSelectedIncomingServer();
		String mailaliases=null;
		if("javamail".equalsIgnoreCase(selectedServer)){
			// This cache is keyed without the ESM prefix, unlike getFromCache.
			DataObject dobj = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_ALIASES");
			if(dobj==null)
			{	
				dobj = DataAccessUtil.getInstance().get(Arrays.asList("IncomingMailServer", "IncomingMailAliases"), getIsEnabledCriteria("IncomingMailServer"));
				CacheUtil.addToCache("INCOMING_MAIL_ALIASES",dobj, Arrays.asList("IncomingMailServer", "IncomingMailAliases"));
			}
			if((dobj != null) && !dobj.isEmpty()){
				Iterator rowIterator = dobj.getRows("IncomingMailAliases");
				StringBuilder sb = new StringBuilder();
				while(rowIterator.hasNext()){
					Row row = (Row) rowIterator.next();
					sb.append(",").append(row.getString("EMAILID")); //No I18N
				}
				mailaliases=sb.substring(1).toLowerCase();
			}
		}
		else if("ews".equalsIgnoreCase(selectedServer)){
			DataObject dobj = getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", getIsEnabledCriteria("IncomingEWSServer"));
			if((dobj != null) && !dobj.isEmpty()){
				mailaliases = ((String)dobj.getFirstValue("IncomingEWSServer", "EMAILID")).toLowerCase();
			}
		}
		else if("graph".equalsIgnoreCase(selectedServer)){
			Row graphRow = getGraphServerRow(true);					
			// The Graph address is trimmed and returned at once. The other branches only
			// lowercase.
			return graphRow==null? null: graphRow.getString("EMAILID").toLowerCase().trim();
		}

		return mailaliases;
	}

	////////////////// Common Mail Properties Started Here ////////////////////////

/**
	 * This function fetches the common mail properties
	 * @return {HashMap}
	 * @throws {Exception}
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String,Object> getCommonMailProperties()throws Exception
	{
		boolean esmOperation = isESMOperation();
		List <String> 				tableNames 				= 		Arrays.asList("CommonMailProperties"); 
		HashMap<String,Object> 		propsMap 				= 		(HashMap<String, Object>)this.getFromCache("COMMONMAILPROPERTIES",tableNames);

		if(propsMap == null)
		{
			propsMap 		= 		new HashMap<String, Object>();
			// This uses the same ESM and non-ESM split as the cache key, so a cached map always
			// matches the rows it was built from.
			Criteria cri 	= 		esmOperation ? applyNullCriteria("CommonMailProperties") : applyNotNullCriteria("CommonMailProperties");
			DataObject 	propsDO = 	ResourcesUtil.getInstance().get("CommonMailProperties", cri);
			// Only the first row is read, and its columns are copied under the map keys used by
			// getCommonMailProperty.
			Row row 		= 		propsDO.getRow("CommonMailProperties", (Criteria) null);
			
			propsMap.put("fetchinterval", 						row.get("MAILFETCHINTERVAL"));
			propsMap.put("mailbox", 							row.get("MAILBOX"));
			propsMap.put("disablenewrequest", 					row.get("DISABLENEWREQUEST"));
			propsMap.put("exceptionlist", 						row.get("EXCEPTIONLIST"));
			propsMap.put("maildebug", 							row.get("MAILDEBUG"));
			propsMap.put("ERRORFOLDERENABLED", 					row.get("ERROR_FOLDER_ENABLED"));
			propsMap.put("ERRORFOLDERNAME", 					row.get("ERROR_FOLDER_NAME"));
			propsMap.put("ERRORFOLDERIDENTIFIER", 				row.get("ERROR_FOLDER_IDENTIFIER"));
			propsMap.put("ERRORMAILSTHRESHOLD", 				row.get("ERROR_MAILS_THRESHOLD"));
			propsMap.put("ERRORMAILNOTIFICATIONENABLED", 		row.get("ERROR_MAIL_NOTIFICATION_ENABLED"));

			addToCache("COMMONMAILPROPERTIES",propsMap,tableNames);
		}
		return propsMap;
	}

	/**
	 * This function fetches the value cached under {cacheName}, from the ESM common cache for ESM operations
	 * @param {String},{List}
	 * @return {Object}
	 */
	public Object getFromCache(String cacheName, List<String> tableNames) 
	{
		if(isESMOperation())
		{
			// The ESM_ prefix keeps ESM entries apart from the plain key used outside ESM.
			return ((SDPCacheRepositoryImpl)CacheManager.getCacheRepository()).getFromCommonCache("ESM_"+cacheName, tableNames, false);
		}
		else
		{
			return CacheUtil.getFromCache(cacheName);
		}

	}

	/**
	 * This function caches a value under {cacheName}, in the ESM common cache for ESM operations
	 * @param {String},{Object},{List}
	 * @return {void}
	 * @throws {Exception}
	 */
	public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception 
	{
		if(isESMOperation())
		{
			((SDPCacheRepositoryImpl)CacheManager.getCacheRepository()).addToCommonCache("ESM_"+cacheName, toBeCached, tableNames);
		}
		else
		{
			CacheUtil.addToCache(cacheName,toBeCached,tableNames);
		}
	}

	public boolean sendingUsingAlternateHost(){
		// The flag is true whenever any value is cached under this key. The table list is null.
		String alternatehost =(String) this.getFromCache("ALTERNATE_MAIL_SERVER",null);
		if(alternatehost==null){
			return false;
		}
		return true;
	}

	public void setSendingUsingAlternateHost(String alternateHost) throws Exception{	
		this.addToCache("ALTERNATE_MAIL_SERVER",alternateHost,null);
	}
	
	public Object getCommonMailProperty(String propertyKey)
	{
		if(!isNullOrEmptyString(propertyKey))
		{
			try
			{
				return getCommonMailProperties().get(propertyKey);
			}
			catch(Exception ex)
			{
				// A failed lookup returns null, which is the same result as a missing key.
				logger.log(Level.SEVERE, "Exception while getting common mail property : {0}", propertyKey);
				logger.log(Level.SEVERE, "Exception trace - ", ex);
				return null;
			}
		}
		return null;
	}
	
	public String getSelectedIncomingServer() throws Exception{
		String incomingServer=null;
		ArrayList tableNames = new ArrayList();
		tableNames.add("IncomingMailServer");
		tableNames.add("IncomingEWSServer");
		tableNames.add("GraphMailServer");
		incomingServer=(String) CacheUtil.getFromCache("SELECTED_INCOMINGSERVER",tableNames,true);
		if(incomingServer == null){
			if(!getEnabledIncomingJavaMailServer().isEmpty()){
				incomingServer = "javamail"; //No i18n
			}
			else if(!getEnabledIncomingEwsMailServer().isEmpty()){
				incomingServer = "ews"; //No i18n
			}
			else if(!getEnabledIncomingGraphMailServer().isEmpty())
			{
				incomingServer = "graph"; //No i18n
			}
			// This keeps the same precedence as outgoing: javamail, then EWS, then Graph. A null
			// result is cached too and is looked up again next time.
			CacheUtil.addToCache("SELECTED_INCOMINGSERVER",incomingServer,tableNames);
		}
		return incomingServer;
	}

	private Criteria getIsEnabledCriteria(String tableName){
		return new Criteria(Column.getColumn(tableName, "ISENABLED"), Boolean.TRUE, 0);
	}
	//To get the enabled JavaMailServer
	public DataObject getEnabledIncomingJavaMailServer() throws Exception {
		DataObject mailDO = getIncomingMailServerDetails();
		return mailDO.getDataObject("IncomingMailServer", getIsEnabledCriteria("IncomingMailServer"));
	}

	//To get the enabled ewsMailServer
	public DataObject getEnabledIncomingEwsMailServer() throws Exception {
		DataObject mailDO = getIncomingEWSServerDetails();
		return mailDO.getDataObject("IncomingEWSServer", getIsEnabledCriteria("IncomingEWSServer"));
	}
	
	//To get the enabled GraphMailServer
	public DataObject getEnabledIncomingGraphMailServer() throws Exception{
		DataObject mailDO = getIncomingGraphMailServer(false);
		return mailDO.getDataObject("GraphMailServer", getIsEnabledCriteria("GraphMailServer"));
	}

	public String getSelectedOutgoingServer() throws Exception{
		String outgoingServer=null;
		List<String> tableNames = Arrays.asList("OutgoingMailServer", "OutgoingEWSServer","GraphMailServer");
		outgoingServer=(String) getFromCache("SELECTED_OUTGOINGSERVER",tableNames);
		if(outgoingServer==null){
			// This checks containsTable instead of isEmpty because the enabled-server lookup
			// returns an empty object when nothing is enabled. The precedence is javamail, then
			// EWS, then Graph.
			if(getEnabledOutgoingJavaMailServer().containsTable("OutgoingMailServer")){
				outgoingServer="javamail";
			}
			else if(!getEnabledOutgoingEWSMailServer().isEmpty()){
				outgoingServer="ews";
			}
			else if(!getEnabledOutgoingGraphMailServer().isEmpty()){
				outgoingServer="graph";
			}
			// When no server is enabled this caches null, which reads back as a miss, so the
			// lookups repeat on every call.
			addToCache("SELECTED_OUTGOINGSERVER",outgoingServer,tableNames);
		}
		return outgoingServer;
	}

	//To get the enabled JavaMailServer
	public DataObject getEnabledOutgoingJavaMailServer() throws Exception{
		DataObject mailDO = getOutgoingJavaMailServer();
		Row mailRow = mailDO.getRow("OutgoingMailServer", getIsEnabledCriteria("OutgoingMailServer"));
		if(mailRow != null){
			// Narrow the result to the matched server row and its related rows in the four
			// outgoing tables.
			mailDO = mailDO.getDataObject(OUTGOINGTABLENAMES, mailRow);
		}
		// This returns an empty object, never null, so callers can call isEmpty or containsTable
		// on the result.
		return (mailRow == null) ? new WritableDataObject() : mailDO;
	}

	//To get the corresponding JavaMailServer
	public DataObject getOutgoingJavaMailServer(Long serverId) throws Exception{
		if(serverId == null){
			return null;
		}
		DataObject mailDO = getOutgoingJavaMailServer();
		Row mailRow = mailDO.getRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "SERVERID"), serverId, 0));
		if(mailRow != null){
			mailDO = mailDO.getDataObject(OUTGOINGTABLENAMES, mailRow);
		}
		// An unknown id gives an empty object. A null id gives null.
		return (mailRow == null) ? new WritableDataObject() : mailDO;
	}

	//To get the enabled OutgoingEwsMailServer
	public DataObject getEnabledOutgoingEWSMailServer() throws Exception{
		DataObject mailDO = getOutgoingEWSMailServer();
		return mailDO.getDataObject("OutgoingEWSServer", getIsEnabledCriteria("OutgoingEWSServer"));
	}

	public DataObject getOutgoingEWSMailServer(Long serverId) throws Exception{
		if(serverId == null){
			return null;
		}
		return getOutgoingEWSMailServer().getDataObject("OutgoingEWSServer", new Criteria(Column.getColumn("OutgoingEWSServer", "ID"), serverId, 0));
	}
	//To get the enabled GraphMailServer
	public DataObject getEnabledOutgoingGraphMailServer() throws Exception{
		DataObject mailDO = getOutgoingGraphMailServer();
		return mailDO.getDataObject("GraphMailServer", getIsEnabledCriteria("GraphMailServer"));
	}

	//To get the corresponding GraphMailServer
	public DataObject getOutgoingGraphMailServer(Long serverId) throws Exception{
		logger.log(Level.INFO,"Printing getOutgoingGraphMailServer");
		if(serverId == null){
			return null;
		}
		return getOutgoingGraphMailServer().getDataObject("GraphMailServer", new Criteria(Column.getColumn("GraphMailServer", "ID"), serverId, 0));
	}

	public DataObject getIncomingJavaMailServer(Long serverId) throws Exception{
		if(serverId == null){
			return null;
		}
		DataObject mailDO = null;
		List<String> tables = Arrays.asList("IncomingMailServer", "IncomingMailAliases");
		Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), serverId, 0);
		mailDO = DataAccessUtil.getInstance().get(tables, serverIdCriteria);
		return mailDO;
	}

	public DataObject getIncomingEWSMailServer(Long serverId) throws Exception{
		if(serverId == null){
			return null;
		}
		return getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", new Criteria(Column.getColumn("IncomingEWSServer", "ID"), serverId, 0));
	}

	public void setCommonMailProperties(EMailDefForm mailForm) throws Exception
	{
		Criteria cri 			= null;
		// In the ESM directory the criteria stay null, so the whole table is read. In that case
		// only MAILDEBUG is updated, and the method returns early.
		if(!MDHThreadLocal.isESMDirectory())
		{
			Boolean esmOperation 	= isESMOperation();
			cri 					= esmOperation ? applyNullCriteria("CommonMailProperties") : applyNotNullCriteria("CommonMailProperties");
		}
		DataObject dobj 		= DataAccessUtil.getInstance().get("CommonMailProperties", cri);
	
		if(!dobj.isEmpty())
		{
			HashMap<String,Object> paramsMap 	= 		new HashMap<String,Object>();
			paramsMap.put("module", "common_mail_property");//no i18n
			paramsMap.put("operation", "edit");//no i18n
			// Take the copy before any row is changed so the history entry can compare the old and
			// new values.
			DataObject oldDO		=		(DataObject)dobj.clone();
			if(MDHThreadLocal.isESMDirectory())
			{
				Row propRow     =		dobj.getRow("CommonMailProperties", (Criteria) null);
				propRow.set("MAILDEBUG", Boolean.valueOf(mailForm.getEnableDebug()));
				dobj.updateRow(propRow);
				ResourcesUtil.getInstance().update(dobj);
				populateMailConfigHistory(oldDO,dobj,paramsMap);
				return;
			}

			// Parsing happens before any row is touched, so a non-numeric interval or threshold
			// throws and nothing is saved.
			Long fetchInterval = Long.valueOf(mailForm.getFetchInterval());
			Boolean disableNewRequest = Boolean.valueOf(mailForm.getDisableNewRequest());
			Boolean enableDebugStatus = Boolean.valueOf(mailForm.getEnableDebug());
			String exceptionList = mailForm.getExceptionList();
			String errorFolderOptionStr = mailForm.getErrorFolderOption();
			String mailType = mailForm.getIncomingMailOption();

			if("javamail".equals(mailType))
			{
				String protocol = "basic".equalsIgnoreCase(mailForm.getIncAuthType()) ? mailForm.getIncomingEmailType() : mailForm.getIncJavaOauthProto();
				// The error-folder option is forced off when the protocol is POP3 or POP3S. The
				// protocol comes from the incoming type for basic auth and from the OAuth protocol
				// otherwise.
				if(("pop3".equalsIgnoreCase(protocol) || "pop3s".equalsIgnoreCase(protocol)) && "true".equalsIgnoreCase(errorFolderOptionStr)) 
				{
					logger.log(Level.INFO,"Disabling errorFolderOption because the selected protocol is POP(S)");
					errorFolderOptionStr = "false";
				}
			}

			Boolean errorFolderOption = Boolean.valueOf(errorFolderOptionStr);
			String errorFolderName = mailForm.getErrorFolderName();
			Long errorFolderThreshold = Long.valueOf(mailForm.getErrorFolderThreshold());
			Boolean errorMailNotification = Boolean.valueOf(mailForm.getErrorNotification());

			logger.log(Level.FINE,"fetchInterval form component is {0} ",fetchInterval);
			logger.log(Level.FINE,"disableNewRequest form component is {0} ",disableNewRequest);
			logger.log(Level.FINE,"enableDebug form component is {0} ",enableDebugStatus);
			logger.log(Level.FINE,"exceptionList form component is {0} ",exceptionList);
			logger.log(Level.FINE,"errorFolderOption is {0} ",errorFolderOption);
			logger.log(Level.FINE,"errorFolderName is {0} ",errorFolderName);
			logger.log(Level.FINE,"stop mail fetching after {0} mails",errorFolderThreshold);
			logger.log(Level.FINE,"errorMail Notification {0} ",errorMailNotification);

			Row propRow = dobj.getRow("CommonMailProperties",(Criteria)null);

			propRow.set("MAILDEBUG",enableDebugStatus);
			propRow.set("MAILFETCHINTERVAL",fetchInterval);
			propRow.set("DISABLENEWREQUEST",disableNewRequest);
			propRow.set("EXCEPTIONLIST",exceptionList);
			propRow.set("ERROR_FOLDER_ENABLED",errorFolderOption);

			// The name, threshold and notification fields are written only while the option is on.
			// Turning it off keeps their stored values.
			if(errorFolderOption) // update below stuff only when the option is enabled
			{
				if(isNullOrEmptyString(errorFolderName))
				{
					// Don't update the option when errorFolderName is empty
					logger.log(Level.INFO,"Error folder name :: {0} is null or empty. Hence, the error folder option is not saved",errorFolderName);
					// A blank folder name turns the option back off even when the form enabled it.
					// The stored name, threshold and notification setting are then left unchanged.
					propRow.set("ERROR_FOLDER_ENABLED",false);
				}
				else
				{
					propRow.set("ERROR_FOLDER_NAME",errorFolderName);
					// keep the threshold between 1 and 1000
					Long temp = Math.min(Math.max(1l,errorFolderThreshold),1000L);
					if(!temp.equals(errorFolderThreshold))
					{
						logger.log(Level.INFO,"errorFolderThreshold value ( {0} ) does not fall between 1 and {1}. So, setting the value as {1}",new Object[]{errorFolderThreshold,temp});
					}
					errorFolderThreshold = temp;
					propRow.set("ERROR_MAILS_THRESHOLD",errorFolderThreshold);
					propRow.set("ERROR_MAIL_NOTIFICATION_ENABLED",errorMailNotification);
					// The identifier is cleared each time a folder name is saved.
					propRow.set("ERROR_FOLDER_IDENTIFIER",null);
				}
			}

			dobj.updateRow(propRow);
			ResourcesUtil.getInstance().update(dobj);
			populateMailConfigHistory(oldDO,dobj,paramsMap);
		}
		else 
		{
			logger.log(Level.INFO,"CommonMailProperties row is empty. Hence, not updating the commonMailProperties");
		}
			
	}

	/**
	 * This never throws. Every failure is logged and recorded as a result code on the returned
	 * map, and 1 means connected.
	 */
	private FetcherConnectionMap connectIncomingEWSMail(DataObject incoming, MailAuthType authType) {
		FetcherConnectionMap connMap = new FetcherConnectionMap("ews");
		long conRes = 0;
		Long proxyId = null;

		ExchangeService service = CommonExchangeService.getInstance("incoming", authType);
		try {
			if (incoming.containsTable("IncomingEWSServer")) {
				connMap.setCommonMailProperties(getCommonMailProperties());
				connMap.setProtocol("ews");

				Row incomingRow = incoming.getRow("IncomingEWSServer");
				if (incomingRow != null) {
					String ewsURL = (String) incomingRow.get("SERVERURL");
					String ewsUsername = (String) incomingRow.get("USERNAME");
					String ewsPassword = (String) incomingRow.get("USERPWD");
					proxyId = (Long) incomingRow.get("PROXYID");

					logger.log(Level.INFO, "ewsurl:: {0}", ewsURL);
					service.setUrl(new URI(ewsURL));

					if (proxyId != null) {
						HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
						if (proxyDetails != null) {
							String proxyHost = proxyDetails.get("proxyHost");
							String proxyPort = proxyDetails.get("proxyPort");
							String proxyUsername = proxyDetails.get("proxyUsername");
							String proxyPassword = proxyDetails.get("proxyPassword");
							WebProxyCredentials webProxyCredentials = null;
							// Proxy credentials are attached unless the username is exactly the
							// empty string.
							if (!"".equals(proxyUsername)) {
								webProxyCredentials = new WebProxyCredentials(proxyUsername, proxyPassword, null);
							}
							// Host and port must both be non-empty to set a proxy. A non-numeric
							// port makes parseInt throw, which ends in the proxy error path.
							if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
								int proxyPortInt = Integer.parseInt(proxyPort);
								WebProxy webProxy = webProxyCredentials == null ? new WebProxy(proxyHost, proxyPortInt)
										: new WebProxy(proxyHost, proxyPortInt, webProxyCredentials);
								service.setWebProxy(webProxy);
								logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from EWS through the proxy server");
							}
						}
					}

					//Code to check if OAuth details are configured for EWS and setup the connection
					if (MailAuthType.oauthId().equals(incomingRow.getLong("AUTHTYPEID"))) {
						OauthMailUtil.getInstance().setHeader(service, incomingRow.getLong("OAUTHCREDENTIALID"), true,"ews");
						connMap.setAuthType(MailAuthType.OAUTH); 
					} else {
						connMap.setAuthType(MailAuthType.BASIC);
						WebCredentials credentials;
						int domainIndex = ewsUsername.indexOf("\\");

						if (domainIndex != -1) {
							String domain = ewsUsername.substring(0, domainIndex);
							ewsUsername = ewsUsername.substring(domainIndex + 1);
							credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
						} else {
							credentials = new WebCredentials(ewsUsername, ewsPassword);
						}
						service.setCredentials((ExchangeCredentials) credentials);
					}

					// When maildebug is on, every EWS trace flag is sent to this logger at INFO
					// level.
					Boolean isDebuggerEnabled= (Boolean)connMap.getCommonMailProperties().get("maildebug");
					if(isDebuggerEnabled){
						service.setTraceEnabled(true);
						service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
						service.setTraceListener(new ITraceListener() {
							
							@Override
							public void trace(String traceType, String traceMessage) {
								
								logger.log(Level.INFO, "Type:{0}, Message:{1}", new Object[] {traceType, traceMessage});
							}
						});
					}

					// Binding the Inbox is the real connectivity test. Any failure up to here
					// skips the success fields and goes to the catch, which turns it into an error
					// code.
					microsoft.exchange.webservices.data.core.service.folder.Folder folder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, WellKnownFolderName.Inbox);
					Long pendingCount = (long) folder.getTotalCount();
					// The result becomes 1 only after the bind succeeds. The error-folder check
					// below depends on this value.
					conRes = 1L;
					connMap.setConnectionResult(conRes);
					connMap.setExchangeServiceObject(service);
					connMap.setPendingCount(pendingCount);
					connMap.setDefaultFolder(folder);
				} else {
					throw new NullPointerException("EWS Server Not configured! No row found!");
				}
			} else {
				throw new NullPointerException("Mail server is not found");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while connecting to EWS mail server", ex);
			// When a proxy is set on the server row, proxy-specific codes are used instead of the
			// EWS codes, even if the failure had nothing to do with the proxy.
			if (proxyId != null) {
				conRes = getErrorIdForProxyException(ex, "ews");
			} else {
				conRes = getEWSErrorIdForException(ex);
			}
			connMap.setConnectionResult(conRes);
		}

		// This runs outside the try, so only a fully successful connection gets the error-folder
		// check.
		if (conRes == 1L) {
			checkErrorFolderConnectivity(service, connMap);
		}
		return connMap;
	}

	/**
	 * Matches on the text of the deepest cause: 401 gives 301, 404 gives 302, an unknown host
	 * gives 303 and no route gives 304. Code 305 also needs the outer message to contain "The
	 * request failed. null". Anything else gives 400.
	 */
	public Integer getEWSErrorIdForException(Exception ex) {
		String rootCause = getRootException(ex).toString();
		if (rootCause.contains("(401)Unauthorized")) {
			return 301;
		} else if (rootCause.contains("(404)Not Found")) {
			return 302;
		} else if (rootCause.contains("java.net.UnknownHostException")) {
			return 303;
		} else if (rootCause.contains("java.net.NoRouteToHostException")) {
			return 304;
		} else if (rootCause.contains("NullPointerException") && ex.getMessage().contains("The request failed. null")) {
			return 305;
		} else {
			return 400;
		}
	}

	/**
	 * Returns null in two cases: BASIC without SMTP auth, where mail.smtp.auth is set to "false",
	 * and an auth type that is neither BASIC nor OAUTH, where props are left unchanged.
	 */
	public SMTPAuthenticator getSMTPAuthenticator(SenderConnectionMap outgoingMap, Properties props) throws Exception {
		String username = outgoingMap.getUsername();
		if (MailAuthType.BASIC == outgoingMap.getAuthType()) {
			if (outgoingMap.isSMTPAuthRequired()) {
				props.put("mail.smtp.auth", "true");
				return new SMTPAuthenticator(username, outgoingMap.getPassword());
			}
			props.put("mail.smtp.auth", "false");
			return null;
		} else if (MailAuthType.OAUTH == outgoingMap.getAuthType()) {
			//Code to check if OAuth details are configured for SMTP and setup the connection
			if (username != null) {
				props.put("mail.smtp.auth", "true");
				props.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
				// For OAuth the password slot carries the access token, which the XOAUTH2
				// mechanism set above expects.
				String password = OauthMailUtil.getInstance().getAccessTokenValue(outgoingMap.getOauthCredId(), false,"javamail");
				return new SMTPAuthenticator(username, password);
			} else {
				throw new Exception("No SMTPAuthLoginInfo found for Oauth login");
			}
		}
		return null;
	}

	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources) throws Exception {
		return getIncomingConnectionMap(closeResources,getSelectedIncomingServer());
	}

	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer)
			throws MailException {
		return getIncomingConnectionMap(closeResources, mailServer, (Long) null);
	}

	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer, String mailAuthType)
			throws MailException {
		Row incomingRow;
		try {
			// The row is looked up here only to prove that a matching server exists. A
			// NullPointerException here is reported as code 405.
			incomingRow = getMailServerRow(true, mailServer, MailAuthType.fromValue(mailAuthType));
		} catch (NullPointerException npe) {
			throw new MailException("No mail server found for given mailserver ::" + mailServer + " and mailauthtype ::"
					+ mailAuthType, npe, 405);
		} catch (Exception ex) {
			throw new MailException("Failed to get mailserver row", ex);
		}

		// Graph connects without a server id, so the row just fetched is not used for it.
		if ("graph".equals(mailServer)) {
			return getIncomingConnectionMap(closeResources, mailServer, (Long) null);
		}

		// JavaMail rows are keyed by SERVERID and EWS rows by ID.
		return getIncomingConnectionMap(closeResources, mailServer, incomingRow.getLong("javamail".equals(mailServer) ? "SERVERID" : "ID"));
	}

	/**
	 * A null serverId means the enabled server of that type is used. Every failure, including the
	 * 405 thrown below, is wrapped in a new MailException.
	 */
	private FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer,
			Long serverId) throws MailException {
		try {
			if ("javamail".equals(mailServer)) {
				DataObject incoming = serverId == null ? getEnabledIncomingJavaMailServer() : getIncomingJavaMailServer(serverId);
				return connectIncomingJavaMail(closeResources, incoming);
			} else if ("ews".equals(mailServer)) {
				DataObject incoming = serverId == null ? getEnabledIncomingEwsMailServer() : getIncomingEWSMailServer(serverId);
				if (incoming != null && incoming.containsTable("IncomingEWSServer")) {
					MailAuthType authType = MailAuthType.fromId(
							(Long) incoming.getFirstValue("IncomingEWSServer", "AUTHTYPEID"));
					return connectIncomingEWSMail(incoming, authType);
				}
				throw new NullPointerException("Mail server is not found");
			} else if ("graph".equals(mailServer)) {
				return connectIncomingGraphMail();
			} else {
				throw new MailException("No mail server found", null, 405);
			}
		} catch (Exception ex) {
			throw new MailException("Failed to get fetcher connection map", ex);
		}
	}

	/**
	 * Result 1 means the Inbox was read. -1 means a null Inbox or a non-Graph error. Graph client
	 * errors are mapped by getGraphErrorCode.
	 */
	public FetcherConnectionMap connectIncomingGraphMail() {
		FetcherConnectionMap connMap = new FetcherConnectionMap("graph");
		try {
			connMap.setCommonMailProperties(MailUtilities.getInstance().getCommonMailProperties());
			connMap.setProtocol("graph");
			connMap.setAuthType(MailAuthType.OAUTH);

			GraphServiceClient<Request> graphServiceClient = graphUtil.getGraphServiceClient(true);
			connMap.setGraphClientObject(graphServiceClient);

			MailFolder inboxFolder = graphServiceClient.me().mailFolders("Inbox").buildRequest().get();
			if (inboxFolder != null) {
				connMap.setPendingCount(inboxFolder.totalItemCount.longValue());
				connMap.setDefaultFolder(inboxFolder);
				connMap.setConnectionResult(1L);
				// The error folder is checked only after the Inbox was read, inside the same try,
				// so its failures also change the result.
				checkErrorFolderConnectivity(graphServiceClient, connMap);
			} else {
				connMap.setConnectionResult(-1L);
			}
		} catch (ClientException ce) {
			connMap.setConnectionResult((long) getGraphErrorCode(ce, true));
		} catch (Exception ex) {
			connMap.setConnectionResult(-1L);
		}
		return connMap;
	}

	/**
	 * Follows getCause until it returns null, so an exception with no cause is returned itself.
	 */
	public static Throwable getRootException(Throwable exception) {
		Throwable rootException = exception;
		while (rootException.getCause() != null) {
			rootException = rootException.getCause();
		}
		return rootException;
	}

	/**
	 * Maps the codes produced above to localized text. 3xx codes come from EWS mapping and 4xx
	 * from Graph or lookups. Several codes share one key, for example 306, -36 and 431. If the
	 * bundle fails, a fixed English message is returned.
	 */
	public String getMailErrorMessage(int errorCode) {
		try {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			switch (errorCode) {
				case 305:
					return bnd.getString("sdp.admin.testmail.incoming.302");
				case 304:
					return bnd.getString("sdp.admin.testmail.incoming.35");
				case 301:
					return bnd.getString("sdp.admin.testmail.incoming.31");
				case 302:
					return bnd.getString("sdp.admin.testmail.incoming.302");
				case 303:
					return bnd.getString("sdp.admin.testmail.incoming.32");
				case 306:
					return bnd.getString("admin.testmail.incoming.36");
				case -36:
					return bnd.getString("admin.testmail.incoming.36");
				case -37:
					return bnd.getString("admin.testmail.incoming.37");
				case -33:
					return bnd.getString("sdp.admin.testmail.incoming.33");
				case -31:
					return bnd.getString("sdp.admin.testmail.incoming.31");
				case -35:
					return bnd.getString("sdp.admin.testmail.incoming.35");
				case -32:
					return bnd.getString("sdp.admin.testmail.incoming.32");
				case 430:
					return bnd.getString("admin.testmail.incoming.37");
				case 431:
					return bnd.getString("admin.testmail.incoming.36");
				case 401:
					return bnd.getString("mail.graph.error.unauthorized");
				case 403:
					return bnd.getString("mail.graph.error.forbidden");
				case 404:
					return bnd.getString("mail.graph.error.noresource");
				case 405:
					return bnd.getString("mail.graph.error.invalidmethod");
				case 410:
					return bnd.getString("mail.graph.error.missing");
				case 413:
					return bnd.getString("mail.graph.error.maxlimit");
				case 429:
					return bnd.getString("mail.graph.error.throttled");
				case 307:
					return bnd.getString("admin.testmail.incoming.37");
				case -10:
					return bnd.getString("sdp.admin.testmail.incoming.10"); //No I18N
				case -40:
					return bnd.getString("sdp.admin.testmail.incoming.40"); //No I18N
				case 400:
					return bnd.getString("sdp.admin.testmail.incoming.30"); //No I18N
				default:
					return bnd.getString("sdp.admin.testmail.error"); //No I18N
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while getting mail error message", ex);
			return "Unknown Error occurred. Please refer to logs";
		}
	}
	
	/**
	 *
	 * @return true if mail fetching schedule is running
	 */
	public boolean isMailFetchingScheduleRunning() {
		String scheduleName = getMailFetchingScheduleName();
		try {
			if (scheduleName == null) {
				return false;
			}
			return CalendarScheduler.isScheduleEnabled(scheduleName);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while checking mail fetching schedule status", ex);
		}
		return false;
	}

	/**
	 *
	 * @return mail fetching schedule name corresponding to the helpdesk id associated with thread or null
	 */
	public String getMailFetchingScheduleName() {
		// The name is per helpdesk, so helpdesk id 5 gives "MailFetchingSchedule_5". It is null
		// when no helpdesk is bound to the thread.
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		if (helpdeskid != null) {
			return "MailFetchingSchedule_" + helpdeskid;
		}
		return null;
	}

	/**
	 *
	 * @param object String object to check if null or Empty
	 * @return true if object is null or blank
	 */
	public static boolean isNullOrEmptyString(String object) {
		// A string of only whitespace counts as empty.
		return (object == null || (object.trim()).isEmpty());
	}
	/**
	 *
	 * @param scheduleid schedule id of mail fetching schedule to be updated in
	 * MailFetchingSchedule table
	 * @throws Exception
	 */
	public void putEntryInMailFetchingSchedule(Long scheduleid) throws Exception {
		DataObject mailFetchingScheduleDO = ResourcesUtil.getInstance().constructDataObject();
		Row r = new Row("MailFetchingSchedule");
		r.set("SCHEDULEID", scheduleid);
		mailFetchingScheduleDO.addRow(r);
		ResourcesUtil.getInstance().add(mailFetchingScheduleDO);
	}
	/**
	 * 
	 * @return fetch interval from the common mail properties, or null
	 * @throws Exception 
	 */
	public Long getMailFetchingScheduleInterval() throws Exception{
		Long fetchInterval = null;
		HashMap<String, Object> hashMap = getCommonMailProperties();
		// An empty property map leaves the interval null.
		if(!hashMap.isEmpty()){
			fetchInterval = (Long) hashMap.get("fetchinterval");
		}
		return fetchInterval;
	}
	/**
	 *
	 * @param startSchedule true if schedule needs to start simultaneously with
	 * scheduling a task
	 * @throws Exception
	 */
	public void addMailFetchingSchedule(boolean startSchedule) throws Exception {
		StringBuilder logStr = new StringBuilder();
		String username;
		try {
			username = ServiceDeskUtil.getInstance().getLoginName();
		} catch (Exception ex) {
			username = "System";
		}
		// The existing schedule with the same name is removed first, so adding again does not
		// leave two schedules.
		CalendarScheduler.deleteSchedule(getMailFetchingScheduleName());

		DataObject scheduleDO;
		scheduleDO = ResourcesUtil.getInstance().constructDataObject();

		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME", getMailFetchingScheduleName());
		scheduleDO.addRow(scheduleRow);

		Row periodicRow = new Row("Periodic");
		// The schedule row's id is copied so that the periodic row refers to the schedule being
		// created in this same DataObject.
		periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		periodicRow.set("TIME_PERIOD", getMailFetchingScheduleInterval());
		scheduleDO.addRow(periodicRow);

		try {
			// Creating the schedule, recording it in MailFetchingSchedule and writing history run
			// in one transaction. A failure is logged and rethrown, so the log entries below are
			// skipped.
			SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {

				@Override
				public void execute() throws Exception {
					Scheduler sc = CalendarScheduler.getScheduler();
					Long scheduleId;
					scheduleId = sc.createSchedule(scheduleDO);
					putEntryInMailFetchingSchedule(scheduleId);
					addHistoryForMailSchedule("edit",startSchedule,null,scheduleId);
				}
			});
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Error while Scheduling Mail Fetching");
			throw exception;
		}

		logStr.append(username).append(" has added a new mail fetching schedule.");
		logger.log(Level.INFO, logStr.toString());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", logStr.toString(), null, 2, 1);
		// The task is scheduled only on request and outside the transaction, so a schedule can
		// exist without a running task.
		if (startSchedule) {
			logStr = new StringBuilder();
			logStr.append(username);
			DataObject taskInputDO = ResourcesUtil.getInstance().constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputDO.addRow(taskInputRow);
			Scheduler sc = CalendarScheduler.getScheduler();
			sc.scheduleTask(getMailFetchingScheduleName(), "MailFetchingTemplate", taskInputDO, 2, 500, -1, "MailFetching");
			logStr.append(" has started mail fetching schedule");
			logger.log(Level.INFO, logStr.toString());
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", logStr.toString(), null, 2, 1);
		}
	}
	/**
	 * 
	 * @param scheduleDO mail fetching schedule dataobject with schedule and periodic tables
	 * @throws Exception 
	 */
	public void updateAndStartMailFetchingSchedule(DataObject scheduleDO) throws Exception {
		StringBuilder builder = new StringBuilder();
		String username;
		try {
			username = ServiceDeskUtil.getInstance().getLoginName();
		} catch (Exception ex) {
			username = "System";
		}
		// The DataObject must be non-empty and is expected to hold Periodic and Schedule rows.
		if(scheduleDO==null || scheduleDO.isEmpty()){
			throw new Exception("Empty schedule dataobject is being passed");
		}
		Row periodicRow = scheduleDO.getRow("Periodic");
		Long existingTimePeriod = (Long) periodicRow.get("TIME_PERIOD");
		Long currentTimePeriod = getMailFetchingScheduleInterval();
		// The stored interval is rewritten only when it differs from the current common mail
		// property.
		if(!existingTimePeriod.equals(currentTimePeriod)){
			periodicRow.set("TIME_PERIOD", currentTimePeriod);
			scheduleDO.updateRow(periodicRow);
			ResourcesUtil.getInstance().update(scheduleDO);
			builder.append(" has updated the mail fetching interval.");
			logger.log(Level.INFO, builder.toString());
		}
		// The task input is enabled whether or not the interval changed.
		ServiceDeskUtil.enableTaskInputForSchedule(getMailFetchingScheduleName(), "MailFetchingTemplate", "MailFetching");
		addHistoryForMailSchedule("edit", true, null, scheduleDO.getRow("Schedule").getLong("SCHEDULE_ID"));
		builder.append(username).append(" has started the mail fetching schedule");
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", builder.toString(), null, 2, 2);
	}
	/**
	 * 
	 * @param cause reason for stopping the schedule
	 * @throws Exception 
	 */
	public void stopMailFetchingSchedule(String cause) throws Exception{
		StringBuilder builder = new StringBuilder();
		String username;
		try {
			username = ServiceDeskUtil.getInstance().getLoginName();
		} catch (Exception ex) {
			username = "System";
		}
		builder.append(username);
		String scheduleName = MailUtilities.getInstance().getMailFetchingScheduleName();
		Long scheduleId = (Long) DBUtilities.getInstance().getResultObject("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0), "SCHEDULE_ID");
		CalendarScheduler.disableTaskInputForSchedule(scheduleName);
		// When no schedule row matches the name, history is recorded against id 1.
		addHistoryForMailSchedule("edit", false, cause, scheduleId==null?1L:scheduleId);
		builder.append(" has stopped the mail fetching schedule");
		logger.log(Level.INFO, builder.toString());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", builder.toString(), cause, 2, 2);
	}
/**
 * 
 * @param operation string to denote add or edit
 * @param isStart to denote start(true) or stop(false) 
 * @param stopReason Reason to mention while stopping schedule
 * @param scheduleId Id of the schedule
 */
	public void addHistoryForMailSchedule(String operation,boolean isStart,String stopReason,Long scheduleId){
		// Packs the schedule change into the parameter map that populateMailConfigHistory reads.
		// stopReason is null for starts.
		HashMap<String,Object> paramsMap = new HashMap<>();
		paramsMap.put("operation",operation);
		paramsMap.put("module","mail_schedule");
		paramsMap.put("entityId",scheduleId);
		paramsMap.put("is_start",isStart);
		paramsMap.put("stop_reason", stopReason);
		populateMailConfigHistory(null, null, paramsMap);
	}
 /**
	 *	
	 * @return	Mail Fetching schedule dataobject
	 * @throws Exception	Generic Exception
	 */ 
	public DataObject getMailFetchingScheduleDO() throws Exception{		
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("Schedule");
		tableNames.add("Scheduled_Task");
		tableNames.add("Periodic");
		tableNames.add("Task_Input");
		// The schedule, its task, periodic and task input rows are all fetched by the per-helpdesk
		// schedule name.
		Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), getMailFetchingScheduleName(), 0);
		return DataAccessUtil.getInstance().get(tableNames, c);
	}

    public static List<String> getOauthPropNames(String prefix)
    {
        List<String> oauthPropKeys = new ArrayList<>();
        switch (prefix) {
            case "incJavaOauth":
                oauthPropKeys.addAll(Arrays.asList("Host", "Username", "Email", "Proto", "Port", "Tls", "ProxyEnabled"));
            break;
            case "incEwsOauth":
                oauthPropKeys.addAll(Arrays.asList("ConnectUrl", "Username", "Email", "ProxyEnabled"));
            break;
            case "outJavaOauth":
                oauthPropKeys.addAll(Arrays.asList("Host", "AltHost", "SenderName", "Email", "Username", "Proto", "Port", "Tls", "ProxyEnabled"));
                break;
            case "outEwsOauth":
                oauthPropKeys.addAll(Arrays.asList("ConnectUrl", "Username", "SenderName", "Email","ProxyEnabled"));
                break;
            }
            oauthPropKeys.addAll(Arrays.asList("ClientId", "ClientSecret", "AuthUrl", "TokenUrl", "Scope"));
            return oauthPropKeys;
    }

    public static Properties extractOauthPropsFromRequest(HttpServletRequest request, String prefix)
    {
        Properties oauthProps = new Properties();
        for (String suffix : getOauthPropNames(prefix)) {
            String propName = prefix + suffix;
            if (request.getParameter(propName) != null) {
                oauthProps.setProperty(propName, request.getParameter(propName));
            }
        }
        if ("true".equalsIgnoreCase(request.getParameter("changeClientSecret"))) {
            oauthProps.setProperty("changeClientSecret", "true");
        }
        return oauthProps;
    }
    
    public static Row getRowByAuthType(DataObject dataObject, String tableName, String colName, MailAuthType authType) throws Exception
    {
        if (dataObject.containsTable(tableName)) {
            Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, colName), MailAuthType.getId(authType), 0);
            return dataObject.getRow(tableName, authTypeCriteria);
        }
        return null;
	}

    public static void setSuccessAlert(HttpServletRequest request, String message) throws Exception
    {
        setAlert(request, "success", message);
    }

    public void setFailureAlert(HttpServletRequest request, int errorCode, Properties props, String defaultMessage) throws Exception
    {
    	String myCode = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
    	String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);

    	for( String code : props.stringPropertyNames()){
    		if( myCode.equals(code)){
    			setFailureAlert(request, props.getProperty(code) );
    			logger.log(Level.SEVERE, "{0} : {1}", new Object[]{props.getProperty(code),errorMsg});
    			return;
    		}
    	}
    	defaultMessage = defaultMessage + " : "+ errorMsg;
    	setFailureAlert(request, defaultMessage, true);
    }

    public static void setFailureAlert(HttpServletRequest request, String message) throws Exception
    {
        setFailureAlert(request, message, false);
    }
    
    public static void setFailureAlert(HttpServletRequest request, String message, boolean contactSupport) throws Exception
    {
        if(contactSupport) {
            message = message + "<br><br>" + new SDResourceBundle(request).getString("sdp.error");
        }
        setAlert(request, "failure", message);
    }

    public static void setInfoAlert(HttpServletRequest request, String message) throws Exception
    {
        setAlert(request, "info", message);
    }

	public static void setWarningAlert(HttpServletRequest request, String message) throws Exception
    {
        setAlert(request, "warning", message);
    }

    public static void setAlert(HttpServletRequest request, String type, String message) throws Exception
    {
        setAlert(request, new JSONObject().put("type", type).put("message", message));
    }

    public static void setAlert(HttpServletRequest request, JSONObject jsonObject) throws Exception
    {
        String message = jsonObject.getString("message");
        message = XSSEncoder.getInstance().encodeJS(message.replace("\n","<br>"));	//No I18N
        jsonObject.put("message",message);
        request.setAttribute("AlertMessage", jsonObject);
    }

    public Integer getErrorIdForProxyException(Exception ex, String mailServerType)
    {
		if ("ews".equals(mailServerType)) {
			String rootCause = getRootException(ex).toString();
			if (rootCause.contains("(407)Proxy Authentication Required")) {
				return 306;
			} else if (rootCause.contains("java.net.ConnectException")) {
				return 307;
			} else {
				return getEWSErrorIdForException(ex);
			}
		} else if(ex.getCause() != null && ex.getCause().toString().contains("Proxy Authentication Required")) {
			return -36;
		} else if (ex.toString().contains("Using web proxy")) {
			return -37;
		} else {
			return -35;
		}
	}

	public String getInstanceIdHeaderValue() {
		String instanceId;
		try{
			instanceId=String.valueOf(((HashMap)CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
		}catch(NullPointerException npe){
			logger.log(Level.INFO,"Going to add PRODUCTLICENSE_INFO cache");
			LicenseExpire.getInstance().getLicenseInfo();
			instanceId=String.valueOf(((HashMap)CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
		}
		if("".equals(instanceId)){
			if(Wield.getInstance().getUserType().equals("F")){
				instanceId="free";
			}else{
				instanceId="trial";
			}
		}
		if(isNullOrEmptyString(instanceId)){
			return "null";
		}
		return instanceId;
	}

    /*
    * Returns the sender name and e-mail address of the enabled outgoing mail server.
    */
    public JSONObject getOutgoingEmailAddress() throws Exception{
        JSONObject resultJSON = new JSONObject();
        String mailserver = getSelectedOutgoingServer();
        if("ews".equals(mailserver)){
            DataObject mailDO = getEnabledOutgoingEWSMailServer();
            if(mailDO != null && !mailDO.isEmpty()){
                JSONObject innerJSON = new JSONObject();
                String senderName = (String) mailDO.getFirstValue("OutgoingEWSServer", "SENDERNAME");
                innerJSON.put("name", senderName == null ? JSONObject.NULL : senderName);
                innerJSON.put("email", mailDO.getFirstValue("OutgoingEWSServer", "FROMEMAILID"));
                resultJSON.put("outgoing_address", innerJSON);
                return resultJSON;
            }
        }else if("javamail".equals(mailserver)){
            DataObject mailDO = getEnabledOutgoingJavaMailServer();
            if (mailDO.containsTable("OutgoingMailAliases")) {
                DataObject aliasesDO = mailDO.getDataObject("OutgoingMailAliases", null);
                if (aliasesDO != null && !aliasesDO.isEmpty()) {
                    JSONObject innerJSON = new JSONObject();
                    String senderName = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "SENDERNAME");
                    innerJSON.put("name", senderName == null ? JSONObject.NULL : senderName);
                    innerJSON.put("email", aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID"));
                    resultJSON.put("outgoing_address", innerJSON);
                    return resultJSON;
                }
            }
        }else if("graph".equals(mailserver)) {
            DataObject mailDO = getEnabledOutgoingGraphMailServer();
            if (!mailDO.isEmpty()) {
                JSONObject innerJSON = new JSONObject();
                innerJSON.put("email", mailDO.getFirstValue("GraphMailServer", "EMAILID"));
                resultJSON.put("outgoing_address", innerJSON);
                return resultJSON;
            }
        }
        return resultJSON;
    }

    private static Row getRowForAuthType(DataObject dataObject, String tableName, String authTypeColName, MailAuthType authType) throws Exception {
        Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, authTypeColName), MailAuthType.getId(authType), 0);
        Row row = dataObject.getDataObject(tableName, authTypeCriteria).getRow(tableName);
        if (row == null) {
            throw new NullPointerException("No row found in " + tableName + " for authType: " + authType.getValue());
        }
        return row;
    }

    public static Row getMailServerRow(boolean isIncoming, String mailType, MailAuthType authType) throws Exception {
        Row row = null;
        if (isIncoming) {
            if ("javamail".equalsIgnoreCase(mailType)) {
                row =  getRowForAuthType(getInstance().getIncomingMailServerDetails(), "IncomingMailServer", "AUTHTYPEID", authType);
            } else if ("ews".equalsIgnoreCase(mailType)) {
                row = getRowForAuthType(getInstance().getIncomingEWSServerDetails(), "IncomingEWSServer", "AUTHTYPEID", authType);
            } else if ("graph".equalsIgnoreCase(mailType)) {
                row = getGraphServerRow(true);
            }
        } else {
            if ("javamail".equalsIgnoreCase(mailType)) {
                row =  getRowForAuthType(getInstance().getOutgoingJavaMailServer(), "OutgoingMailServer", "AUTHTYPEID", authType);
            } else if ("ews".equalsIgnoreCase(mailType)) {
                row =  getRowForAuthType(getInstance().getOutgoingEWSMailServer(), "OutgoingEWSServer", "AUTHTYPEID", authType);
            }else if ("graph".equalsIgnoreCase(mailType)) {
                row = getGraphServerRow(false);
            }
        }
        return row;
    }

    public static DataObject getIncomingGraphMailServer(boolean clone) throws Exception {
        DataObject graphDetails = (DataObject) CacheUtil.getFromCache("INCOMING_GRAPH_SERVER");
        if(graphDetails == null) {
            Criteria isIncomingCri = new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), true, 0);
            graphDetails = DataAccessUtil.getInstance().get("GraphMailServer", isIncomingCri);
            CacheUtil.addToCache("INCOMING_GRAPH_SERVER", graphDetails, Collections.singletonList("GraphMailServer"));
        }
        return clone ? (DataObject) graphDetails.clone() : graphDetails;
    }

    public static DataObject getOutgoingGraphMailServer() throws Exception {
        List<String> tableNames = Arrays.asList("GraphMailServer");
        DataObject graphDetails = (DataObject) getInstance().getFromCache("OUTGOING_GRAPH_SERVER", tableNames);
        if(graphDetails == null) {
            SelectQuery sql = getInstance().getOutgoingGraphMailServerQuery();
            graphDetails = DataAccessUtil.getInstance().get(sql);
            getInstance().addToCache("OUTGOING_GRAPH_SERVER", graphDetails, tableNames);
        }
        return graphDetails;
    }

    protected SelectQuery getOutgoingGraphMailServerQuery() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("GraphMailServer"));
        sql.addSelectColumn(Column.getColumn("GraphMailServer", "*"));
        Criteria cri = new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), false, 0);
        cri = cri.and(isESMOperation() ? getInstance().applyNullCriteria("GraphMailServer") : getInstance().applyNotNullCriteria("GraphMailServer"));
        sql.setCriteria(cri);
        return sql;
    }

    public static Row getGraphServerRow(boolean isIncoming) throws Exception {
        DataObject graphDetails =  isIncoming ? getIncomingGraphMailServer(false) : getOutgoingGraphMailServer();
        if(graphDetails.isEmpty()) {
            throw new NullPointerException("No " + (isIncoming ? "incoming" : "outgoing") + " graph server details found");
        }
        return graphDetails.getRow("GraphMailServer");
    }

    public static boolean isProxyEnabled(boolean isIncoming, String mailType, MailAuthType authType) throws Exception{
        Row mailServerRow = getMailServerRow(isIncoming, mailType, authType);
        String columnName = null;
        if (isIncoming) {
            if ("javamail".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("ews".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("graph".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            }
        } else {
            if ("javamail".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("ews".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("graph".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            }
        }
        return columnName != null && mailServerRow.get(columnName) != null;
    }

    public static Proxy getProxy(boolean isIncoming, String mailType, MailAuthType authType) throws Exception{
        if(!isProxyEnabled(isIncoming, mailType, authType)){
            logger.log(Level.INFO, "Proxy not enabled for {0}. isIncoming: {1}", new Object[]{mailType, isIncoming});
            return null;
        }
        HashMap<String,String> proxyMap = HttpClientUtil.fetchProxyDetails();
        if(!proxyMap.get("proxyUsername").isEmpty() && !proxyMap.get("proxyPassword").isEmpty()){
            logger.log(Level.INFO, "Setting username and password for proxy");
            Authenticator.setDefault
            (
                    new Authenticator()
                    {
                        protected PasswordAuthentication getPasswordAuthentication()
                        {
                            return new PasswordAuthentication(proxyMap.get("proxyUsername"), proxyMap.get("proxyPassword").toCharArray());
                        }
                    }
            );
        }

        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
    }

    public boolean isSystemErrorNotificationConfigured(){
        logger.log(Level.INFO,"Inside isSystemErrorNotificationConfigured");
        try {
            return "on".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError","SystemErrorNotification"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while checking system error notification configuration so going to return false", ex);
            return false;
        }
    }

    public DataObject getMailConfigCache() throws Exception {
        List<String> tableNames = new ArrayList<>(Collections.singletonList("MAILCONFIG"));
        DataObject mailConfigDO = (DataObject) getFromCache("MAIL_CONFIG_DO",tableNames);
        if(mailConfigDO == null){
            mailConfigDO = DataAccessUtil.getInstance().get("MAILCONFIG",(Criteria) null);
            mailConfigDO = mailConfigDO.getDataObject("MAILCONFIG", isESMOperation() ? applyNullCriteria("MAILCONFIG") : applyNotNullCriteria("MAILCONFIG"));
            addToCache("MAIL_CONFIG_DO", mailConfigDO, tableNames);
        }
        return mailConfigDO;
    }

    public String getMailConfigValue(String category, String parameter){
        try {
            return getMailConfigRow(category, parameter).getString("PARAMVALUE");
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting mail config value", ex);
            return null;
        }
    }
	
	public String getApplicationSpecificMailConfigValue(String category, String parameter){
        try {
            DataObject mailConfigDO = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("APP_SPECIFIC_MAIL_CONFIG",
            Arrays.asList(new String[] {"MAILCONFIG"}),false);
            if(mailConfigDO == null){
                SelectQuery sq = new SelectQueryImpl(Table.getTable("MAILCONFIG"));
		sq.addSelectColumn(Column.getColumn("MAILCONFIG", "MAILCONFIGID"));
		sq.addSelectColumn(Column.getColumn("MAILCONFIG", "CATEGORY"));
		sq.addSelectColumn(Column.getColumn("MAILCONFIG", "PARAMETER"));
		sq.addSelectColumn(Column.getColumn("MAILCONFIG", "PARAMVALUE"));
		Criteria nullCriteria = applyNullCriteria("MAILCONFIG");
		sq.setCriteria(nullCriteria);
                mailConfigDO = DataAccessUtil.getInstance().get(sq);
		((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("APP_SPECIFIC_MAIL_CONFIG", mailConfigDO, Arrays.asList(new String[] {"MAILCONFIG"}));
            }
			Criteria categoryCriteria = null;
			if (!isNullOrEmptyString(category)) {
				categoryCriteria = new Criteria(new Column("MAILCONFIG", "CATEGORY"), category, 0, false);
			}
	
			if (!isNullOrEmptyString(parameter)) {
				Criteria parameterCriteria = new Criteria(new Column("MAILCONFIG", "PARAMETER"), parameter, 0, false);
				categoryCriteria = categoryCriteria == null ? parameterCriteria : categoryCriteria.and(parameterCriteria);
			}
			if(mailConfigDO.isEmpty())  return null;
			return mailConfigDO.getRow("MAILCONFIG", categoryCriteria).getString("PARAMVALUE");
        } catch (Exception ex) {
            logger.log(Level.INFO,"Failure in getting application specific mailconfig value",ex);
            return null;
        }
    }

    public Row getMailConfigRow(String category, String parameter) throws Exception{
        Criteria c = null;
        if (!isNullOrEmptyString(category)) {
            c = new Criteria(new Column("MAILCONFIG", "CATEGORY"), category, 0, false);
        }
        if (!isNullOrEmptyString(parameter)) {
            Criteria p = new Criteria(new Column("MAILCONFIG", "PARAMETER"), parameter, 0, false);
            c = c == null ? p : c.and(p);
        }
        return getMailConfigCache().getRow("MAILCONFIG", c);
    }

    // Strips the ETX control character from the content
    public String sanitizeContent(String content)
    {
        try {
            content = content.replaceAll("\u0003", "");
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while sanitizing content", ex);
        }
        return content;
    }

    public void logSendingError(OutgoingMail mail, Exception ex)
    {
        try {
            StringBuilder maildetails = new StringBuilder("An error occurred while sending mail.");
            maildetails.append("Mail Details : \n\nTo address : ").append(mail.toAddress).append("\nCc address : ").append(mail.ccAddress).append("\nSubject : ").append(mail.title);
            if (mail.module != null) {
                maildetails.append("\nModule : ").append(mail.module);
            }
            maildetails.append("\nSystemNotification : ").append(mail.systemNotification);
            String exceptionMessage = "";
            exceptionMessage = exceptionMessage + ex.getMessage() + "\n\n";
            Throwable cause = ex.getCause();
            if (cause != null) {
                exceptionMessage = exceptionMessage + "Exception trace : \n\n" + getRootCauseAsString((Exception) cause);
            }
            boolean isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification") != null;
            try {
                if (isESMOperation() && !isCommonNotification) {
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                }
                ServiceDeskUtil.getInstance().populateSystemLog("MAIL_SENDING", null, maildetails.toString(), exceptionMessage, 1, 4);
            } finally {
                if (!isCommonNotification) {
                    MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while logging mail sending error", e);
        }
    }

    public String getRootCauseAsString(Exception me)
    {
        StringWriter sw = new StringWriter();
        try {
            if(me == null || ( !ServiceDeskUtil.getInstance().isAssetBuild() && Class.forName("com.calvodex.servicedesk.mailutils.FetcherException").isInstance(me) && me.getCause() == null)) {
                sw.append("");
            } else {
                me.printStackTrace(new PrintWriter(sw));
            }
        }catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting root cause as string",ex);
        }

        return sw.toString();
    }

    public void populateMailConfigHistory(DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap) {
        populateMailConfigHistory(oldDO, newDO, paramsMap, null);
    }

    /**
     * Collects the changed fields of a mail configuration module and writes them
     * to the admin audit history.
     */
    public void populateMailConfigHistory(DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap, List<FieldDiff> fieldDiffs){
        // paramsMap is changed in place: transient keys are removed, and "entityId",
        // "currentValue" or "entity" may be added, before it is passed to the audit call. Any
        // exception is caught and logged at INFO, so nothing is thrown to the caller.
        try {
            String module = (String)paramsMap.get("module");
            String operation = (String)paramsMap.get("operation");
            // These keys are removed before the module check, so they are stripped from paramsMap
            // even when no history is written.
            String oldMailOption = (String)paramsMap.remove("old_mail_option");
            String newMailOption = (String)paramsMap.remove("new_mail_option");
            MailAuthType oldAuthType = (MailAuthType)paramsMap.remove("old_auth_type");
            MailAuthType newAuthType = (MailAuthType)paramsMap.remove("new_auth_type");
            if (module != null) {
                // A list created here is local only. A caller that passed null never sees the
                // diffs collected below.
                if (fieldDiffs == null) {
                    fieldDiffs = new ArrayList<FieldDiff>();
                }
                try {
                    switch (module) {
                        case "incoming_javamail":
                        {
                            // The new auth type's id is both the audit entity id and the
                            // AUTHTYPEID value used below to find the server rows.
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    // On a switch of connection option, the old option's history
                                    // is recorded separately. The second argument is true in the
                                    // incoming cases and false in the outgoing ones.
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, true, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    // The old auth type belonged to the previous option, so it is
                                    // recorded with a null old value.
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            // For "add", only the auth type and currentValue are recorded, since
                            // there are no old server rows to compare.
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), entityId, 0);
                            // The same AUTHTYPEID criteria is applied to both objects. If either
                            // getRow returns null, the dereference throws; the catch below logs
                            // it, and the diffs gathered so far are still audited.
                            final Row newIncomingRow = newDO.getRow("IncomingMailServer", serverIdCriteria);
                            final Long serverId = newIncomingRow.getLong("SERVERID");
                            final Row oldIncomingRow = oldDO.getRow("IncomingMailServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "hostname", oldIncomingRow.getString("HOSTNAME"), newIncomingRow.getString("HOSTNAME"));
                            this.addToFieldDiffs(fieldDiffs, "username", oldIncomingRow.getString("USERNAME"), newIncomingRow.getString("USERNAME"));
                            // The password is taken out of paramsMap and recorded only when
                            // non-empty, and only as a new value. The old password is never
                            // compared.
                            final String newPassword = (String)paramsMap.remove("new_password");
                            if (!isNullOrEmptyString(newPassword)) {
                                this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                            }
                            final DataObject oldAliasesDO = oldDO.getDataObject("IncomingMailAliases", new Criteria(new Column("IncomingMailAliases", "SERVERID"), serverId, 0));
                            // New aliases come from DataAccessUtil rather than newDO, so they
                            // reflect what it returns at call time, not the passed-in object.
                            final DataObject newAliasesDO = DataAccessUtil.getInstance().get("IncomingMailAliases", new Criteria(new Column("IncomingMailAliases", "SERVERID"), serverId, 0));
                            this.addToFieldDiffs(fieldDiffs, "email_addresses", this.getEmailAddresses(oldAliasesDO.getRows("IncomingMailAliases")), this.getEmailAddresses(newAliasesDO.getRows("IncomingMailAliases")));
                            // Only the new port row is looked up. The old protocol, TLS flag and
                            // port must come from paramsMap.
                            final Row newPortRow = this.getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), newIncomingRow.getLong("PORTID"), 0));
                            this.addToFieldDiffs(fieldDiffs, "protocol", paramsMap.remove("old_protocol"), newPortRow.getString("EMAILTYPE"));
                            this.addToFieldDiffs(fieldDiffs, "tls_enabled", paramsMap.remove("old_tls_enabled"), newPortRow.getBoolean("TLSENABLED"));
                            this.addToFieldDiffs(fieldDiffs, "port", paramsMap.remove("old_port"), newPortRow.getLong("PORT"));
                            // Proxy is compared by presence only, so moving from one proxy id to
                            // another records no change.
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldIncomingRow.getLong("PROXYID") != null, newIncomingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "incoming_ewsmail":
                        {
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, true, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), entityId, 0);
                            final Row newIncomingRow = newDO.getRow("IncomingEWSServer", serverIdCriteria);
                            final Row oldIncomingRow = oldDO.getRow("IncomingEWSServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "connect_url", oldIncomingRow.getString("SERVERURL"), newIncomingRow.getString("SERVERURL"));
                            // Both address lists go through sortEmailAddresses so that old and new
                            // are compared in the same form.
                            this.addToFieldDiffs(fieldDiffs, "email_addresses", this.sortEmailAddresses(oldIncomingRow.getString("EMAILID")), this.sortEmailAddresses(newIncomingRow.getString("EMAILID")));
                            this.addToFieldDiffs(fieldDiffs, "username", oldIncomingRow.getString("USERNAME"), newIncomingRow.getString("USERNAME"));
                            final String newPassword = (String)paramsMap.remove("new_password");
                            if (!isNullOrEmptyString(newPassword)) {
                                this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                            }
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldIncomingRow.getLong("PROXYID") != null, newIncomingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "incoming_graphmail":
                        {
                            if (oldMailOption != null && !oldMailOption.equals(newMailOption)) {
                                this.populateHistoryForConnectionProtocolChange(oldMailOption, true, MailAuthType.getId(oldAuthType), true, false);
                                this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                            }
                            // The entity id is the ID of the first GraphMailServer row in newDO,
                            // taken with no criteria.
                            paramsMap.put("entityId", (Long)newDO.getValue("GraphMailServer", "ID", (Criteria)null));
                            if ("add".equals(operation)) {
                                // For "add", the diff list is dropped. The size check further down
                                // is skipped because operation is not "edit", so the audit call
                                // gets null.
                                fieldDiffs = null;
                                break;
                            }
                            this.addGraphDiffFields(true, fieldDiffs, oldDO, newDO, paramsMap);
                            break;
                        }
                        case "common_mail_property":
                        {
                            // Both objects present means a property edit. Otherwise the call is
                            // treated as an action identified by the "action" key.
                            if (oldDO != null && newDO != null) {
                                final Row oldCommonRow = oldDO.getRow("CommonMailProperties", (Criteria)null);
                                final Row newCommonRow = newDO.getRow("CommonMailProperties", (Criteria)null);
                                // The entity id is taken from the old row's PROPID.
                                paramsMap.put("entityId", oldCommonRow.getLong("PROPID"));
                                this.addToFieldDiffs(fieldDiffs, "fetch_interval", oldCommonRow.getLong("MAILFETCHINTERVAL"), newCommonRow.getLong("MAILFETCHINTERVAL"));
                                this.addToFieldDiffs(fieldDiffs, "mail_debug", oldCommonRow.getBoolean("MAILDEBUG"), newCommonRow.getBoolean("MAILDEBUG"));
                                this.addToFieldDiffs(fieldDiffs, "disable_new_request", oldCommonRow.getBoolean("DISABLENEWREQUEST"), newCommonRow.getBoolean("DISABLENEWREQUEST"));
                                this.addToFieldDiffs(fieldDiffs, "exception_list", oldCommonRow.getString("EXCEPTIONLIST"), newCommonRow.getString("EXCEPTIONLIST"));
                                this.addToFieldDiffs(fieldDiffs, "error_folder", oldCommonRow.getBoolean("ERROR_FOLDER_ENABLED"), newCommonRow.getBoolean("ERROR_FOLDER_ENABLED"));
                                this.addToFieldDiffs(fieldDiffs, "error_folder_name", oldCommonRow.getString("ERROR_FOLDER_NAME"), newCommonRow.getString("ERROR_FOLDER_NAME"));
                                this.addToFieldDiffs(fieldDiffs, "error_mails_threshold", oldCommonRow.getLong("ERROR_MAILS_THRESHOLD"), newCommonRow.getLong("ERROR_MAILS_THRESHOLD"));
                                this.addToFieldDiffs(fieldDiffs, "error_mail_notification", oldCommonRow.getBoolean("ERROR_MAIL_NOTIFICATION_ENABLED"), newCommonRow.getBoolean("ERROR_MAIL_NOTIFICATION_ENABLED"));
                                break;
                            }
                            else {
                                // "action" is removed whether or not it matches.
                                if ("movemails".equals(paramsMap.remove("action"))) {
                                    paramsMap.put("entityId", 1L);
                                    // movemails_result must be present as an Integer. If it is
                                    // missing, unboxing throws and the catch below handles it.
                                    final int movemails_result = (Integer)paramsMap.remove("movemails_result");
                                    this.addToFieldDiffs(fieldDiffs, "move_mails", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "move_mails_result", null, movemails_result);
                                    break;
                                }
                                // Both branches of this case break, so control never falls through
                                // into "outgoing_javamail".
                                break;
                            }
                        }
                        case "outgoing_javamail":
                        {
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else if (!oldAuthType.equals(newAuthType)) {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), entityId, 0);
                            final Row newOutgoingRow = newDO.getRow("OutgoingMailServer", serverIdCriteria);
                            final Long serverId = newOutgoingRow.getLong("SERVERID");
                            final Row oldRow = oldDO.getRow("OutgoingMailServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "hostname", oldRow.getString("HOSTNAME"), newOutgoingRow.getString("HOSTNAME"));
                            this.addToFieldDiffs(fieldDiffs, "alternate_hostname", oldRow.getString("ALTERNATEHOSTNAME"), newOutgoingRow.getString("ALTERNATEHOSTNAME"));
                            // Sender name and reply-to come from the alias row with the new row's
                            // SERVERID, looked up in both objects.
                            final Row newAliasRow = newDO.getRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0));
                            final Row oldAliasRow = oldDO.getRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0));
                            this.addToFieldDiffs(fieldDiffs, "sender_name", oldAliasRow.getString("SENDERNAME"), newAliasRow.getString("SENDERNAME"));
                            this.addToFieldDiffs(fieldDiffs, "reply_to", oldAliasRow.getString("FROMEMAILID"), newAliasRow.getString("FROMEMAILID"));
                            final Row newPortRow = this.getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), newOutgoingRow.getLong("PORTID"), 0));
                            this.addToFieldDiffs(fieldDiffs, "protocol", paramsMap.remove("old_protocol"), newPortRow.getString("EMAILTYPE"));
                            this.addToFieldDiffs(fieldDiffs, "tls_enabled", paramsMap.remove("old_tls_enabled"), newPortRow.getBoolean("TLSENABLED"));
                            this.addToFieldDiffs(fieldDiffs, "port", paramsMap.remove("old_port"), newPortRow.getLong("PORT"));
                            // Both authentication flags must be present as Booleans. A missing one
                            // throws on unboxing and is caught below.
                            final Boolean oldRequiresAuthentication = ((Boolean)paramsMap.remove("old_authentication_required")).booleanValue();
                            final Boolean newRequiresAuthentication = ((Boolean)paramsMap.remove("new_authentication_required")).booleanValue();
                            this.addToFieldDiffs(fieldDiffs, "requires_authentication", oldRequiresAuthentication, newRequiresAuthentication);
                            String oldUsername = null;
                            String oldPassword = null;
                            // Old credentials are read from oldDO only when the old setting
                            // required authentication. Otherwise they stay null.
                            if (oldRequiresAuthentication) {
                                final Row smtpAuthLoginRow = oldDO.getRow("SMTPAuthLoginInfo", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
                                if (smtpAuthLoginRow != null) {
                                    oldUsername = smtpAuthLoginRow.getString("LOGINNAME");
                                    final Row passwordRow = oldDO.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), smtpAuthLoginRow.getLong("PASSWORDID"), 0));
                                    if (passwordRow != null) {
                                        oldPassword = passwordRow.getString("DOMAINPASSWORD");
                                    }
                                }
                            }
                            String newUsername = null;
                            if (newRequiresAuthentication) {
                                final Row newSmtpAuthLoginRow = newDO.getRow("SMTPAuthLoginInfo", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
                                if (newSmtpAuthLoginRow != null) {
                                    newUsername = newSmtpAuthLoginRow.getString("LOGINNAME");
                                }
                            }
                            // Username and password are recorded only when authentication is now
                            // required. Turning it off records only the requires_authentication
                            // change.
                            if (newRequiresAuthentication) {
                                this.addToFieldDiffs(fieldDiffs, "username", oldUsername, newUsername);
                                final String newPassword = (String)paramsMap.remove("new_password");
                                if (!isNullOrEmptyString(newPassword)) {
                                    this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                                }
                            }
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldRow.getLong("PROXYID") != null, newOutgoingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "outgoing_ewsmail":
                        {
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingEWSServer", "AUTHTYPEID"), entityId, 0);
                            final Row newOutgoingRow = newDO.getRow("OutgoingEWSServer", serverIdCriteria);
                            final Row oldOutgoingRow = oldDO.getRow("OutgoingEWSServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "connect_url", oldOutgoingRow.getString("SERVERURL"), newOutgoingRow.getString("SERVERURL"));
                            this.addToFieldDiffs(fieldDiffs, "username", oldOutgoingRow.getString("USERNAME"), newOutgoingRow.getString("USERNAME"));
                            final String newPassword = (String)paramsMap.remove("new_password");
                            if (!isNullOrEmptyString(newPassword)) {
                                this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                            }
                            this.addToFieldDiffs(fieldDiffs, "sender_name", oldOutgoingRow.getString("SENDERNAME"), newOutgoingRow.getString("SENDERNAME"));
                            this.addToFieldDiffs(fieldDiffs, "reply_to", oldOutgoingRow.getString("FROMEMAILID"), newOutgoingRow.getString("FROMEMAILID"));
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldOutgoingRow.getLong("PROXYID") != null, newOutgoingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "outgoing_graphmail":
                        {
                            if (oldMailOption != null && !oldMailOption.equals(newMailOption)) {
                                this.populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType), true, false);
                                this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                            }
                            paramsMap.put("entityId", (Long)newDO.getValue("GraphMailServer", "ID", (Criteria)null));
                            if ("add".equals(operation)) {
                                fieldDiffs = null;
                                break;
                            }
                            this.addGraphDiffFields(false, fieldDiffs, oldDO, newDO, paramsMap);
                            break;
                        }
                        case "email_parser":
                        {
                            // Email parser history always uses the fixed entity id 1L.
                            paramsMap.put("entityId", 1L);
                            // Boolean.valueOf(String) yields false for null, so a missing flag is
                            // recorded as disabled.
                            final Boolean emailParserEnabled = Boolean.valueOf((String)paramsMap.remove("email_parser_enabled"));
                            final String oldParserSubject = (String)paramsMap.remove("old_parser_subject");
                            final String parserSubject = (String)paramsMap.remove("parser_subject");
                            final String oldParserDelimiter = (String)paramsMap.remove("old_parser_delimiter");
                            final String parserDelimiter = (String)paramsMap.remove("parser_delimiter");
                            this.addToFieldDiffs(fieldDiffs, "email_parser", Boolean.valueOf((String)paramsMap.remove("old_email_parser_enabled")), emailParserEnabled);
                            this.addToFieldDiffs(fieldDiffs, "email_parser_subject", oldParserSubject, parserSubject);
                            this.addToFieldDiffs(fieldDiffs, "email_parser_delimiter", oldParserDelimiter, parserDelimiter);
                            break;
                        }
                        case "delimiter":
                        {
                            paramsMap.put("entityId", 1L);
                            // No field diffs are added here, so for "edit" the empty-list check
                            // below skips the audit entirely.
                            paramsMap.put("entity", Entity.getByName(module));
                            MailUtilities.logger.log(Level.INFO, "delimiter history populate");
                            break;
                        }
                        case "mail_schedule":
                        {
                            // is_start must be present, or unboxing throws. The old value is
                            // recorded as its opposite, so every call records a toggle.
                            final boolean isStart = (Boolean)paramsMap.remove("is_start");
                            final String stopReason = (String)paramsMap.remove("stop_reason");
                            this.addToFieldDiffs(fieldDiffs, "mail_schedule", !isStart, isStart);
                            if (!isNullOrEmptyString(stopReason)) {
                                // Reason codes: 1 other, 2 configuration change, 3 error, 4 helpdesk state
                                int reason = 1;
                                // Matching is by prefix. Any non-empty reason that matches none of
                                // these stays 1, and an empty reason adds no entry.
                                if (stopReason.startsWith("The current helpdesk ")) {
                                    reason = 4;
                                }
                                else if (stopReason.startsWith("Fetching stopped due to configuration changes")) {
                                    reason = 2;
                                }
                                else if (stopReason.startsWith("Fetching stopped due to an error")) {
                                    reason = 3;
                                }
                                this.addToFieldDiffs(fieldDiffs, "reason", null, reason);
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (final Exception ex) {
                    MailUtilities.logger.log(Level.SEVERE, "Failed to populate history for mail config", ex);
                }
                // Only an "edit" with no diffs is skipped. Other operations are audited even with
                // an empty list. A null list occurs only for "add", so size() is never called on
                // it.
                if ("edit".equals(operation) && fieldDiffs.size() == 0) {
                    return;
                }
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
            }
            else {
                // With no module, nothing is audited, but the transient keys were already removed
                // above.
                MailUtilities.logger.log(Level.INFO, "Module passed for history is null. History isn't added");
            }
        }
        catch (final Exception ex2) {
            MailUtilities.logger.log(Level.INFO, "Failed to store history", ex2);
        }
    }

    /**
     * Diffs are recorded only for "edit". Any failure is logged at INFO and the diffs added before
     * it stay in the list. Proxy is recorded as present or absent, not by its id.
     */
    public void addGraphDiffFields(boolean isIncoming, List<FieldDiff> fieldDiffs, DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap) {
        try {
            if("edit".equals(paramsMap.get("operation"))) {
                Row oldRow = oldDO.getRow("GraphMailServer");
                Row newRow = newDO.getRow("GraphMailServer");
                addToFieldDiffs(fieldDiffs, "graph_endpoint", oldRow.getString("GRAPHENDPOINT"), newRow.getString("GRAPHENDPOINT"));
                // Both sides are sorted first, so a reordered address list does not count as a
                // change.
                addToFieldDiffs(fieldDiffs,( isIncoming ? "email_addresses" :  "reply_to"), sortEmailAddresses(oldRow.getString("EMAILID")), sortEmailAddresses(newRow.getString("EMAILID")));
                populateOauthFieldDiffs(fieldDiffs, paramsMap);
                addToFieldDiffs(fieldDiffs, "proxy", Boolean.valueOf(oldRow.getLong("PROXYID")!=null), Boolean.valueOf(newRow.getLong("PROXYID")!=null));
            }
        } catch(Exception ex) {
            logger.log(Level.INFO,"Failed to get GraphDiffFields",ex);
        }
    }

    /**
     * The module becomes "<incoming|outgoing>_<javamail|ewsmail|graphmail>", the same names
     * isIncomingMailEntity and isOutgoingMailEntity test for. Failures are logged and never thrown
     * to the caller.
     */
    void populateHistoryForConnectionProtocolChange(String mailServer, boolean isIncoming, Long entityId, Object oldValue, Object newValue) {
        try { 
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("operation", "edit");
            String prefix = ( isIncoming ? "incoming" : "outgoing" );
            String entity = null;
            if("javamail".equals(mailServer)) {
                entity = prefix+"_javamail";
            } else if("ews".equals(mailServer)){
              entity = prefix+"_ewsmail";
            } else if("graph".equals(mailServer)) {
              entity = prefix+"_graphmail"; 
            }
            paramsMap.put("module", entity);
            paramsMap.put("entityId", entityId);
            List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "connection_protocol", oldValue, newValue);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Failed to populate history for connection protocol change",ex);
        }
    }
    
    /**
     * Two nulls, or two equal values, are not a change. A null on one side only is.
     */
    void addToFieldDiffs(List<FieldDiff> fieldDiffs, String fieldOrColName, Object oldValue, Object newValue) {
        if((oldValue != null && oldValue.equals(newValue)) || (oldValue == null && newValue == null)) {
            return;
        }
        FieldDiff fieldDiff = new FieldDiff(fieldOrColName, oldValue, newValue);
        fieldDiffs.add(fieldDiff);
    }
    
    // Records only that the password changed, never its value
    void addPasswordToFieldDiffs(List<FieldDiff> fieldDiffs, String fieldOrColName, Object oldValue, Object newValue) {
        // A null old value is always recorded, so a caller passing null logs a change whenever it
        // calls this.
        if((oldValue != null && oldValue.equals(newValue) )) {
            return;
        }
        FieldDiff fieldDiff = new FieldDiff(fieldOrColName, null, true);
        fieldDiffs.add(fieldDiff);
    }
    
    void populateOauthFieldDiffs(List<FieldDiff> fieldDiffs,HashMap<String, Object> paramsMap) {
        try {
            // remove() takes the old_/new_ keys out of paramsMap, so after this call the map no
            // longer carries them.
            addToFieldDiffs(fieldDiffs, "client_id", paramsMap.remove("old_client_id"), paramsMap.remove("new_client_id"));
            addToFieldDiffs(fieldDiffs, "auth_url", paramsMap.remove("old_auth_url"), paramsMap.remove("new_auth_url"));
            addToFieldDiffs(fieldDiffs, "token_url", paramsMap.remove("old_token_url"), paramsMap.remove("new_token_url"));
            addToFieldDiffs(fieldDiffs, "scope", paramsMap.remove("old_scope"), paramsMap.remove("new_scope"));
            // The secret is logged only when a new non-empty one is supplied. The old secret is
            // never compared.
            String newClientSecret = (String)paramsMap.remove("new_client_secret");
            if(!isNullOrEmptyString(newClientSecret)) {
                addPasswordToFieldDiffs(fieldDiffs, "client_secret", null, newClientSecret);
            }
        } catch(Exception ex) {
            logger.log(Level.INFO,"Exception while populating history for oauth");
        }
    }
    
    /**
     * Returns "" for a null iterator or on any failure. Otherwise it returns the EMAILID values
     * sorted and comma-joined, in the same form sortEmailAddresses gives.
     */
    String getEmailAddresses(Iterator rowIterator){
        try {
            if(rowIterator == null) {
                return "";
            }
            ArrayList<String> addressList = new ArrayList<>();
            while(rowIterator.hasNext()){
                Row aliasRow = (Row)rowIterator.next();
                addressList.add(aliasRow.getString("EMAILID"));
                Collections.sort(addressList);
            }
            return String.join(",", addressList);
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Failed to get email addresses", ex);
            return "";
        }
    }
    
    /**
     * Entries are not trimmed. "b@x, a@x" becomes " a@x,b@x", because the leading space sorts
     * first. A null argument throws NullPointerException.
     */
    String sortEmailAddresses(String emailAddresses) {
        List<String> addressList  = Arrays.asList(emailAddresses.split(","));
        Collections.sort(addressList);
        return String.join(",", addressList);
    }
    
    /**
     * Builds an IN filter on AdminAuditHistory.ENTITY. Incoming mail entities always pull in
     * common_mail_property, and outgoing ones do so only in an ESM directory. mail_schedule is
     * added only outside an ESM directory.
     */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean includeCurrentEntity)  {
        ArrayList<String> entities = new ArrayList<>();
        String entityName = entity.getName();
        if(includeCurrentEntity) {
            entities.add(entityName);
        }
        if( getInstance().isIncomingMailEntity(entity) || (MDHThreadLocal.isESMDirectory() && getInstance().isOutgoingMailEntity(entity)) )  {
            entities.add("common_mail_property");
        }
        if(!MDHThreadLocal.isESMDirectory()) {
            entities.add("mail_schedule");
        }
        return new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities.toArray(), QueryConstants.IN);
    }
    
    public boolean isOutgoingMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "outgoing_javamail".equals(entityName) || "outgoing_ewsmail".equals(entityName) || "outgoing_graphmail".equals(entityName);
    }
    
    public boolean isIncomingMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "incoming_javamail".equals(entityName) || "incoming_ewsmail".equals(entityName)  || "incoming_graphmail".equals(entityName);
    }
    
    public static boolean isMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "incoming_javamail".equals(entityName) || "incoming_ewsmail".equals(entityName)  || "incoming_graphmail".equals(entityName) ||
               "outgoing_javamail".equals(entityName) || "outgoing_ewsmail".equals(entityName) || "outgoing_graphmail".equals(entityName) ||
               "spam_filter".equals(entityName)       || "email_parser".equals(entityName)      || "delimiter".equals(entityName) ;
    }
    
    /**
     * Changes the argument. Each authorized image is moved from unAuthorizedImageIdVsAPIUrls into
     * the returned map, and images that fail or are refused stay in the argument.
     */
    public static HashMap<Long, String> authorizeInlineMedia(OutgoingMail mail,HashMap<Long, String> unAuthorizedImageIdVsAPIUrls){
        HashMap<Long, String> authorizedImageIdVsAPIUrls = new HashMap<>();
        String entityName = null;
        if("project".equals(mail.module)){
            entityName = "project";
        } else if("request".equalsIgnoreCase(mail.module)){
            entityName = "request_notification";
        } else if("release".equalsIgnoreCase(mail.module)){
            entityName = "release_notification";
        }
        HashMap<String, Boolean> moduleAuthorizationMap = new HashMap<>();
        boolean isValidURL;
        String imgToken;
        // The loop walks a copy of the keys, because entries are removed from the map during the
        // loop.
        Set<Long> imageIds = new HashSet<> (unAuthorizedImageIdVsAPIUrls.keySet());
        for(Long imageId : imageIds){
            imgToken = "";
            Map<String, String> imgSrcVsToken = new HashMap<>();
            try{    
                String imgSrc = unAuthorizedImageIdVsAPIUrls.get(imageId);
                if(imgSrc.contains("?")) {
                    // Everything after the first '=' is taken as the token, e.g.
                    // ".../image?token=abc" gives "abc".
                    imgToken = imgSrc.substring(imgSrc.indexOf("=")+1);
                    imgSrcVsToken.put(imgSrc, imgToken);
                }
                URI apiURI = new URI(imgSrc);
                String apiPath = apiURI.getPath();
                // If the path has no "/api/v3", indexOf gives -1 and substring throws. The image
                // is then skipped and stays unauthorized.
                apiPath = apiPath.substring(apiPath.indexOf("/api/v3"));
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if(userId == null) {
                    // With no current user, the check runs as the system user.
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
                NavigationInfo mediaNavigationInfo = APIFrameworkUtil.getNavigationInfo(apiPath.replace("/api/v3", ""));
                APIFrameworkUtil.validateURL(mediaNavigationInfo, Entity.getByName("media"), new Long[]{imageId});
                // Authorization is decided once per parent entity and reused for its other images
                String authorizationKey = mediaNavigationInfo.getParentEntity().getName()+"_"+mediaNavigationInfo.getParentId();
                if(!moduleAuthorizationMap.containsKey(authorizationKey)) {
                    if(entityName != null) {
                        Entity entity = Entity.getByName(entityName);
                        isValidURL = ((DefaultEntityHandler) entity.getHandlerInstance()).canCopyInlineMedia(apiPath, null, imageId, imgSrcVsToken, mediaNavigationInfo, userId);
                    } else {
                        isValidURL = InlineImageUtil.getInstance().canCopyInlineMediaForNotification(apiPath, null, imageId, imgSrcVsToken, mediaNavigationInfo, userId);
                    }
                    moduleAuthorizationMap.put(authorizationKey, isValidURL);
                } else {
                    isValidURL = moduleAuthorizationMap.get(authorizationKey);
                }
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Failed to authorize inline media", ex);
                // continue is needed both to skip the image and because isValidURL is not assigned
                // on this path.
                continue;
            }
            if(isValidURL) {
                authorizedImageIdVsAPIUrls.put(imageId, unAuthorizedImageIdVsAPIUrls.get(imageId));
                unAuthorizedImageIdVsAPIUrls.remove(imageId);
            }           
        }
        return authorizedImageIdVsAPIUrls;
    }
    
    public void preHookForSendMail(OutgoingMail mail)  {
        try {
            // If the description replacement fails, the title keeps its replaced value and the
            // mail goes on with the description as it was.
            mail.title = GlobalVariablesUtil.replace(mail.title, false, false);
            mail.description = GlobalVariablesUtil.replace(mail.description,false, true);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Failed to replace global variables", ex);
        }
    }

    public String getAliasesAsString(String aliases){
      StringTokenizer emails = new StringTokenizer(aliases, ", \n");
      StringBuilder sb = new StringBuilder();
      while(emails.hasMoreTokens()){
          String email = emails.nextToken().trim();
          if(!email.isEmpty()){
                sb.append(",").append(email.trim().toLowerCase());
          }
      }
      // substring(1) drops the leading comma added before the first entry.
      return sb.length() > 0 ? sb.substring(1) : "";
    }
    
    private Session getSession(SenderConnectionMap senderMap) throws Exception{
        Session session;
        logger.log(Level.INFO, "Inside getSession");
        // Protocol-specific properties are added to the same Properties before the authenticator
        // reads them, so this order matters.
        Properties smtpProps = getSmtpProperties(senderMap);
        checkAndAddMailProperties(senderMap.getProtocol(),smtpProps);
        SMTPAuthenticator smtpAuthenticator = getSMTPAuthenticator(senderMap, smtpProps);
        session = Session.getInstance(smtpProps, smtpAuthenticator);
        logger.log(Level.INFO, "debug Enabled :: {0}", senderMap.isDebugEnabled());
        session.setDebug(senderMap.isDebugEnabled());
        return session;
    }
    
    private Properties getSmtpProperties(SenderConnectionMap outgoingMap) throws Exception {
        Properties smtpProps = new Properties();
        // A null map yields empty Properties.
        if(outgoingMap!=null) {
            if(sendingUsingAlternateHost()){
                smtpProps.put("mail.host", outgoingMap.getAlternateHost());
                smtpProps.put("mail.smtp.host", outgoingMap.getAlternateHost());
            } else {
                smtpProps.put("mail.host", outgoingMap.getHost());
                smtpProps.put("mail.smtp.host", outgoingMap.getHost());
            }
            // JavaMail then sends to the valid recipients even when some addresses are rejected.
            smtpProps.put("mail.smtp.sendpartial", "true");
            addProtocolDetails(outgoingMap.getPortId(), smtpProps, outgoingMap.getAuthType());
            // Fixed name sent in the SMTP HELO/EHLO greeting.
            smtpProps.setProperty("mail.smtp.localhost", "sdp-localhost");
            if (outgoingMap.getProxyId() != null) {
                HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                if(proxyDetails != null) {
                    String proxyHost = proxyDetails.get("proxyHost");
                    String proxyPort = proxyDetails.get("proxyPort");
                    String proxyUsername = proxyDetails.get("proxyUsername");
                    String proxyPassword = proxyDetails.get("proxyPassword");
                    // The proxy is applied only when both host and port are non-empty. Credentials
                    // are added only when both username and password are set.
                    if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {
                        smtpProps.setProperty("mail.smtp.proxy.host", proxyHost);
                        smtpProps.setProperty("mail.smtp.proxy.port", proxyPort);
                        if (!proxyUsername.isEmpty() && !proxyPassword.isEmpty()) {
                            smtpProps.setProperty("mail.smtp.proxy.user", proxyUsername);
                            smtpProps.setProperty("mail.smtp.proxy.password", proxyPassword);
                        }
                        logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from JAVAMAIL through the proxy server");
                    }
                }
            }
        }
        return smtpProps;
    }

    /**
     * Throws when portId has no MailPortDetails row, so a session is never built without a port.
     */
    private void addProtocolDetails(Long portId, Properties props, MailAuthType authType) throws Exception {
        DataObject mailPortDetails = getMailPortDetails().getDataObject("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, QueryConstants.EQUAL));
        if(!mailPortDetails.isEmpty()) {
            Row mailPortRow = mailPortDetails.getRow("MailPortDetails");
            String  customTrustStoreModule = getCustomTrustStoreModuleName("outgoing", "javamail", authType);
            boolean isCustomTruststoreEnabled = MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule);
            // Stored as a String; e.g. a PORT of 587 is stored as "587".
            props.put("mail.smtp.port", String.valueOf(mailPortRow.getLong("PORT")));
            // STARTTLS and SMTPS each install the custom socket factory when a custom truststore
            // exists for this auth type's outgoing javamail module.
            if(mailPortRow.getBoolean("TLSENABLED")) {
                props.put("mail.smtp.starttls.enable", "true");
                if(isCustomTruststoreEnabled) {
                    props.put("mail.smtp.socketFactory",MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
                }
            }
            if("smtps".equalsIgnoreCase(mailPortRow.getString("EMAILTYPE"))) {
                props.setProperty("mail.smtp.ssl.enable", "true");
                if(isCustomTruststoreEnabled) {
                    props.put("mail.smtp.socketFactory",MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
                }
            }
        } else{
            throw new Exception("Protocol details unavailable");
        }
    }
    
    /**
     * A null server id selects the currently enabled server of that type.
     */
    public SenderConnectionMap getOutgoingConnectionMap(String mailServer) throws MailException {
        return getOutgoingConnectionMap(mailServer, (Long) null);
    }
    
    public SenderConnectionMap getOutgoingConnectionMap(String mailServer,String mailAuthType) throws MailException {
        Row outgoingRow;
        try {
            outgoingRow = getMailServerRow(false, mailServer, MailAuthType.fromValue(mailAuthType));
        } catch (NullPointerException ex) {
            throw new MailException("No mail server found for given mailserver ::"+mailServer + " and mailauthtype ::"+mailAuthType, ex, 405);
        } catch (Exception ex) {
            throw new MailException("Failed to get mailserver row", ex);
        }
        if("graph".equals(mailServer)) {
            return getOutgoingConnectionMap(mailServer, outgoingRow.getLong("ID"));
        }
        // Javamail rows are keyed by SERVERID, while EWS and Graph rows use ID.
        return getOutgoingConnectionMap(mailServer, outgoingRow.getLong("javamail".equals(mailServer)?"SERVERID":"ID"));
    }
    
    private SenderConnectionMap getOutgoingConnectionMap(String mailServer,Long serverId) throws MailException {
        try {
            if("javamail".equals(mailServer)) {
                DataObject outgoing = serverId == null ? getEnabledOutgoingJavaMailServer() : getOutgoingJavaMailServer(serverId);
                return connectOutgoingJavaMail(outgoing);
            } else if("ews".equals(mailServer)) {
                DataObject outgoing = serverId == null ? getEnabledOutgoingEWSMailServer() : getOutgoingEWSMailServer(serverId);
                return connectOutgoingEWSMail(outgoing);
            } else if("graph".equals(mailServer)) {
                DataObject outgoing = serverId == null ? getEnabledOutgoingGraphMailServer() : getOutgoingGraphMailServer(serverId);
                return connectOutgoingGraphMail(outgoing);
            } else {
                throw new MailException("No mail server found", null, 405);
            }
        } catch(MailException mse) {
            throw mse;
        } catch(Exception ex) {
            throw new MailException("No mail server found for given mailserver ::"+mailServer + " and serverId ::"+serverId, ex);
        }
    }
    
    /**
     * Port, aliases, SMTP login and password rows are each optional and leave the matching fields
     * unset when absent.
     */
    private SenderConnectionMap connectOutgoingJavaMail(DataObject outgoing) throws Exception { 
        if(outgoing.containsTable("OutgoingMailServer")) {
            SenderConnectionMap senderMap = new SenderConnectionMap("javamail");
            senderMap.setOutgoingDO(outgoing);
            Row outgoingMailServerRow = outgoing.getRow("OutgoingMailServer");
            senderMap.setHost(outgoingMailServerRow.getString("HOSTNAME"));
            senderMap.setAlternateHost(outgoingMailServerRow.getString("ALTERNATEHOSTNAME"));
            Long portId = outgoingMailServerRow.getLong("PORTID");
            senderMap.setPortId(portId);
            if(portId!=null){
                Row mailPortDetailsRow = getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, QueryConstants.EQUAL));
                senderMap.setPortNumber(mailPortDetailsRow.getLong("PORT"));
                senderMap.setProtocol(mailPortDetailsRow.getString("EMAILTYPE"));
            }
            senderMap.setOauthCredId(outgoingMailServerRow.getLong("OAUTHCREDENTIALID"));
            senderMap.setProxyId(outgoingMailServerRow.getLong("PROXYID"));
            senderMap.setAuthType(MailAuthType.fromId(outgoingMailServerRow.getLong("AUTHTYPEID")));
            Row outgoingMailAliasesRow = outgoing.getRow("OutgoingMailAliases");
            if(outgoingMailAliasesRow != null) {
                senderMap.setFromAddress(outgoingMailAliasesRow.getString("FROMEMAILID"));
                senderMap.setFromName(outgoingMailAliasesRow.getString("SENDERNAME"));
            }
            senderMap.setSMTPAuthRequired(isSMTPAuthRequired(null));
            Row smtpAuthLoginRow = outgoing.getRow("SMTPAuthLoginInfo");
            if(smtpAuthLoginRow!=null){
                senderMap.setUsername(smtpAuthLoginRow.getString("LOGINNAME"));
            }
            Row passwordInfoRow = outgoing.getRow("PasswordInfo");
            if(passwordInfoRow != null) {
                senderMap.setPassword(passwordInfoRow.getString("DOMAINPASSWORD"));
            }
            // The session is built last because getSession reads the host, port, protocol, auth
            // type and proxy set above.
            senderMap.setSession(getSession(senderMap));
            return senderMap;
        } else {
            throw new Exception("Failed to get javamail outgoingmap");
        }
    }
    
    private SenderConnectionMap connectOutgoingEWSMail(DataObject outgoing) throws Exception { 
        if(outgoing.containsTable("OutgoingEWSServer")) {
            SenderConnectionMap senderMap = new SenderConnectionMap("ews");
            senderMap.setOutgoingDO(outgoing);
            Row outgoingEWSRow = outgoing.getRow("OutgoingEWSServer");
            // For EWS the host field holds the server URL.
            senderMap.setHost(outgoingEWSRow.getString("SERVERURL"));
            senderMap.setUsername(outgoingEWSRow.getString("USERNAME"));
            senderMap.setPassword(outgoingEWSRow.getString("USERPWD"));
            senderMap.setFromAddress(outgoingEWSRow.getString("FROMEMAILID"));
            senderMap.setFromName(outgoingEWSRow.getString("SENDERNAME"));
            senderMap.setProxyId(outgoingEWSRow.getLong("PROXYID"));
            senderMap.setOauthCredId(outgoingEWSRow.getLong("OAUTHCREDENTIALID"));
            senderMap.setAuthType(MailAuthType.fromId(outgoingEWSRow.getLong("AUTHTYPEID")));
            // Built last, after the credentials, URL and auth type it may read have been set.
            senderMap.setExchangeService(getOutgoingExchangeService(senderMap));
            return senderMap;
        } else {
            throw new Exception("Failed to get ews outgoingmap");
       }
    }

    /**
     * Builds an EWS client for sending. The endpoint comes from the connection host, followed by
     * an optional proxy, an OAuth header or user credentials, and optional tracing.
     */
    private ExchangeService getOutgoingExchangeService(SenderConnectionMap connectionMap) throws Exception {

        ExchangeService service = CommonExchangeService.getInstance("outgoing", connectionMap.getAuthType());
        service.setUrl(new URI(connectionMap.getHost()));

        // The proxy applies only when the connection names a proxy id and proxy details are found.
        // Host and port are both required, and proxy credentials are added only for a non-empty
        // user name.
        if (connectionMap.getProxyId() != null) {
            HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
            if (proxyDetails != null) {
                String proxyHost = proxyDetails.get("proxyHost");
                String proxyPort = proxyDetails.get("proxyPort");
                String proxyUsername = proxyDetails.get("proxyUsername");
                String proxyPassword = proxyDetails.get("proxyPassword");

                WebProxyCredentials webProxyCredentials = null;
                if (!"".equals(proxyUsername)) {
                    webProxyCredentials = new WebProxyCredentials(proxyUsername, proxyPassword, null);
                }
                if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
                    // A non-numeric port throws NumberFormatException and aborts building the
                    // service.
                    int proxyPortInt = Integer.parseInt(proxyPort);
                    WebProxy webProxy = webProxyCredentials == null ? new WebProxy(proxyHost, proxyPortInt) : new WebProxy(proxyHost, proxyPortInt, webProxyCredentials);
                    service.setWebProxy(webProxy);
                    logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from EWS through the proxy server");
                }
            }
        }

        if (MailAuthType.OAUTH == connectionMap.getAuthType()) {
            OauthMailUtil.getInstance().setHeader(service, connectionMap.getOauthCredId(), false, "ews");
        } else {
            String ewsUsername = connectionMap.getUsername();
            String ewsPassword = connectionMap.getPassword();
            int domainIndex = ewsUsername.indexOf("\\");
            WebCredentials credentials;
            if (domainIndex != -1) {
                String domain = ewsUsername.substring(0, domainIndex);
                ewsUsername = ewsUsername.substring(domainIndex + 1);
                credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
            } else {
                credentials = new WebCredentials(ewsUsername, ewsPassword);
            }
            service.setCredentials((ExchangeCredentials) credentials);
        }

        // Debug mode enables every EWS trace flag and writes each trace to the log at INFO.
        if (connectionMap.isDebugEnabled()) {
            service.setTraceEnabled(true);
            service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
            service.setTraceListener(new ITraceListener() {
                @Override
                public void trace(String traceType, String traceMessage) {
                    logger.log(Level.INFO, "Type:{0}, Message: {1}", new Object[]{traceType, traceMessage});
                }
            });
        }

        return service;
    }

    /**
     * Every failure, including a missing GraphMailServer table, is rethrown wrapped under one
     * message with the original as cause.
     */
    private SenderConnectionMap connectOutgoingGraphMail(DataObject outgoing) throws Exception {
        try {
            if (!outgoing.containsTable("GraphMailServer")) {
                throw new Exception("Failed to get ews outgoingmap");
            }
            SenderConnectionMap senderMap = new SenderConnectionMap("graph");
            senderMap.setOutgoingDO(outgoing);
            Row outgoingGraphRow = outgoing.getRow("GraphMailServer");
            senderMap.setHttpClient(graphUtil.getOkHttpClient(false));
            senderMap.setGraphServiceClient(graphUtil.getGraphServiceClient(false));
            senderMap.setHost(outgoingGraphRow.getString("GRAPHENDPOINT"));
            senderMap.setFromAddress(outgoingGraphRow.getString("EMAILID"));
            senderMap.setProxyId(outgoingGraphRow.getLong("PROXYID"));
            senderMap.setOauthCredId(outgoingGraphRow.getLong("OAUTHCREDENTIALID"));
            // Graph sending always uses OAuth.
            senderMap.setAuthType(MailAuthType.OAUTH);
            return senderMap;
        } catch (Exception ex) {
            throw new Exception("Failed to get graph outgoingmap", ex);
        }
    }

    /**
     * The server type is matched ignoring case; an unknown type returns null.
     */
    public String getFromAddress() throws Exception {
        String mailserver = getSelectedOutgoingServer();
        if ("javamail".equalsIgnoreCase(mailserver)) {
            return (String) getEnabledOutgoingJavaMailServer().getValue("OutgoingMailAliases", "FROMEMAILID", (Criteria) null);
        } else if ("ews".equalsIgnoreCase(mailserver)) {
            return (String) getEnabledOutgoingEWSMailServer().getValue("OutgoingEWSServer", "FROMEMAILID", (Criteria) null);
        } else if ("graph".equalsIgnoreCase(mailserver)) {
            return (String) getEnabledOutgoingGraphMailServer().getValue("GraphMailServer", "EMAILID", (Criteria) null);
        }
        return null;
    }

    /**
     * The whole MailFetchingSchedule table is cached once and then filtered in memory. Returns
     * null when no row has the given schedule id.
     */
    public Long getHelpdeskIdForScheduleId(Long scheduleId) throws Exception {
        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("MailFetchingSchedule");
        DataObject mailScheduleDO = (DataObject) CacheUtil.getFromCache("MAIL_FETCHING_SCHEDULE");
        if (mailScheduleDO == null) {
            mailScheduleDO = DataAccessUtil.getInstance().get("MailFetchingSchedule", (Criteria) null);
            CacheUtil.addToCache("MAIL_FETCHING_SCHEDULE", mailScheduleDO, tableList);
        }
        mailScheduleDO = mailScheduleDO.getDataObject("MailFetchingSchedule", new Criteria(Column.getColumn("MailFetchingSchedule", "SCHEDULEID"), scheduleId, 0));

        if (mailScheduleDO.isEmpty()) {
            logger.log(Level.INFO, "Helpdesk id is not found for given {0} scheduleid", scheduleId);
            return null;
        }

        return mailScheduleDO.getFirstRow("MailFetchingSchedule").getLong("HELPDESKID");
    }

    /**
     * A null result object is ignored; an existing status and message are overwritten.
     */
    public static void writeSuccess(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "success");
            resultObj.put("message", message);
        }
    }

    public static void writeFailure(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "failure");
            resultObj.put("message", message);
        }
    }

    public static void writeInfo(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "info");
            resultObj.put("message", message);
        }
    }

    public static void writeWarning(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "warning");
            resultObj.put("message", message);
        }
    }

    public static JSONObject constructResponseMessage(String status, String messageStr) {
        return constructResponseMessage(status, messageStr, null);
    }

    /**
     * A null status throws NullPointerException from the string switch. Unrecognised statuses are
     * stored as given, and the exception key is added only when non-null.
     */
    public static JSONObject constructResponseMessage(String status, String messageStr, String exception) {
        JSONObject response = new JSONObject();
        switch (status) {
            case "success":
                writeSuccess(response, messageStr);
                break;
            case "failure":
                writeFailure(response, messageStr);
                break;
            case "info":
                writeInfo(response, messageStr);
                break;
            case "warning":
                writeWarning(response, messageStr);
                break;
            default:
                response.put("status", status);
                response.put("message", messageStr);
                break;
        }
        if (exception != null) {
            response.put("exception", exception);
        }
        return response;
    }

    /**
     * JSON results are sent as a mail.json attachment, anything else as plain text via toString.
     * Write failures are only logged, never rethrown.
     */
    public static void writeResponse(HttpServletResponse response, Object result) {
        if (result instanceof JSONObject) {
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=mail.json");
        } else {
            response.setContentType("text/plain");
        }
        response.setCharacterEncoding("UTF-8");

        // The writer is closed after the single println, so nothing further should be written to
        // the response.
        try (PrintWriter out = response.getWriter()) {
            out.println(result);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to write response", ex);
        }
    }

    /**
     * Returns the HTTP status for Graph service errors. Otherwise it returns 430 when the proxy
     * cannot be reached and 431 when proxy authentication or tunnelling fails, but only when a
     * Graph proxy is configured. Every other case, including a null exception, yields -1.
     */
    public int getGraphErrorCode(ClientException ce, boolean isIncoming) {
        if (ce == null) {
            return -1;
        }
        if (ce instanceof GraphServiceException) {
            GraphServiceException gse = (GraphServiceException) ce;
            return gse.getResponseCode();
        }

        Throwable th = ce.getCause();
        String cause = th != null ? th.getMessage() : null;
        if (cause != null) {
            // Cause messages are lowercased so the phrase checks below ignore case.
            cause = cause.toLowerCase();
            boolean isProxyConfigured = false;
            // A failure to read the Graph settings is logged and treated as no proxy, so the
            // result falls back to -1.
            try {
                isProxyConfigured = GraphUtil.getGraphMap(isIncoming).get("GRAPHPROXYID") != null;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to get proxy details", ex);
            }
            if (isProxyConfigured) {
                if (cause.contains("failed to connect to")) {
                    return 430;
                }
                if (cause.contains("failed to authenticate with proxy") || cause.contains("too many tunnel connections attempted")) {
                    return 431;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the helpdesk id of the first enabled Graph configuration that is in a non-retired
     * helpdesk, shares an email id and uses the same OAuth client id. -1 means no conflict.
     */
    private Long isUniqueGraph(String clientId, String email, boolean isIncoming) throws Exception {

        logger.log(Level.FINE, "Inside isUniqueGraph::{0}::{1}::{2}", new Object[]{clientId, email, isIncoming});

        Long portalID = -1L;

        ArrayList<String> currentGraphMails = new ArrayList<>(Arrays.asList(getAliasesAsString(email).split(",")));

        Criteria portalCriteria;
        // Incoming checks compare against enabled outgoing rows (ISINCOMING false). Outgoing
        // checks compare against other helpdesks' rows, rows without a helpdesk outside ESM
        // operations, and incoming rows, all limited to enabled ones.
        if (isIncoming) {
            portalCriteria = new Criteria(new Column("GraphMailServer", "ISINCOMING"), false, 0);
            portalCriteria = portalCriteria.and(new Criteria(new Column("GraphMailServer", "ISENABLED"), true, 0));
        } else {
            portalCriteria = new Criteria(new Column("GraphMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
            if (!isESMOperation()) {
                portalCriteria = portalCriteria.or(applyNullCriteria("GraphMailServer"));
            }
            portalCriteria = portalCriteria.or(new Criteria(new Column("GraphMailServer", "ISINCOMING"), true, 0));
            portalCriteria = portalCriteria.and(new Criteria(new Column("GraphMailServer", "ISENABLED"), true, 0));
        }
        DataObject graphMailServerDetails = MDHSettings.getInstance().getAllHelpdeskData("GraphMailServer", portalCriteria);
        if (!graphMailServerDetails.isEmpty()) {
            Iterator rowItr = graphMailServerDetails.getRows("GraphMailServer");
            while (rowItr.hasNext()) {
                Row graphRow = (Row) rowItr.next();
                // Stored ids are lowercased and split on commas only, so each entry must equal a
                // current id exactly, spaces included.
                List<String> otherGraphMails = Arrays.asList(graphRow.getString("EMAILID").toLowerCase().split(","));
                boolean duplicate = otherGraphMails.stream().anyMatch((currentGraphMails)::contains);
                if (duplicate && !MDHSettings.getInstance().isRetiredHelpdesk(graphRow.getLong("HELPDESKID"))) {
                    Row oAuthRow = (OauthUtil.getInstance().getOauthCredentialRow(graphRow.getLong("OAUTHCREDENTIALID")));
                    // A shared address alone is not a conflict; the OAuth client id must match as
                    // well.
                    if (oAuthRow.getString("CLIENTID").equals(clientId)) {
                        portalID = graphRow.getLong("HELPDESKID");
                        logger.log(Level.SEVERE, "Duplicate Email Address is found in helpDesk ID : {0}", portalID);
                        break;
                    } else {
                        logger.log(Level.FINE, "clientId doesn't matches");
                    }
                }
            }
        }

        // Logs true when no conflict was found.
        logger.log(Level.INFO, "isUniqueGraph::{0}", (portalID == null || portalID == -1));

        return portalID;
    }

    /**
     * Returns the helpdesk id of the first conflicting enabled incoming configuration. Checks run
     * in this order: EWS host and user, EWS email ids, mail server host and user, mail server
     * aliases, then Graph. If none of the earlier checks matches, the Graph check's result is
     * returned, which is -1 when nothing is found.
     */
    private Long checkDuplicationForIncomingMailServer(String servername, String username, String mailids) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));
        Criteria criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);

        // Collect the given mail ids and the username to match against the other portals
        HashMap<String, String> userDomainMap = getUserAndDomain(username);
        ArrayList<String> emailIds = new ArrayList<>();
        mailids = mailids.toLowerCase();
        StringTokenizer emails = new StringTokenizer(mailids, ", \n");
        while (emails.hasMoreTokens()) {
            emailIds.add(emails.nextToken());
        }
        emailIds.add(username);
        logger.log(Level.INFO, "Checking Duplication for Incoming JavaMailServer with Incoming EwsMailServer of other portals");

        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("IncomingEWSServer");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String ewsURL = (String) row.get("SERVERURL");
                String ewsUsername = (String) row.get("USERNAME");
                String ewsEmailIds = row.getString("EMAILID").toLowerCase();
                String hostname = "";
                // An unparsable URL leaves the host empty, so that row cannot match a non-empty
                // server name and can only match by email id.
                try {
                    hostname = new URI(ewsURL).getHost();
                } catch (URISyntaxException e) {
                    logger.log(Level.INFO, "Exception while handling the EWS URL: {0}", e);
                }
                // The host comes from the EWS server URL and is compared ignoring case.
                if (servername.equalsIgnoreCase(hostname) && checkForDuplicateUsername(userDomainMap, ewsUsername)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming EwsMailServer");
                    return row.getLong("HELPDESKID");
                } else {
                    List<String> ewsEmails = Arrays.asList(ewsEmailIds.split(","));
                    boolean containsDuplicate = emailIds.stream().anyMatch(ewsEmails::contains);
                    if (containsDuplicate) {
                        logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EwsMailServer");
                        return row.getLong("HELPDESKID");
                    }
                }
            }
        }

        sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 2);
        sq.addJoin(join);

        criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);

        addRetiredPortalCriteria(sq, "IncomingMailServer");

        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);

        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("IncomingMailServer");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String hostname = row.getString("HOSTNAME");
                // Unlike the EWS check, host names here are compared case-sensitively.
                if (servername.equals(hostname) && checkForDuplicateUsername(userDomainMap, row.getString("USERNAME"))) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming MailServer");
                    return row.getLong("HELPDESKID");
                }
            }
            // Aliases are filtered in memory from the joined result against the whole id list.
            // Only the first matching alias decides the reported portal.
            Criteria c1 = new Criteria(Column.getColumn("IncomingMailAliases", "EMAILID"), emailIds.toArray(), 8);
            DataObject dobj1 = dobj.getDataObject("IncomingMailAliases", c1);

            if (!dobj1.isEmpty()) {
                Row dupllicateRow = dobj1.getFirstRow("IncomingMailAliases");
                criteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), dupllicateRow.getLong("SERVERID"), 0);
                // The alias row is mapped back to its server row to read the owning helpdesk id.
                DataObject duplicateMailserver = dobj.getDataObject("IncomingMailServer", criteria);
                Long portalID = (Long) duplicateMailserver.getFirstValue("IncomingMailServer", "HELPDESKID");
                logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming JavaMailServer with portal ID : {0}", portalID);
                return portalID;
            }
        }

        Long responseCode = checkEmailIdsInOtherGraph(emailIds);
        if (responseCode != -1) {
            logger.log(Level.INFO, "Duplicate mail address found in other portal Graph table with portal ID : {0}. So returning false", responseCode);
        } else {
            logger.log(Level.INFO, "No Duplicated configurations for Incoming JavaMailServer with other portals");
        }
        return responseCode;
    }

    /**
     * Compares a new incoming EWS setup against other portals' JavaMail, EWS and Graph
     * configurations, in that order. It returns the HELPDESKID of the first portal found holding
     * the same mailbox, or -1 when none does.
     */
    private Long checkDuplicationForIncomingEWSMailServer(String ewsURL, String username, String emaildID) throws DataAccessException{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"},new String []{"SERVERID"}, 2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        HashMap<String, String> userDomainMap = getUserAndDomain(username);
        // The candidate IDs are the comma-separated aliases plus the login username itself. This
        // way a login name that equals another portal's alias also counts as a duplicate.
        ArrayList<String> currentEwsMailIds = new ArrayList<>(Arrays.asList(getAliasesAsString(emaildID).split(",")));
        currentEwsMailIds.add(username);
        logger.log(Level.INFO, "Checking Duplication for Incoming EwsMailServer with Incoming JavaMailServer of other portals");
        if(!dobj.isEmpty()){
            String hostname = "";
            try {
                hostname = new URI(ewsURL).getHost();
            } catch (URISyntaxException e) {
                logger.log(Level.INFO, "Exception while handling the EWS URL", e);
            }
            Iterator itr = dobj.getRows("IncomingMailServer");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String jUsername = (String)row.get("USERNAME");
                String jHostname = (String)row.get("HOSTNAME");
                if (hostname.equalsIgnoreCase(jHostname) && checkForDuplicateUsername(userDomainMap,jUsername)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming JavaMailServer");
                    return row.getLong("HELPDESKID");
                }
                // The joined result holds aliases of every server, so it is narrowed to this
                // server's SERVERID. Otherwise an alias would be charged to the wrong portal.
                DataObject aliasesDO = dobj.getDataObject("IncomingMailAliases",new Criteria(new Column("IncomingMailAliases","SERVERID"), row.getLong("SERVERID"), 0));
                Iterator aliasesIterator = aliasesDO.getRows("IncomingMailAliases");
                while(aliasesIterator.hasNext()){
                    Row aliasesRow = (Row)aliasesIterator.next();
                    // The stored alias is lowercased and trimmed before lookup. The candidate IDs
                    // are matched exactly as they were built.
                    if(currentEwsMailIds.contains(aliasesRow.getString("EMAILID").toLowerCase().trim())) {
                        logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming JavaMailServer");
                        return row.getLong("HELPDESKID");
                    }
                }
            }
        }

        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));

        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dobj.isEmpty()){
            Iterator itr = dobj.getRows("IncomingEWSServer");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String serverurl = row.getString("SERVERURL");
                String loginname = row.getString("USERNAME");
                String ewsMailId = row.getString("EMAILID").toLowerCase().trim();
                // For EWS rows, the full server URL must match exactly and case-sensitively. This
                // is unlike the host-only, case-insensitive JavaMail comparison above.
                if (ewsURL.equals(serverurl) && checkForDuplicateUsername(userDomainMap,loginname)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Server URL and username is already configured in another portal for Incoming EWSMailServer");
                    return row.getLong("HELPDESKID");
                }
                // A stored EMAILID can hold several comma-separated addresses. Any single shared
                // address is enough to report a duplicate.
                List<String> ewsMailIds = Arrays.asList(ewsMailId.split(","));
                boolean containsDuplicate = currentEwsMailIds.stream().anyMatch(ewsMailIds::contains);
                if(containsDuplicate) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EWSMailServer");
                    return row.getLong("HELPDESKID");
                }
            }
        }
        // The Graph check runs last, and its result is returned unchanged, so -1 still means no
        // duplicate anywhere.
        Long responsecode = checkEmailIdsInOtherGraph(currentEwsMailIds);
        if(!responsecode.equals(-1L)){
            logger.log(Level.INFO, "Duplicate mail address found in other portal Graph table. So returning false");
        } else {
            logger.log(Level.INFO, "No Duplicated configurations for Incoming EwsMailServer with other portals");
        }
        return responsecode;
    }

    /**
     * Same three-stage search as the EWS check, JavaMail aliases, then EWS, then Graph. Only email
     * addresses are compared here; no host, URL or username.
     */
    private Long checkDuplicationForIncomingGraph(String currentGraphMail) throws DataAccessException {
        ArrayList<String> currentGraphMails = new ArrayList<>(Arrays.asList(getAliasesAsString(currentGraphMail).split(",")));
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[] {"SERVERID"}, new String[] {"SERVERID"}, 2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dataObject  = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if (!dataObject.isEmpty()) {
            Iterator aliasesRows = dataObject.getRows("IncomingMailAliases");
            while (aliasesRows.hasNext()) {
                List<String> aliasesMailIds = new ArrayList<>();
                Row aliasRow = (Row) aliasesRows.next();
                aliasesMailIds.add(aliasRow.getString("EMAILID").toLowerCase().trim());
                boolean containsDuplicate = aliasesMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    // The alias row carries only SERVERID, so the matching server row is looked up
                    // in the same result to read its portal ID.
                    criteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), aliasRow.getLong("SERVERID"), 0);
                    DataObject duplicateMailserver = dataObject.getDataObject("IncomingMailServer",criteria);
                    Long portalID = (Long) duplicateMailserver.getFirstValue("IncomingMailServer", "HELPDESKID");
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID ({0}) is already configured in another portal for JavaMailServer with portal ID : {1}", new Object[]{aliasRow.getString("EMAILID"), portalID});
                    return portalID;
                }
            }
        }
        logger.log(Level.INFO, "No duplicate configurations in other portals' javamail");
        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));
        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty()) {
            Iterator aliasesRows = dataObject.getRows("IncomingEWSServer");
            while (aliasesRows.hasNext()) {
                Row aliasRow = (Row) aliasesRows.next();
                List<String> ewsMailIds = Arrays.asList(aliasRow.getString("EMAILID").toLowerCase().trim().split(","));
                boolean containsDuplicate = ewsMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO, "Duplicate configuration found in other portals ewsmail configuration");
                    return aliasRow.getLong("HELPDESKID");
                }
            }
        }
        logger.log(Level.INFO, "No duplicate configurations in other portals' ews");
        Long responseCode = checkEmailIdsInOtherGraph(currentGraphMails);
        if (!responseCode.equals(-1L)) {
            logger.log(Level.INFO, "Duplicate mail address found in other portal Graph table");
            return responseCode;
        }
        logger.log(Level.INFO, "No Duplicated configurations for Incoming GraphMailServer with other portals");
        return -1L;
    }

    /**
     * Add select columns, joins and criteria which are required to leave retired portals out of the duplication check
     * @param sq
     * @param tableName
     */
    private void addRetiredPortalCriteria(SelectQuery sq, String tableName) {
        // These columns and joins exist so that the status name of the row's portal can be
        // filtered on.
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
        sq.addJoin(new Join(tableName, "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, 2));
        // This ANDs onto whatever criteria the query already has. That is why every caller sets
        // its own criteria before calling. A setCriteria call afterwards would drop the
        // retired-portal condition.
        Criteria criteria = sq.getCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"Retired"}, 9));
        sq.setCriteria(criteria);
    }

    /**
     * To check whether the given aliases is duplicated in other portals graph map
     * @param emailIds
     * @return helpdesk id of the portal holding a duplicate, otherwise -1
     * @throws DataAccessException
     */
    private Long checkEmailIdsInOtherGraph (List<String> emailIds) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("GraphMailServer"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "ID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "HELPDESKID"));
        Criteria incomingCriteria = new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), true, 0);
        incomingCriteria = incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1));
        incomingCriteria = incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(incomingCriteria);
        addRetiredPortalCriteria(sq, "GraphMailServer");
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty()) {
            Iterator graphRows = dataObject.getRows("GraphMailServer");
            while (graphRows.hasNext()) {
                Row graphRow = (Row) graphRows.next();
                List<String> otherGraphMailIds = Arrays.asList(graphRow.getString("EMAILID").split(","));
                boolean containsDuplicate = otherGraphMailIds.stream().anyMatch(emailIds::contains);
                if(containsDuplicate) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for GraphMailServer");
                    return graphRow.getLong("HELPDESKID");
                }
            }
        }
        return -1L;
    }

    /**
     * extract username and domain as hashmap from the username
     * @param username
     * @return
     */
    private HashMap<String, String> getUserAndDomain(String username){
        HashMap<String, String> userNameAndDomain = new HashMap<>();
        try {
            int startIndex = 0;
            int endIndex = username.length();
            int backslash = username.indexOf("\\");
            int atrate = username.indexOf('@');
            if (backslash != -1) {
                startIndex = backslash + 1;
            }
            if (atrate != -1) {
                endIndex = atrate;
            }
            // A backslash domain takes precedence over an "@" domain when both are present.
            if (backslash != -1) {
                userNameAndDomain.put("domain", username.substring(0, backslash));
            } else if (atrate != -1) {
                userNameAndDomain.put("domain", username.substring(atrate + 1));
            }
            userNameAndDomain.put("username", username.substring(startIndex, endIndex));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while splitting username and domain",ex);
        }
        return userNameAndDomain;
    }

    /**
     * Check whether the username is duplication by checking the domain
     * @param userAndDomin
     * @param otherUserName
     * @return
     */
    private boolean checkForDuplicateUsername(HashMap<String, String> userAndDomin, String otherUserName){
        if(!userAndDomin.isEmpty()){
            String currentDomain = userAndDomin.get("domain");
            String currentTrimmedUserName = userAndDomin.get("username");
            HashMap<String, String> split = getUserAndDomain(otherUserName);
            String otherDomain = split.get("domain");
            String otherTrimName = split.get("username");
            if(currentTrimmedUserName != null){
                if (currentDomain != null && otherDomain != null) {
                    // If the other name could not be split, otherTrimName is null and
                    // equalsIgnoreCase returns false.
                    return currentDomain.equalsIgnoreCase(otherDomain) && currentTrimmedUserName.equalsIgnoreCase(otherTrimName);
                } else {
                    return currentTrimmedUserName.equalsIgnoreCase(otherTrimName);
                }
            }
        }
        return false;
    }

    /**
     * Validates an incoming or outgoing mail form and throws MailException with a code for each
     * rejection. Any other mail type, including null, passes without checks.
     */
    public void validateEmailForm(EMailDefForm mailForm) throws Exception{
        String mailConfig = mailForm.getMailType();
        if(mailConfig != null && ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig))){
            boolean isIncoming = "incoming".equals(mailConfig);
            String mailOption = isIncoming ? mailForm.getIncomingMailOption() : mailForm.getOutgoingMailOption();
            MailAuthType authType = isIncoming ? MailAuthType.fromValue(mailForm.getIncAuthType()) : MailAuthType.fromValue(mailForm.getOutAuthType());

            //verify error folder
            if(isIncoming){
                Boolean isErrorFolderEnabled = Boolean.valueOf(mailForm.getErrorFolderOption());
                String incomingEmailType = mailForm.getIncomingEmailType().toLowerCase();
                // Incoming setups must enable the error folder. The only exemption is JavaMail
                // over a POP-type mailbox. This runs before any duplicate lookups.
                if ( !isErrorFolderEnabled && !( mailOption.equals("javamail") && incomingEmailType.contains("pop") ) ) {
                    throw new MailException("Configure error folder to ensure uninterrupted schedule", 423);
                }
            }

            Long responsecode;
            if("javamail".equals(mailOption) || "ews".equals(mailOption))  {
                //basic auth is not allowed for Office365 hosts
                if(MailAuthType.BASIC.equals(authType)){
                    String host;
                    if("incoming".equals(mailConfig)){
                        host = "javamail".equals(mailOption) ? mailForm.getIncomingHost() : mailForm.getIncomingEwsUrl();
                    }else {
						host = "javamail".equals(mailOption) ? mailForm.getOutgoingHost() : mailForm.getOutgoingEwsUrl();
					}
                    logger.log(Level.FINE, "host for {0} basic auth {1}", new String[]{isIncoming ? "incoming" : "outgoing", host});
                    // The check is a case-insensitive substring match on the host or EWS URL. Any
                    // value containing "office365" is rejected for basic auth, whether incoming or
                    // outgoing.
                    if(host != null && host.toLowerCase().contains("office365")){
                        throw new MailException("Configuring Office365 using Basic auth not allowed", 417);
                    }
                }
                //verify duplication
                if(isIncoming){
                    if ("javamail".equals(mailOption)) {
                        String host = null, userName = null, toEmail = null;
                        // Auth types other than BASIC and OAUTH leave host, user and email null,
                        // and they are passed on as null.
                        if (authType.equals(MailAuthType.BASIC)) {
                            host = mailForm.getIncomingHost();
                            userName = mailForm.getUserName();
                            toEmail = mailForm.getToEmail();
                        } else if (authType.equals(MailAuthType.OAUTH)) {
                            host = mailForm.getIncJavaOauthHost();
                            userName = mailForm.getIncJavaOauthUsername();
                            toEmail = mailForm.getIncJavaOauthEmail();
                        }
                        // A result other than -1 is the owning portal's ID. It is resolved to a
                        // name so the exception can report which portal already has the mailbox.
                        Long responseCode = checkDuplicationForIncomingMailServer(host, userName, toEmail);
                        if (!responseCode.equals(-1L)) {
                            String portalName = MDHSettings.getInstance().getHelpdeskName(responseCode);
                            logger.log(Level.SEVERE, "The Same Mailbox is configured in other portals such as {0}", responseCode);
                            throw new MailException(portalName, 416);
                        }
                    } else {
                        String incomingUrl = null, incomingUserName = null, incomingEwsEmailAddress = null;
                        if (authType.equals(MailAuthType.BASIC)) {
                            incomingUrl = mailForm.getIncomingEwsUrl();
                            incomingUserName = mailForm.getIncomingEwsUsername();
                            incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
                        } else if (authType.equals(MailAuthType.OAUTH)) {
                            incomingUrl = mailForm.getIncEwsOauthConnectUrl();
                            incomingUserName = mailForm.getIncEwsOauthUsername();
                            incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();
                        }
                        Long responseCode = checkDuplicationForIncomingEWSMailServer(incomingUrl, incomingUserName, incomingEwsEmailAddress);
                        if (!responseCode.equals(-1L)) {
                            String portalName = MDHSettings.getInstance().getHelpdeskName(responseCode);
                            logger.log(Level.SEVERE, "The Same Mailbox is configured in other portals such as {0}", responseCode);
                            throw new MailException(portalName, 416);
                        }
                    }
                }
            } else if ("graph".equals(mailOption)) {
                String email = isIncoming ? mailForm.getIncGraphEmail() : mailForm.getOutGraphEmail();
                String clientId = isIncoming ? mailForm.getIncGraphOauthClientId() : mailForm.getOutGraphOauthClientId();
                // isUniqueGraph runs for both incoming and outgoing Graph setups. The
                // cross-protocol check below runs only for incoming ones.
                responsecode = isUniqueGraph(clientId, email, isIncoming);
                // null means the configuration clashes with the ESM directory
                if (responsecode == null || !responsecode.equals(-1L)) {
                    // The null test comes first, so getHelpdeskName is never called with a null
                    // ID.
                    throw new MailException(responsecode == null ? "ESMDir" : IAMEncoder.encodeHTML(MDHSettings.getInstance().getHelpdeskName(responsecode)), 415);
                }
                if (isIncoming) {
                    responsecode = checkDuplicationForIncomingGraph(email);
                    if (!responsecode.equals(-1L)) {
                        throw new MailException(MDHSettings.getInstance().getHelpdeskName(responsecode), 416);
                    }
                }
            }
        }

    }

    /**
     * Always false outside an MDH setup. Otherwise true when the per-thread flag set by
     * setEsmMailOperation is present, or when the current thread is in the ESM directory.
     */
    public static boolean isESMOperation(){
        if (MDHSettings.getInstance().isMDHSetup()) {
            return MDHThreadLocal.getAdditionalInfo("esm_mail_operation") != null || MDHThreadLocal.isESMDirectory();
        }
        return false;
    }

    /**
     * Set mail operation in mdh threadlocal
     */
    public static void setEsmMailOperation(){
        logger.log(Level.INFO, "Inside setEsmMailOperation");
        // The flag is written only on MDH setups, matching isESMOperation, which ignores it
        // elsewhere.
        if (MDHSettings.getInstance().isMDHSetup()) {
            MDHThreadLocal.setAdditionalInfo("esm_mail_operation", "true");
        }
    }

    /**
     * Remove the mail operation flag from mdh threadlocal
     */
    public static void resetEsmMailOperation(){
        logger.log(Level.INFO, "Inside resetEsmMailOperation");

        // Removal does not depend on the MDH setup, so this can be called on every path. The flag
        // stays on the thread until it is removed.
        MDHThreadLocal.removeAdditionalInfo("esm_mail_operation");
    }

    private Criteria applyNotNullCriteria(String tableName) {
        return new Criteria(new Column(tableName,"HELPDESKID"), null, 1);
    }

    private Criteria applyNullCriteria(String tableName) {
        return  new Criteria(new Column(tableName,"HELPDESKID"), null , 0);
    }

	/**
	 * Returns null, not an empty iterator, when there are no mail properties at all, so callers
	 * must check for null. Otherwise it returns only enabled rows for the protocol.
	 */
	private Iterator getAdditionalMailProperties(String protocol) throws Exception {
		DataObject mailPropertiesObject = this.getMailProperties();

		logger.log(Level.FINE, "Protocol passed : {0}, MailProperties object in cache : {1}", new Object[] { protocol, mailPropertiesObject });

		Iterator toReturn = null;

		if(mailPropertiesObject !=null && !mailPropertiesObject.isEmpty()){
			// Case-insensitive LIKE match on the protocol, enabled rows only
			Criteria protocolCriteria     = new Criteria(new Column("MailProperties","PROTOCOL"),protocol,2,false);
			Criteria enabledCriteria      = new Criteria(new Column("MailProperties","ENABLED"),Boolean.TRUE,0);
			protocolCriteria    = protocolCriteria.and(enabledCriteria);

			logger.log(Level.FINE, "Criteria to be checked : {0}", protocolCriteria );

			toReturn      = mailPropertiesObject.getRows("MailProperties",protocolCriteria);
		}

		return toReturn;
	}

	/**
	 * On a cache miss the whole table is loaded and then narrowed to ESM or non-ESM rows,
	 * depending on isESMOperation(). The same cache key is used whichever filter was applied.
	 */
	private DataObject getMailProperties() throws Exception {
		List<String> tableNames = Arrays.asList(new String[] { "MailProperties"});

		DataObject dataObject = (DataObject) this.getFromCache("MAILPROPERTIES_TABLE", tableNames);

		if (dataObject == null) {
			dataObject = DataAccessUtil.getInstance().get(tableNames,(Criteria) null);

			dataObject = dataObject.getDataObject("MailProperties", isESMOperation() ? applyNullCriteria("MailProperties")
					: applyNotNullCriteria("MailProperties"));

			this.addToCache("MAILPROPERTIES_TABLE", dataObject, tableNames);
		}

		return dataObject;
	}

	/**
	 * Checks whether outgoing mail is configured or not.
	 *
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isOutgoingMailConfigured(Long accId) throws Exception
	{
		// accId is ignored; the result is the same as the no-argument form.
		return isOutgoingMailConfigured();
	}

	public boolean isOutgoingMailConfigured() throws Exception {
		// "Configured" means only that a selected outgoing server name exists.
		String selectedServer = MailUtilities.getInstance().getSelectedOutgoingServer();

		return selectedServer != null;
	}

	/**
	 * In an MDH setup the check runs in ESM mode. The finally block resets the mode even when the
	 * check throws, so later calls are not left in ESM mode.
	 */
	public boolean isDefaultOutgoingMailConfigured() throws Exception {
		if (MDHSettings.getInstance().isMDHSetup()) {
			try {
				setEsmMailOperation();

				return isOutgoingMailConfigured();
			}
			finally {
				resetEsmMailOperation();
			}
		}
		else {
			return isOutgoingMailConfigured();
		}
	}

	/**
	 * Returns null when no port row matches the protocol and auth type, or when the update returns
	 * nothing. Boolean.parseBoolean turns a null tlsEnabled, or anything but "true" in any case,
	 * into false.
	 */
	public Long applyPortDetails(String protocol,Long port,String tlsEnabled, MailAuthType authType) throws Exception
	{
		logger.log(Level.FINE,"Applying port details for protocol : {0} and port : {1}", new Object[] { protocol, port });

		Criteria cri = getCriteiraForPortDetails(protocol,authType,null);

		DataObject editPortDetDO = getMailPortDetails().getDataObject("MailPortDetails",cri);
		Long portID = null;

		if (editPortDetDO.containsTable("MailPortDetails"))
		{
			logger.log(Level.FINE,"The port details before modification is {0}",editPortDetDO);
			editPortDetDO.set("MailPortDetails", "PORT", port);
			editPortDetDO.set("MailPortDetails", "TLSENABLED", Boolean.parseBoolean(tlsEnabled));
			DataObject updatedPortInfo = ResourcesUtil.getInstance().update(editPortDetDO);

			logger.log(Level.FINE, "The port details after modification is {0}", updatedPortInfo);
			if (updatedPortInfo != null) {
				portID = (Long) updatedPortInfo.getFirstValue("MailPortDetails", "PORTID");
			}
			logger.log(Level.FINE,"The portID is {0}",portID);
		}

		return portID;
	}

	/**
	 * Fills keys such as "old_port" or "new_port" depending on isOldData. For a null portId or an
	 * unknown port, paramsMap is left unchanged. Errors are logged, not thrown.
	 */
	public void getProtocolDetails(Long portId, HashMap<String, Object> paramsMap, Boolean isOldData) {
		try {
			if (portId != null) {
				DataObject mailPortDetails = MailUtilities.getInstance().getMailPortDetails()
						.getDataObject("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, 0));
				if (!mailPortDetails.isEmpty()) {
					String prefix = isOldData ? "old" : "new";
					Row mailPortRow = mailPortDetails.getRow("MailPortDetails");
					paramsMap.put(prefix + "_protocol", mailPortRow.getString("EMAILTYPE"));
					paramsMap.put(prefix + "_port", mailPortRow.getLong("PORT"));
					paramsMap.put(prefix + "_tls_enabled", mailPortRow.getBoolean("TLSENABLED"));
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to get protocol details", ex);
		}
	}

	/**
	 * Returns null when no row matches; with several matches, the first row's port is used.
	 */
	public Long getPort(String protocol,MailAuthType authType,String mailOption) throws Exception
	{
		logger.log(Level.FINE,"Getting port details for protocol : {0}", protocol);

		Criteria cri = getCriteiraForPortDetails(protocol,authType,mailOption);

		DataObject editPortDetDO = getMailPortDetails().getDataObject("MailPortDetails",cri);
		logger.log(Level.FINE,"The port details is {0}",editPortDetDO);
		Long port = null;

		if (!editPortDetDO.isEmpty())
		{
			port = (Long) editPortDetDO.getFirstValue("MailPortDetails", "PORT");
		}
		logger.log(Level.FINE,"The port is {0}",port);

		return port;
	}

	/**
	 * Returns null when no row matches, so callers must not unbox the result directly.
	 */
	public Boolean getTLS(String protocol,MailAuthType authType,String mailOption) throws Exception
	{
		logger.log(Level.FINE,"Getting tls details for protocol : {0}", protocol);

		Criteria cri = getCriteiraForPortDetails(protocol,authType,mailOption);

		DataObject editTLSDetDO = getMailPortDetails().getDataObject("MailPortDetails", cri);
		logger.log(Level.FINE,"The tls details is {0}",editTLSDetDO);

		Boolean tls = null;
		if (!editTLSDetDO.isEmpty())
		{
			tls = (Boolean) editTLSDetDO.getFirstValue("MailPortDetails", "TLSENABLED");
		}

		logger.log(Level.FINE,"The tls is {0}",tls);

		return tls;
	}

	/**
	 * Both protocol and auth type must match exactly.
	 */
	protected Criteria getCriteiraForPortDetails(String protocol,MailAuthType authType,String mailOption) throws Exception
	{
		logger.log(Level.FINE,"Getting criteria for protocol : {0}", protocol);
		Criteria protocolCriteria = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"),protocol, 0);
		Criteria authTypeCriteria = new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"),MailAuthType.getId(authType),0);
		return protocolCriteria.and(authTypeCriteria);
	}
	
	/**
	 * The result may be empty when portID matches no row.
	 */
	public DataObject getPortDetails(Long portID) throws Exception {
		logger.log(Level.FINE,"Getting port details for portID : {0}",portID);
		Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"),portID, 0);
		DataObject portDetDO = getMailPortDetails().getDataObject("MailPortDetails",portCriteria);
		logger.log(Level.FINE,"The port details is {0}",portDetDO);
		return portDetDO;
	}
	
	/**
	 * This method copies the default helpdesk outgoing mail settings (javamail, EWS, Graph,
	 * common mail properties and mail properties) into the ESM directory (in MDH alone).
	 * <p>
	 * The cached mail related tables are cleared afterwards, whether the copy succeeded or not.
	 */
	public void migrateDefaultOutgoingSettings(){
		logger.log(Level.FINE, "Inside migrateDefaultOutgoingSettings()");
		// With a single portal there is no separate ESM directory to copy into.
		if ( ! MDHSettings.getInstance().isMDHSetup())
		{
			logger.log(Level.INFO, "Only one portal is available. So, copying IT helpdesk settings into ESM directory is aborted");
			return;
		}
		// Each block below writes its own batch, so an exception part way leaves the earlier mail
		// types already copied. No check for existing ESM rows is made before adding.
		try {
			//Getting default helpdesk id
			Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();

			logger.log(Level.INFO,"default helpdeskid :: {0}", defaultHelpdeskId);

			SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
			sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
			sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SERVERID"));
			sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"));
			sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SENDERNAME"));
			sq.addSelectColumn(Column.getColumn("SMTPAuthLoginInfo", "*"));
			sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));

			Join join1 = new Join("OutgoingMailServer", "OutgoingMailAliases", new String[] { "SERVERID" }, new String[] { "SERVERID" }, 1);
			sq.addJoin(join1);
			Join join2 = new Join("OutgoingMailServer", "SMTPAuthLoginInfo", new String[] { "SERVERID" }, new String[] { "SERVERID" }, 1);
			sq.addJoin(join2);
			Join join3 = new Join("SMTPAuthLoginInfo", "PasswordInfo", new String[] { "PASSWORDID" }, new String[] { "PASSWORDID" }, 1);
			sq.addJoin(join3);

			// Only the default helpdesk's servers are copied.
			sq.setCriteria(new Criteria(new Column("OutgoingMailServer", "HELPDESKID"), defaultHelpdeskId, 0));

			DataObject javamailPortalDO = MDHSettings.getInstance().getAllHelpdeskData(sq);

			Criteria cri = GlobalConfigUtil.getInstance().getGlobalConfigCriteria("REQUIRE_AUTHENTICATION","SMTPOutgoingMail");
			cri = cri.and(new Criteria(new Column("GlobalConfig", "HELPDESKID"), defaultHelpdeskId, 0));

			// Stays "false" when the portal has no REQUIRE_AUTHENTICATION row.
			String isSmtpAuthRequired = "false";
			DataObject globalConfigPortalDO = MDHSettings.getInstance().getAllHelpdeskData("GlobalConfig", cri);
			if (globalConfigPortalDO.containsTable("GlobalConfig"))
			{
				isSmtpAuthRequired = (String) globalConfigPortalDO.getValue("GlobalConfig", "PARAMVALUE", (Criteria) null);
			}

			if (javamailPortalDO.containsTable("OutgoingMailServer"))
			{
				DataObject esmJavaDO = new WritableDataObject();
				Iterator javamailPortalRowsItr = javamailPortalDO.getRows("OutgoingMailServer",(Criteria) null);
				while (javamailPortalRowsItr.hasNext())
				{
					Row portalRow = (Row) javamailPortalRowsItr.next();
					Row javaEsmRow = new Row("OutgoingMailServer");
					javaEsmRow.set("HOSTNAME", portalRow.getString("HOSTNAME"));
					javaEsmRow.set("ALTERNATEHOSTNAME", portalRow.getString("ALTERNATEHOSTNAME"));
					javaEsmRow.set("PORTID", getPort(portalRow.getLong("PORTID")));
					javaEsmRow.set("AUTHTYPEID", portalRow.getLong("AUTHTYPEID"));
					javaEsmRow.set("OAUTHCREDENTIALID", getOAuthCredentialId(portalRow.getLong("OAUTHCREDENTIALID")));
					javaEsmRow.set("ISENABLED", portalRow.getBoolean("ISENABLED"));
					javaEsmRow.set("PROXYID", portalRow.getLong("PROXYID"));
					// A null HELPDESKID is what marks a row as belonging to the ESM directory. The
					// CommonMailProperties and MailProperties criteria below select on the same
					// null.
					javaEsmRow.set("HELPDESKID", null);
					
					Row aliasesEsmRow = getAliasesRow(javamailPortalDO, portalRow.getLong("SERVERID"));
					// The copied alias and auth rows are linked to the new server row's SERVERID,
					// not the portal's. Reusing the portal value would attach them to the
					// helpdesk's server.
					aliasesEsmRow.set("SERVERID", javaEsmRow.get("SERVERID"));
					
					Row smtpAuthEsmRow = getAuthRow(javamailPortalDO, portalRow.getLong("SERVERID"));
					
					// SMTP auth details are optional; a server without them is copied without an
					// auth row.
					if (smtpAuthEsmRow != null)
					{
						smtpAuthEsmRow.set("SERVERID", javaEsmRow.get("SERVERID"));
						esmJavaDO.addRow(smtpAuthEsmRow);
					}
					
					esmJavaDO.addRow(javaEsmRow);
					esmJavaDO.addRow(aliasesEsmRow);

					MailAuthType authType = MailAuthType.fromId(javaEsmRow.getLong("AUTHTYPEID"));
					String moduleName = getCustomTrustStoreModuleName("outgoing", "javamail", authType);
					// The trust store is copied once per server row, using the module for that
					// row's auth type.
					MailPKIXPathUtil.getInstance().copyTrustStore(moduleName, defaultHelpdeskId, null);
				}

				// One REQUIRE_AUTHENTICATION row is written for the whole batch, and only inside
				// this javamail branch. With no javamail server in the portal, the setting is not
				// copied at all.
				Row globalconfigesmrow = new Row("GlobalConfig");
				globalconfigesmrow.set("CATEGORY","SMTPOutgoingMail");
				globalconfigesmrow.set("PARAMETER","REQUIRE_AUTHENTICATION");
				globalconfigesmrow.set("PARAMVALUE",isSmtpAuthRequired);
				globalconfigesmrow.set("DESCRIPTION","Status of Outgoing Mail Configuration Authentication");
				globalconfigesmrow.set("HELPDESKID",null);
				esmJavaDO.addRow(globalconfigesmrow);
				
				logger.log(Level.INFO, "Going to add javamail for ESM directory");
				// All javamail rows, aliases, auth rows and the config row are added in one call.
				esmJavaDO = MDHSettings.getInstance().addAllHelpdeskData(esmJavaDO);
				addESMHistory("outgoing_javamail");
			}
			
			DataObject ewsPortalDO = MDHSettings.getInstance().getAllHelpdeskData("OutgoingEWSServer", new Criteria(new Column("OutgoingEWSServer", "HELPDESKID"), defaultHelpdeskId, 0));
			if (ewsPortalDO.containsTable("OutgoingEWSServer"))
			{
				DataObject esmEwsDO = new WritableDataObject();
				Iterator ewsPortalRowsItr = ewsPortalDO.getRows("OutgoingEWSServer",(Criteria) null);
				while (ewsPortalRowsItr.hasNext())
				{
					Row portalRow = (Row) ewsPortalRowsItr.next();
					Row ewsEsmRow = new Row("OutgoingEWSServer");
					ewsEsmRow.set("SERVERURL",portalRow.getString("SERVERURL"));
					ewsEsmRow.set("USERNAME",portalRow.getString("USERNAME"));
					ewsEsmRow.set("USERPWD",portalRow.getString("USERPWD"));
					ewsEsmRow.set("FROMEMAILID",portalRow.getString("FROMEMAILID"));
					ewsEsmRow.set("SENDERNAME",portalRow.getString("SENDERNAME"));
					ewsEsmRow.set("AUTHTYPEID",portalRow.getLong("AUTHTYPEID"));
					ewsEsmRow.set("OAUTHCREDENTIALID",getOAuthCredentialId(portalRow.getLong("OAUTHCREDENTIALID")));
					ewsEsmRow.set("ISENABLED",portalRow.getBoolean("ISENABLED"));
					ewsEsmRow.set("PROXYID", portalRow.getLong("PROXYID"));
					ewsEsmRow.set("HELPDESKID",null);
					esmEwsDO.addRow(ewsEsmRow);

					MailAuthType authType = MailAuthType.fromId(ewsEsmRow.getLong("AUTHTYPEID"));
					String moduleName = getCustomTrustStoreModuleName("outgoing", "ews", authType);
					MailPKIXPathUtil.getInstance().copyTrustStore(moduleName, defaultHelpdeskId, null);
				}

				logger.log(Level.INFO, "Going to add EWS for ESM directory");
				esmEwsDO = MDHSettings.getInstance().addAllHelpdeskData(esmEwsDO);
				addESMHistory("outgoing_ewsmail");
			}

			Criteria outgoingCriteria = new Criteria(new Column("GraphMailServer", "ISINCOMING"), Boolean.FALSE, 0);
			outgoingCriteria = outgoingCriteria.and(new Criteria(new Column("GraphMailServer", "HELPDESKID"), defaultHelpdeskId, 0));
			DataObject graphPortalDO = MDHSettings.getInstance().getAllHelpdeskData("GraphMailServer", outgoingCriteria);
			// Only the first outgoing Graph row is copied. Its trust store module is always looked
			// up with OAUTH.
			if (!graphPortalDO.isEmpty())
			{
				DataObject esmGraphDO = new WritableDataObject();
				Row graphPortalRow = graphPortalDO.getFirstRow("GraphMailServer");

				Row graphEsmRow = new Row("GraphMailServer");
				graphEsmRow.set("GRAPHENDPOINT", graphPortalRow.getString("GRAPHENDPOINT"));
				graphEsmRow.set("EMAILID", graphPortalRow.getString("EMAILID"));
				graphEsmRow.set("OAUTHCREDENTIALID", getOAuthCredentialId(graphPortalRow.getLong("OAUTHCREDENTIALID")));
				graphEsmRow.set("ISINCOMING", graphPortalRow.getBoolean("ISINCOMING"));
				graphEsmRow.set("ISENABLED", graphPortalRow.getBoolean("ISENABLED"));
				graphEsmRow.set("PROXYID", graphPortalRow.getLong("PROXYID"));
				graphEsmRow.set("HELPDESKID", null);
				esmGraphDO.addRow(graphEsmRow);

				String moduleName = getCustomTrustStoreModuleName("outgoing", "graph", MailAuthType.OAUTH);
				MailPKIXPathUtil.getInstance().copyTrustStore(moduleName, defaultHelpdeskId, null);

				logger.log(Level.INFO, "Going to add Graph for ESM directory");
				esmGraphDO = MDHSettings.getInstance().addAllHelpdeskData(esmGraphDO);
				addESMHistory("outgoing_graphmail");
			}

			Criteria helpdeskCri = new Criteria(new Column("CommonMailProperties", "HELPDESKID"), defaultHelpdeskId, 0);
			DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData("CommonMailProperties", helpdeskCri);
			if (!portalDO.isEmpty())
			{
				// This updates rows whose HELPDESKID is null rather than inserting one, so it
				// changes nothing unless an ESM CommonMailProperties row already exists. Only
				// MAILDEBUG is carried over, taken from the first portal row.
				UpdateQuery uquery = new UpdateQueryImpl("CommonMailProperties");
				uquery.setUpdateColumn("MAILDEBUG",portalDO.getValue("CommonMailProperties", "MAILDEBUG", (Criteria) null));
				uquery.setCriteria(new Criteria(Column.getColumn("CommonMailProperties", "HELPDESKID"),null, 0));
				logger.log(Level.INFO, "Going to add CommonMailProperties for ESM directory");
				MDHSettings.getInstance().updateAllHelpdeskData(uquery);
				
			}

			DataObject mailPropertiesDO = MDHSettings.getInstance().getAllHelpdeskData("MailProperties", null);

			Criteria ITHelpdeskCriteria = new Criteria(Column.getColumn("MailProperties", "HELPDESKID"),
					MDHSettings.getInstance().getDefaultHelpdeskId(), 0);
			Criteria esmHelpdeskCriteria = new Criteria(Column.getColumn("MailProperties", "HELPDESKID"),
					null, 0);
			// JavaMail reads these timeout properties in milliseconds, so 60000 is 60 s and 120000
			// is 120 s.
			updateMailProperties(mailPropertiesDO, ITHelpdeskCriteria, esmHelpdeskCriteria, "mail.smtp.timeout",
					"60000");
			updateMailProperties(mailPropertiesDO, ITHelpdeskCriteria, esmHelpdeskCriteria, "mail.smtps.timeout",
					"60000");
			updateMailProperties(mailPropertiesDO, ITHelpdeskCriteria, esmHelpdeskCriteria, "mail.smtp.connectiontimeout",
					"120000");
			updateMailProperties(mailPropertiesDO, ITHelpdeskCriteria, esmHelpdeskCriteria, "mail.smtps.connectiontimeout",
					"120000");
		}
		catch (Exception ex) {

			try {
				// The flag is set only around the system log call and removed in finally, so it
				// does not carry over to later work. A failure while logging is itself only
				// logged, and the original exception is still reported below.
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");

				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));

				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while migrating default helpdesk's outgoing settings to ESM directory", sw.toString(), 1,
						1);

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to log exception", e);
			} finally {
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}

			logger.log(Level.SEVERE, "Failed to migrate default helpdesk's outgoing settings to ESM directory", ex);
		}
		finally {
			// Runs on success and on failure, so later reads load from the tables instead of stale
			// cached rows. A failure here is only logged.
			try {
				CacheManager.getCacheRepository().removeCachedData(Arrays.asList(new String[] { "GlobalConfig", "OauthCredential", "OauthToken", "OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer", "MailPortDetails", "MailProperties", "CommonMailProperties" }));
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to clear cache", ex);
			}
		}

	}

    // Utility method to add audit history
    private void addESMHistory(final String entityName) {
        try {
            final HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("module", entityName);
            paramsMap.put("operation", "edit");
            paramsMap.put("entityId", 1L);
            paramsMap.put("isCommonData", "true");
            paramsMap.put("userId", ServiceDeskUtil.getInstance().getSystemUser());

            final List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "copied_from", null, MDHSettings.getInstance().getHelpdeskName(MDHSettings.getInstance().getDefaultHelpdeskId()));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Failed to add ESM history", ex);
        }
    }

    // Copies the portal's value and enabled state of a mail property to the ESM row when they differ from the defaults
    private void updateMailProperties(DataObject mailPropertiesDO, Criteria portalCriteria, Criteria esmCriteria, final String propName, final String defaultPropValue) {

        try {
            final Criteria propCriteria = new Criteria(Column.getColumn("MailProperties", "PROPNAME"), propName, 0, false);
            final Row portalRow = mailPropertiesDO.getRow("MailProperties", propCriteria.and(portalCriteria));
            Boolean updateFlag = false;
            final UpdateQuery uq = new UpdateQueryImpl("MailProperties");
            uq.setCriteria(propCriteria.and(esmCriteria));
            final String ITPortalValue = portalRow.getString("PROPVALUE");
            final Boolean ITPortalEnabled = portalRow.getBoolean("ENABLED");
            // The portal value is copied only when it differs from the default, ignoring case. A
            // null portal value never equals the default, so it is written through.
            if (!defaultPropValue.equalsIgnoreCase(ITPortalValue)) {
                uq.setUpdateColumn("PROPVALUE", ITPortalValue);
                updateFlag = true;
            }
            // Only a disabled state is copied. An enabled portal row leaves the ESM ENABLED value
            // unchanged. A null ENABLED fails on unboxing and is logged like any other failure.
            if (!ITPortalEnabled) {
                uq.setUpdateColumn("ENABLED", ITPortalEnabled);
                updateFlag = true;
            }
            if (updateFlag) {
                MDHSettings.getInstance().updateAllHelpdeskData(uq);
            }
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Failed to update mail properties", ex);
        }

    }

    // Copies port and TLS settings of the given portal port to the matching ESM port row and returns the ESM port id
    private Long getPort(final Long portId) throws Exception {

        logger.log(Level.INFO, "inside getPort with portid :: {0}", portId);

        // One fetch loads both the default helpdesk's rows and the ESM rows, those with a null
        // HELPDESKID. The given portId must be among them with an EMAILTYPE matching "smtp*".
        Criteria cri = new Criteria(new Column("MailPortDetails", "HELPDESKID"), new Long[] { MDHSettings.getInstance().getDefaultHelpdeskId(), null }, 8);

        cri = cri.and(new Criteria(new Column("MailPortDetails", "EMAILTYPE"), "smtp*", 2));

        final DataObject mailPortDO = MDHSettings.getInstance().getAllHelpdeskData("MailPortDetails", cri);

        final Row portalRow = mailPortDO.getRow("MailPortDetails", new Criteria(new Column("MailPortDetails", "PORTID"), portId, 0));

        cri = new Criteria(new Column("MailPortDetails", "EMAILTYPE"), portalRow.getString("EMAILTYPE"), 0);
        cri = cri.and(new Criteria(new Column("MailPortDetails", "AUTHTYPEID"), portalRow.getLong("AUTHTYPEID"), 0));

        // The ESM counterpart is found by the same EMAILTYPE and AUTHTYPEID with no helpdesk. The
        // returned id is this ESM PORTID, not the portId passed in.
        cri = cri.and(new Criteria(new Column("MailPortDetails", "HELPDESKID"), null, 0));

        final Row esmRow = mailPortDO.getRow("MailPortDetails", cri);

        esmRow.set("PORT", portalRow.getLong("PORT"));
        esmRow.set("TLSENABLED", portalRow.getBoolean("TLSENABLED"));

        final Long esmPortId = (Long) esmRow.getLong("PORTID");
        mailPortDO.updateRow(esmRow);
        MDHSettings.getInstance().updateAllHelpdeskData(mailPortDO);
        return esmPortId;
    }

    // Function to add credential & token to ESM

    private Long getOAuthCredentialId(final Long credId) throws Exception {

        // A null credential id gives a null ESM id, and nothing is copied.
        if (credId == null) {
            logger.log(Level.INFO, "inside getOauth credentialid returning null");
            return null;
        }

        final SelectQuery sq = new SelectQueryImpl(Table.getTable("OauthCredential"));
        sq.addSelectColumn(Column.getColumn("OauthCredential", "*"));
        sq.addSelectColumn(Column.getColumn("OauthToken", "*"));
        final Join join = new Join("OauthCredential", "OauthToken", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, 1);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(new Column("OauthCredential", "CREDENTIALID"), credId, 0));
        final DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
        final DataObject esmOauthDO = new WritableDataObject();
        Row esmRow = new Row("OauthCredential");
        Row portalRow = portalDO.getRow("OauthCredential");

        esmRow.set("CLIENTID", portalRow.getString("CLIENTID"));

        esmRow.set("CLIENTSECRET", portalRow.getString("CLIENTSECRET"));
        esmRow.set("AUTHURL", portalRow.getString("AUTHURL"));
        esmRow.set("TOKENURL", portalRow.getString("TOKENURL"));

        esmRow.set("SCOPE", portalRow.getString("SCOPE"));
        esmOauthDO.addRow(esmRow);
        // The token row is optional. Without it, only the credential is copied to ESM.
        portalRow = portalDO.getRow("OauthToken");
        if (portalRow != null) {
            final Row esmtokenrow = new Row("OauthToken");
            // The token is linked through the new credential row's CREDENTIALID, so the credential
            // row must be built first.
            esmtokenrow.set("CREDENTIALID", esmRow.get("CREDENTIALID"));
            esmtokenrow.set("ACCESSTOKEN", portalRow.getString("ACCESSTOKEN"));
            esmtokenrow.set("ACCESSTOKENEXPIRY", portalRow.getLong("ACCESSTOKENEXPIRY"));
            esmtokenrow.set("REFRESHTOKEN", portalRow.getString("REFRESHTOKEN"));
            esmOauthDO.addRow(esmtokenrow);
        } else {
            logger.log(Level.INFO, "Corresponding oauthtoken row not available. So, not creating oauthtoken row");
        }
        MDHSettings.getInstance().updateAllHelpdeskData(esmOauthDO);
        // The id is read back only after the write, from the data object that was written.
        return (Long) esmOauthDO.getValue("OauthCredential", "CREDENTIALID", (Criteria) null);
    }

    /**
     * The returned row is not stored here and has no SERVERID set. The caller must attach and
     * persist it.
     */
    private Row getAliasesRow(final DataObject portalDO, final Long serverId) throws Exception {
        logger.log(Level.INFO, "Inside getAliasesRow");
        final Row portalRow = portalDO.getRow("OutgoingMailAliases", new Criteria(new Column("OutgoingMailAliases", "SERVERID"), serverId, 0));
        final Row esmRow = new Row("OutgoingMailAliases");
        esmRow.set("FROMEMAILID", portalRow.getString("FROMEMAILID"));
        esmRow.set("SENDERNAME", portalRow.getString("SENDERNAME"));
        esmRow.set("MODULENAME", portalRow.getString("MODULENAME"));
        return esmRow;
    }

    /**
     * This returns null when the server has no SMTPAuthLoginInfo row. Only one such row is copied.
     */
    private Row getAuthRow(final DataObject outgoingDO, final Long serverId) throws Exception {
        logger.log(Level.INFO, "Inside getAuthRow");
        final DataObject portalAuthDO = outgoingDO.getDataObject("SMTPAuthLoginInfo", new Criteria(new Column("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
        if (portalAuthDO.containsTable("SMTPAuthLoginInfo")) {
            final Row portalRow = portalAuthDO.getRow("SMTPAuthLoginInfo");
            final Row esmRow = new Row("SMTPAuthLoginInfo");
            esmRow.set("LOGINNAME", portalRow.getString("LOGINNAME"));
            // The password is copied into a new PasswordInfo row and stored at once, although the
            // auth row itself is returned unsaved.
            esmRow.set("PASSWORDID", getPasswordId(portalRow.getLong("PASSWORDID")));
            return esmRow;
        } else {
            logger.log(Level.INFO, "Returning :: null");
            return null;
        }
    }

    private Long getPasswordId(final Long passwordId) throws Exception {
        logger.log(Level.INFO, "Inside getPasswordId");
        if (passwordId == null) {
            logger.log(Level.INFO, "inside getPasswordId passwordId returning null");
            return null;
        }

        final DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData("PasswordInfo", new Criteria(new Column("PasswordInfo", "PASSWORDID"), passwordId, 0));
        final Row portalRow = portalDO.getRow("PasswordInfo");

        DataObject esmDO = new WritableDataObject();
        final Row esmRow = new Row("PasswordInfo");
        esmRow.set("DOMAINPASSWORD", portalRow.getString("DOMAINPASSWORD"));
        esmDO.addRow(esmRow);
        // The id is taken from the data object returned by the add, not from esmDO as built.
        esmDO = MDHSettings.getInstance().addAllHelpdeskData(esmDO);
        return (Long) esmDO.getValue("PasswordInfo", "PASSWORDID", (Criteria) null);
    }

    // Method to delete ESM outgoing server settings

    public void deleteESMOutgoingSettings() {
        final Long helpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            logger.log(Level.INFO, "!@#!@# __debug__: inside deleteESMOutgoingSettings");
            // Clearing the thread-local helpdesk makes the deletes below act on the ESM-level
            // rows, those with a null HELPDESKID. The caller's helpdesk is put back in the finally
            // block, even when a delete fails.
            MDHThreadLocal.setHelpdeskId((Long) null);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("OutgoingMailServer", "HELPDESKID"), null, 0));
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("OutgoingEWSServer", "HELPDESKID"), null, 0));
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("GraphMailServer", "HELPDESKID"), null, 0));

            // Removing audit history of the ESM outgoing mail settings
            DeleteQuery dq = new DeleteQueryImpl("AdminAuditHistory");
            // These names match the history entity names built in handleCustomTrustStore, for
            // example "outgoing" + "_" + "java" + "mail". Renaming either side leaves audit rows
            // behind.
            final String[] entities = new String[] { "outgoing_javamail", "outgoing_ewsmail", "outgoing_graphmail", "common_mail_property" };

            Criteria directoryMailHistory = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities, 8, false);
            directoryMailHistory = directoryMailHistory.and(new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, 0));

            dq.setCriteria(directoryMailHistory);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);

            dq = new DeleteQueryImpl("GlobalConfig");

            Criteria directorySMTPAuthCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail", 0, false);
            directorySMTPAuthCriteria = directorySMTPAuthCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REQUIRE_AUTHENTICATION", 0, false));
            directorySMTPAuthCriteria = directorySMTPAuthCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), null, 0));

            dq.setCriteria(directorySMTPAuthCriteria);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);
        } catch (final Exception ex) {
            try {
                // The flag is set only for this system log entry and is always removed in the
                // inner finally, so it cannot leak into later work on this thread.
                MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                final StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while deleting ESM directory outgoing settings", sw.toString(), 1, 3);
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Failed to log exception", e);
            } finally {
                MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
            }
            logger.log(Level.SEVERE, "Failed to delete ESM directory outgoing settings", ex);
        } finally {
            // This runs on both success and failure, so the caller never keeps the null helpdesk
            // set above.
            MDHThreadLocal.setHelpdeskId(helpdeskId);
        }
    }

    // Logs sender statistics for the common portal (-1) and every helpdesk
    public void logSendingStats() {
        final List<Long> portals = new ArrayList<>();
        // -1 is always logged first. The helpdesks follow in the map's iteration order.
        portals.add(Long.valueOf(-1L));
        final HashMap<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        helpdeskDetails.forEach((id, name) -> portals.add(id));
        portals.forEach(SenderStatistics::logStats);
    }

    public void populateAdminAuditHistoryForCustomTrustStore(final String entity, final Long entityId, final Object oldValue, final Object newValue) throws Exception {
        // Errors are logged and not rethrown, so callers see no failure from the audit write
        // despite the throws clause.
        try {
            final HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("operation", "edit");
            paramsMap.put("module", entity);
            paramsMap.put("entityId", entityId);
            final List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "is_custom_truststore_enabled", oldValue, newValue);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Failed to log custom truststore history", ex);
        }
    }

    public String getCustomTrustStoreModuleName(final String mailConfig, final String mailType, final MailAuthType auth) throws Exception {
        // Example: "outgoing", "ews" and an auth value of "oauth" give
        // "OUTGOING_EWS_OAUTH_MAIL_SERVER". The same name is used to add, fetch and remove the
        // module's trust store.
        return mailConfig.toUpperCase() + "_" + mailType.toUpperCase() + "_" + auth.getValue().toUpperCase() + "_" + "MAIL_SERVER";
    }

    public void handleCustomTrustStore(EMailDefForm mailForm, HttpServletRequest request) throws Exception {
        String mailConfig = mailForm.getMailType(), mailOption;

        MailAuthType authType;

        if ("incoming".equals(mailConfig)) {
            mailOption = mailForm.getIncomingMailOption();
            authType = MailAuthType.fromValue(mailForm.getIncAuthType());
        } else {
            mailOption = mailForm.getOutgoingMailOption();
            authType = MailAuthType.fromValue(mailForm.getOutAuthType());
        }

        handleCustomTrustStore(mailConfig, authType, mailOption, request);
    }

    private void handleCustomTrustStore(String mailConfig, MailAuthType auth, String mailOption, HttpServletRequest request) throws Exception {
        // Example: "javamail" gives "Java", "ews" gives "Ews" and "GRAPH" gives "Graph".
        // mailOption must not be empty.
        final var mailType = "javamail".equals(mailOption) ? "Java" : mailOption.substring(0, 1).toUpperCase() + mailOption.substring(1).toLowerCase();
        // mailConfig must have at least three characters. "incoming" gives "inc", so the checkbox
        // parameter read below is "incCustomTrustStore".
        final var mailServerType = mailConfig.substring(0, 3); // "inc" or "out"
        final var authType = auth.getValue().substring(0, 1).toUpperCase() + auth.getValue().substring(1).toLowerCase();

        final String module = getInstance().getCustomTrustStoreModuleName(mailConfig, mailOption, auth);

        boolean isProxyEnabled = Boolean.valueOf(isProxyEnabled(mailConfig.equals("incoming"), mailOption, auth));
        boolean isCustomTruststoreNeeded = Boolean.valueOf(request.getParameter(mailServerType + "CustomTrustStore") != null);

        JSONObject paramMap = new JSONObject();
        paramMap.put("ip_address", request.getRemoteAddr());
        paramMap.put("user_agent", request.getHeader("USER-AGENT"));
        // Example: "outgoing" with "javamail" gives "outgoing_javamail". "ews" gives
        // "outgoing_ewsmail".
        final var historyEntityName = mailConfig + "_" + mailType.toLowerCase() + "mail";
        final var historyEntityId = MailAuthType.getId(auth);
        Properties oauthDetails = null;
        if (MailAuthType.OAUTH.equals(auth)) {
            final String mailPrefix = mailServerType + mailType + authType;
            oauthDetails = extractOauthPropsFromRequest(request, mailPrefix);
        }

        final JSONArray hostArray = getURLsForTrustStore(mailConfig, mailOption, oauthDetails);
        if (isCustomTruststoreNeeded) {
            boolean addNewCST = true;
            for (int i = 0; i < hostArray.length(); i++) {
                final JSONObject hostJson = hostArray.getJSONObject(i);
                paramMap.put("connect_with_proxy", isProxyEnabled);
                try {
                    MailPKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(module, hostJson.getString("host"), hostJson.getInt("port"), addNewCST, paramMap, hostJson.optBoolean("starttls"));
                } catch (final Exception e) {
                    throw new MailException("Failed to add custom truststore for " + hostJson.getString("host") + ":" + hostJson.getInt("port"), e, 422);
                }
                // Only the first host creates the store with addNewCST true; later hosts are added
                // to it. If one host fails, the loop stops with a MailException, and stores
                // already added for earlier hosts stay in place.
                addNewCST = false;
            }
            final JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);

            getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, null, moduleDetails.get("truststoreid"));
        } else {
            // Without the checkbox, hosts are first tried with the default trust. If every host
            // passes, any custom store left for this module is removed. If some fail PKIX, an
            // existing custom store is kept only when it makes every host pass. Otherwise it is
            // removed and the failed set goes back as a request warning.
            Set<String> pkixFailedURLSet = new HashSet<>();
            pkixFailedURLSet = checkHandshakeForTrustStore(hostArray, isProxyEnabled);
            if (pkixFailedURLSet.isEmpty()) {
                final JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);
                if (!moduleDetails.isEmpty()) {
                    paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
                    MailPKIXPathUtil.getInstance().removeCustomTrustStore(module, MDHThreadLocal.getHelpdesk(), paramMap);
                    getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, moduleDetails.get("truststoreid"), null);
                }
            } else {
                boolean throwWarning = true;
                if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(module)) {
                    // This is the second check, using the module's custom store. A non-PKIX error
                    // here throws instead of adding to the warning set.
                    if (!checkHandshakeForTrustStore(hostArray, module, isProxyEnabled).isEmpty()) {
                        final JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);
                        paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
                        MailPKIXPathUtil.getInstance().removeCustomTrustStore(module, MDHThreadLocal.getHelpdesk(), paramMap);
                        getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, moduleDetails.get("truststoreid"), null);
                    } else {
                        throwWarning = false;
                    }
                }
                if (throwWarning) {
                    // The attribute name follows the server type, for example "outFailedURLSet" or
                    // "incFailedURLSet".
                    request.setAttribute(mailServerType + "FailedURLSet", pkixFailedURLSet);
                }
            }
        }
    }

    private Set<String> checkHandshakeForTrustStore(final JSONArray hostArray, final boolean isProxyEnabled) throws Exception {
        final Set<String> pkixFailedURLSet = new HashSet<>();

        for (int i = 0; i < hostArray.length(); i++) {
            final JSONObject hostJson = hostArray.getJSONObject(i);
            final boolean supportStartTLS = hostJson.optBoolean("starttls");
            final JSONObject responseJson = MailPKIXPathUtil.getInstance().getHandshakeStatus(hostJson.getString("host"), hostJson.getInt("port"), isProxyEnabled, supportStartTLS);
            // A PKIX failure is collected so every host gets tried. Any other error response stops
            // the whole check with a MailException.
            if ((responseJson.has("code")) && (PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode() == responseJson.getInt("code"))) {
                // Entries have the form "host : port", for example "host : 587". The set keeps
                // repeated hosts only once.
                pkixFailedURLSet.add(hostJson.getString("host") + " : " + hostJson.getInt("port"));
            } else if (responseJson.has("type") && "error".equals(responseJson.getString("type"))) {
                throw new MailException("Error while performing handshake through socket connection for url::" + hostJson.getString("host") + "\nERROR_JSON:: " + responseJson.toString(), 421);
            }
        }

        return pkixFailedURLSet;
    }

    private Set<String> checkHandshakeForTrustStore(final JSONArray hostArray, final String module, final boolean isProxyEnabled) throws Exception {
        final Set<String> pkixFailedURLSet = new HashSet<>();

        for (int i = 0; i < hostArray.length(); i++) {
            final JSONObject hostJson = hostArray.getJSONObject(i);
            final boolean supportStartTLS = hostJson.optBoolean("starttls");
            final JSONObject responseJson = MailPKIXPathUtil.getInstance().getHandshakeStatusWithCustomTrustStore(hostJson.getString("host"), hostJson.getInt("port"), module, isProxyEnabled, supportStartTLS);
            if ((responseJson.has("code")) && (PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode() == responseJson.getInt("code"))) {
                pkixFailedURLSet.add(hostJson.getString("host") + " : " + hostJson.getInt("port"));
            } else if (responseJson.has("type") && "error".equals(responseJson.getString("type"))) {
                throw new MailException("Error while performing handshake through socket connection for url::" + hostJson.getString("host") + "\nERROR_JSON:: " + responseJson.toString(), 421);
            }
        }

        return pkixFailedURLSet;
    }

    /**
     * @param mailConfig incoming/outgoing
     * @param mailOption javamail/ews/graph
     * @param oauthDetails contains entries of OAuth URLs. This method can assume that this is not null.
     */
    private JSONArray getURLsForOauth(String mailConfig, String mailOption, Properties oauthDetails) throws Exception {
        JSONArray hostArray = new JSONArray();
        // Builds the property key prefix. "javamail" becomes "Java" and any other option is
        // capitalised, so "ews" gives "Ews" and "graph" gives "Graph". The config is cut to its
        // first three letters, so "incoming" with "ews" looks up "incEwsOauthTokenUrl". An empty
        // option, or a config shorter than three characters, throws
        // StringIndexOutOfBoundsException.
        String mailServerTypePrefix   = "javamail".equals(mailOption) ? "Java"  : mailOption.substring(0, 1).toUpperCase() + mailOption.substring(1).toLowerCase();
        String mailConfigTypePrefix = mailConfig.substring(0, 3); // inc || out

        List<String> urlKeyList = Arrays.asList("OauthTokenUrl", "OauthAuthUrl", "OauthConnectUrl");// no i18n

        for(String urlKey : urlKeyList) {
            String urlString = oauthDetails.getProperty(mailConfigTypePrefix+mailServerTypePrefix+urlKey);
            if(urlString != null) {
                try {
                    URL urlObj = new URL(urlString);

                    if(isSecuredProtocol(urlObj.getProtocol())) { //Only URLs with a secured protocol are collected
                        JSONObject hostJson = new JSONObject();
                        hostJson.put("host", urlObj.getHost());
                        // getPort() returns -1 when the URL has no explicit port, so the protocol
                        // default is used instead, e.g. 443 for https.
                        hostJson.put("port", (urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort()));
                        hostArray.put(hostJson);
                    }
                }
                catch (MalformedURLException e) {
                    logger.log(Level.WARNING,"URL object not formed for urlKey :: urlString ---> {0} :: {1}", new Object[]{urlKey, urlString}); // no i18n
                    // Rethrown after logging, so one malformed URL aborts the whole truststore
                    // host collection.
                    throw e;
                }
            }
        }
        return hostArray;
    }

    private JSONArray getURLsForTrustStore(String mailConfig, String mailOption, Properties oauthDetails) throws Exception {
        JSONArray hostsArray = new JSONArray();
        if(oauthDetails != null) {
            hostsArray = getURLsForOauth(mailConfig, mailOption, oauthDetails);
        }
        // Basic or OAuth server row is chosen by whether OAuth details were passed. Any config
        // other than "incoming" is treated as outgoing.
        Row mailRow = MailUtilities.getMailServerRow("incoming".equals(mailConfig), mailOption,oauthDetails != null ? MailAuthType.OAUTH : MailAuthType.BASIC); // no i18n
        if(! ("ews".equals(mailOption) || "graph".equals(mailOption))) { //javamail
            DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
            Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), mailRow.getLong("PORTID"), 0);

            int port = Integer.parseInt(portDO.getValue("MailPortDetails","PORT",portCriteria).toString());
            String protocol = portDO.getValue("MailPortDetails", "EMAILTYPE",portCriteria).toString();
            boolean isTLS = Boolean.parseBoolean(portDO.getValue("MailPortDetails", "TLSENABLED",portCriteria).toString());//no i18n
            // STARTTLS applies only when TLS is enabled on a plain protocol. For example, "imap"
            // with TLSENABLED true gives starttls, while "imaps" is already secured and is not
            // marked.
            boolean isStartTLS = isTLS && !isSecuredProtocol(protocol);

            ArrayList<String> hostList = new ArrayList();
            hostList.add(mailRow.getString("HOSTNAME"));

            // Only outgoing server rows carry an alternate host name.
            if("OutgoingMailServer".equals(mailRow.getTableName())) {
                String altHost = mailRow.getString("ALTERNATEHOSTNAME");
                if(altHost != null && !altHost.isEmpty()) {
                    hostList.add(altHost);
                }
            }
            // A plain protocol without TLS contributes no hosts at all.
            if (isSecuredProtocol(protocol) || isStartTLS) {
                for(String host : hostList) {
                    JSONObject hostJson = new JSONObject();
                    hostJson.put("host",host);
                    hostJson.put("port", port);

                    if(isStartTLS) {
                        hostJson.put("starttls",isTLS);
                    }
                    hostsArray.put(hostJson);
                }
            }
        }
        else { //EWS or Graph
            URL serverUrl = mailOption.equals("ews") ? new URL(mailRow.getString("SERVERURL")) : new URL(mailRow.getString("GRAPHENDPOINT"));
            if(isSecuredProtocol(serverUrl.getProtocol())) {
                JSONObject hostJson = new JSONObject();
                hostJson.put("host", serverUrl.getHost());
                hostJson.put("port", (serverUrl.getPort() != -1 ? serverUrl.getPort() : serverUrl.getDefaultPort()));
                hostsArray.put(hostJson);
            }
        }
        return hostsArray;
    }

    public String getEnabledCustomTrustStoreModules() throws Exception {
        List<String> mailConfigs = Arrays.asList("incoming", "outgoing");
        List<String> mailOptions = Arrays.asList("javamail", "ews", "graph");
        List<String> authTypes = Arrays.asList("basic", "oauth");
        StringBuilder enabledCustomTrustStoreModules = new StringBuilder();

        mailConfigs.forEach(mailConfig -> mailOptions.forEach(mailOption -> authTypes.forEach(authType -> {
            try {
                //Skipping combo for Graph + Basic
                if(!mailOption.equals("graph") || !authType.equals("basic")){
                    String moduleName = getCustomTrustStoreModuleName(mailConfig, mailOption, MailAuthType.fromValue(authType));
                    if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
                        enabledCustomTrustStoreModules.append(moduleName).append(",");
                    }
                }
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Exception while checking for custom truststore for mailConfig :: mailOption :: authType ---> {0} :: {1} :: {2}", new Object[]{mailConfig, mailOption, authType}); // no i18n
                logger.log(Level.WARNING,"Exception trace - ",e);
            }
        })));
        // Drops only the trailing comma, e.g. "a,b," becomes "a,b". An empty result stays "".
        return enabledCustomTrustStoreModules.indexOf(",") != -1 ? enabledCustomTrustStoreModules.deleteCharAt(enabledCustomTrustStoreModules.lastIndexOf(",")).toString() : enabledCustomTrustStoreModules.toString();
    }

    /*
        @Returns true for protocols https, smtps, pop3s, imaps (Java supported secured protocols)
        @protocol - A protocol string.
    */
    private boolean isSecuredProtocol(String protocol) throws Exception {
        // Exact, case-sensitive match, so "HTTPS" is not treated as secured.
        List<String> secured_protocols = Arrays.asList("https","smtps","pop3s","imaps"); // no i18n
        return secured_protocols.contains(protocol);
    }

    public Long getInlineImageMaxSizeUploadForMail() {
        Long maxSize = 3L;
        try {
            String paramvalue = MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "INLINEIMAGE_MAX_SIZE");
            maxSize = Long.parseLong(paramvalue);
            // Values below -1 are clamped to -1, e.g. "-5" gives -1. A missing or unparsable value
            // throws, and the default of 3 is kept.
            maxSize=Math.max(maxSize,-1L);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting the inlineimage max size. So proceeding with 3MB size limit", ex);
        }
        return maxSize;
    }

    /**
     * This method will return the boolean value of the maildebug common mail property.
     */
    public boolean isMailDebugEnabled(){
        // The property must hold a Boolean. A null value throws NullPointerException on unboxing.
        return (Boolean) MailUtilities.getInstance().getCommonMailProperty("maildebug");
    }

    public void notifyTechSpace(String notifyType){
        try {
            if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
                Row dynamicNotifyRow = getDynamicNotifyRow(notifyType,getOwnerForNotifyType(notifyType));
                notifyDO.addRow(dynamicNotifyRow);
                addUserNotifications(notifyDO, getTechIDsToBeNotified(notifyType));
                DataAccessUtil.getInstance().add(notifyDO);
                // The cache is refreshed only when the notification table is present after the
                // add.
                if(notifyDO.containsTable("DynamicNotifications")) {
                    NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifyDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sending Technician space notifications", ex);
        }
    }

    private Row getDynamicNotifyRow(String notifyType, Long ownerId) throws Exception{
        Row dynamicNotifyRow = new Row("DynamicNotifications");
        dynamicNotifyRow.set("MODULE", "MAIL_FETCHING");
        Long moduleId=null;
        // MODULEID is the first key of the allowed range map, or null when the map is empty.
        Iterator iterator = MDHSettings.getInstance().getAllowedRange().keySet().iterator();
        if (iterator.hasNext()) {
            Long start = (Long) iterator.next();
            moduleId = start;
        }
        dynamicNotifyRow.set("MODULEID", moduleId);
        dynamicNotifyRow.set("NOTIFY_TYPE", notifyType);
        dynamicNotifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
        dynamicNotifyRow.set("OWNERID", ownerId);
        return dynamicNotifyRow;
    }

    private Long getOwnerForNotifyType(String notifyType){
        try{
            if("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mail-ews-o365-error".equals(notifyType)) {
                return ServiceDeskUtil.getInstance().getSystemUser();
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting owner for notifyType", ex);
        }
        // Fallback owner for other notify types, or when looking up the system user fails.
        return 1L;
    }

    private ArrayList<Long> getTechIDsToBeNotified(String notifyType){
        try{
            // "mailfetching-recoverable-quota" notifies admins, but its owner falls back to 1.
            if("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mailfetching-recoverable-quota".equals(notifyType) || "mail-ews-o365-error".equals(notifyType)) {
                return getSDAdmins();
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting techIDs to be notified", ex);
        }
        return new ArrayList<>();
    }

    public ArrayList<Long> getSDAdmins(){
        ArrayList<Long> sdAdmins = new ArrayList<>();
        try{
            sdAdmins = new ArrayList(MDHUtil.getInstance().getSDAdminList().keySet());
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting SDAdmins", ex);
        }
        // On failure an empty list is returned, so no user notification rows are added.
        return sdAdmins;
    }

    private void addUserNotifications(DataObject notifyDO, ArrayList<Long> techList) {
        try {
            // Nothing is added when there is no DynamicNotifications table or no technician.
            if (notifyDO != null && notifyDO.containsTable("DynamicNotifications") && techList != null && !techList.isEmpty())
            {
                for (Long techId : techList)
                {
                    Row userNotifyRow = new Row("UserNotifications");
                    // Every user row links to the first DynamicNotifications row in this
                    // DataObject.
                    userNotifyRow.set("DYNAMICNOTIFICATIONID", notifyDO.getFirstValue("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
                    userNotifyRow.set("USERID", techId);
                    notifyDO.addRow(userNotifyRow);
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while adding user notifications", ex);
        }
    }
    public boolean getSkipInlineValidation() throws Exception {
        // A null value parses to false.
        return Boolean.parseBoolean(MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "SKIP_INLINE_VALIDATION"));
    }
}
