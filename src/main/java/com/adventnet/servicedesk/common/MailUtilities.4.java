package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;

import okhttp3.Request;

public class MailUtilities {
	private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

	private GraphUtil graphUtil = GraphUtil.getInstance();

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
}
