package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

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
}
