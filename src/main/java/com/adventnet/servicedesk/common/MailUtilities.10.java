package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities
{

	private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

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

}
