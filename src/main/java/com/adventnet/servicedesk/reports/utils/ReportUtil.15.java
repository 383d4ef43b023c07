package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RowMap;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.Exporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {

	private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.reports.utils.ReportUtil.class.getName());
	public static String report_Reorder ="report-reorder";

	static String FOLDER_ID = "FOLDER_ID";
	static String REPORT_ID = "REPORT_ID";
	static String FOLDER_OWNER = "FOLDER_OWNER";
	static String FOLDER_TITLE = "FOLDER_TITLE";
	static String FOLDER_DESC = "FOLDER_DESC";
	static String REPORT_TITLE = "REPORT_TITLE";
	static String FOLDER = "FOLDER";
	static String REPORT = "REPORT";

	static String REPORT_OWNER = "REPORT_OWNER", REPORT_TYPE = "REPORT_TYPE", REPORT_DESC="REPORT_DESC";

	public JSONObject getReportDetailsJSON() throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd=new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));

		JSONObject jsonObject = new JSONObject();
		String reorderJSONStr = null;

		reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization(report_Reorder, ReportHome.reorderJSON);

		LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders();

		LinkedHashMap<Long, RowMap<String, Object>> reports = ReportDataUtil.getInstance().getReports();

		JSONObject folderDetails = new JSONObject();
		JSONArray folderArray = new JSONArray();

		if (reorderJSONStr != null) {
			JSONObject reorderJSON = new JSONObject(reorderJSONStr);
			JSONObject folder, reportJSON;
			for (int jsonIter = 0; jsonIter < reorderJSON.length(); jsonIter++) {
				folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
				reportJSON = folder.getJSONObject(ReportHome.reportJSON);
				Long folderId = folder.getLong(ReportHome.folderID);
				HashMap<String, Object> folderMap = folders.get(folderId);

				if (folderMap == null) {
					continue;
				}
				String folderTitle = (String) folderMap.get("FOLDER_NAME");
				String folderDesc = (String) folderMap.get("FOLDER_DESC");
				try{
			      	 folderDesc = bnd.getString(folderDesc);
			      	}catch(Exception e){}
				Long folderOwnerId = (Long) folderMap.get("OWNERID");
				JSONObject folderJSON = new JSONObject();
				folderJSON.put(FOLDER_ID, folderId);
				try{
			      	 folderTitle = bnd.getString(folderTitle);
			      	}catch(Exception e){}
                String folderOwner = (folderOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(folderOwnerId));
				folderJSON.put(FOLDER_TITLE, folderTitle);
				folderJSON.put(FOLDER_DESC, folderDesc);
				folderJSON.put(FOLDER_OWNER, folderOwner);
                folderArray.put(folderJSON);

				JSONArray reportArray = new JSONArray();

				for (int reportIter = 0; reportIter < reportJSON.length(); reportIter++) {
					Long reportId = reportJSON.getLong(Integer.toString(reportIter));

					RowMap<String, Object> reportMap = reports.get(reportId);
					if (reportMap == null) {
						continue;
					}
					Long ownerId = reportMap.getLong("OWNERID");
					boolean isPublic = reportMap.getBoolean("IS_PUBLIC");

					if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ownerId.equals(userId)) || (ownerId.equals(-1L)) || (isPublic))) {
						continue;
					}
					JSONObject report = new JSONObject();
					report.put(REPORT_ID, reportId);
					report.put(FOLDER_ID, folderId);

					String reportTitle = reportMap.getString("REPORT_NAME");
					   try{
						   reportTitle = bnd.getString(reportTitle);
						  }catch(Exception e){}
					report.put(REPORT_TITLE, reportTitle);

					String reportDesc = reportMap.getString("REPORT_DESC");
					   try{
						   reportDesc = bnd.getString(reportDesc);
						  } catch(Exception e){}
					report.put(REPORT_DESC, reportDesc);

					Long reportOwnerId = reportMap.getLong("OWNERID");
					String reportOwner = (reportOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(reportOwnerId));
					report.put(REPORT_OWNER, reportOwner);

					report.put(REPORT_TYPE, getReportType(reportMap.get("REPORTTYPE_ID")));
					reportArray.put(report);
				}
				folderDetails.put(folderId.toString(), reportArray);
			}
			jsonObject.put(FOLDER, folderArray);
			jsonObject.put(REPORT, folderDetails);
		}
		return jsonObject;
	}
	
	public String getReportType(Object reporttype_id) throws Exception{
		
		String reportIdStr = reporttype_id.toString();
		String i18N = null;
		
		switch(reportIdStr){
		
		case "1":
			i18N = "sdp.reports.customReport.tabulareport";
			break;
			
		case "2":
			i18N = "sdp.reports.customReport.queryreport";
			break;
			
		case "3":
			i18N = "sdp.reports.customReport.matrixreport";
			break;
			
		case "4":
			i18N = "sdp.reports.customReport.advancedmatrixreport";
			break;
			
		case "5":
			i18N = "sdp.reports.default.summary_rs";
			break;
			
		case "6":
			i18N = "sdp.folder.auditreport";
			break;
			
		case "7":
			i18N = "sdp.inventory.ci.history";
			break;

		default :
			break;		
		}
		
		try {
			return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(i18N);
		}
		    catch (Exception e) {
		    e.printStackTrace();
		    return reportIdStr;
	    }
	}
	public boolean isModuleAllowed(Long moduleId) throws Exception {

		return true;
	}

	public boolean isReportAllowed(Long reportId) throws Exception {

		return true;
	}

	public boolean isTaskAllowed(Long instanceId, Long userId) throws Exception {

		return true;
	}

	public ActionForward throwReportException(ActionMapping map, String message) {
        logger.log(Level.INFO, "*** Not authorised report action performed ***. {0}",message);
		return map.findForward("AuthError");
	}

	public Criteria handleAccountManagerSQL(String subModId, Criteria cri) throws Exception{
	    
	    return cri;
	}
	
	public ArrayList getMetricGroupColumns(HttpServletRequest req) throws Exception {
        
        ArrayList metricGroupColumns = new ArrayList(); 
        for(int i=1; i<=5; i++)
        {
        	String groupBy = req.getParameter("metricGroupBy_"+i);
        	if( groupBy != null && !"-1".equals(groupBy))
        	{
        		metricGroupColumns.add(new Long(groupBy));
        	}
        	else
        	{
        		break;
        	}
        }
        return metricGroupColumns;
    }  
	
	public Long getModuleIdByName(String moduleName) throws Exception
    {
    	return getModuleIdByName(moduleName , false);
    }    
	
	public Long getModuleIdByName(String moduleName, Boolean isALL) throws Exception
    {  
		Long moduleId = null;
		DataObject moduleNames = getModuleNamesList(isALL);  
		Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
		if(moduleNames != null && moduleNames.containsTable("Report_Modules")){
		    moduleId = (Long)moduleNames.getValue("Report_Modules", 1, cri);
		}
		return moduleId;
    }  
    
   

	/**
    * Collects, for every "$REPORTID:&lt;id&gt;" argument in the executor string, the report's data as JSON keyed by the report name.
    * @param executor
    * @return
    * @throws Exception
    */
   public JSONObject getCustomFunctionEntityObj(String executor) throws Exception {
       JSONObject customFunctionObj = new JSONObject();
       try{
           String reportParamName = "$REPORTID:";
           executor = executor.trim();
           String buildExecutorString[] = executor.split("\\s+");
           int aruguments_len = buildExecutorString.length;

           for (int i = 0; i < aruguments_len; i++) {
               if (buildExecutorString[i].contains(reportParamName)) {
                   try{
                       String reportIdStr = buildExecutorString[i].substring((buildExecutorString[i].indexOf(":") + 1), buildExecutorString[i].length());
                       Long reportId = Long.parseLong(reportIdStr);
                       HashMap hashReport = APIReportData.getInstance().getReportInformation(reportId);
                       String report_Name = hashReport.get("REPORT_NAME").toString(); 
                       JSONArray reportArray = getReportAsJson(reportId);
                       customFunctionObj.put(report_Name, reportArray);
                   }catch(Exception e){
                       e.printStackTrace();
                   }
                   
               }
           }
       } catch(Exception e) {
           e.printStackTrace();
       }
       return customFunctionObj;
   }
	
   public JSONArray getReportAsJson(Long reportId){
       ByteArrayOutputStream byteArrayOutputStream = null;
       JSONArray inputArr = new JSONArray();
       String csvFilePath = null;
       try {
           byteArrayOutputStream = exportToCSV(reportId);
           csvFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"reports"+File.separator+reportId+".csv";
           writeStreamToFile(byteArrayOutputStream, csvFilePath);
           String json_file_path = csvToJSONConverter(csvFilePath,reportId);
           if(json_file_path == null) {
               return inputArr;
           }
           String inputData = CommonUtil.getInstance().readFile(json_file_path);
           inputArr = new JSONArray(inputData);
       } 
       catch (Exception e) {
           e.printStackTrace();
       }
       finally {
           if(csvFilePath != null){
               File csvFile = new File(csvFilePath);
               if(csvFile.exists()){
                   csvFile.delete();
               }
           }
       }
       return inputArr;
   }
   
   
   public String csvToJSONConverter(String csvFilePath, Long reportId) {

       String output_file_path = null;
       JSONArray inputArrayay = new JSONArray();
       File file = new File(csvFilePath);
       FileInputStream stream = null;
       Long helpdeskId = MDHThreadLocal.getHelpdesk();
       try {
           stream = new FileInputStream(file);
           CSVReader reader = new CSVReader(new InputStreamReader(stream), ',', '"', true, true);
           Vector data = null;
           Vector headers = new Vector();
           String head = null, strData = null;
           FileWriter writer = null;
           String output_dir = SDDataManager.getInstance().getRootDir()+"integration" + File.separator + "custom_schedule_reports";
           int i =0;
           if(!(new File(output_dir).isDirectory())){
               new File(output_dir).mkdir();
           }
           try {
               headers.addAll(reader.getAllFieldsInLine());
               // Each CSV line becomes one JSON object keyed by the header row; reading stops at end of file
               do {
                   try {

                       data = reader.getAllFieldsInLine();
                       JSONObject jsonObject = new JSONObject();
                       for(i = 0; i < data.size(); i++) {
                           strData =(String)data.get(i);
                           head = (String)headers.get(i);
                           jsonObject.put(head, strData);
                       }
                       inputArrayay.put(jsonObject);
                   } catch (EOFException e) {
                       break;
                   } catch (IOException readException) {
                       logger.log(Level.SEVERE, "Some problem reading the report, possibly malformed data. Continuing...", readException); //  NO I18N
                   }

               } while (true);
           } catch (Exception e) {
               logger.log(Level.SEVERE, "Report :: Exception occurred on converting report from CSV to JSON Format", e); //  NO I18N
               reader.close();
           }
           output_file_path = output_dir + File.separator+reportId.toString()+"_"+helpdeskId+"_csh.json";
           File output = new File(output_file_path);
           writer = new FileWriter(output);
           writer.write(inputArrayay.toString());
           writer.close();
       }
       catch (Exception e) {
           e.printStackTrace();
       }
       finally {
           try{
               stream.close();
           }catch(Exception e){
               e.printStackTrace();
           }
       }
       return output_file_path;
   }
   public void sendMailNotification(HashMap reportConfig, boolean isEdited, Long userId) throws Exception
   {
     HashMap reportDetails = new HashMap();
     reportDetails.put("ownerid", Long.parseLong(reportConfig.get("OWNERID").toString()));
     reportDetails.put("report_name", reportConfig.get("REPORT_NAME").toString());
     reportDetails.put("isPublic", Boolean.parseBoolean(reportConfig.get("IS_PUBLIC").toString()));
     if (NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")) {
       sendMailNotification(reportDetails, isEdited, Boolean.FALSE.booleanValue(), userId);
     }
     else {
       logger.log(Level.INFO, "Report :: SDAdmin has configured as not to send mail. Hence Technician is not notified");
     }
   }
   public void sendMailNotification(HashMap reportdetails, boolean isEdited, boolean isScheduleReport, Long userId)
   {
     try
     {
       String mailSubject = ""; String mailMessage = "";
       Long ownerId = (Long)reportdetails.get("ownerid");
       if (Objects.equals(userId, ownerId)) return; String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);
       if((mailId == null) || (mailId.length() == 0))
       {
         logger.log(Level.INFO, "User ( id : {0} ) of  doesn't have any mailId. Hence, technician is not notified", ownerId);        
       }

       ArrayList keysList = new ArrayList(MDHUtil.getInstance().getSDAdminList().keySet());
       if(!keysList.contains(ownerId.toString()) && mailId!=null)
           mailId = getAdminMailIds(keysList, userId) + mailId;
       else
           mailId= getAdminMailIds(keysList, userId);
       SDResourceBundle bnd=new SDResourceBundle(ownerId);
       if(isScheduleReport)
       {
           String reportName = (String) reportdetails.get("report_name");
           String reportSubject = (String) reportdetails.get("subject");
           String reportMessage = (String) reportdetails.get("message");
           
           Object subParams[] = {ServiceDeskUtil.getInstance().getUserName(userId)};
           Object msgParams[] = {reportName, reportSubject, reportMessage, ServiceDeskUtil.getInstance().getUserName(userId)};
           try{
               
               mailSubject = isEdited ? bnd.getString("reports.schedule.editbyadmin.subject", subParams) : bnd.getString("reports.schedule.deletebyadmin.subject", subParams);
               mailMessage = isEdited ? bnd.getString("reports.schedule.editbyadmin.message", msgParams) : bnd.getString("reports.schedule.deletebyadmin.message", msgParams);
               mailMessage +="\n\n"+ bnd.getString("reports.schedule.automatedmail");
           }catch(Exception e){
               StringBuilder messageBuilder = new StringBuilder();
               mailSubject = isEdited ? "Scheduled Report updated by " + subParams[0] : "Scheduled Report deleted by " + subParams[0];
               messageBuilder.append("Hi");
               messageBuilder = isEdited ? messageBuilder.append(",\n\nThe scheduled report with the following details was updated by your administrator ").append(msgParams[3]) : messageBuilder.append(",\n\nThe scheduled report with the following details was deleted by your administrator ").append(msgParams[3]);
               mailMessage = messageBuilder.append(".").append("\n\nScheduled Report Name(s): ").append(msgParams[0]).append("\nSubject: ").append(msgParams[1]).append("\nMessage: ").append(msgParams[2]).append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
           }
       }
       else
       {
           String criteria=null;
           try{
               criteria = ((Boolean)reportdetails.get("isPublic")).booleanValue() ? bnd.getString("sdp.dashboard.common.public") : bnd.getString("sdp.dashboard.common.private");
           }catch(Exception e){
               criteria = ((Boolean)reportdetails.get("isPublic")).booleanValue() ? "Public" : "Private";
           }
           
           Object subParams[] = {criteria, ServiceDeskUtil.getInstance().getUserName(userId)};
           Object msgParams[] = {criteria, reportdetails.get("report_name"), ServiceDeskUtil.getInstance().getUserName(userId)};
           try{
               
               mailSubject = isEdited ? bnd.getString("reports.editedby.subject", subParams) : bnd.getString("reports.deletedby.subject", subParams);
               mailMessage = isEdited ? bnd.getString("reports.editedby.message", msgParams) : bnd.getString("reports.deletedby.message", msgParams);
               mailMessage +="\n\n"+ bnd.getString("reports.schedule.automatedmail");
           }catch(Exception e){
               StringBuilder messageBuilder = new StringBuilder();
               mailSubject = isEdited ? subParams[0] + " report updated by " + subParams[1] : "Report deleted by " + subParams[1];
               messageBuilder.append("Hi,\n\n").append(msgParams[0] + " report :").append(msgParams[1]);
               mailMessage = isEdited ? messageBuilder.append("is updated by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString() : messageBuilder.append("is deleted by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
           }
       }
       NotificationFactory.getInstance().sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain", null, null, null,null); 
     }
     catch (Exception e) {
       e.printStackTrace();
     }
   }
   
   public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception
   {
     if ((((reportId == null) || (isReportAllowed(reportId))) && (
       (moduleId == null) || (isModuleAllowed(moduleId)))))
       return null;
     else
       return throwReportException(map, module);
   }

   public Exporter getReportExporter(String type, ByteArrayOutputStream byteArrayOutputStream, JasperPrint print) throws ParserConfigurationException
   {
     return getReportExporter(type, byteArrayOutputStream, print, false);
   }
}
