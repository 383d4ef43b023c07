package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities 
{
	private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

	private static final List<String> OUTGOINGTABLENAMES = Arrays.asList("OutgoingMailServer", "OutgoingMailAliases", "SMTPAuthLoginInfo", "PasswordInfo");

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
}
