package com.adventnet.servicedesk.notification.util;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Singleton that builds and sends notification mail and SMS, and stores sent notifications with
 * their recipients and module links.
 */
public class NotificationFactory
{

	public static String TITLEDELIMITER = "##";
	private static NotificationFactory notificationFactory = null;
	private Logger logger =	Logger.getLogger(NotificationFactory.class.getName());
	private StringUtil strUtil = null;
	private DBUtilities dbUtil = null;
	/**
	 * Inline attachments for the next mail built by the fifteen-argument sendMailNotification.
	 * Overloads that take inline attachments set this just before delegating; the builder reads it
	 * and it is reset to null right after.
	 */
	private HashMap inlineAttachments = null;
	public static ServiceDeskUtil serviceDeskUtil = null;
    public static SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();

	protected NotificationFactory() throws Exception
	{
		logger.log(Level.INFO, " NotificationFactory protected constructor ");
		strUtil = new StringUtil();
		dbUtil = DBUtilities.getInstance();
		serviceDeskUtil=ServiceDeskUtil.getInstance();
		try {
			logger.log(Level.INFO, "Going to set system property - mail.mime.encodeparameters=false");
			// This system property affects every JavaMail message built in this JVM, not only
			// notifications. With it false, JavaMail does not apply RFC 2231 encoding to MIME
			// parameters such as attachment file names.
			System.setProperty("mail.mime.encodeparameters", "false");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * returns instance of this class
	 * @return an instance of this class
	 */
	public static synchronized NotificationFactory getInstance() throws Exception
	{
		// Lazy singleton under the class lock. A subclass registered as the
		// NotificationFactory_UTIL utility class takes precedence; this class itself is created
		// only when that lookup returns null.
		if(notificationFactory == null)
	    {
			// Called only for its side effect; the returned instance is not used.
			ServiceDeskUtil.getInstance();
			notificationFactory = (NotificationFactory) ServiceDeskUtil.getUtilClassInstance("NotificationFactory_UTIL", null);
			if (notificationFactory == null) {
				notificationFactory = new NotificationFactory();
			}
	    }

		return notificationFactory;
	}

	/**
	 * This method works as a facade to send the notification. It in turn invokes the all the necessary methods
	 * one by one.
	 * @param templateName which represents the notification content along with the substitutions if any mentioned
	 * @param dObj is the object which has the values which should be substituted vs names in the notification content
	 * @param escalateToID represents the id for which we shall fetch the addresses to which the notification to be sent
	 * @return a vector of Long values, which represents the set of notificationID of persisted notifications.
	 */
	public Vector sendNotification(String templateName, DataObject dObj, Long escalateToID) throws Exception
	{
		Vector notificationIDs = new Vector();
		String[] mailId = null;

		String[] notificationContent = this.getNotificationContent(templateName, dObj);
		String subject = notificationContent[0];
		String description = notificationContent[1];

		if (notificationContent != null) {
			Hashtable notifyUsers = null;
			// Recipients depend on the template. Contract notifications go to the escalation users
			// plus the extra addresses stored for the contract. Purchase, prohibited-software and
			// overdue-PR notifications treat escalateToID as one user id. Every other template
			// treats it as an escalation list id.
			if ("Contract_Notification".equals(templateName)) {
				notifyUsers = this.getUsersToNofity(escalateToID, "E-Mail");
				Row contractRow = dObj.getFirstRow("MaintenanceContract");
				Long contractID = (Long) contractRow.get("CONTRACTID");
				SelectQuery sq = new SelectQueryImpl(new Table("ContractNotificationMailIds"));
				sq.addSelectColumn(new Column("ContractNotificationMailIds", "*"));
				Criteria cr = new Criteria(Column.getColumn("ContractNotificationMailIds", "CONTRACTID"), contractID,
						0);
				sq.setCriteria(cr);
				DataObject notifyMailDO = ResourcesUtil.getInstance().get(sq);
				if (notifyMailDO.containsTable("ContractNotificationMailIds")) {
					Row NotifyMailRow = notifyMailDO.getFirstRow("ContractNotificationMailIds");
					String mailIds = (String) NotifyMailRow.get("MAILID");
					// Extra contract addresses are stored as one comma-separated string, and each
					// is trimmed before sending. They have no user id, so their notification rows
					// carry a null recipient.
					mailId = mailIds.split(",");
				}
			} else if ("Purchase_Notification".equals(templateName)) {
				notifyUsers = new Hashtable(1);
				String userAddress = getNotifyToAddress(escalateToID, "E-Mail");
				if (userAddress != null) {
					notifyUsers.put(escalateToID, userAddress);
				}
			} else if ("notifyProhibitedSWToUsers".equals(templateName)) {
				notifyUsers = new Hashtable(1);
				String userAddress = getNotifyToAddress(escalateToID, "E-Mail");
				if (userAddress != null) {
					notifyUsers.put(escalateToID, userAddress);
				}
			}
			else if ("PROverdueNotification".equals(templateName)){
			    notifyUsers = new Hashtable(1);
			    // $Link is replaced only when the user has a mail address. The regex escapes $ so
			    // it matches literally.
			    String userAddress= ServiceDeskUtil.getInstance().getUserEMailID(escalateToID);
			    if(userAddress != null){
			        notifyUsers.put(escalateToID, userAddress);
			        String url = SDClientUtil.getRequestScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseRequest.do?task=viewPR&requestId="+dObj.getFirstRow("PurchaseRequest").get("REQUESTID")+"&sectionLoad=false";
			        description=description.replaceAll("\\$Link", url);
			    }
			} else {
				notifyUsers = this.getUsersToNofity(escalateToID, "E-Mail");
			}
			if (notifyUsers.size() > 0) {
				Enumeration keys = notifyUsers.keys();
				String messageID = null;
				// Subjects go on one header line, so <br> becomes ", ". Example: "PO 12<br>Due"
				// becomes "PO 12, Due".
				subject = subject.replaceAll("<br>", ", ");
				for (int i = 0; i < notifyUsers.size(); i++) {
					Long userId = (Long) keys.nextElement();
					String emailId = (String) notifyUsers.get(userId);
					messageID = null;
					// A failed send is printed and skipped so the other recipients still get mail.
					// Only sends that return a message id are recorded.
					try {
						messageID = this.sendMailNotificationAsHtml(emailId, subject, description, null);
					} catch(Exception e) {
						e.printStackTrace();
					}
					if (messageID != null) {
						Long notificationID = this.populateNotificationTable(userId, null, subject, description, templateName, messageID, emailId);
						if (notificationID != null) {
							notificationIDs.add(notificationID);
						}
					}
				}
			}
			if (mailId != null) {
				subject = subject.replaceAll("<br>", ", ");
				for (int i = 0; i < mailId.length; i++) {
					try {
						String messageID = this.sendMailNotificationAsHtml(mailId[i].trim(), subject, description, null);
						if (messageID != null) {
							Long notificationID = this.populateNotificationTable(null, null, subject, description, templateName, messageID, mailId[i].trim());
							if (notificationID != null) {
								notificationIDs.add(notificationID);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return notificationIDs;
	}

	/**
	 * Method which fetches the notification content for the module based on the mode specified, i.e E-Mail or SMS.
	 * @param module which represents the module for which the notification is to be sent
	 * @param mode which represents whether it is for E-Mail or SMS.
	 * @param id which represents the id using which the individual dDO will be queried.
	 * @return the html formatted content of the notification.
	 */
	public String getContent(String module, String mode, Object id) throws ServiceDeskException
	{
		String content = null;
		try
		{
			// The mode name (E-Mail or SMS) maps to its type id, and together with the module to a
			// notify definition. With no definition the content is "".
			Long notifyTypeID = (Long) dbUtil.getResultObject("NotifyTypeDef", new Criteria(Column.getColumn("NotifyTypeDef", "NOTIFYTYPENAME"), mode, 0), "NOTIFYTYPEID");
			Criteria c1 = new Criteria(Column.getColumn("NotifyDefinition","NOTIFYTYPEID"), notifyTypeID, 0);
			Criteria c2 = new Criteria(Column.getColumn("NotifyDefinition","MODULE"), module, 0);
			c1 = c1.and(c2);
			Long notifyID = (Long) dbUtil.getResultObject("NotifyDefinition", c1, "NOTIFYID");
			logger.log(Level.FINE, " notifyID {0}", notifyID);
			content = this.getContentFromFields(module, notifyID,id);
			return content;

		}
		catch(ServiceDeskException sde)
		{
			throw sde;
		}
		catch(Exception e)
		{
			ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.", e);
			sde.setErrorCode(18015);
			throw sde;
		}
	}
	/**
	 * @param module which represents the module for which the notification is to be sent
	 * @param mode which represents whether it is for E-Mail or SMS.
	 * @param id which represents the id using which the individual dDO will be queried.
	 * @return the subject and the description of the contract notification.
	 */
	public ArrayList<String> getContractContent(String module, String mode, Object id) throws ServiceDeskException
	{
		String subject = "";
		String description = "";
		// On success the list always holds two entries, subject then description.
		ArrayList<String> data = new ArrayList<String>(2);
		try
		{
			SelectQueryImpl sql = getSelectQuery(module, id);
			DataObject dobj = ResourcesUtil.getInstance().get(sql);
			subject = NotificationStringParser.getInstance().getSubjectConfiguration("Contract_Notification");
			subject = NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj,subject,"Contract");
			description = NotificationStringParser.getInstance().getContentConfiguration("Contract_Notification");
			description = NotificationStringParser.getInstance().getPO_ContractNotificationString(dobj, description,"Contract");
		}
		catch(Exception e)
		{
			ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.", e);
			sde.setErrorCode(18015);
			throw sde;
		}
		data.add(subject);
		data.add(description);
		return data;
	}

	/**
	 * Helper method which creates the html formatted data from the individual fields in the specific module.
	 * This method shall fetch all the columns which have been set to be shown in the notification in the order
	 * specified and the display name against each field.
	 * @param moduleName which represents the modulename for which the html content is to be constructed.
	 * @param notifyID which represents the notification definition whose fields are to be shown.
	 * @param id which represents the id using which the individual request dDO will be queried.
	 * @return a string which represents the html formatted individual data in the given template.
	 */
	private String getContentFromFields(String moduleName, Long notifyID, Object id) throws ServiceDeskException
	{
		logger.log(Level.FINE, " getContentFromFields ");

		String content = "";
		if(notifyID == null)
		{
			return content;
		}


		try
		{
			Criteria criteria = new Criteria(new Column("NotifyContentDef","NOTIFYID"), notifyID, 0);
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("NotifyContentDef"));
			// Fields are rendered in ascending COLUMNORDER.
			SortColumn sc = new SortColumn(new Column("NotifyContentDef","COLUMNORDER"), true);
			sqi.addSortColumn(sc);
			Criteria show = new Criteria(new Column("NotifyContentDef","COLUMNORDER"), new Long(0), 1);
			criteria = criteria.and(show);
			sqi.addSelectColumn(new Column("NotifyContentDef", "FIELDID"));
			sqi.addSelectColumn(new Column("NotifyContentDef", "NOTIFYID"));
			sqi.addSelectColumn(new Column("NotifyContentDef", "TABLENAME"));
			sqi.addSelectColumn(new Column("NotifyContentDef", "COLUMNNAME"));
			sqi.addSelectColumn(new Column("NotifyContentDef", "COLUMNALIAS"));
			sqi.addSelectColumn(new Column("NotifyContentDef", "COLUMNORDER"));
	        sqi.setCriteria(criteria);
	        DataObject notifyContentDefDO = ResourcesUtil.getInstance().get(sqi);
  	          Iterator it = notifyContentDefDO.getRows("NotifyContentDef");
	          SelectQueryImpl sq = getSelectQuery(moduleName, id);
	          DataObject dataObject = ResourcesUtil.getInstance().get(sq);

	          while(it.hasNext())
	           {
	             Row row = (Row) it.next();
	             String tableName = (String) row.get("TABLENAME");
	             String columnName = (String) row.get("COLUMNNAME");
	             String columnAlias = (String) row.get("COLUMNALIAS");

	             Object obj = null;
	             if(dataObject.containsTable(tableName))
	             {
	            	 // A table with several rows yields one value per row, joined as "<br>Alias :
	            	 // v1,v2". Label and values are HTML-encoded.
	            	 Iterator valueIterator = dataObject.get(tableName, columnName);
	            	 if(valueIterator != null)
	                 {
	            		 boolean isFirstTime = true;
	            		 while(valueIterator.hasNext())
	                     {
	            			 obj = valueIterator.next();
	                         if(obj!=null)
	                         {
	             	           // Column names containing DATE are formatted as dates, and those
	             	           // containing only TIME as times. Example: CREATEDDATE is a date and
	             	           // DUEBYTIME a time. The value must be a Long in epoch milliseconds.
	             	           if(((columnName.indexOf("DATE")) >= 0)||((columnName.indexOf("TIME")) >= 0))
	             	           {

	               	         if(( columnName.indexOf("DATE")) >= 0 )
	                               {
                                           String temp = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj,"N/A");
                                           obj = temp;
                                        } else {
                                    	   String temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj,"N/A");
                                    	   obj = temp;
                                       }
	                          }
	                         	                          
                                   // Values equal to "-" are left out.
                                   if(!obj.toString().equals("-"))
	                             {
                                         if(isFirstTime)
                                         {
                                              content = content +"<br>"+XSSEncoder.getInstance().encodeHTML(columnAlias)+" : "+XSSEncoder.getInstance().encodeHTML(obj.toString());
                                         }
                                         else
                                         {
                                              content = content +","+XSSEncoder.getInstance().encodeHTML(obj.toString());
                                         }
	                             }
	                         }
	            			 isFirstTime = false;
	            		 }
	                 }
	             }
	         } 
	     }
	     catch(Exception e)
		{
	            e.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching content for notification.", e);
			sde.setErrorCode(18015);
			throw sde;
		}
		logger.log(Level.FINE, " content {0}", content);
		return content;
	}

	/**
	 * Method to get the addresses which should be notified for the notification. This method selects all the users to be
	 * notified for a specified escalateTo.
	 * @param escalateToID which represents the escalateToID using which the users should be queried.
	 * @param type which represents whether the addresses fetchd should be the E-Mail or the SMSMailID
	 * @throws ServiceDeskException while trying to fetch users list from the EscalateToN DO.
	 * @return the addresses to whom the notification has to be sent.
	 */
	public Hashtable getUsersToNofity(Long escalateToID, String type) throws ServiceDeskException, Exception
	{
		logger.log(Level.FINE, " inside getUsersToNofity ");
		// Maps user id to address. Users with no contact-info row or an empty address are left
		// out, so an empty table means nobody to notify. Any failure is wrapped with error 18020.
		Hashtable hash = new Hashtable();
		try
		{
			Vector users = dbUtil.getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0), "USERID");
			for(int i = 0;i < users.size(); i++)
			{
				Long uID = (Long) users.get(i);
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
				if(userDO.containsTable("AaaUserContactInfo"))
				{
					Long contID = (Long)userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
					if(contID != null)
					{
						if(type.equals("E-Mail"))
						{
							String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
							if( temp != null && !temp.equals(""))
							{
								hash.put(uID, temp);
							}
						}
						else if(type.equals("SMS"))
						{
							String temp = (String )userDO.getFirstValue("SDUser", "SMSMAILID");
							// For SMS the SMS mail id is used, unless this is a service desk build
							// with an SMS gateway configured; then the mobile number is used,
							// stripped of ( ) + _ - and whitespace. Example: "+1 (555) 010-2000"
							// becomes "15550102000".
							if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
							{
								AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								if (sdpBridge.isSMSGatewayConfigured())
								{
									temp = (String )userDO.getFirstValue("AaaContactInfo", "MOBILE");
									if (temp != null)
									{
										// Inside a character class a trailing "-" is literal, so
										// this removes brackets, plus, underscore and hyphen.
										temp = temp.replaceAll("[()+_-]","");
										temp = temp.replaceAll("\\s","");
									}
								}
							}
							if( temp != null && !temp.equals(""))
							{
								hash.put(uID, temp);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
			sde.setErrorCode(18020);
			throw sde;
		}
		logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
		return hash;
	}
	/**
	 * Method to get the address of the given user.
	 * @param uID which represents the user whose address should be queried.
	 * @param type which represents whether the addresses fetchd should be the E-Mail or the SMSMailID
	 * @throws ServiceDeskException while trying to fetch the address of the user.
	 * @return the addresses to whom the notification has to be sent.
	 */
	public Hashtable getUsersAddress(Long uID, String type) throws ServiceDeskException
	{
		logger.log(Level.FINE, " inside getUsersAddress ");
		Hashtable hash = new Hashtable();
		try
		{
			// Reads from the database rather than the user cache. For SMS it always uses
			// SMSMAILID, never the mobile number. The table holds at most this one user.
			SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
            		query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
            		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
            		query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            		query.addSelectColumn(Column.getColumn("SDUser", "SMSMAILID"));
            		query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            		query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            		Criteria criteria = new Criteria(Column.getColumn("SDUser","USERID"),uID,0);
            		query.setCriteria(criteria);
            		DataObject userDO = DataAccessUtil.getInstance().get(query);


			if(type.equals("E-Mail")&&userDO.containsTable("AaaContactInfo"))
			{
				String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
				if( temp != null && !temp.equals(""))
				{
					hash.put(uID, temp);
				}
			}
			else if(type.equals("SMS")&&userDO.containsTable("SDUser"))
			{
				String temp = (String )userDO.getFirstValue("SDUser", "SMSMAILID");
				if( temp != null && !temp.equals(""))
				{
					hash.put(uID, temp);
				}
			}
		}
		catch(Exception e)
		{
			ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
			sde.setErrorCode(18020);
			throw sde;
		}
		logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
		return hash;
	}



	/**
	 * Method to get the address of the given user to which the notification should be sent.
	 * @param userID which represents the user whose address should be queried.
	 * @param type which represents whether the address fetched should be the E-Mail or the SMS address
	 * @throws ServiceDeskException while trying to fetch the address of the user.
	 * @return the address to which the notification has to be sent.
	 */
	public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException,Exception
	{
		String notifyAddress = null;
		logger.log(Level.FINE, " getUsersToNofity : userID ---> {0}", userID);
		logger.log(Level.FINE, " getUsersToNofity : type ---> {0}", type);
		try
		{
			// Returns null when the user has no contact-info row or the type is neither "E-Mail"
			// nor "SMS". Unlike getUsersToNofity, the gateway check is not limited to a service
			// desk build, and an empty address is returned as is.
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
			if(userDO.containsTable("AaaUserContactInfo"))
			{
				Long contID = (Long)userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
				if(contID != null)
				{
					if(type.equals("E-Mail"))
					{
						notifyAddress = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
						logger.log(Level.FINE, " getUsersToNofity : notifyAddress ---> {0}", notifyAddress);
					}
					else if(type.equals("SMS"))
					{
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						if (sdpBridge.isSMSGatewayConfigured())
						{						
							notifyAddress = (String )userDO.getFirstValue("AaaContactInfo", "MOBILE");
							
							if (notifyAddress != null && !notifyAddress.equals(""))
							{
								notifyAddress = notifyAddress.replaceAll("[()+_-]","");
								notifyAddress = notifyAddress.replaceAll("\\s","");
							}

								}
								else
								{
									notifyAddress = (String )userDO.getFirstValue("SDUser", "SMSMAILID");								
								
						}
							logger.log(Level.FINE, " getUsersToNofity : notifyAddress ---> {0}", notifyAddress);
					}
				}
			}

		}
		catch(Exception e)
		{
			ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to address, for which the notification is to be sent.", e);
			sde.setErrorCode(18020);
			throw sde;
		}
		logger.log(Level.FINE, " notifyAddress: {0}", notifyAddress);
		return notifyAddress;
	}


	/**
	 * This method can be used if the method directly receives the address, to which the mail has to be sent. It does not assume the behavior of getting the appropriate
	 * address from the address specified. So the notification will be sent to whatever address has been passed in toAddress.
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 */
	public String sendMailNotification(String toAddress, String title, String description) throws ServiceDeskException
	{
		// All sendMailNotification overloads end in the fifteen-argument version, with no sender
		// or BCC, sendPartial true and a null module unless given.
		return sendMailNotification(toAddress, title, description, null);
	}

	/**
	 * This method can be used if the method directly receives the address, to which the mail has to be sent. It does not assume the behavior of getting the appropriate
	 * address from the address specified. So the notification will be sent to whatever address has been passed in toAddress.
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 */
	public String sendMailNotification(String toAddress, String title, String description, String ccAddress) throws ServiceDeskException
	{
		return sendMailNotification(toAddress, title, description, ccAddress, null);
	}

	/**
	 * This method can be used if the method directly receives the address, to which the mail has to be sent. It does not assume the behavior of getting the appropriate
	 * address from the address specified. So the notification will be sent to whatever address has been passed in toAddress.
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
	 * @param contentType represents the content type of the mail.
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 */
	public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType) throws ServiceDeskException
	{
		return sendMailNotification(toAddress, title, description, ccAddress, contentType, null);
	}
	/**
	 * This method can be used if the method directly receives the address, to which the mail has to be sent. It does not assume the behavior of getting the appropriate
	 * address from the address specified. So the notification will be sent to whatever address has been passed in toAddress.
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
	 * @param contentType represents the content type of the mail.
	 * @param fileAttachments represents the fully qualified path of the files to be sent as attachment
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 */
	public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments) throws ServiceDeskException
	{
		return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, null, null);
	}
    
    	/**
	 * This method can be used if the method directly receives the address, to which the mail has to be sent. 
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
	 * @param contentType represents the content type of the mail.
	 * @param fileAttachments represents the fully qualified path of the files to be sent as attachment
         * @param inReplyTo represents the header value for In-Reply-To
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 */
        public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, String inReplyTo) throws ServiceDeskException
	{
		 // userId and queueId are passed as null here.
		 return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments,null, null,inReplyTo);
	}

    /**
     * This method can be used if the purpose is to send a notification in ServiceDesk of an email, which should be of html content type.
     * @param toAddress
     * @param title
     * @param description
     * @param ccAddress
     * @param userId
     * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
     * @throws ServiceDeskException 
     */
    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId) throws ServiceDeskException
    {
        return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId);
    }  
	
/**
	 * This method can be used if the purpose is to send a notification in ServiceDesk of an email, which should be of html content type.
	 * @param toAddress
	 * @param title
	 * @param description
	 * @param ccAddress
     * @param userId
     * @param queueId
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 * @throws ServiceDeskException
	 */
	public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId, Long queueId) throws ServiceDeskException
	{
		return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId, queueId, null);
	}  
	
/**
	 * This method can be used if the purpose is to send a notification in ServiceDesk of an email, which should be of html content type.
     * This is used mainly for sending the requester notifications. So that we can add icons as inline.
	 * @param toAddress
	 * @param title
	 * @param description
	 * @param ccAddress
	 * @param userId
 	 * @param queueId
 	 * @param inlineAtt
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 * @throws ServiceDeskException
	 */
	public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId, Long queueId, HashMap inlineAtt) throws ServiceDeskException
	{
		// The inline attachments travel through the field read by the fifteen-argument overload,
		// which clears it once the mail is built.
		synchronized (this) {
		this.inlineAttachments = inlineAtt;
		try {
			return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId, queueId, null,null);
		}
		catch(ServiceDeskException e) {
			logger.log(Level.FINE, "Exception occured while sending requester acknowledgement mail with icons as inlineAttachments:: {0}", e.getMessage());
			throw e;
		}       		
		}
	}  
    
     /**
     * This method can be used if the purpose is to send a notification in ServiceDesk of an email, which should be of html content type.
     * @param toAddress
     * @param title
     * @param description
     * @param userId
     * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
     * @throws ServiceDeskException
     */
    public String sendMailNotificationAsHtml(String toAddress, String title, String description, Long userId) throws ServiceDeskException
    {
        return sendMailNotification(toAddress, title, description, null, "text/html", null, userId);
    }    

    /**
     * This method can be used if the method directly receives the address, to which the mail has to be sent. It does not assume the behavior of getting the appropriate
     * address from the address specified. So the notification will be sent to whatever address has been passed in toAddress.
     * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
     * @param title which represents the title of the mail to be sent.
     * @param description which represents the content of the mail to be sent.
     * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
     * @param contentType represents the content type of the mail.
     * @param fileAttachments represents the fully qualified path of the files to be sent as attachment
     * @param userId represents the userId of the loggedInUser.
     * @throws ServiceDeskException which represents an exception while trying to send the mail.
     * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
     */
	public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId)
			throws ServiceDeskException {
		return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, userId, null, null);
	}

	/**
	 * Sends the mail notification with the given content type.
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
	 * @param contentType represents the content type of the mail.
	 * @param fileAttachments represents the fully qualified path of the files to be sent as attachment
     * @param queueId represents the queueId of the mail.
     * @param inReplyTo represents the header value for In-Reply-To
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 */
	public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long queueId, String inReplyTo)
	throws ServiceDeskException {
		return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, queueId, inReplyTo);
	}

	/**
	 * Sends the mail notification with the given content type.
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
	 * @param contentType represents the content type of the mail.
	 * @param fileAttachments represents the fully qualified path of the files to be sent as attachment
	 * @param userId represents the userId of the loggedInUser.
	 * @param queueId represents the queueId of the mail.
     * @param inReplyTo represents the header value for In-Reply-To
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 */
	public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo)
	throws ServiceDeskException {
		return sendMailNotification(
				toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, null);
	}

	/**
	 * Sends the mail notification with the given content type.
	 * @param toAddress represents the delimited(by ",") set of addresses to which the notification has to be sent.
	 * @param title which represents the title of the mail to be sent.
	 * @param description which represents the content of the mail to be sent.
	 * @param ccAddress accepts the delimited(by ",") addresses to which the mails have to be cc'ed
	 * @param contentType represents the content type of the mail.
	 * @param fileAttachments represents the fully qualified path of the files to be sent as attachment
	 * @param userId represents the userId of the loggedInUser.
	 * @param queueId represents the queueId of the mail.
     * @param inReplyTo represents the header value for In-Reply-To
	 * @param reportTitle
	 * @return String represents the messageID which obtained when the mail is sent, which also has to be populated into the NOTIFICATION table.
	 * @throws ServiceDeskException which represents an exception while trying to send the mail.
	 */
	public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle)
	throws ServiceDeskException {
		return sendMailNotification(null, toAddress, title, description, ccAddress, null, contentType, fileAttachments,userId, queueId, inReplyTo, reportTitle);
	}

	public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String bccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle)
	throws ServiceDeskException {
		// sendPartial defaults to true here; persistNotificationJSON passes false.
		return sendMailNotification(sender, toAddress, title, description, ccAddress, bccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, reportTitle, null, null, true);
	}
    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String bccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial)
            throws ServiceDeskException {
        OutgoingMail outgoingMail;
        synchronized (this) {
        OutgoingMailBuilder builder = new OutgoingMailBuilder();
        outgoingMail = builder.setSender(sender).setToAddress(toAddress).setTitle(title).setDescription(description).setCcAddress(ccAddress)
                .setContentType(contentType).setBccAddress(bccAddress).setUserId(userId).setQueueId(queueId).setInReplyTo(inReplyTo).setReportTitle(reportTitle)
                .setModule(module).setModuleId(moduleId).setInlineAttachments(inlineAttachments).setSendPartial(sendPartial).buildWithAttachments(fileAttachments);
        // Cleared straight after the mail is built, so inline attachments handed over by one
        // overload apply to that one mail only and are not picked up by the next send through this
        // shared instance.
        inlineAttachments=null;
        }
        return sendMail(outgoingMail);
    }

    /**
     * Replaces each embedded video container in the content with a link to the video.
     * 
     * @param content as String
     * @return String
     */
    
    public String constructVideoUrl(String content){
    	
	    String desc= content;
	    
	        try {
	        	String prefix = "<span data-id=\"ze-video-container\"";
	        	int srcIdx = desc.indexOf(prefix);
				int endIdx;
	        	String replaceHTML;
	        	// Each pass replaces the first remaining container and searches again from the
	        	// start. The loop ends because the replacement holds no container prefix.
	        	// String.replace swaps every identical copy of the block at once. On any exception
	        	// the content replaced so far is returned, and null content comes back as null.
	        	while(srcIdx>-1) {
		        	// endIdx is just past the matching </span>, so spans nested inside the
		        	// container are included in the block.
		        	endIdx = getTagEnd(srcIdx, "<span", "</span>", desc);
		            String subContent = desc.substring(srcIdx, endIdx);
		            replaceHTML = replaceVideoURL(subContent);
	                desc = desc.replace(subContent, replaceHTML);
	                prefix = "<span data-id=\"ze-video-container\"";
	                srcIdx = desc.indexOf(prefix);
	    		}
	        }
	        catch (Exception ex) {
	            logger.log(Level.SEVERE, "Exception occurs while parsing Embed video URL on notification content : {0}", ex.getMessage());
	        }
	    
	        return desc;
	
    }
    /**
     * Returns the index just past the closeTag that balances the openTag at srcIdx, counting
     * nested pairs. Example: in "<span a><span>x</span></span>" (29 characters) from 0 the count
     * goes 1, 2, 1, 0 and the result is 29. If no tag of either kind remains, the index reached so
     * far is returned.
     */
    public static int getTagEnd (int srcIdx, String openTag, String closeTag, String content){
        int openTagCount = 0, idx=srcIdx;
        boolean find = false;
        while(!find) {            
            int openIdx=content.indexOf(openTag,idx);
            int closeIdx=content.indexOf(closeTag,idx);
            if(openIdx!=-1){
                if(closeIdx == -1 || openIdx < closeIdx){
                    openTagCount++;
                    idx=openIdx+openTag.length();
                }else{
                    openTagCount--;
                    idx=closeIdx+closeTag.length();
                }
            }else if(closeIdx!=-1){
                openTagCount--;
                idx=closeIdx+closeTag.length();
            }else {
                return idx;
            }
            if(openTagCount==0){
                find=true;
            }
        }
        return idx;
    }
    public static String replaceVideoURL(String desc) throws Exception {
    	String replaceContent = "";
    	String prefix = "data-video-id=\"";
    	// The video id is the value of the first data-video-id attribute in the block.
    	int srcIdx = desc.indexOf(prefix);
    	srcIdx = srcIdx + prefix.length();
    	int endIdx = desc.indexOf("\"", srcIdx);
    	String videoURL = desc.substring(srcIdx, endIdx);
    	// Embedded external videos become a plain link, with "/embed/" turned into "/watch?v=".
    	// Example: ".../embed/abc" becomes ".../watch?v=abc".
    	if(desc.contains("iframe-video"))
    	{
    		videoURL = Parser.unescapeEntities(videoURL, true);
    		videoURL = StringUtils.replace(videoURL, "/embed/", "/watch?v=");
    		// Every value inserted into the markup is HTML-encoded first.
    		String encodedVideoURL = XSSEncoder.getInstance().encodeHTML(videoURL);
    		replaceContent = "<div><a href=\"" + encodedVideoURL + "\" rel='noopener noreferrer'>" + encodedVideoURL + "</a></div>";
    	}
    	else
    	{
    		// Uploaded videos link to ViewMediaServlet with the key encrypted, and show the
    		// block's first image as a thumbnail. A block with no img throws, which stops
    		// constructVideoUrl at that point.
    		String baseurl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
    		Map params = new HashMap();
	    	params.put("videoKey", videoURL);
	    	String encData = SecurityUtil.getInstance().encryptParamValues(params, null);
	    	videoURL = baseurl + "/servlet/ViewMediaServlet?mode=view&videoKey=" + encData;
	    	
    		Document doc = Jsoup.parse(desc);
	        Elements images = doc.getElementsByTag("img");
	        String imageUrl = images.get(0).attr("src");
	        String encodedVideoURL = XSSEncoder.getInstance().encodeHTML(videoURL);
	        String imagehtml = "<img src='" + XSSEncoder.getInstance().encodeHTML(imageUrl) + "' alt='" + encodedVideoURL + "' style='height: auto; max-height: 200px; width: auto;'/>";
	        
			replaceContent = "<div style='position: relative; display: inline-block;'><a href=\"" + encodedVideoURL + "\" rel='noopener noreferrer'>" + imagehtml + " <br> [  Click here to play this video  ]</a></div>";
    	}
    	
    	return replaceContent;
    }

	public String sendMail(OutgoingMail mail) throws ServiceDeskException
	{
		Long currentHelpDeskId=MDHThreadLocal.getHelpdesk();
		try {
			// Mails without a helpdesk or marked as common notifications are sent as system notifications.
			Object commonNotification=MDHThreadLocal.getAdditionalInfo("isCommonNotification");
			if(currentHelpDeskId==null || (commonNotification!=null && commonNotification.equals("true"))){
				mail.systemNotification=true;
				MailUtilities.setEsmMailOperation();
			
				// Without a multi helpdesk setup, fall back to the default helpdesk.
				if(currentHelpDeskId==null&&!MDHSettings.getInstance().isMDHSetup()){
					// The default helpdesk is set only for this send; the finally block restores
					// null afterwards.
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
				}
			}
	  	    return MailSender.getInstance().sendMail(mail);
		}
		catch (ServiceDeskException sde){
			// ServiceDeskException from the sender passes through unchanged; any other exception
			// is wrapped with error 18009.
			throw sde;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Exception while sending mail", ex);
			sde.setErrorCode(18009);
			throw sde;
		}
		finally{
			// Runs on every exit. The ESM mail flag is always cleared, even one the caller set,
			// and the thread's helpdesk goes back to what it was on entry, including null.
			MailUtilities.resetEsmMailOperation();
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}
	
	public String sendMailFromDirectory(OutgoingMail mail) throws ServiceDeskException{
		try {
			MailUtilities.setEsmMailOperation();
			// sendMail clears the ESM flag in its own finally block before returning, so the reset
			// below only repeats it.
			return sendMail(mail);
		}
		finally {
			MailUtilities.resetEsmMailOperation();
		}
		
	}
	/**
	 *
	 * Method Name : sendMailNotification()<br>
	 * param 1: toAddress
	 * param 2: title
	 * param 3: description
	 * param 4: ccAddress
	 * param 5: contentType
	 * param 6: fileAttachments
	 * param 7: userId
	 * param 8:inlineAttachments
	 * Detailed description:- Used to send the mail notifications with the attachments, inline
	 *
	 */
        public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, HashMap inlineAttachments)
				throws ServiceDeskException {
			// The parameter shadows the field; this assignment hands the map to the next mail
			// built, which then clears it.
			synchronized (this) {
			this.inlineAttachments = inlineAttachments;
			return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, userId);
			}
		}

	public Long populateNotificationTable(Long toID, Long fromID, String desc, String content, String notificationType, String messageID)
	throws ServiceDeskException
	{
		return populateNotificationTable( toID,fromID,  desc,  content,	 notificationType,  messageID,null,null);
	}
	public Long populateNotificationTable(Long toID, Long fromID, String desc, String content, String notificationType, String messageID, String toAddress)
	throws ServiceDeskException
	{
		return populateNotificationTable( toID,fromID,  desc,  content,	 notificationType,  messageID, toAddress,null);
	}
	public Long populateNotificationTable(Long toID, Long fromID, String desc, String content, String notificationType, String messageID ,String toAddress, String ccAddress)
	throws ServiceDeskException
	{
		return populateNotificationTable( toID,fromID,  desc,  content,	 notificationType,  messageID, toAddress,ccAddress,null,null);
	}
	public Long populateNotificationTable(Long toID, Long fromID, String desc, String content, String notificationType, String messageID ,String toAddress ,String ccAddress,String fileAttachments,String attSize)
	throws ServiceDeskException
	{
		return populateNotificationTable( toID,fromID,  desc,  content,	 notificationType,  messageID, toAddress,ccAddress,fileAttachments,attSize,null);
	}
	/**
	 * @param toUserID
	 * @param fromID
	 * @param desc
	 * @param content
	 * @param notificationType
	 * @param messageID
	 * @param toAddress
	 * @param ccAddress
	 * @param fileAttachments
	 * @param attSize
	 * @param module
	 * @return
	 * @throws ServiceDeskException
	 */
	public Long populateNotificationTable(Long toUserID, Long fromID, String desc, String content, String notificationType, String messageID ,String toAddress ,String ccAddress,String fileAttachments,String attSize,String module)
	throws ServiceDeskException{
		// isPublic defaults to true.
		return populateNotificationTable( toUserID, fromID,  desc,  content,	 notificationType,  messageID, toAddress,
										 ccAddress, fileAttachments, attSize, module, true);
	}

	/**
	 * This method populates the notification details into the database.
	 * @param toUserID - the user to whom the notification has to be sent.
	 * @param fromID - the user, who is sending the notification.
	 * @param desc - title of the notification.
	 * @param content - description of the notification.
	 * @param notificationType - type of the notification.
	 * @param messageID - messageID for the notification that is sent.
	 * @param toAddress - the user's mail id to whom the notification has to be sent.
	 * @param ccAddress - the user's cc mail address.
	 * @param fileAttachments - file attachments, if any.
	 * @param attSize - file attachment size.
	 * @param module - This could be Request, Problem etc.
	 * @param isPublic - Whether a notification is public or private.
	 * @return notificationID of the notification.
	 * @throws ServiceDeskException
	 */
	public Long populateNotificationTable(Long toUserID, Long fromID, String desc, String content, String notificationType, String messageID ,String toAddress ,String ccAddress,String fileAttachments,String attSize,String module, boolean isPublic)
	throws ServiceDeskException{
		return populateNotificationTable( toUserID, fromID,  desc,  content,	 notificationType,  messageID, toAddress, ccAddress, fileAttachments, attSize, module, isPublic, null,null);
	}
	
	public Long populateNotificationTable(Long toUserID, Long fromID, String desc, String content, String notificationType, String messageID ,String toAddress ,String ccAddress,String fileAttachments,String attSize,String module, boolean isPublic, Long createdTime) throws Exception
	{
		return populateNotificationTable( toUserID, fromID,  desc,  content,	 notificationType,  messageID, toAddress, ccAddress, fileAttachments, attSize, module, isPublic, createdTime, null);
	}

	public Long populateNotificationTable(Long toUserID, Long fromID, String desc, String content, String notificationType, String messageID ,String toAddress ,String ccAddress,String fileAttachments,String attSize,String module, boolean isPublic, Long createdTime, JSONObject notificationJson) throws ServiceDeskException
	{
		OutgoingMail mail = new OutgoingMailBuilder().setRecipientId(toUserID).setSenderId(fromID).setTitle(desc).setDescription(content)
				.setNotificationType(notificationType).setMessageId(messageID).setToAddress(toAddress).setCcAddress(ccAddress)
				.setModule(module).setPublic(isPublic).setCreatedTime(createdTime).setNotificationJson(notificationJson).buildForNotification();
		return populateNotificationTable(mail);	
	}
	
	public Long populateNotificationTable(OutgoingMail mail) throws ServiceDeskException
	{
            Long fromID = mail.senderId;
            Long createdTime = mail.createdTime;
            String content = mail.description;
            String module = mail.module;
            String notificationType = mail.notificationType;
            String desc = mail.title;
            Long toUserID = mail.recipientId;
            String messageID = mail.messageId;
            boolean isPublic = mail.isPublic;
            ArrayList<Long> attachmentsIds = mail.attachmentIds;
            String toAddress = mail.toAddress;
            String ccAddress = mail.ccAddress;
            String bccAddress = mail.bccAddress;
           JSONObject notificationJson = mail.notificationJson;

		Long notificationID = null;
		try
		{
			// A missing sender is recorded as the system user.
			if(fromID == null)
			{
				fromID = ServiceDeskUtil.getInstance().getSystemUser();
			}

			logger.log(Level.FINE, " fromID {0}", fromID);
			long currentTime = 0l;
			// createdTime lets a caller set the record's date; otherwise the current time in epoch
			// milliseconds is stored.
			if(createdTime != null){
				currentTime = createdTime;
			}else{
				currentTime = System.currentTimeMillis();
			}
			
			// When HTML is off for notifications, the stored copy is plain text with line breaks
			// turned into <br> so its lines still show.
			if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
				content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content);
				content = content.replaceAll("\n","<br>");
			}			
			content = HtmlParser.getInstance().processInlineMediaUrls(content,new HashMap());

			// Inline icon references are swapped for static image paths, because the stored copy
			// has no mail parts for cid: links to point at. The swap only happens when the token
			// is found past the first character.
			if(content.indexOf("cid:AnnounceIcn")>0)
											content=content.replaceAll("cid:AnnounceIcn","/images/search-annuncmnt-icn.png");
			if(content.indexOf("cid:SolnIcn")>0)
											content=content.replaceAll("cid:SolnIcn", "/images/search-solutin-icn.png");
			
			DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
			Row notifyRow = null;
			Row notifyToDesc = null;
			Row notRecpient = null;
			// The module picks one of three table families. Release and Request (any case) have
			// their own tables; every other module, including null, uses the generic Notification
			// tables. The "problem" steps further down read the generic tables.
			if("Release".equalsIgnoreCase(module)){
				notifyRow = new Row("ReleaseNotification"); //NO I18N
	            notifyToDesc = new Row("ReleaseNotificationToDesc"); //NO I18N
	            notRecpient  = new Row("ReleaseNotification_Recipients"); //NO I18N
            }
			else if("Request".equalsIgnoreCase(module)){
				notifyRow = new Row("RequestNotification"); //NO I18N
	            notifyToDesc = new Row("RequestNotificationToDesc"); //NO I18N
	            notRecpient  = new Row("RequestNotification_Recipients"); //NO I18N
            }
			else{
			notifyRow = new Row("Notification"); //NO I18N
            notifyToDesc = new Row("NotificationToDesc"); //NO I18N
            notRecpient  = new Row("Notification_Recipients"); //NO I18N
			}
            
            notifyRow.set("NOTIFICATIONTYPE", notificationType); //NO I18N
            notifyRow.set("NOTIFICATIONTITLE", desc); //NO I18N
            notifyRow.set("NOTIFICATIONDATE", new Long(currentTime)); //NO I18N
            notifyRow.set("SENDERID",fromID); //NO I18N
            notifyRow.set("RECIPIENTID",toUserID ); //NO I18N
            notifyRow.set("MESSAGEID", messageID); //NO I18N
            notifyRow.set("ISPUBLIC",isPublic);
            // HASATTACHMENT is set only when attachment ids are present; otherwise it is left
            // unset.
            if(attachmentsIds != null && !attachmentsIds.isEmpty()){
            	notifyRow.set("HASATTACHMENT", Boolean.TRUE);
            }
            notifyDO.addRow(notifyRow);
            Boolean addDescAttachment = false;
            // Child rows take NOTIFICATIONID from the unsaved parent row and go into the same
            // DataObject, so all of them are written together by the add below.
            notifyToDesc.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID")); //NO I18N
            if("Request".equalsIgnoreCase(module)){
            	content=InlineImageUtil.handleHTMLContent(notifyDO, "request_notification", null, "description", fromID, content, "/requests/"+mail.moduleId+"/notifications/"); //No i18N
            	 // Request descriptions shorter than the configured size are stored whole; longer
            	 // ones are stored cut to that size by getUnHTMLTrimmedString.
            	 int descsize = (int) ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
            	 if(content.length() < descsize) {

     					notifyToDesc.set("DESCRIPTION", content);
     					notifyToDesc.set("ATTACHMENTID", null);
     				}	else {
     					notifyToDesc.set("DESCRIPTION",
     							StringUtil.getInstance().getUnHTMLTrimmedString(content, descsize));					
     					addDescAttachment = true;
     				}
            }
            else{
            notifyToDesc.set("DESCRIPTION", content); //NO I18N	
    			        }
            notifyDO.addRow(notifyToDesc);
            ArrayList<String> addresses = new ArrayList<>();

            if (toAddress != null && !toAddress.equals("")) {
            	ArrayList<String> toList = new ArrayList<>(Arrays.asList(toAddress.split(",")));
            	toList = toList.stream().map(String::trim).collect(Collectors.toCollection(ArrayList::new));
				addresses.addAll(toList);
				for (int i = 0; i < toList.size(); i++) {
					// A recipient row that cannot be added, such as a duplicate address, is logged
					// and dropped; the other rows are still saved.
					try{
					Row notRecp1 = (Row)notRecpient.clone();
					notRecp1.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID")); //NO I18N
					notRecp1.set("RECIPIENT_EMAIL",toList.get(i).toLowerCase()); //NO I18N
					notRecp1.set("TO_CC_BCC","TO"); //NO I18N
					notifyDO.addRow(notRecp1);
					}catch (Exception e)
					{
						logger.log(Level.INFO," Exception that might be thrown while trying to add duplicate mail alias will be left free.");
					}
				}
			}
			if (ccAddress != null && !ccAddress.equals("")) {
				ArrayList<String> ccList = new ArrayList<>(Arrays.asList(ccAddress.split(",")));
				ccList = ccList.stream().map(String::trim).filter(s-> !addresses.contains(s)).collect(Collectors.toCollection(ArrayList::new));
				addresses.addAll(ccList);
				for (int i = 0; i < ccList.size(); i++) {
					try {
						Row notRecp2 = (Row) notRecpient.clone();
						notRecp2.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID")); //NO I18N
						notRecp2.set("RECIPIENT_EMAIL", ccList.get(i).toLowerCase()); //NO I18N
						notRecp2.set("TO_CC_BCC", "CC"); //NO I18N
						notifyDO.addRow(notRecp2);
					} catch (Exception e) {
						logger.log(Level.INFO, " Exception that might be thrown while trying to add duplicate mail alias will be left free.");
					}
				}
			}
            if(bccAddress != null && !bccAddress.isEmpty()){
            	ArrayList<String> bccList = new ArrayList<>(Arrays.asList(bccAddress.split(",")));
				// BCC addresses are checked against both the To and CC lists.
				bccList = bccList.stream().map(String::trim).filter(s-> !addresses.contains(s)).collect(Collectors.toCollection(ArrayList::new));
				for(int i=0; i<bccList.size(); i++){
					try{
						Row notRecp2 = (Row)notRecpient.clone();
					notRecp2.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
					notRecp2.set("RECIPIENT_EMAIL",bccList.get(i).toLowerCase());
						notRecp2.set("TO_CC_BCC","BCC"); //NO I18N
					notifyDO.addRow(notRecp2);
				}catch (Exception e)
				{
					logger.log(Level.INFO," Exception that might be thrown while trying to add duplicate mail alias will be left free.");
				}
			}
			}
			ResourcesUtil.getInstance().add(notifyDO);
			// Only the exact lowercase module "problem" takes this path; it rewrites the saved
			// description after the add.
			if("problem".equals(module)){
				if(addDescAttachment) {
					Row notifyToDescription = notifyDO.getRow("NotificationToDesc");	
					notifyToDescription.set("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(content, (int) ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize()));
					notifyDO.updateRow(notifyToDescription);
				} else {
				UpdateQuery descUpdateQuery = new UpdateQueryImpl("NotificationToDesc");
				descUpdateQuery.setUpdateColumn("DESCRIPTION",content); //NO I18N
				descUpdateQuery.setCriteria(new Criteria(Column.getColumn("NotificationToDesc", "NOTIFICATIONID") ,notifyDO.getFirstValue("Notification", "NOTIFICATIONID"),0));
				
					ResourcesUtil.getInstance().update(descUpdateQuery);
				}
			}
			// Attachments are linked only after the add, once the notification has its id. A
			// failure throws and is wrapped with error 18016, but the rows already added stay
			// unless an enclosing transaction rolls back.
			if(attachmentsIds != null && !attachmentsIds.isEmpty()){
				Long notificationId = notifyRow.getLong("NOTIFICATIONID");
				APIResult result = AttachmentAPIUtil.getInstance().handleAttachments(attachmentsIds, mail.notificationAttachmentAPIUrl, mail.notificationEntity, notificationId, fromID, mail.notificationAttachmentFieldName);
				if(result.er != null && !result.er.getFinalStatus().equals(MessageType.SUCCESS)){
					logger.log(Level.INFO, "Failure response:: {0}", result.er.getResultJSON(EntityOperation.ADD));
					throw new Exception("Failed to add attachments " + attachmentsIds);
				}
			}
			notificationID = (Long) notifyRow.get("NOTIFICATIONID");
			if("problem".equals(module))
			 {
				 content=ServiceDeskUtil.getInstance().updateImageURLInData(content,notifyDO.getFirstValue("Notification", "NOTIFICATIONID"),null,"Notifications",null,null);
				 // A JSON object passed in by the caller has its "content" key replaced in place
				 // with the content holding the updated image URLs.
				 if(notificationJson==null){
					 notificationJson=new JSONObject();
				 }
				 notificationJson.put("content", content);
			 }
			logger.log(Level.FINE, " notificationID {0}", notificationID);
		}
		catch(Exception e)
		{
			ServiceDeskException sde = new ServiceDeskException("Exception while trying to populate table Notification, for the sent notification.", e);
			sde.setErrorCode(18016);
			throw sde;
		}
		return notificationID;
	}

	/**
	 * @param time
	 * @param dateStr
	 * @return
	 * @throws Exception
	 */
	public static String formateDate(Long time, String dateStr) throws Exception
	{
		// Null, zero or negative times give "-".
		if(time !=null && time>0)
		{
			Date dt = new Date(time.longValue());
			// Locale.US keeps month and day names in English whatever the server locale is.
			SimpleDateFormat sd = new SimpleDateFormat(dateStr, Locale.US);//No I18N
			return sd.format(dt);
		}
		return "-";//No I18N
	}
	public SelectQueryImpl getSelectQuery(String moduleName, Object id)
        {
          SelectQueryImpl sq = null;
              {
	        // Request, Change, Request_FR and Leave queries come from the helpdesk util loaded by
	        // class name; if that fails the error is logged and null is returned. Any module not
	        // listed here also gives null.
	        if(moduleName.equals("Request")||moduleName.equals("Change")||moduleName.equals("Request_FR")||moduleName.equals("Leave"))
	        {
				try
				{
					NotificationUtilInterface nui = getHDNotificationUtilInstance();
					sq=nui.getQuery4Notification(moduleName, id);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while trying to get Request Select Query ");
				}
			}

        /* Purchase Order */
                  else if(moduleName.equals("PurchaseOrder"))
        {
          sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
          String[] column1 = {"PURCHASEORDERID"};
          Join join1 = new Join("PurchaseOrder","PurchaseOrderItem",column1,column1,1);
          sq.addJoin(join1);
          String[] column21 = {"REQUESTERID"};
          String[] column22 = {"USERID"};
          Join join2 = new Join("PurchaseOrder","SDUser",column21,column22,1);
          sq.addJoin(join2);
          String[] column31 = {"USERID"};
          String[] column32 = {"USER_ID"};
          Join join3 = new Join("SDUser","AaaUser",column31,column32,1);
          sq.addJoin(join3);
          String[] column4 = {"STATUSID"};
          Join join4 = new Join("PurchaseOrder","POStatus",column4,column4,1);
          sq.addJoin(join4);
          String[] column5 = {"CATEGORYID"};
          Join join5 = new Join("PurchaseOrder","PurchaseCategory",column5,column5,1);
          sq.addJoin(join5);
          String[] column6 = {"VENDORID"};
          Join join6 = new Join("PurchaseOrder","VendorDefinition",column6,column6,1);
          sq.addJoin(join6);
          String[] column9 = {"COMPONENTID"};
          Join join9 = new Join("PurchaseOrderItem","ComponentDefinition",column9,column9,1);
          sq.addJoin(join9);
          String[] column141 = {"PURCHASEORDERID"};
          String[] column142 = {"PURCHASEORDERID"};
          Join join14 = new Join("PurchaseOrder","PurchaseOrder_Fields",column141,column142,1);
          sq.addJoin(join14);

          sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
          sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
          sq.addSelectColumn(Column.getColumn("POStatus", "*"));
          sq.addSelectColumn(Column.getColumn("PurchaseCategory", "*"));
          sq.addSelectColumn(Column.getColumn("SDUser", "*"));
          sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
          sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
          sq.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
          // Only id and name are read from VendorDefinition.
          sq.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
          sq.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
          sq.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));
          sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),id,0));


        }
	   /* Contract */
	     else if (moduleName.equals("Contract")){
	       sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
	       String[] column1 = {"CONTRACTID"};
           Join join1 = new Join("MaintenanceContract","ContractDetails",column1,column1,1);
           sq.addJoin(join1);
           String[] column21 = {"MAINTENANCEVENDOR"};
           String[] column22 = {"VENDORID"};
           Join join2 = new Join("MaintenanceContract","VendorDefinition",column21,column22,1);
           sq.addJoin(join2);
           String[] column4 = {"STATUSID"};
           Join join4 = new Join("MaintenanceContract","ContractStatus",column4,column4,1);
           sq.addJoin(join4);
           String[] column51 = {"CREATEDBY"};
           String[] column52 = {"USERID"};
           Join join5 = new Join("MaintenanceContract","SDUser",column51,column52,1);
           sq.addJoin(join5);
           String[] column61 = {"USERID"};
           String[] column62 = {"USER_ID"};
           Join join6 = new Join("SDUser","AaaUser",column61,column62,1);
           sq.addJoin(join6);
           
           String[] resourceId = {"RESOURCEID"};
           Join join7 = new Join("ContractDetails","Resources",resourceId,resourceId,1);
           sq.addJoin(join7);
           
           String[] column8 = {"COMPONENTID"};
           Join join8 = new Join("Resources","ComponentDefinition",column8,column8,1);
           sq.addJoin(join8);
           String[] column91 = {"CONTRACTID"};
           String[] column92 = {"CONTRACTID"};
           Join join9 = new Join("MaintenanceContract","Contract_Fields",column91,column92,1);
           sq.addJoin(join9);
           sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
           sq.addSelectColumn(Column.getColumn("ContractDetails", "*"));
           sq.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
           sq.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
           sq.addSelectColumn(Column.getColumn("ContractStatus", "*"));
           sq.addSelectColumn(Column.getColumn("SDUser", "*"));
           sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
           sq.addSelectColumn(Column.getColumn("Resources", "*"));
           sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
           sq.addSelectColumn(Column.getColumn("Contract_Fields", "*"));
          sq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),id,0));
	       }
        }
          return sq;
        }

	public boolean checkForEscalateToID(Long escalateToID)
	{
		boolean result = false;
		// True only when EscalateToN holds rows for the id; any lookup error counts as false.
		try
		{
			DataObject escToNDo = DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0));
			if(!escToNDo.isEmpty())
			{
				if(escToNDo.containsTable("EscalateToN"))
				{
					result = true;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.FINE, " Exception occured while trying to check whether user have been defined for the given escalateToID : {0}", escalateToID);
			result = false;
		}

		return result;
	}

	/**
        * Hex-encodes the message as UTF-16BE for unicode SMS.
        */
        private String unicode(String message) throws Exception {
                // Two uppercase hex digits per byte of UTF-16BE, which is four per character in
                // the basic plane. Example: "A" gives "0041" and "é" gives "00E9".
                byte[] bytesData = message.getBytes("UTF-16BE");
                StringBuffer uniString = new StringBuffer(bytesData.length * 2);
                for (int i =0; i <  bytesData.length; i++){
                        // Bytes are signed, and masking keeps each byte to two digits. Example:
                        // -23 becomes "E9" instead of "FFFFFFE9".
                        String hexByteStr = Integer.toHexString(bytesData[i] & 0xff).toUpperCase();
                        // toHexString drops leading zeros, so single-digit bytes are padded to
                        // keep every byte at two characters.
                        if (hexByteStr.length() == 1) {
                                uniString.append("0");
                        }
                        uniString.append(hexByteStr);
                }
                return uniString.toString();
        }



	 /**
    * This method is used to send the SMS notifications
    * @param module
    * @param moduleId
    * @param toAddress
    * @param title
    * @param description
    * @param loggedInUserID
    */

	 public String sendSMSNotification(String module, Long moduleId, String toAddress, String title, String description, Long loggedInUserID) throws ServiceDeskException, Exception 
	 {
	    
               // With a gateway configured, returns the result JSON of the last recipient (null
               // for a failed send outside Send_SMS_API), or "" if anything in that branch throws.
               // Without a gateway, returns the mail message id when SMS by mail is on, else "".
               AeSdpBridgeInterface	sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

               String messageID = "";
               String is_uncode = null;
               HashMap hmp = sdpBridge.checkSmsConfigDetails(); 
		try{				
                   description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);
                   // After HTML stripping, &quot; becomes a plain double quote; in the replacement
                   // string, \" stands for a literal quote.
                   description = description.replaceAll("&quot;","\\\"");
                }catch(Exception e){
                	e.printStackTrace();
                }		

				if (sdpBridge.isSMSGatewayConfigured()) {

					Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
				try{
					// The send runs under the default helpdesk; the thread's own helpdesk is
					// restored in the finally block.
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
						
                   Long serviceID = sdpBridge.getServiceID((Long)hmp.get("actionId"));
                   JSONObject service = sdpBridge.getServiceDetails(serviceID);
                   String servicename = service.getString("name");
                   if(hmp.get("unicode_type")!=null)
                   {
                       is_uncode = hmp.get("unicode_type").toString();
                   }

				// For these two services only brackets are removed, so a leading "+" survives; for
				// the others + _ and - go too. Spaces are kept either way. Example: "+1 (555) 010"
				// becomes "+1 555 010" here and "1 555 010" otherwise.
				if (servicename.equals("Clickatell_Platform") || servicename.equals("twilio")) {
					toAddress = toAddress.replaceAll("[()]", "");
                    }
                    else
                    {
					toAddress = toAddress.replaceAll("[()+_-]", "");
                    }

                   String recipientlist [] = toAddress.split(",");
                   String message = "";
                   String connector = "";

				logger.log(Level.INFO, "Unicode is set to {0}", is_uncode);

				// Title and description are joined by a newline only when the title is not empty.
				if (title.length() != 0) {
					connector = "\n";
				}
				message = title + connector + description;
				message = message.replaceAll("\t", "   ");
				message = message.replaceAll("\r", "");
				message = message.replace("&amp;", "&");

				// Hex encoding applies when unicode_type is set and is not the text "null", except
				// for the two services named. Before encoding, the literal two-character sequences
				// \t and \n become a space and a newline. Otherwise the message is JS-escaped.
				if (is_uncode != null && !is_uncode.equals("null") && !servicename.equals("Site24x7") && !servicename.equals("Clickatell_Platform")) {
						   message = message.replaceAll("\\\\t", " ");
						   message = message.replaceAll("\\\\n", "\n");
		           message = unicode(message);
                   }
                   else
                   {
                      message =JSUtil.getEscapedString(message);
                   }

				String return_result = null;

				// Each comma-separated recipient gets its own send and its own result parsing.
				// return_result is overwritten on each pass, so the value returned reflects the
				// last recipient.
				for (int i = 0; i < recipientlist.length; i++) {
					JSONObject fieldValues = new JSONObject();
					fieldValues.put("recipients", recipientlist[i]);
					fieldValues.put("message", message);
					JSONObject sendSmsResults = sdpBridge.executeAction(new Long(hmp.get("actionId").toString()), fieldValues, module, moduleId, loggedInUserID);
					String moduleName;
					if (!module.equals("Send_SMS_API"))
						moduleName = new String(module + "_SMS_Notification");
					else
						moduleName = module;

					// Every response is written to the system log. Module names other than
					// Send_SMS_API get "_SMS_Notification" appended.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Response obtained while sending sms: " + sendSmsResults.get("data"), "", 2, 2);
					ArrayList actionIDs = sdpBridge.getAllActionIDsInAService(serviceID);
					JSONObject creditResults = null;
					Long creditActionID = null;

					// A service with more than one action treats the second one as the credit
					// check. It runs with the same recipient and message fields as the send.
					if (actionIDs.size() > 1) {
									creditActionID = (Long) actionIDs.get(1);
						creditResults = sdpBridge.executeAction(creditActionID, fieldValues, module, moduleId, loggedInUserID);
					}

					Boolean is_sms_sent = false;
					String availableCredits = "";
					String result = "";
					JSONObject params = null;
					JSONObject sms_response_format = null;

					// Any exception in this block, including one while reading the credit balance,
					// leaves is_sms_sent false even though the send action has already run.
					try {

						if (creditActionID != null) {
						params = sdpBridge.getServiceActionReqConfigDetails(creditActionID);

						if (params.get("response_format") != null) {
							// The stored response format holds escaped quotes, so backslashes are
							// removed before it is parsed as JSON.
							String strjson = (params.getJSONObject("response_format").getString("response")).replace("\\", "");
							JSONObject credits_response_format = new JSONObject(strjson);
									
							if (credits_response_format.getString("format").equals("json")) {
								result = findJSONResponseByPath(creditResults.getJSONObject("data"), credits_response_format.getString("field"));
							}
									else
									{
								// For non-JSON formats, "format" is the delimiter and "field" the
								// index of the part to read. The delimiter is backslash-escaped
								// for the regex, so "|" splits on a pipe. Example: data "OK|250"
								// with field "1" gives "250".
								String[] temp = creditResults.getString("data").split("\\" + credits_response_format.getString("format"));
								result = temp[Integer.parseInt(credits_response_format.getString("field"))];
									}

							if (!result.equals("")) {
								availableCredits = result;
									}

							// Fewer than 10 credits triggers a warning mail. A non-numeric balance
							// throws here and marks the send as failed.
							Double Credits = Double.parseDouble(availableCredits);
							notifyOnLessCredits(Credits, servicename);
							logger.log(Level.INFO, "Get Credits Response: {0}", creditResults.get("data"));
						}

					}

					result = "";
					params = sdpBridge.getServiceActionReqConfigDetails((Long) actionIDs.get(0));

						if (params.get("response_format") != null) {
						String strjson = (params.getJSONObject("response_format").getString("response")).replace("\\", "");
						sms_response_format = new JSONObject(strjson);
					}

					if (sms_response_format != null) {

						if (sms_response_format.getString("format").equals("json")) {

							Pattern p = Pattern.compile("\\[(.*?)\\]");
							Matcher m = p.matcher(sms_response_format.getString("field"));
							int value = -1;

							// A field path with an [N] segment switches to value-match mode.
							// findJSONResponseByPath then returns the index of the first array
							// element whose value differs from the configured value, and that
							// index replaces [N] in error_field.
							while (m.find()) {

								if (m.group(1).toString().equals("N")) {
																value = 1;
									}
								}

							if (value == -1) {
												result = findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("field"));
											}
									else
									{
										result = findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("field"), sms_response_format.getString("value"));

										if (sms_response_format.has("error_field")) {
											sms_response_format.put("error_field", sms_response_format.getString("error_field").replaceAll("\\[N\\]", "[" + result + "]"));
									}
										}
								} 
								else if (sms_response_format.getString("format").equals("contains")) {
								// In "contains" mode the send succeeds when the raw response text
								// contains the configured value.
								is_sms_sent = sendSmsResults.get("data").toString().contains(sms_response_format.getString("value"));
							}
								else {
								String[] temp = sendSmsResults.getString("data").split("\\" + sms_response_format.getString("format"));
								result = temp[Integer.parseInt(sms_response_format.getString("field"))];
							}

							// Failure means the parsed field differs from the configured value and
							// no "contains" match was found.
							if (!result.equals(sms_response_format.getString("value")) && is_sms_sent == false) {
								is_sms_sent = false;

								if (sms_response_format.has("error_field") && sms_response_format.getString("format").equals("json")) {
									result = findJSONResponseByPath(sendSmsResults.getJSONObject("data"), sms_response_format.getString("error_field"));
								} 
								else if (sms_response_format.getString("format").equals("contains")) {
									result = "";
								} 
								else {
									String[] temp = sendSmsResults.getString("data").split("\\" + sms_response_format.getString("format"));
									result = temp[Integer.parseInt(sms_response_format.getString("error_field"))];
									}

								if (result.equals("")) {
									// With no error text found, the message key for a generic send
									// error is returned as the description.
									result = "admin.sms_conf.sendsms.errorsmsg";
								}
							} 
									else
									{
								is_sms_sent = true;
								}
							}
						}
					catch(Exception e)
					{
						e.printStackTrace();
						is_sms_sent = false;
					}

                    logger.log(Level.FINE, "Send SMS Response: {0}", sendSmsResults.get("data"));
					if (is_sms_sent) {

						if (module.equals("Send_SMS_API")) {
							sendSmsResults.put("is_sms_sent", true);
						}

						sendSmsResults.put("credits", availableCredits);
						sendSmsResults.put("description", "admin.sms_conf.sendsms.successmsg");
						return_result = sendSmsResults.toString();
					} 
					else if (!is_sms_sent) {
					
						// API callers always get JSON carrying is_sms_sent; other modules get null
						// on failure.
						if (module.equals("Send_SMS_API")) {
							JSONObject sendsmsObj = new JSONObject();
							sendsmsObj.put("is_sms_sent", is_sms_sent);
							sendSmsResults.put("description", result);
							sendSmsResults.put("credits", availableCredits);
							sendsmsObj.put("response", sendSmsResults.toString());
							return_result = sendsmsObj.toString();
						} 
								else
								{
								return_result = null;
							}
						}
					}

									return return_result;
								}
							catch (Exception e) {
						e.printStackTrace();
								}
					finally{
						MDHThreadLocal.setHelpdeskId(oldHelpDesk);

							}
						}
		else if (hmp.get("smsMail").toString().equals("true")) {
			OutgoingMailBuilder builder = new OutgoingMailBuilder();
			OutgoingMail outgoingMail = builder.setToAddress(toAddress).setTitle(title).setDescription(description).build();
			messageID = sendMail(outgoingMail);
		}

		return messageID;
                        }
        
        private String findJSONResponseByPath(JSONObject jObj, String k, String... val) {

                // Path segments are separated by dots, and "a[2]" picks element 2 of array a. The
                // last segment returns its value as text, or "" when it is missing. Only
                // JSONException is caught and turned into ""; a bad index such as "a[x]" throws.
                String[] path = k.split("\\.");
					JSONObject temp = jObj;

				try{
                        for (int i = 0; i < path.length; i++) {

							if (i == path.length - 1) {
								if (temp.has(path[i])) {
								return temp.get(path[i]).toString();
							}
                                }
							else if (path[i].endsWith("]")) { //NO I18N
								Pattern p = Pattern.compile("\\[(.*?)\\]");
								Matcher m = p.matcher(path[i]);
								int value = -1;

								while (m.find()) {
									// [N] leaves value at -1; any other bracket content must be a
									// number and selects that element.
									if (!m.group(1).toString().equals("N")) {
													value = Integer.parseInt(m.group(1));
												}
											}

								String[] te = path[i].split("\\["); //NO I18N

								if (value != -1) {

									if (temp.get(te[0]) instanceof JSONArray) {
									JSONArray jar = (JSONArray) temp.get(te[0]);
									temp = jar.getJSONObject(value);
								}
									}
								else
								{
									// An [N] segment matches values across an array. Of the
									// remaining path only its last segment is kept, and it is
									// looked up in each element. Example: path
									// "messages[N].status" with val "0" returns "0" when every
									// status is "0"; with statuses "0","7" it returns "1", the
									// index of the first mismatch. Without val the method ends up
									// returning "".
									JSONArray jar = (JSONArray) temp.get(te[0]);
									String remainpath = "";
								for (; i < path.length - 1; i++) {
										remainpath = path[i + 1] + ".";
                                }

								if (val.length > 0) {
										String svalue = "";

									for (int t = 0; t < jar.length(); t++) {
										JSONObject j = jar.getJSONObject(t);
											String result = findJSONResponseByPath(j, remainpath);
											svalue = val[0].toString();

										if (!result.equals(svalue)) {
                                                        return ""+t;
                                }
                        }
                                                        return svalue;
                                }

								}
							}
			                else {
								temp = temp.getJSONObject(path[i]);
							}

                }
					return "";
				}

				catch (JSONException e) {
                        e.printStackTrace();
					return "";
				}

                }

        public void notifyOnLessCredits(Double sms_credits, String servicename) {

				// Fewer than 10 credits triggers the warning. Mail goes out only when system error
				// notification is "on", to the users of the configured escalation id. Failures are
				// printed and ignored.
				if (sms_credits < 10) {
					Hashtable<Long, String> userlist = new Hashtable<Long, String>();

					try {
						String notifyenable = GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError", "SystemErrorNotification");

						if (notifyenable != null && notifyenable.equals("on")) {

							Long escToID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("ESCALATETOID", "SystemErrorNotification"));
							userlist = getInstance().getUsersToNofity(escToID, "E-Mail");

							for (Map.Entry<Long, String> m : userlist.entrySet()) {

								String emailID = (String) m.getValue();
									String title = "Warning :  SMS Notification Credits -" + sms_credits;
									String desc = servicename + "Credits is " + sms_credits + ". Please Buy " + servicename + " Credits as soon as possible";
									getInstance().sendMailNotification(emailID, title, desc, "", "text/html", null, ServiceDeskUtil.getInstance().getUserId());
								}
							}
						} 
				catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
    
    public HashMap<String, Long> getNotificationTemplateTypeCache() throws Exception
    {        
        // Cached under NOTIFICATION_TYPE_ID_MAP and tied to the NotificationContent table. The map
        // is built under this instance's lock, so only one thread fills it.
        final ArrayList tablelist = new ArrayList(3);
        tablelist.add("NotificationContent");
        HashMap<String, Long> notificationTypeVsID;
        synchronized (this) {
            notificationTypeVsID = (HashMap) cacheRepository.getFromCache("NOTIFICATION_TYPE_ID_MAP", tablelist, true);
            if (notificationTypeVsID == null) {
                notificationTypeVsID = new HashMap<>();
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
                sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
                sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
                // The three NOTIFICATIONTYPE criteria use the business-rule and custom-template
                // name patterns to keep such templates out of the map, so
                // getNotificationDetails(String) rejects them by name.
                Criteria BRcrit = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), "BusinessRule_EMail_*", 3);
                Criteria BRcrit1 = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), "BusinessRule_SMS_*", 3);
                Criteria BRcrit2 = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), "custom_template_*", 3);
                BRcrit = BRcrit.and(BRcrit1).and(BRcrit2);
                // With an MSP license, templates are also filtered on the mapped ACCOUNTID being
                // null.
                if (ServiceDeskUtil.isMSPLicense()) {
                    sql.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, 1));
                    BRcrit = BRcrit.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, 0));
                }
                sql.setCriteria(BRcrit);
                // Rows arrive by id descending, so when a template name repeats, the later put
                // wins and the lowest id is kept. Example: ids 7 and 3 with one name map the name
                // to 3.
                sql.addSortColumn(new SortColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), false));
                DataObject notificationDO = DataAccessUtil.getInstance().get(sql);

                Iterator templateNameItr = notificationDO.getRows("NotificationContent");
                while (templateNameItr.hasNext()) {
                    Row templateRow = ((Row) templateNameItr.next());
                    Long templateID = (Long) templateRow.getLong("NOTIFICATIONCONTENTID");
                    String templateName = (String) templateRow.getString("NOTIFICATIONTYPE");
                    notificationTypeVsID.put(templateName, templateID);
                }
                cacheRepository.addToCache("NOTIFICATION_TYPE_ID_MAP", notificationTypeVsID, tablelist);
            }
        }
        return notificationTypeVsID;
    }
    public boolean isNotificationEnabled(String notificationName) throws Exception
    {
        // An unknown name throws from getNotificationDetails. The result is false only when the
        // mapped id has no row or ISENABLED is false.
        DataObject daob = getNotificationDetails(notificationName);
        return daob != null && daob.getRow("NotificationContent").getBoolean("ISENABLED");
    }
    
    /**
     * 
     * @param notificationType
     * @param isEnabled 
     */
    public void setNotificationStatus(String notificationType, Boolean isEnabled) throws Exception
    {
        UpdateQuery update = new UpdateQueryImpl("NotificationContent");
        update.setUpdateColumn("ISENABLED", isEnabled);
        update.setCriteria(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), notificationType, 0));
        ResourcesUtil.getInstance().update(update);
    }

    /**
     * Return the notification DO from representing a row from the notification
     * table.
     * 
     * @param notificationType
     * @return
     * @throws Exception 
     */
    public DataObject getNotificationDetails(String notificationType) throws Exception
    {        
        // Names not in the cached map, including business-rule and custom templates, throw
        // "Invalid template name".
        HashMap<String, Long> notificationTemplateTypeVsId = getNotificationTemplateTypeCache();
        if (notificationTemplateTypeVsId.containsKey(notificationType)) {
            return getNotificationDetails(notificationTemplateTypeVsId.get(notificationType));
        }
    
        logger.log(Level.INFO, "Invalid template name specified");
        throw new Exception("Invalid template name");
    }

    /**
     * Returns the column value for the given notification template type
     * 
     * @param notifType
     * @param column
     * @return
     * @throws Exception 
     */
    public String getNotificationConfigEntry(String notifType, String column) throws Exception
    {
        String returnStr = null;
        DataObject dob = getNotificationDetails(notifType);
        if (dob != null && !dob.isEmpty()) {
            returnStr = (String) dob.getFirstValue("NotificationContent", column);
        }
        return returnStr;
    }
    
    /**
     * Returns the Subject String for the given notification template type
     * @param notifType
     * @return
     * @throws Exception 
     */
    public String getSubjectConfiguration(String notifType) throws Exception
    {
        return getNotificationConfigEntry(notifType, "SUBJECT");
    }
    
    /**
     * Returns the Content String for the given notification template type
     * @param notifType
     * @return
     * @throws Exception 
     */
    public String getContentConfiguration(String notifType) throws Exception
    {
        return getNotificationConfigEntry(notifType, "CONTENT");
    }
    
    
    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception
    {
        return NotifyUtil.getInstance().getNotificationcontent(templateName, dObj);
    }

    public void updateNotificationContent(String notifType, String subject, String content) throws Exception
    {
        DataObject notifContEditDO = getNotificationDetails(notifType);
        Row notifContRow = notifContEditDO.getRow("NotificationContent");
        notifContEditDO = (DataObject) notifContEditDO.clone();
        notifContRow.set("SUBJECT",subject);
        notifContRow.set("CONTENT",content);
        notifContEditDO.updateRow(notifContRow);
        ResourcesUtil.getInstance().update(notifContEditDO);
    }

    public String getNotificationConfigEntry(Long notifId, String column) throws Exception
    {
        String returnStr = null;
        DataObject dob = getNotificationDetails(notifId);
        if (dob != null && !dob.isEmpty()) {
            returnStr = (String) dob.getFirstValue("NotificationContent", column);
        }
        return returnStr;
    }
    /**
     * Return the notification DO from representing rows pertaining to the notification table.
     * 
     * @param notificationID
     * @return
     * @throws Exception 
     */
    public DataObject getNotificationDetails(Long notificationID) throws Exception
    {        
        final ArrayList list = new ArrayList(3);
        list.add("NotificationContent");
        list.add("EscalateToN");

        synchronized (this) {
            // LRU cache keyed by template id and tied to NotificationContent and EscalateToN. A
            // missing row returns null and is not cached.
            DataObject notificationContentDO = (DataObject) CacheUtil.getFromLRUCache("NOTIFICATION_CONTENT_CACHE", notificationID);
            if (notificationContentDO == null) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
                sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));

                Criteria Dynacrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), (Object) notificationID, 0);
                sql.setCriteria(Dynacrit);
                notificationContentDO = DataAccessUtil.getInstance().get(sql);

                if (notificationContentDO == null || notificationContentDO.isEmpty()) {
                    return null;
                }

                // When the template has an escalation id, its EscalateToN rows are merged into the
                // same DataObject.
                Long escId = (Long) notificationContentDO.getFirstValue("NotificationContent", "ESCALATETOID");
                logger.log(Level.FINEST, "NotificationDO from DB:{0}", notificationContentDO);
                if (escId != null) {
                    SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
                    sqlImpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                    Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long(escId), 0);
                    sqlImpl.setCriteria(crit);
                    DataObject escalatetoNDO = DataAccessUtil.getInstance().get(sqlImpl);
                    notificationContentDO.merge(escalatetoNDO);
                    logger.log(Level.FINEST, "NotificationDO from DB after userDO merge:{0}", new Object[]{notificationContentDO});
                }

                Boolean isBRTemplate = false;
                if (!notificationContentDO.isEmpty()){
                    String templateType = (String) notificationContentDO.getRow("NotificationContent").getString("NOTIFICATIONTYPE");
					isBRTemplate = templateType.startsWith("BusinessRule_EMail_") || templateType.startsWith("BusinessRule_SMS_");
                }
                // Business-rule templates are never cached, so every lookup reads them from the
                // database.
                if (!isBRTemplate && !notificationContentDO.isEmpty()) {
                    CacheUtil.addToLRUCache("NOTIFICATION_CONTENT_CACHE", notificationID, notificationContentDO, list);
                }
            } 
            return notificationContentDO;
        }
    }

	public Long persistMailNotificationJSON(JSONObject jsonObject,String notificationType, String module, Long moduleId) throws Exception {
		String senderName = null;
		String bccAddress = null;
		String subject = null;
		String htmlMailcontent = null;
		String messageID = null;
		String fromAddress = null;
		String toAddress = null;
		String ccAddress = null;
		String inlineImageReplacedContent = null;
		boolean hasInLine = false;
		String attachmentName = null;
		String attachmentsize = null;
		HashMap inlineImages = new HashMap();
		JSONObject inlineMap = null;
		JSONObject fileHash = null;
		JSONObject modifiedMap = null;
		JSONObject inlineIdNameMapper = null;
		JSONArray fileNamesVec = null;
		Long sentDate = null;
		Long notificationId = null;
		Long fromId = null;
		Long toId = null;
		String sourceFolder = "Release".equals(module)?"ReleaseNotifications":"Notifications";
		try{
			//Mail Notification Details
			senderName = jsonObject.getString("sender_name");
			fromAddress = jsonObject.getString("from_address");
			toAddress = jsonObject.getString("to_address");
			ccAddress = jsonObject.getString("cc_address");
			bccAddress = jsonObject.getString("bcc_address");
			subject = jsonObject.getString("subject");
			sentDate = jsonObject.getLong("sent_date");
			htmlMailcontent = jsonObject.getString("mail_content");
			hasInLine = jsonObject.getBoolean("has_inline");
			fileHash = (JSONObject) jsonObject.get("attachment_filename_vs_stream");
			fileNamesVec = jsonObject.getJSONArray("attachment_list");
		    messageID = jsonObject.getString("message_id");
			 if(hasInLine)
			 {
				 // Inline image paths use "changes" only for module "Change" (exact case) and
				 // "releases" for every other module. Example: Change 8 gives
				 // "/changes/8/notifications/".
				 String moduleName = (module.equals("Change")) ? "changes" : "releases";
				 String path = "/" + moduleName + "/" + moduleId + "/notifications/";
				 htmlMailcontent = InlineImageUtil.getInstance().updateInlineMediaModule(htmlMailcontent, path, jsonObject.getLong("user_id"));
			 }

			// "Not Provided" marks an absent CC or BCC.
			if ("Not Provided".equals(ccAddress)) { ccAddress = null;}
			if ("Not Provided".equals(bccAddress)) { bccAddress = null;}

			try {
				 // A sender not found by mail address is only printed; a null sender is then
				 // stored as the system user.
				 fromId = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			ArrayList<Long> attachmentIdsList = null;
			// The key is read exactly as spelled, and only Long entries of the list are kept.
			if(jsonObject.has("attchment_id_list") && !jsonObject.isNull("attchment_id_list")){
				attachmentIdsList = (ArrayList<Long>) jsonObject.getJSONArray("attchment_id_list").toList().stream().
						filter(obj -> obj instanceof Long).map(obj-> (Long) obj).collect(Collectors.toList());
			}
			
			String message="";
			try {
				OutgoingMailBuilder builder = new OutgoingMailBuilder()
						.setSenderId(fromId).setTitle(subject).setDescription(htmlMailcontent).setNotificationType(notificationType)
						.setMessageId(messageID).setToAddress(toAddress).setCcAddress(ccAddress).setModule(module).setModuleId(moduleId);
				
				notificationId = this.populateNotificationWithModule(builder.buildForNotification());
				String moduleName="Release".equals(module)?"release_notification":"Notification";
				
				AttachmentAPIUtil.getInstance().updateAttachmentModule(attachmentIdsList,moduleName,fromId);
				
				
				// For change and release, the attachments are also linked to the new notification
				// through the update API.
				if((module.equalsIgnoreCase("change")||module.equalsIgnoreCase("release")) && attachmentIdsList!=null && !attachmentIdsList.isEmpty()){
					JSONArray attachments=new JSONArray();
					attachmentIdsList.forEach(id->attachments.put(new JSONObject().put("id", id)));
					SDPAPIUtil.invokeUpdateAPI(moduleName.toLowerCase(), notificationId, null, new JSONObject().put("attachments", attachments), jsonObject.getLong("user_id"), false, true, false, false, null,false, false);
				}
				
				if (!"".equals(message)) {

			    	message += "Module: Change Conversation \n"+ "Module id: " + notificationId;

			    	ServiceDeskUtil.getInstance().populateSystemLog("Mail Fetching", "File Restriction", message, "", 2 , 0);

			    }
				
			} 
			catch (Exception e)			
			{
			    e.printStackTrace();
			    throw e;
			}
		}catch (JSONException e1){
			e1.printStackTrace();
			logger.log(Level.WARNING, "JSON not in required format.");
		}catch (RemoteException e) {
			// RemoteException is printed and swallowed, so the method returns null; data access,
			// SQL and other exceptions are rethrown.
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {			
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
		    throw e;
		}

		return notificationId;
	}

	public DataObject getDefaultSetOfConversationDO(String module, Long moduleId, boolean needSystemNotification,
													boolean isAscending) throws Exception {
		// Default page: 20 notifications starting at index 0.
		return getGivenRangeOfConversationDO(module, moduleId, new Long(0), new Long(20), needSystemNotification, isAscending);
	}

	public DataObject getSingleNotificationnDO(String module, Long moduleId, Long notificationId)throws Exception {

		String moduleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;

		if (module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes")) {
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}

		if (module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests")) {
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		} else if (module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems")) {
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}

		String coloumn1[] = {"NOTIFICATIONID"};
		String coloumn2[] = {moduleNotificationId};
		String coloumn3[] = {"NOTIFICATIONID"};
		String coloumn4[] = {"NOTIFICATIONID"};
		String coloumn5[] = {"ATTACHMENTID"};
		String coloumn6[] = {"ATTACHMENTID"};
		String coloumn7[] = {"NOTIFICATIONID"};
		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("Notification"));
		selectQueryImpl.addSelectColumn(new Column("Notification", "*"));
		selectQueryImpl.addSelectColumn(new Column("NotificationToDesc", "*"));
		selectQueryImpl.addSelectColumn(new Column("Notification_Recipients", "*"));
		selectQueryImpl.addSelectColumn(new Column("SDeskAttachment", "*"));
		selectQueryImpl.addSelectColumn(new Column("Notify_Attachments", "*"));

		selectQueryImpl.addJoin(new Join("Notification", moduleTable, coloumn1, coloumn2, 2));
		selectQueryImpl.addJoin(new Join("Notification", "NotificationToDesc", coloumn1, coloumn3, 2));
		selectQueryImpl.addJoin(new Join("Notification", "Notification_Recipients", coloumn1, coloumn4, 2));
		selectQueryImpl.addJoin(new Join("Notification", "Notify_Attachments", coloumn1,coloumn7, 1));
		selectQueryImpl.addJoin(new Join("Notify_Attachments", "SDeskAttachment", coloumn5,coloumn6, 1));

		selectQueryImpl.setCriteria(new Criteria(new Column("Notification", "NOTIFICATIONID"), notificationId,
												 0));
		DataObject notificationDataObject = null;
		try{
			notificationDataObject = DataAccessUtil.getInstance().get(selectQueryImpl);
		}
		catch (Exception e){
			logger.log(Level.WARNING, "Execption while executing get(query) for single notification");
			e.printStackTrace();
			throw e;
		}

		return notificationDataObject;
	}

	public DataObject getGivenRangeOfConversationDO(String module, Long moduleId, Long startIndex, Long count,
													boolean needSystemNotification, boolean isAscending) throws Exception {
		// A null startIndex gives the default page. A negative startIndex sets no range and
		// returns every matching notification.
		if (startIndex == null) {
			return getDefaultSetOfConversationDO(module, moduleId, needSystemNotification, isAscending);
		}

		String moduleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		// Change, Request and Problem are supported, singular or plural, in any case.
		if (module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes")) {
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}

		if (module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests")) {
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		} else if (module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems")) {
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}

		String coloumn1[] = {"NOTIFICATIONID"};
		String coloumn2[] = {moduleNotificationId};
		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("Notification"));
		selectQueryImpl.addSelectColumn(new Column("Notification", "NOTIFICATIONID"));
		selectQueryImpl.addSelectColumn(new Column("Notification", "NOTIFICATIONDATE"));
		selectQueryImpl.addSelectColumn(new Column("Notification", "SENDERID"));
		selectQueryImpl.addSelectColumn(new Column("Notification", "NOTIFICATIONTYPE"));
		selectQueryImpl.addSelectColumn(new Column("Notification", "HASATTACHMENT"));
		selectQueryImpl.addJoin(new Join("Notification", moduleTable, coloumn1, coloumn2, 2));
		Criteria criteria = new Criteria(new Column(moduleTable, moduleIdColoumn), moduleId, 0);
		if (!needSystemNotification) {
			criteria = criteria.and(new Criteria(new Column("Notification", "SENDERID"), "1", 1));
		}
		// Ordered by NOTIFICATIONDATE, ascending when isAscending is true.
		selectQueryImpl.addSortColumn(new SortColumn("Notification", "NOTIFICATIONDATE", isAscending));
		if (startIndex >= 0) {
			selectQueryImpl.setRange(new Range(startIndex.intValue(), count.intValue()));
		}
		DataObject conversationDataObject = null;
		selectQueryImpl.setCriteria(criteria);
		try {
			conversationDataObject = DataAccessUtil.getInstance().get(selectQueryImpl);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Execption while executing get(query) for notifications");
			e.printStackTrace();
			throw e;
		}

		return conversationDataObject;
	}

	private void linkNotificationToModule(Long notificationId, String module, Long moduleId) throws Exception{
		String moduleTable = null;
		String notifyModuleTable = null;
		String moduleIdColoumn = null;
		String moduleNotificationId = null;
		
		// Module names match singular or plural in any case; purchase order and purchase request
		// also match their table names. An unrecognised module leaves the table name null.
		if (module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("changes")) {
			moduleTable = "ChangeDetails";
			notifyModuleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}

		if (module.equalsIgnoreCase("request") || module.equalsIgnoreCase("requests")) {
			moduleTable = "workorder";
			notifyModuleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
		} else if (module.equalsIgnoreCase("problem") || module.equalsIgnoreCase("problems")) {
			moduleTable = "Problem";
			notifyModuleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		} else if (module.equalsIgnoreCase("release") || module.equalsIgnoreCase("releases")) {
			moduleTable = "ReleaseDetails";
			notifyModuleTable = "Notify_Release";
			moduleIdColoumn = "RELEASEID";
			moduleNotificationId = "NOTIFICATIONID";
		}
		   else if (module.equalsIgnoreCase("purchase_order") || module.equalsIgnoreCase("purchase_orders") || module.equalsIgnoreCase("PurchaseOrder")) {
				moduleTable = "PurchaseOrder";
				notifyModuleTable = "Notify_PO";
				moduleIdColoumn = "PURCHASEORDERID";
				moduleNotificationId = "NOTIFICATIONID";
			}
		   else if(module.equalsIgnoreCase("purchase_request")||module.equalsIgnoreCase("purchase_requests")||module.equalsIgnoreCase("PurchaseRequest")){
			   moduleTable = "PurchaseRequest";
			   notifyModuleTable = "Notify_PR";
			   moduleIdColoumn = "REQUESTID";
			   moduleNotificationId = "NOTIFICATIONID";
		   }
		   
		try {
			DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
			Row notifyModuleRow = new Row(notifyModuleTable);
			notifyModuleRow.set(moduleIdColoumn, moduleId);
			notifyModuleRow.set("NOTIFICATIONID", notificationId);
			notifyDO.addRow(notifyModuleRow);
			ResourcesUtil.getInstance().add(notifyDO);
			logger.log(Level.INFO, "Notification with Id : {0} has been mapped to {1} with {2} Id : {3}", new Object[]{notificationId, module, module, moduleId});
		} catch (RemoteException e) {
		    logger.log(	Level.SEVERE, "Could not link notification with Id: {0} to {1} with {2} Id : {3} ", new Object[]{notificationId, module,
				module, moduleId});
		    e.printStackTrace();
		    throw e;
		} catch (DataAccessException e) {
		    logger.log(	Level.SEVERE, "Could not link notification with Id: {0} to {1} with {2} Id : {3} ",	new Object[]{notificationId, module,
		    module, moduleId});
		    e.printStackTrace();
		    throw e;
		} catch (Exception e){
		    logger.log(	Level.SEVERE, "Could not link notification with Id: {0} to {1} with {2} Id : {3} ", new Object[]{notificationId, module,
		    module,	moduleId});
		    logger.log(Level.SEVERE, "Could not get PersistenceRemote");
		    e.printStackTrace();
		    throw e;
		}
	}

	public HashMap<String,Object> persistNotificationJSON(JSONObject inputJsonObject, String module, Long moduleId)
			throws Exception {
		HashMap<String,Object> ids = new HashMap<>();
		Long notificationId = null;
		String messageId = null;
		ResourcesUtil rUtil = null;


		try {
			JSONObject jsonObject = inputJsonObject.getJSONObject("notification");
			JSONArray toArray = jsonObject.getJSONArray("to");
			JSONArray attachments = null;
			ArrayList<Long> attachmentIds = new ArrayList<>();
			String ccAddress = "";

			Long fromUserID = null;
			try{
				// Without fromID the notification is recorded as sent by the current user.
				fromUserID = inputJsonObject.getLong("fromID");
			} catch (JSONException jsonException){
				fromUserID = ServiceDeskUtil.getInstance().getUserId();
				logger.log(Level.INFO, "formID not available.");
			}
			if (jsonObject.has("cc")) {
				JSONArray ccArray = jsonObject.getJSONArray("cc");
				ccAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(ccArray);
			}

			String toAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(toArray);
			if (jsonObject.has("attachments") && !jsonObject.getJSONArray("attachments").isEmpty()) {
				attachments = jsonObject.getJSONArray("attachments");
				for (Object attachment : attachments) {
					JSONObject attachmentJson = (JSONObject) attachment;
					// optLong gives 0 for a missing or non-numeric id, so such attachments are
					// skipped.
					Long attachmentId = attachmentJson.optLong("id");
					if(attachmentId != 0L) {
						attachmentIds.add(attachmentId);
					}
				}
			}
			// Title and description arrive URL-encoded and are decoded as UTF-8. Example: "a%20b"
			// and "a+b" both become "a b".
			String desc = URLDecoder.decode(jsonObject.get("description").toString(), "UTF-8");
			String subject = URLDecoder.decode(jsonObject.getString("title"), "UTF-8");

			String notificationType = jsonObject.getString("type");
			// API type names are mapped to stored notification types; any other type is stored as
			// given.
			if (notificationType.equalsIgnoreCase("change_forward")) {
				notificationType = "CHG_FORWARD"; // No I18N
			} else if (notificationType.equalsIgnoreCase("change_reply")) {
				notificationType = "CHG_REPLY"; // No I18N
			}else if("Notify_Request".equalsIgnoreCase(notificationType)) {
				notificationType = "approval"; // No I18N
			}

			OutgoingMailBuilder builder = new OutgoingMailBuilder();

			try {
				builder = builder.setToAddress(toAddress).setTitle(subject).setDescription(desc)
						.setCcAddress(ccAddress).setContentType("text/html").setModule(module)
						.setModuleId(moduleId).setSendPartial(false);
				if(!attachmentIds.isEmpty()){
					builder = builder.setAttachmentIds(attachmentIds);
				}
				// The mail is sent before anything is stored. If storing fails, the mail has
				// already gone out and the exception is rethrown.
				messageId = sendMail(builder.build());

			} catch (ServiceDeskException e) {
				logger.log(Level.FINE, "Could not send mail.");
				throw e;
			}

			try {
				// db_description, when present, replaces only the stored description; the mail was
				// sent with the original.
				Object dbDescObj = jsonObject.opt("db_description");
				if (dbDescObj != null) {
					String dbDesc = URLDecoder.decode(dbDescObj.toString(), "UTF-8");
					desc = dbDesc;
				}
				// The same builder is reused, so the stored record keeps the To, CC, module and
				// content type used for the mail.
				builder = builder.setDescription(desc).setSenderId(fromUserID).setNotificationType(notificationType)
						.setMessageId(messageId).setNotificationJson(jsonObject)
						.setAttachmentIds(attachmentIds);
				notificationId = this.populateNotificationWithModule(builder.buildForNotification());

			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Could not populate notificationWithModule.");
				throw e;
			}
			
			

		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Could not parse JSON, as input JSON doesn't comply with SDP API Specification: --> {0}", inputJsonObject.keys().toString());
			e.printStackTrace();
			throw e;
		}
		ids.put("messageId", messageId);
		ids.put("notificationId", notificationId);
		return ids;
	}

	public Long populateNotificationWithModule(OutgoingMail mail) throws Exception {
		Long fromId = mail.senderId;
		String content = mail.description;
		String module = mail.module;
		Long moduleId = mail.moduleId;
		boolean hasInLineImage = mail.hasNotificationInlineImage;
		HashMap inlineImageMap = mail.notificationInlineImageMap;
		Long notificationID = null;
		boolean started = false;
		ResourcesUtil rUtil = null;
		try {
			rUtil = ResourcesUtil.getInstance();
		    logger.log(	Level.INFO,	"transaction status : {0}",rUtil.getUserTransaction().getStatus());
		    // status 0 is an active transaction
		    boolean active = rUtil.getUserTransaction().getStatus() == 0;
		    // A transaction is begun here only when none is active, and started records that.
		    // Commit and rollback below touch only a transaction this method opened; a caller's
		    // transaction is left for the caller to finish.
		    if (!active) {
		    	rUtil.getUserTransaction().begin();
			started = true;
			logger.log(Level.INFO, "New transaction begun");
		    }
		    
    		if("Release".equalsIgnoreCase(module) || "Request".equalsIgnoreCase(module)){
    			notificationID = populateNotificationTable(mail);
    		}else{
    			notificationID = populateNotificationTable(mail);
    		}
			
			if(content != null ){
				String entity_module = module;
				String entity;
				try{
				entity_module = (module.equalsIgnoreCase("changes") || module.equalsIgnoreCase("change")) ? "change" : module.toLowerCase();
				// If the entity lookup fails for any reason, the entity name falls back to
				// "notification".
				entity = (String) Entity.getByName(entity_module).getFieldByName("notifications").getRefEntityName();
					} catch (Exception e) {
					entity = "notification";
				}
				// Example: module "Change" with moduleId 5 gives "/changes/5/notifications";
				// "Request" gives "/requests/5/notifications".
				String reqPath = "/"+ entity_module +"s/"+moduleId+"/notifications";
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();

				// Fall back to the system user when no sender is set.
				fromId = fromId!=null ? fromId : ServiceDeskUtil.getInstance().getSystemUser();
				
				InlineImageUtil.handleHTMLContent(dObj, entity, notificationID, "description", fromId, content, reqPath+"/"+notificationID);
			    	DataAccessUtil.getInstance().update(dObj);
			}
			
			// A failure here reaches the catch below, which also rolls back the notification rows
			// when this method began the transaction.
			linkNotificationToModule(notificationID, module, moduleId);
			if (started) {
				logger.log(Level.INFO, "New transaction committed");
				rUtil.getUserTransaction().commit();
		    }
		    
		} catch (Exception e) {
		    if (started) {
		    	logger.log(Level.INFO, "New transaction rolled back");
		    	ResourcesUtil.getInstance().getUserTransaction().rollback();
		    }
		    e.printStackTrace();
		    throw e;
		}
		
		return notificationID;
	}
	
	 protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
	    	// A new instance is created by class name on every call; protected so a subclass can
	    	// supply another.
	    	return (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
	    }
	 
	 private HashMap<String, String> getBase64EncodedInlineImages(StringBuilder sb) {
			// Replaces each data-URL image source in sb with "<mime type>:<10 random characters>"
			// and returns that key mapped to the base64 data. Example:
			// "data:image/png;base64,AAAA" becomes "image/png:" plus the random part, with "AAAA"
			// as the value. sb is rewritten in place.
			String content = sb.toString();
			Document htmlDoc = Jsoup.parse(content);
			HashMap<String, String> imgSrcVsBase64String = new HashMap<>();
			Elements imageElements = htmlDoc.getElementsByTag("img");
			for (Element img : imageElements) {
				String imageSrc = img.attr("src");
				if (imageSrc.startsWith("data:image/")) {
					String[] dataContent = imageSrc.split(";");
					String imageType = dataContent[0].split(":")[1];
					String byteArr = dataContent[1].split(",")[1];
					// a short random key replaces the data URL in the content
					String random = UUID.randomUUID().toString().substring(0, 10);
					content = content.replace(imageSrc, imageType +":"+ random);
					imgSrcVsBase64String.put(imageType +":"+ random, byteArr);
				}
			}
			sb.setLength(0);
			sb.append(content);
			return imgSrcVsBase64String;
		}

    	
        /**
         * 
         * @param cID
         * @param notifyTo
         * @return
         * @throws Exception 
         */
        public Long getFromContract(Long cID, String notifyTo) throws Exception
        {
          Long id = null;

          // "Owner" gives the creator's user id and "Vendor" the vendor id; any other value gives
          // null.
          if(notifyTo.equals("Owner"))
          {
                id = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), cID, 0), "CREATEDBY");
          }
          else if(notifyTo.equals("Vendor"))
          {
                id = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), cID, 0), "MAINTENANCEVENDOR");
          }

          return id;
        }
        /**
         * 
         * @param vendorId
         * @return
         * @throws Exception 
         */
        public String getVendorMailId(Long vendorId) throws Exception
        {
          String mailId = null;
          SelectQuery sq = new SelectQueryImpl(new Table("VendorDefinition"));

          sq.addSelectColumn(new Column("VendorDefinition", "EMAILID"));
          sq.addSelectColumn(new Column("VendorDefinition", "VENDORID"));

          sq.setCriteria(new Criteria(Column.getColumn("VendorDefinition","VENDORID"), vendorId, 0));

          DataObject vendorDo = DataAccessUtil.getInstance().get(sq);

          // Null when no vendor row matches.
          if(vendorDo.containsTable("VendorDefinition"))
          {
          Row vendorRow = vendorDo.getFirstRow("VendorDefinition");
          mailId = (String)vendorRow.get("EMAILID");
          }
          return mailId;
		}

	
}
