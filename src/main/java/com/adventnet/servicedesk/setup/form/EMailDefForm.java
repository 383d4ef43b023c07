/*
 * Form bean that carries the mail settings page's posted values, each as raw text with a plain
 * getter and setter. Incoming and outgoing servers have parallel fields side by side, and one set
 * of fields serves every mail option, so only those that apply to the posted option are usually
 * filled. Nothing is parsed, trimmed or checked here; any conversion happens in the code that
 * reads the form.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The mail settings form (incoming or outgoing server, common mail properties, error folder). Every
 * property is the posted text; MailUtilities parses what it needs.
 */
public class EMailDefForm extends ActionForm
{
	/**
	 * Selection values stored as posted text. The class keeps no link between them and the
	 * server-specific fields further down, so a reader has to check the chosen option itself.
	 */
	private String mailType = null;
	private String incomingMailOption = null;
	private String outgoingMailOption = null;
	private String incAuthType = null;
	private String outAuthType = null;
	private String incomingEmailType = null;
	/**
	 * Incoming values under the incJavaOauth prefix, kept apart from the other incoming fields. As
	 * with every field here, null means the value was never set.
	 */
	private String incJavaOauthProto = null;
	private String incJavaOauthHost = null;
	private String incJavaOauthUsername = null;
	private String incJavaOauthEmail = null;
	/**
	 * Flag-like and numeric settings are still Strings: enableDebug, disableNewRequest and
	 * fetchInterval arrive as text. A non-number or unexpected flag text passes through unchanged
	 * and must be handled where it is parsed.
	 */
	private String enableDebug = null;
	private String fetchInterval = null;
	private String disableNewRequest = null;
	private String exceptionList = null;
	/**
	 * Error folder settings sit together. Nothing here requires errorFolderName or
	 * errorFolderThreshold to be set when errorFolderOption is, and the threshold is text like the
	 * rest.
	 */
	private String errorFolderOption = null;
	private String errorFolderName = null;
	private String errorFolderThreshold = null;
	private String errorNotification = null;
	/**
	 * Server addresses and account names as typed. No format check is done, and an empty string
	 * stays distinct from null.
	 */
	private String incomingHost = null;
	private String outgoingHost = null;
	private String userName = null;
	private String toEmail = null;
	/**
	 * Incoming and outgoing EWS values are separate fields, so setting one side never changes the
	 * other.
	 */
	private String incomingEwsUrl = null;
	private String outgoingEwsUrl = null;
	private String incomingEwsUsername = null;
	private String incomingEwsEmailAddress = null;
	/**
	 * Further incoming values under the incEwsOauth prefix, held independently of the incomingEws
	 * fields above.
	 */
	private String incEwsOauthConnectUrl = null;
	private String incEwsOauthUsername = null;
	private String incEwsOauthEmail = null;
	/**
	 * Graph values come in incoming and outgoing pairs, and each getter returns exactly what its
	 * setter last stored.
	 */
	private String incGraphEmail = null;
	private String outGraphEmail = null;
	private String incGraphOauthClientId = null;
	private String outGraphOauthClientId = null;

	/**
	 * Each accessor pair reads or writes only its own field and has no side effects, so properties
	 * can be set in any order.
	 */
	public String getMailType() { return mailType; }
	public void setMailType(String mailType) { this.mailType = mailType; }
	public String getIncomingMailOption() { return incomingMailOption; }
	public void setIncomingMailOption(String incomingMailOption) { this.incomingMailOption = incomingMailOption; }
	public String getOutgoingMailOption() { return outgoingMailOption; }
	public void setOutgoingMailOption(String outgoingMailOption) { this.outgoingMailOption = outgoingMailOption; }
	public String getIncAuthType() { return incAuthType; }
	public void setIncAuthType(String incAuthType) { this.incAuthType = incAuthType; }
	public String getOutAuthType() { return outAuthType; }
	public void setOutAuthType(String outAuthType) { this.outAuthType = outAuthType; }
	public String getIncomingEmailType() { return incomingEmailType; }
	public void setIncomingEmailType(String incomingEmailType) { this.incomingEmailType = incomingEmailType; }
	public String getIncJavaOauthProto() { return incJavaOauthProto; }
	public void setIncJavaOauthProto(String incJavaOauthProto) { this.incJavaOauthProto = incJavaOauthProto; }
	public String getIncJavaOauthHost() { return incJavaOauthHost; }
	public void setIncJavaOauthHost(String incJavaOauthHost) { this.incJavaOauthHost = incJavaOauthHost; }
	public String getIncJavaOauthUsername() { return incJavaOauthUsername; }
	public void setIncJavaOauthUsername(String incJavaOauthUsername) { this.incJavaOauthUsername = incJavaOauthUsername; }
	public String getIncJavaOauthEmail() { return incJavaOauthEmail; }
	public void setIncJavaOauthEmail(String incJavaOauthEmail) { this.incJavaOauthEmail = incJavaOauthEmail; }
	public String getEnableDebug() { return enableDebug; }
	public void setEnableDebug(String enableDebug) { this.enableDebug = enableDebug; }
	public String getFetchInterval() { return fetchInterval; }
	public void setFetchInterval(String fetchInterval) { this.fetchInterval = fetchInterval; }
	public String getDisableNewRequest() { return disableNewRequest; }
	public void setDisableNewRequest(String disableNewRequest) { this.disableNewRequest = disableNewRequest; }
	public String getExceptionList() { return exceptionList; }
	public void setExceptionList(String exceptionList) { this.exceptionList = exceptionList; }
	public String getErrorFolderOption() { return errorFolderOption; }
	public void setErrorFolderOption(String errorFolderOption) { this.errorFolderOption = errorFolderOption; }
	public String getErrorFolderName() { return errorFolderName; }
	public void setErrorFolderName(String errorFolderName) { this.errorFolderName = errorFolderName; }
	public String getErrorFolderThreshold() { return errorFolderThreshold; }
	public void setErrorFolderThreshold(String errorFolderThreshold) { this.errorFolderThreshold = errorFolderThreshold; }
	public String getErrorNotification() { return errorNotification; }
	public void setErrorNotification(String errorNotification) { this.errorNotification = errorNotification; }
	public String getIncomingHost() { return incomingHost; }
	public void setIncomingHost(String incomingHost) { this.incomingHost = incomingHost; }
	public String getOutgoingHost() { return outgoingHost; }
	public void setOutgoingHost(String outgoingHost) { this.outgoingHost = outgoingHost; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getToEmail() { return toEmail; }
	public void setToEmail(String toEmail) { this.toEmail = toEmail; }
	public String getIncomingEwsUrl() { return incomingEwsUrl; }
	public void setIncomingEwsUrl(String incomingEwsUrl) { this.incomingEwsUrl = incomingEwsUrl; }
	public String getOutgoingEwsUrl() { return outgoingEwsUrl; }
	public void setOutgoingEwsUrl(String outgoingEwsUrl) { this.outgoingEwsUrl = outgoingEwsUrl; }
	public String getIncomingEwsUsername() { return incomingEwsUsername; }
	public void setIncomingEwsUsername(String incomingEwsUsername) { this.incomingEwsUsername = incomingEwsUsername; }
	public String getIncomingEwsEmailAddress() { return incomingEwsEmailAddress; }
	public void setIncomingEwsEmailAddress(String incomingEwsEmailAddress) { this.incomingEwsEmailAddress = incomingEwsEmailAddress; }
	public String getIncEwsOauthConnectUrl() { return incEwsOauthConnectUrl; }
	public void setIncEwsOauthConnectUrl(String incEwsOauthConnectUrl) { this.incEwsOauthConnectUrl = incEwsOauthConnectUrl; }
	public String getIncEwsOauthUsername() { return incEwsOauthUsername; }
	public void setIncEwsOauthUsername(String incEwsOauthUsername) { this.incEwsOauthUsername = incEwsOauthUsername; }
	public String getIncEwsOauthEmail() { return incEwsOauthEmail; }
	public void setIncEwsOauthEmail(String incEwsOauthEmail) { this.incEwsOauthEmail = incEwsOauthEmail; }
	public String getIncGraphEmail() { return incGraphEmail; }
	public void setIncGraphEmail(String incGraphEmail) { this.incGraphEmail = incGraphEmail; }
	public String getOutGraphEmail() { return outGraphEmail; }
	public void setOutGraphEmail(String outGraphEmail) { this.outGraphEmail = outGraphEmail; }
	public String getIncGraphOauthClientId() { return incGraphOauthClientId; }
	public void setIncGraphOauthClientId(String incGraphOauthClientId) { this.incGraphOauthClientId = incGraphOauthClientId; }
	/**
	 * The last pair follows the same pattern. A new setting needs a private field plus a getter
	 * and setter named after it.
	 */
	public String getOutGraphOauthClientId() { return outGraphOauthClientId; }
	public void setOutGraphOauthClientId(String outGraphOauthClientId) { this.outGraphOauthClientId = outGraphOauthClientId; }
}
