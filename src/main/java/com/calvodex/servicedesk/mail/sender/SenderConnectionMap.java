/*
 * A mutable settings holder that MailUtilities fills through setters and MailSender reads. The
 * JavaMail path uses the session and the alternate host, the EWS path the exchange service, and
 * the Graph path the client, with the from address as its mailbox. Unset fields stay null, and
 * smtpAuthRequired stays false. The from address may hold a comma separated list, of which
 * MailSender uses only the first entry, for the From and for the Graph mailbox.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.requests.GraphServiceClient;
import jakarta.mail.Session;
import microsoft.exchange.webservices.data.core.ExchangeService;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The outgoing connection MailUtilities builds for MailSender: the server settings and, by kind,
 * a JavaMail session, an EWS service or a Graph client.
 */
public class SenderConnectionMap {
    private String host;
    /**
     * The host MailSender switches to, through MailUtilities, when the main host cannot be
     * reached; a blank value means no retry.
     */
    private String alternateHost;
    private String protocol;
    private String fromAddress;
    /**
     * Display name for the From; when it is blank the address is sent alone, and it is ignored
     * when the mail has its own sender.
     */
    private String fromName;
    private String username;
    private String password;
    private Long portId;
    private Long oauthCredId;
    private Long proxyId;
    private MailAuthType authType;
    private boolean smtpAuthRequired;
    /**
     * Read by the JavaMail sender; Transport.send takes the host and credentials from the session
     * of the message built on it.
     */
    private Session session;
    private ExchangeService exchangeService;
    /**
     * Graph client typed on the OkHttp request; the Graph sender calls users(mailbox).sendMail on
     * it.
     */
    private GraphServiceClient<Request> graphServiceClient;

    // "javamail", "ews" or "graph"
    public SenderConnectionMap(String mailServer) {
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getAlternateHost() { return alternateHost; }
    public void setAlternateHost(String alternateHost) { this.alternateHost = alternateHost; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getFromAddress() { return fromAddress; }
    public void setFromAddress(String fromAddress) { this.fromAddress = fromAddress; }
    public String getFromName() { return fromName; }
    public void setFromName(String fromName) { this.fromName = fromName; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Long getPortId() { return portId; }
    public void setPortId(Long portId) { this.portId = portId; }
    public void setPortNumber(Long portNumber) { }
    public Long getOauthCredId() { return oauthCredId; }
    public void setOauthCredId(Long oauthCredId) { this.oauthCredId = oauthCredId; }
    public Long getProxyId() { return proxyId; }
    public void setProxyId(Long proxyId) { this.proxyId = proxyId; }
    public MailAuthType getAuthType() { return authType; }
    public void setAuthType(MailAuthType authType) { this.authType = authType; }
    public void setOutgoingDO(DataObject outgoingDO) { }
    public boolean isSMTPAuthRequired() { return smtpAuthRequired; }
    public void setSMTPAuthRequired(boolean smtpAuthRequired) { this.smtpAuthRequired = smtpAuthRequired; }
    public Session getSession() { return session; }
    public void setSession(Session session) { this.session = session; }
    public ExchangeService getExchangeService() { return exchangeService; }
    public void setExchangeService(ExchangeService exchangeService) { this.exchangeService = exchangeService; }
    public void setHttpClient(OkHttpClient httpClient) { }
    public GraphServiceClient<Request> getGraphServiceClient() { return graphServiceClient; }
    public void setGraphServiceClient(GraphServiceClient<Request> client) { this.graphServiceClient = client; }

    // Follows the maildebug common mail property; false when it cannot be read.
    public boolean isDebugEnabled() {
        try {
            return MailUtilities.getInstance().isMailDebugEnabled();
        } catch (Exception ex) {
            return false;
        }
    }
}
