/*
 * Creates a new Exchange Web Services client for either the incoming or the outgoing mail
 * configuration. The client is fixed to one protocol version and sends a user agent that names the
 * configuration. The caller still has to set the URL, proxy and credentials before using it.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.calvodex.servicedesk.mailutils.MailAuthType;
import java.util.logging.Level;
import java.util.logging.Logger;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

/**
 * Hands out a new Exchange Web Services client for the incoming or outgoing mail server; the
 * caller sets its URL (from the server settings), proxy and credentials.
 */
public class CommonExchangeService {
    private static final Logger logger = Logger.getLogger(CommonExchangeService.class.getName());

    /**
     * mailConfig only feeds the log line and the user agent, and authType is only logged. Each
     * call returns a separate client that shares no state with earlier ones.
     */
    public static ExchangeService getInstance(String mailConfig, MailAuthType authType) {
        logger.log(Level.FINE, "New EWS client for {0} mail with {1} authentication", new Object[]{mailConfig, authType});
        // The version is fixed here, so every request uses the Exchange2010_SP2 schema, whatever
        // server it is pointed at.
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        // Sent with every request; OAuth clients get their bearer header from OauthMailUtil.
        service.setUserAgent("ServiceDesk-" + mailConfig); // No I18N
        return service;
    }
}
