/*
 * Handles the report-scheduling actions behind a web request: showing the schedule form, saving a
 * new schedule, updating or deleting one, and suspending or resuming one. handleSchedule looks up
 * the user's four report permissions and passes them to handleOperations. handleOperations picks a
 * branch from the mode string and either returns a forward name or writes a plain-text answer to
 * the response and returns null. Saves and updates go through saveDetails, which filters the
 * selected reports, builds a JSON body and calls the scheduled_report add or update API. Each
 * change is checked with canManageSchedule, then recorded by comparing schedule data read before
 * and after the change, and written to the system log.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordStore;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportRequestScheduler {
	
	
			
	private static Logger logger = Logger.getLogger(ReportRequestScheduler.class.getName());
        
    private ReportDataUtil reportDataUtil = ReportDataUtil.getInstance();
	
	/**
	 * Reads the View, Create, Modify and Delete report permissions for the request and hands them,
	 * with the other arguments, to handleOperations; its result, a forward name or null, is
	 * returned as is.
	 */
	public String handleSchedule(String mode, String forward, Long userId, Long taskId, HttpServletRequest req, HttpServletResponse res, ReportSchedulerForm rhf) throws Exception {
		SDAuthorizationUtil sdAuthUtil =ServiceDeskUtil.getSDAuthorizationUtil();
	    Boolean canView =sdAuthUtil.isUserPermitted(req, "ViewReports"); 
	    Boolean canCreate =sdAuthUtil.isUserPermitted(req, "CreateReports"); 
	    Boolean canModify =sdAuthUtil.isUserPermitted(req, "ModifyReports");
	    Boolean canDelete =sdAuthUtil.isUserPermitted(req, "DeleteReports");
	    
	    forward = handleOperations(mode, forward, userId, taskId, req, res, rhf, canView, canCreate, canModify, canDelete);
	    
			if(forward == null){
				return null;
			}else{
				return forward;
			}
		
	 }
	
	/**
	 * Dispatches on mode. "edit" and "new" need view permission and fill request attributes for
	 * the schedule page; "update", "save" and "delete" need modify, create and delete permission
	 * respectively. A mode whose permission is missing, or an unknown mode, falls to the last
	 * branch. Save and delete write their outcome straight to the response and return null; the
	 * other branches return a forward name.
	 */
	public String handleOperations(String mode, String forward, Long userId, Long taskId, HttpServletRequest req, HttpServletResponse res, ReportSchedulerForm rhf, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete) throws Exception { 
		
		String report_Id[] = null;
        Long folder_Id = null;
        StringBuilder folderIdString = new StringBuilder();
        StringBuilder folder_Name = new StringBuilder();
        StringBuilder report_Name = new StringBuilder();
        boolean isOutgoingMailConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
        List tableName = new ArrayList(1);
        tableName.add("ReportScheduleTask");
        // The form's report name holds a comma-separated list of report IDs, or "-1" when none is
        // chosen. For each ID the report name and, if it has one, its folder ID and folder name
        // are collected for the system log. Each entry gets a trailing separator, "," for IDs and
        // ",\n" for names, which the log lines strip later: two reports in folder 3 give
        // folderIdString "3,3,", printed as "3,3".
        if(rhf.getReportName() != null && !"-1".equals(rhf.getReportName())) {
            
             RecordStore customReportFoldersRecords = ReportUtil.getObject().getCustomReportFoldersRecords();
            Filter filter = null;
            report_Id = (rhf).getReportName().split(",");
            for(int i = 0; i < report_Id.length; i++) {                    
                HashMap hashReport=  APIReportData.getInstance().getReportInformation(Long.parseLong(report_Id[i]));
                report_Name.append((String)hashReport.get("REPORT_NAME")).append(",\n");
                if(hashReport.get("FOLDER_ID") != null) {
                    folder_Id = (Long)hashReport.get("FOLDER_ID");
                    folderIdString.append(folder_Id+ ",");
                    filter = Filters.equal("FOLDER_ID", folder_Id);
                    // The folder name is looked up in the custom report folders record store by
                    // the report's FOLDER_ID.
                    folder_Name.append(((Record) customReportFoldersRecords.findFirst(filter).get()).getString("FOLDER_NAME")).append(",\n");               
                }
            }
        }
		if (("edit".equals((mode))||("new".equals(mode)))&&canView) {
			Long folderId = null;
            if(req.getParameter("folder_id")!=null)
            {
                folderId = new Long(req.getParameter("folder_id"));
            }
			req.setAttribute("report_home_view",  ReportDataUtil.getInstance().getReportFolderDetails("SCHEDULED_REPORTS", null, userId));
			if("edit".equals(mode)) {
				req.setAttribute("task_id", taskId);
				// Editing is allowed to the schedule's owner or to a user with the SDAdmin or
				// ReportConfigAdmin role; anyone else gets an exception before the schedule's
				// fields are loaded into the request.
				HashMap details = getScheduleReportDetails(taskId);
				if(!canManageSchedule(userId, details)){
					if(!userId.equals(details.get("ownerid"))){
						throw new Exception("User not allowed to edit");
					}
				}
				setReportDetails(req, taskId);
			}
			// Without an outgoing mail server the form still opens, but the page gets a localized
			// error message.
			if (!isOutgoingMailConfigured) {
				req.setAttribute("error", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.mail.serverErr"));
					}
			// Only a new schedule preselects the report passed in the report_id parameter.
			if (req.getParameter("report_id") != null && ("new".equals(mode))) {
				req.setAttribute("selectedreport_id", req.getParameter("report_id"));
            }
			forward = "schedule_page";
		} else if(("update".equals((mode)))&&(canModify)){
				if(taskId != null) {
					
					// The stored details are read first, so the owner check, the notification and
					// the log all see the schedule as it was before the update.
					HashMap details = getScheduleReportDetails(taskId);
					
					// Snapshot of the cached schedule data before the change; it is compared with
					// newDo for the admin audit history.
					DataObject oldDo = getScheduledReportDO();
				  
					if(!canManageSchedule(userId, details)){
						throw new Exception("User not allowed to edit");
					}
					// The owner ID from the stored details is passed, not the editing user, so an
					// administrator's edit keeps the original owner. taskId goes in both as
					// instanceId and as the ID of the schedule to update, and isEdited TRUE
					// selects the update API.
					long newTaskId = saveDetails(rhf,(Long) details.get("ownerid"), taskId, req, Boolean.TRUE, taskId);
			
					// The owner is mailed about the edit only when the
					// Report_EditDelete_Notification content is enabled; otherwise only an info
					// line is logged.
					if(NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")){
						ReportUtil.getInstance().sendMailNotification(details, Boolean.TRUE, Boolean.TRUE, userId); 
					}else{
						logger.log(Level.INFO, "Schedule Report :: SDAdmin has configured as not to send mail. Hence Technician is not notified");
					}
					
					DataObject newDo= getScheduledReportDO();
					 ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null,(1L) ,"scheduled_report", "edit");

					 // The log text shows the old task ID beside the ID returned by the update
					 // call, with the report and folder lists stripped of their trailing
					 // separators.
					 ServiceDeskUtil.getInstance().populateSystemLog ("Reports", "Schedule Reports", "Report schedule edited "
	                       		+ "\nOld TaskID: " + taskId + "\nNew TaskID: " + newTaskId +"\nOwner Id: "+ details.get("ownerid") + "\n\nReport ID: " +rhf.getReportName() + "\nReport Name: "  + report_Name.substring(0,report_Name.length() -2) + "\n\nFolder ID: " +  trimEnd(folderIdString, 1)+ "\nFolder Name: "  + trimEnd(folder_Name, 2) , "Edit initiated", 2, 2);            
					 
					 }
			} else if(("save".equals((mode)))&&(canCreate)) {
							// The snapshot is taken before saving so the audit history can see
							// which schedule rows the save added.
							DataObject oldDo = getScheduledReportDO();
							try {
								// A new schedule belongs to the current user; isEdited FALSE makes
								// saveDetails call the add API, and no task ID is passed.
								long newTaskId = saveDetails(rhf, userId, taskId, req, Boolean.FALSE, null);
								DataObject newDo= getScheduledReportDO();
								 ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null,(1L) ,"scheduled_report", "save");
								 ServiceDeskUtil.getInstance().populateSystemLog ("Reports", "Schedule Reports", "Report schedule added "
	                       		+ "\nTaskID: " + newTaskId +"\n\nReport ID: " +rhf.getReportName() + "\nReport Name: "  + report_Name.substring(0,report_Name.length() -2) + "\n\nFolder ID: " +  trimEnd(folderIdString, 1)+ "\nFolder Name: "  + trimEnd(folder_Name, 2) , "New Schedule initiated", 2, 1);
							} catch(Exception e) {
								// Any failure, including missing schedule permission on every
								// report or an unsupported XML export, is sent to the client
								// through showErrorMessage, and null is returned without writing
								// the success text.
								e.printStackTrace();
								ReportUtil.getInstance().showErrorMessage(res, e);
								return null;
							}
							// The success message is written as plain text and the writer closed,
							// so null is returned to signal that no page forward follows.
							PrintWriter pout = res.getWriter();
							pout.print("Schedule information saved successfully!!!");
							pout.close();
							return null;
			 } else if(("delete".equals((mode)))&&(canDelete)) {
				 	// deleted turns true only after every step below finishes; the client always
				 	// gets "true" or "false" as the body, because exceptions are caught and only
				 	// printed.
				 	Boolean deleted = new Boolean(false);

	                try {
	                    if(taskId != null) {
	                    	HashMap details = getScheduleReportDetails(taskId);
	                    	DataObject oldDo = getScheduledReportDO();
	                    	if(!canManageSchedule(userId, details)){
	                    		throw new Exception("User not allowed to delete");
	                    	}
	                    	// The delete goes through the scheduled_report API; the details
	                    	// fetched before it keep the owner and report names for the mail and
	                    	// the log after the schedule is gone.
	                    	SDPAPIUtil.invokeDeleteAPI("scheduled_report", taskId, null, userId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
							if(NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")){
								ReportUtil.getInstance().sendMailNotification(details, Boolean.FALSE, Boolean.TRUE, userId); 
							}else{
								logger.log(Level.INFO, "Schedule Report :: SDAdmin has configured as not to send mail. Hence Technician is not notified");
							}
							DataObject newDo= getScheduledReportDO();
		                    ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null,(1L) ,"scheduled_report", "delete");
		                        
							ServiceDeskUtil.getInstance().populateSystemLog ("Reports", "Schedule Reports", "Report schedule deleted "
		                       		+ "\nTaskID: " + taskId + "\nOwner Id: "+ details.get("ownerid")+ "\nReport Name(s): "+ details.get("report_name") , "Delete initiated", 2, 3);
	                        deleted = new Boolean(true);
	                    }
	                }
	                catch(Exception e) {
	                    e.printStackTrace();
	                }
					PrintWriter pout = res.getWriter();
					pout.print(deleted);
					pout.close();
					return null;
			} 
		else {
			// Reached for any other mode, or when the permission needed by the requested mode is
			// missing. Here the error attribute is the string "true" rather than a localized
			// message.
			if(!isOutgoingMailConfigured) {
				req.setAttribute("error", "true");
			}
			
			req.removeAttribute("model");
			 // A user without view permission gets their stored properties cleared, the folder
			 // list and the scheduled reports view for the requested folder, and the "failure"
			 // forward; a user with view permission gets the passed-in forward back.
			 if(!canView){
				 ReportUtil.getInstance().clearUserProperties(userId);
					req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
		            Long folderId = null;
		            if(req.getParameter("folder_id")!=null)
		            {
		                folderId = new Long(req.getParameter("folder_id"));
		            }
					req.setAttribute("report_home_view",  ReportDataUtil.getInstance().getReportFolderDetails("SCHEDULED_REPORTS", folderId, userId));
					return "failure";
				}
		}
        		return forward;
	}
	
	
	/**
	 * True when the user owns the schedule or one of the SDAdmin or ReportConfigAdmin role checks
	 * succeeds. When details is empty, as getScheduleReportDetails returns for an unknown task,
	 * the owner test compares against null and is false, so only the roles decide.
	 */
	private boolean canManageSchedule(Long userId, HashMap details) throws Exception {
		return userId.equals(details.get("ownerid")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
	}
	
	/**
	 * Drops the last count characters, e.g. "3,4," with count 1 gives "3,4"; a builder shorter
	 * than count yields an empty string instead of throwing.
	 */
	private String trimEnd(StringBuilder sb, int count) {
		return sb.length() >= count ? sb.substring(0, sb.length() - count) : "";
	}
	
	/**
	 * Reads the name of the Schedule row with the given ID; only the first matching row is used,
	 * and null is returned when none matches.
	 */
	private String getScheduleName(Long scheduleID) throws Exception{
	        
			String scheduleName=null;
			
			SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
			
			sq.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
			sq.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
			sq.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleID, 0));
				
			DataObject dObject = ResourcesUtil.getInstance().get(sq);

			LinkedHashMap customReportDo=new LinkedHashMap();
			if (dObject.containsTable("Schedule")) {
				Iterator it = dObject.getRows("Schedule");
				if (it.hasNext()) {
					Row userRow = (Row) it.next();

					scheduleName = (String) userRow.get("SCHEDULE_NAME");

				}
			}
			return scheduleName;
		}
	
	/**
	 * Builds the scheduled_report API body from the form and either updates taskId or adds a new
	 * schedule, returning the ID the API reports. Reports the user may not schedule are dropped;
	 * if none remain, or XML is chosen for a report that cannot export XML, an exception is thrown
	 * before any API call. On success the form's report list is replaced by the kept IDs.
	 */
	private Long saveDetails(ReportSchedulerForm ssf, Long userId, Long instanceId, HttpServletRequest req, Boolean isEdited, Long taskId) throws Exception {
		Long instance = new Long(0L);
		String reportId[] = ssf.getReportName().split(",");
       
              boolean isExportSupported = true;
        // Every selected report is checked before anything else, so with format XML a single
        // report without XML export support fails the whole save; other formats always pass this
        // check.
        for (String report: reportId) {
            if (!ReportUtil.getInstance().isXMLExportSupported(Long.valueOf(report)) && ssf.getFormat().equals("XML")) {
                isExportSupported = false;
            }
        }
        if (!isExportSupported) {
            throw new RuntimeException("Export not supported");
        }
        
		if (reportId != null) {
                     RecordStore customReportDetailsRecord = ReportUtil.getObject().getCustomReportDetailsRecords();
            Filter filter = null;
            
            Boolean isTransactionRequired = Boolean.TRUE;
            
            JSONArray reportIDArray = new JSONArray();
            
            // While filtering, each kept report's type is read from the custom report details; a
            // single report of type "2" turns off the transaction timeout for the whole schedule.
            for(int i=0; i<reportId.length; i++) {   
                
                if ("-1".equals(ReportUtil.getInstance().canDeleteOrScheduleReport(Long.parseLong(reportId[i]), userId, Boolean.FALSE))) {
                    // Removing an ID shifts the later IDs left, so i is stepped back to test the
                    // element that moved into slot i. For ["5","7","9"] with 7 refused at i = 1,
                    // the array becomes ["5","9"], the loop increment brings i back to 1, and 9 is
                    // checked next.
                    reportId = (String[]) ArrayUtils.remove(reportId, i--);
                    continue;
                }
                filter = Filters.equal("REPORTID", Long.valueOf(reportId[i]));
                String reportTypeId = ((Record) customReportDetailsRecord.findFirst(filter).get()).getString("REPORTTYPE_ID");
                if(isTransactionRequired &&  "2".equalsIgnoreCase(reportTypeId)) {
                    isTransactionRequired = Boolean.FALSE; 
                }
                // Kept IDs enter the JSON array as Integer values, in their original order.
                reportIDArray.put(Integer.valueOf(reportId[i]));             
            }

            if (reportId.length == 0 || reportId == null) {
                throw new Exception("No report(s) to schedule. The logged-in user might not have permission to schedule the selected report(s).");
            }
			
			JSONObject scheduled_api_input_data = new JSONObject();
            
                        scheduled_api_input_data.put("mail_id", ssf.getTo());
                        scheduled_api_input_data.put("cc_mail_id", ssf.getToCc());
                        scheduled_api_input_data.put("bcc_mail_id",ssf.getToBcc());
                        scheduled_api_input_data.put("schedule_location", ssf.getScheduleLocation());
                        scheduled_api_input_data.put("report_type", ssf.getFormat());
                        scheduled_api_input_data.put("subject", ssf.getSubject());
                        scheduled_api_input_data.put("message", ssf.getMessage());
                        scheduled_api_input_data.put("report_id", reportIDArray);
            
			// The scheduler settings arrive as JSON in the schedule_api_json request parameter.
			// schedule_name is always overwritten, and transaction_timeout 18000 is added only
			// when no kept report is of type "2". Without the parameter the body carries no
			// scheduler object.
			if(req.getParameter("schedule_api_json") != null ) {
                            JSONObject scheduler_json = new JSONObject(req.getParameter("schedule_api_json"));            
                            scheduler_json.put("schedule_name", "scheduled_report");   
                            if(isTransactionRequired) {
                                scheduler_json.put("transaction_timeout", 18000);   
                                }
                            scheduled_api_input_data.put("scheduler", scheduler_json);                        
                        }
			
			// Under an MSP license this adds site and account entries to the body; otherwise the
			// body is left as is.
			updateInputDataForMSP(scheduled_api_input_data, req);
						
			APIRequest apiRequest = null;
			JSONObject responseObj = null;
			
			if(isEdited) { 
				// The result JSON is read for the same operation that was invoked, UPDATE here and
				// ADD below.
				apiRequest = SDPAPIUtil.invokeUpdateAPI("scheduled_report", taskId, null, scheduled_api_input_data, userId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE,Boolean.TRUE);
				responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			}
			else {
				apiRequest = SDPAPIUtil.invokeAddAPI("scheduled_report","/scheduled_reports",scheduled_api_input_data, userId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE,Boolean.TRUE);
				responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
			}

			// A response without a scheduled_report object is treated as a failed call.
			if(!responseObj.has("scheduled_report")) {
                            throw new SDPAPIException(4004);
			}
			instance = responseObj.getJSONObject("scheduled_report").getLong("id");
			ssf.setReportName(String.join(",", reportId));
		}
		
		return instance;
	}

	
    
    /**
     * Only under an MSP license, sets the body's site and account. The site comes from the
     * "account" request parameter; a missing, unparsable or non-positive value gives JSON null.
     * The account is the site's account when a site was found, else the persistentAccountId
     * session attribute, with JSON null again for non-positive or failing values. For account=0
     * and a session value of "7", site is null and the account is 7. Failures are logged, never
     * thrown.
     */
    protected void updateInputDataForMSP(JSONObject scheduled_api_input_data, HttpServletRequest req) throws Exception  {
		if(!ServiceDeskUtil.isMSPLicense()) {
			return;
		}
		
		Long siteId;
		try {
			siteId = new Long(req.getParameter("account"));
			if (siteId <= 0) {
				siteId = null;
			}

		} catch (Exception ex) {
			siteId = null;
			logger.log(Level.INFO, "Exception in updateInputDataForMSP (when retrieving site) : {0}", ex.getMessage());
			logger.log(Level.FINE, "Stack Trace (when retrieving site) : {0}", ex);
		}

		scheduled_api_input_data.put("site", siteId == null ? JSONObject.NULL : EntityBeanUtil.getTempObject("site",siteId));
		
		Long accountId;
		try {
			if(siteId != null) {
		    	accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
		    } else {
				accountId = new Long((String) req.getSession().getAttribute("persistentAccountId"));
		    }
			if (accountId <= 0) {
				accountId = null;
			}
		} catch (Exception ex) {
			accountId = null;
			logger.log(Level.INFO, "Exception in updateInputDataForMSP : {0}", ex.getMessage());
			logger.log(Level.FINE, "Stack Trace : {0}", ex);
		}
		
		scheduled_api_input_data.put("account", accountId == null ? JSONObject.NULL : EntityBeanUtil.getTempObject("account", accountId));
	}  
    
    /**
     * Loads one ReportScheduleTask row by task ID into the request for the edit form: the row as
     * schedule_general_info, under MSP the first ScheduleSiteMapping row as schedule_site_info,
     * and the mapped report IDs as report_ids.
     */
    protected void setReportDetails(HttpServletRequest req, Long taskId) throws Exception {
		
		String tableName = "ReportScheduleTask";
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		String report_id = "";
		  
		sql.addSelectColumn(new Column(tableName, "TASKID"));
        sql.addSelectColumn(new Column(tableName,"MAILID"));
        sql.addSelectColumn(new Column(tableName,"CC_MAILID"));
        sql.addSelectColumn(new Column(tableName,"BCC_MAILID"));
        sql.addSelectColumn(new Column(tableName,"SUBJECT"));
        sql.addSelectColumn(new Column(tableName,"MESSAGE"));
        sql.addSelectColumn(new Column(tableName,"REPORT_TYPE"));
        sql.addSelectColumn(new Column(tableName,"SCHEDULELOCATION"));
        
      
        Column column = new Column(tableName, "TASKID");
        Criteria cri = new Criteria(column, taskId, 0);
        sql.setCriteria(cri);
        
        if(ServiceDeskUtil.isMSPLicense()) {
			// The join to ScheduleSiteMapping on TASKID is added only under an MSP license, and
			// the site row is read only then.
			sql.addJoin(new Join("ReportScheduleTask", "ScheduleSiteMapping", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
			sql.addSelectColumn(new Column("ScheduleSiteMapping", "*"));
        }
        
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        
        if(ServiceDeskUtil.isMSPLicense() && dObject.containsTable("ScheduleSiteMapping")) {
        	Row siteRow = dObject.getFirstRow("ScheduleSiteMapping");
        	req.setAttribute("schedule_site_info", siteRow);
        }
        
        if (dObject.containsTable(tableName)) {
            Iterator it = dObject.getRows(tableName); 

            Row userRow = (Row) it.next();

            if (userRow != null) {
                req.setAttribute("schedule_general_info", userRow);
				
                DataObject dObj = ReportUtil.getInstance().getReportScheduleMapping();
                
                if (dObj != null) {
                    // Report IDs for the task come from the ReportScheduleMapping data, each
                    // followed by a comma, e.g. "101,102,"; when that data is null, report_ids is
                    // not set.
                    Criteria cri1 = new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), userRow.getLong("TASKID"), 0);
                    Iterator itr =  dObj.getRows("ReportScheduleMapping", cri1);
                     while(itr.hasNext()){
				        Row row = (Row)itr.next();
                         if( row != null){
                                report_id = report_id+String.valueOf(row.get("REPORTID"))+",";
				            }
				    }
                     req.setAttribute("report_ids",report_id);
                }
            }     
        }
    }
	
	/**
	 * Returns ownerid, subject, message and report_name for the task, read from the cached
	 * schedule data; for an unknown task the map is empty. report_name comes from the report-names
	 * mapping keyed by task ID.
	 */
	public HashMap getScheduleReportDetails(Long taskId) throws Exception {
		
		HashMap hashMap = new HashMap();
		Row row;
		String report_name = "";
		DataObject scheduleReportsList = getScheduledReportDO();
		Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "TASKID"),taskId , 0);
		Iterator schTaskItr =  scheduleReportsList.getRows("ReportScheduleTask", cri);
		if(schTaskItr.hasNext())
		{
			row = (Row)schTaskItr.next();
			hashMap.put("ownerid", row.getLong("OWNERID"));
			hashMap.put("subject", row.getString("SUBJECT"));
			hashMap.put("message", row.getString("MESSAGE"));
			report_name = (String) ReportUtil.getInstance().getReportNamesMapping().get(taskId);
			hashMap.put("report_name",report_name);
		}
		return hashMap;
	}
	
	/**
	 * Suspends (adminStatus true) or resumes (false) the schedule behind the task after the same
	 * owner-or-role check, then records audit history and a system log entry. Here the owner is
	 * compared with the current user's ID from ServiceDeskUtil, not a passed-in one. Any exception
	 * is printed and rethrown.
	 */
	public void changeScheduleStatus(Long taskId, Boolean adminStatus) throws Exception {	
		try{
			if(taskId != null) {		
				HashMap details = getScheduleReportDetails(taskId);	
				if(details.get("ownerid").equals(ServiceDeskUtil.getInstance().getUserId())||(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))||(ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))){	
					List tableName = new ArrayList(1);
					tableName.add("ReportScheduleTask");
					// The before-snapshot comes from the cache keyed only by ReportScheduleTask,
					// while the after-snapshot below is queried fresh for the current user.
					DataObject oldDo = (DataObject)CacheManager.getCacheRepository().getFromCache("ScheduleReportsDO", tableName, true);
												
					// The task ID is first mapped to its scheduler ID, which is what the scheduler
					// API acts on.
					Object scheduleStatus = updateScheduleStatus(ReportDataUtil.getInstance().getScheduleID(taskId), adminStatus);
					if(scheduleStatus != null) {
					logger.log(Level.FINE, "Schedule Report ::Task Id: {0}", taskId);
					if(scheduleStatus.equals(4)) {
						logger.log(Level.FINE, "Scheduled Report Disabled");
					} else if(scheduleStatus.equals(3)) {
						logger.log(Level.FINE, "Scheduled Report Enabled");
					}
					}
                    // Code 3 is logged as "Enabled" and anything else as "Disabled"; after a
                    // failed API call the code reflects the state that stayed in place.
                    String reportScheduleStatus = (scheduleStatus.equals(3))?"Enabled":"Disabled";
					SelectQueryImpl sql = ReportUtil.getInstance().getScheduleSelectQuery(ServiceDeskUtil.getInstance().getUserId());
					DataObject newDo = DataAccessUtil.getInstance().get(sql);
					ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null,(1L) ,"scheduled_report", "edit");
							

					ServiceDeskUtil.getInstance().populateSystemLog ("Reports", "Schedule Reports", "Report Scheduled Status Changed To: "  + reportScheduleStatus
                        +"\nTask Id: " + taskId + "\nReport Name(s): "+ details.get("report_name")
								+ "\n\nOwner Id: "+ details.get("ownerid") , "Changing Status initiated", 2, 2);
				     }	else {
						throw new Exception("User doesn't have sufficient privileges to do respective action.");
						}
			 }
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Sends a suspend or resume operation to the scheduler API and returns the code of the
	 * resulting state: 4 for suspended, 3 for resumed. When the API does not report success, the
	 * first returned message is logged and the code of the opposite state is returned.
	 */
	private Object updateScheduleStatus(Long scheduleId, Boolean adminStatus) throws Exception {
		Object schedule_status = null;
		JSONObject inputData = new JSONObject();
		
		inputData.put("schedule_id", scheduleId);
		if(adminStatus) {
			inputData.put("operation", "suspend");
			schedule_status = 4;
		} else {
			schedule_status = 3;
			inputData.put("operation", "resume");
		}
		APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("scheduler", null, null, EntityOperation.UPDATE, inputData, APIContext.getLoggedInUserId(), "schedule_action_put", null, true, true, false, false, null, Boolean.FALSE).result;
		
		if(apiResult.er.getFinalStatus() == MessageType.SUCCESS) {
			logger.log(Level.INFO, "Schedule Status updated successfully..."); 
		} else {
			logger.log(Level.SEVERE, "Exception on updating Schedule status:  " + ((EntityMessages) apiResult.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").get(0));
			// the status is left unchanged when the update fails
			schedule_status = adminStatus ? 3 : 4; 
		}
		
		return schedule_status;
	}
	/**
	 * Returns the schedule data for ReportScheduleTask, ReportScheduleMapping and
	 * ReportToScheduleAPIMapping from the ScheduleReportsDO cache. On a miss it runs the current
	 * user's schedule query and caches the result under those tables, so later calls reuse it.
	 */
	private DataObject getScheduledReportDO() throws Exception {
		List tableName = new ArrayList(1);
        tableName.add("ReportScheduleTask");
        tableName.add("ReportScheduleMapping");
        tableName.add("ReportToScheduleAPIMapping");
		DataObject scheduleReportsList = (DataObject)CacheManager.getCacheRepository().getFromCache("ScheduleReportsDO", tableName, true);
        
		if(scheduleReportsList == null) {
			SelectQueryImpl sql = ReportUtil.getInstance().getScheduleSelectQuery(ServiceDeskUtil.getInstance().getUserId());
			scheduleReportsList = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ScheduleReportsDO", scheduleReportsList, tableName);
		}
		return scheduleReportsList;
	}
}
