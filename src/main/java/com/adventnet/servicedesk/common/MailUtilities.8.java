package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    private GraphUtil graphUtil = GraphUtil.getInstance();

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

}
