/*
 * Runs one scheduled-report job for the task engine: it generates every report mapped to a
 * schedule, then mails the results and/or writes them to a folder. executeTask checks a global
 * disable switch, waits on a shared running flag, loads the schedule row, and sets thread-local
 * helpdesk and user context. It then calls generateReport once per mapped report and collects the
 * titles and byte streams in two parallel lists. The mail and file blocks both consume those
 * lists. generateReport leaves the title, module and row-count results in instance fields.
 * getReportStabilityNote and sendFailureMailNotification read those fields later in the same run,
 * and the finally block clears the running flag and the thread-local context.
 */
package com.adventnet.servicedesk.report.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;

/**
 * The instance fields below carry results from one generateReport call to the code that runs after
 * it in executeTask. Their values always describe the most recently processed report, not the
 * schedule as a whole.
 */
public class ScheduledReportTask
    implements Task
{
    /**
     * The body is empty, so a stop request has no effect on a run that is already in progress.
     */
    @Override
    public void stopTask()
    {
    }

    /**
     * The initial "NA" is what sendFailureMailNotification puts in its mail if a run fails before
     * any report title has been set. generateReport, the per-report loop and the zip path all
     * overwrite it.
     */
    private String reportTitle = "NA";
    /**
     * Set from the report's MODULE_ID in generateReport and used only there, to ask whether the
     * API generators support this module.
     */
    private Long moduleId = 0L;

    static Logger logger = Logger
        .getLogger(ScheduledReportTask.class.getName());

    /**
     * Row count read back from the per-user report properties after each generation. The value 0
     * makes executeTask treat the report as empty, and null means no count was recorded, in which
     * case the report is attached anyway.
     */
    private Integer reportRowCount = null;
    /**
     * Complexity level read back alongside the row count. getReportStabilityNote uses it to choose
     * which limit message to append.
     */
    private Integer reportLevel = null;
    /**
     * Row limit read back after generation. A row count equal to this limit is what makes
     * getReportStabilityNote add its note.
     */
    private Long reportRowLimit = null;

    /**
     * executeTask calls this with the schedule owner's id before generating any report. A failure
     * here is only logged at INFO, and generation continues.
     */
    public void loadcredential(Long userID) throws Exception
    {
        // Resolves the owner's login name from the id, so that credentials are loaded for the name
        // that belongs to that id.
        String userName = String.valueOf(ServiceDeskUtil.getInstance()
            .getLoginNameFor(userID));
        ServiceDeskUtil.getInstance().loadTechCredentials(userID, userName);

    }

    @Override
    public void executeTask(TaskContext taskcontext)
    {
        try {
            // The config value arrives as text. Boolean.valueOf is true only for "true" in any
            // case, so null, an empty value or any other text leaves scheduling enabled.
            Boolean isDisableAll = Boolean.valueOf(
                ReportDataUtil.getInstance().getReportConfigParamValue(
                    "Scheduled_Reports", "Disable_All"));
            // Returning here still runs the finally block, which resets the shared running flag
            // and removes the thread-local context.
            if (isDisableAll) {
                logger.log(Level.INFO,
                    "Schedule Report :: All Scheduled Report are Disabled, {0} schedule not generated",
                    Thread.currentThread().getName());
                return;
            }
            logger.log(Level.INFO,
                "Schedule Report :: Executing Schedule Report in thread : {0}",
                Thread.currentThread().getName());
            // Polls the shared flag once per second with no timeout, so this run waits for as long
            // as another run keeps the flag set. That other run clears the flag in its own finally
            // block.
            while (true) {
                // Wait until no other scheduled report is running
                boolean scheduleReportRunningStatus = ReportUtil.getInstance()
                    .getScheduleReportRunningStatus();
                // The flag is claimed only when it was found clear. The loop exits only through
                // this break or through an exception.
                if (!scheduleReportRunningStatus) {
                    ReportUtil.getInstance()
                        .setScheduleReportRunningStatus(true);
                    break;
                }
                logger.log(Level.INFO,
                    "Schedule Report :: Another report is running.. Hence this Schedule report is waiting...");
                // An interrupt while sleeping throws InterruptedException, which ends in the outer
                // catch and then the finally block.
                Thread.sleep(1000);
            }
            // The task input carries the schedule id. All other details are loaded from the
            // database by getReportTaskDetails.
            DataObject taskDO = taskcontext.getTaskInputDO();
            Long taskID = null;
            // Without a Task_Input table nothing is generated, and the else branch plus the
            // finally block clear the running flag.
            if (taskDO.containsTable("Task_Input")) {
                // The cast is unboxed into a primitive long, so a missing SCHEDULE_ID value throws
                // NullPointerException into the outer catch.
                long scheduleID = (Long) taskDO.getFirstValue("Task_Input",
                    "SCHEDULE_ID");
                Long reportId = null;
                Long userId = null;
                Long accountId = null;
                Long siteId = null;
                String scheduleLocation = null;
                String mailIds = null;
                String ccMailIds = null;
                String bccMailIds = null;
                String reportFormat = null;
                // Holds the latest generated report and is later reused for the password-protected
                // zip, so its content changes as delivery proceeds.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                String subject = null;
                String message = null;
                Long helpdeskId = null;
                String productName = ServiceDeskUtil.getInstance()
                    .getProductName();
                // Default support address quoted in the critical error mail. The product checks
                // below replace it for specific product names.
                String supportMailId = "desk-a@vendor.example";
                String isFileProtectionReq = "";
                // Returns the task rows joined to this schedule id and, under an MSP license,
                // their site mapping. If the result has no ReportScheduleTask rows, the run ends
                // without mail or files.
                DataObject dObject = getReportTaskDetails(scheduleID);

                if (dObject.containsTable("ReportScheduleTask")) {
                    // Only an exact product-name match changes the address. Any other name keeps
                    // the default.
                    if (productName.equals("AdventNet CalvoDex AssetExplorer")) { // No I18N
                        supportMailId = "desk-b@vendor.example"; // No I18N
                    }
                    else if (productName.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) { // No I18N
                        supportMailId = "desk-c@vendor.example"; // No I18N
                    }
                    else if (productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")) { // No I18N
                        supportMailId = "desk-d@vendor.example"; // No I18N
                    }
                    else if (productName
                        .equals("AdventNet CalvoDex SupportCenter Plus")) {

                        supportMailId = "desk-e@vendor.example"; // No I18N
                    }
                    // Drops the vendor prefix, so "AdventNet CalvoDex ServiceDesk Plus - MSP"
                    // becomes "ServiceDesk Plus - MSP". A name without that prefix gives a
                    // one-element array, and [1] then throws. The outer catch handles that and no
                    // mail is sent.
                    if (!RebrandUtil.getInstance().isRebrand()) {
                        productName = productName
                            .split("AdventNet CalvoDex ")[1]; // No I18N
                    }

                    logger.log(Level.FINE,
                        "Schedule Report :: Product Name = {0}, Support Mail Id = {1}",
                        new Object[] { productName, supportMailId });

                    // A separate buffer from the per-report stream. It is only read by the
                    // error-trace branch of the mail block.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Replaced by the cached report metadata for each report in the loop below.
                    RowMap<String, Object> reportMap = new RowMap<String, Object>();

                    // reportTitles and generatedReports are parallel lists: entry i of one names
                    // entry i of the other. Both adds happen together at the end of the per-report
                    // try, after every check has passed, so they always stay the same length.
                    ArrayList<String> reportTitles = new ArrayList<String>();
                    ArrayList<ByteArrayOutputStream> generatedReports = new ArrayList<ByteArrayOutputStream>();

                    // Any exception escaping this block skips the remaining delivery steps and is
                    // only printed. The running flag is still cleared in finally.
                    try {
                        // Only the first ReportScheduleTask row is used, because this is an if and
                        // not a loop. Further rows are ignored.
                        Iterator it = dObject.getRows("ReportScheduleTask"); // No
                                                                             // I18N
                        if (it.hasNext()) {
                            // The row is named for its owner and helpdesk columns, but it also
                            // carries every delivery setting read below.
                            Row userRow = (Row) it.next();
                            helpdeskId = (Long) userRow.get("HELPDESKID"); // No
                                                                           // I18N
                            userId = (Long) userRow.get("OWNERID"); // No
                                                                    // I18N
                            taskID = userRow.getLong("TASKID"); // No
                                                                // I18N
                            MDHThreadLocal.loadHelpdeskDetails(helpdeskId); // No
                                                                            // I18N
                            MDHThreadLocal.setUserId(userId);
                            // Thread-local helpdesk and user are set before any lookup or
                            // generation that depends on them. The outer finally removes them.
                            MDHThreadLocal.setHelpdeskId(helpdeskId);
                            // Bundle in the owner's locale, used for report titles and for the
                            // no-data and error notes added to the mail body.
                            SDResourceBundle bnd = new SDResourceBundle(
                                ResourcesUtil.getInstance().getLocale(userId));
                            // Optional columns become null when empty. A null SCHEDULELOCATION or
                            // MAILID switches that delivery path off.
                            scheduleLocation = (userRow
                                .get("SCHEDULELOCATION") != null)
                                    ? userRow.get("SCHEDULELOCATION")
                                        .toString()
                                    : null; // No
                                            // I18N
                            mailIds = (userRow.get("MAILID") != null)
                                ? userRow.get("MAILID").toString() : null; // No
                                                                           // I18N
                            ccMailIds = (userRow.get("CC_MAILID") != null)
                                ? userRow.get("CC_MAILID").toString() : null; // No
                                                                              // I18N
                            bccMailIds = (userRow.get("BCC_MAILID") != null)
                                ? userRow.get("BCC_MAILID").toString() : null; // No
                                                                               // I18N
                            isFileProtectionReq = ReportUtil.getInstance()
                                .isFileProtectionRequired();

                            // REPORT_TYPE has no null check, so a missing value throws
                            // NullPointerException here and the inner catch ends delivery for the
                            // whole run.
                            reportFormat = userRow.get("REPORT_TYPE").toString(); // No
                                                                                  // I18N
                            subject = (userRow.get("SUBJECT") != null)
                                ? userRow.get("SUBJECT").toString() : null; // No
                                                                            // I18N
                            message = (userRow.get("MESSAGE") != null)
                                ? userRow.get("MESSAGE").toString() : null; // No
                                                                            // I18N
                            if (ServiceDeskUtil.getInstance().isMSPLicense()
                                && dObject.containsTable("ScheduleSiteMapping")) { // No
                                                                                   // I18N
                                Row scheduleMapping = dObject
                                    .getRow("ScheduleSiteMapping"); // No
                                                                    // I18N
                                if (scheduleMapping != null) {
                                    // A null SITEID stays null and reaches generateReport, where
                                    // string concatenation turns it into the text "null".
                                    siteId = (Long) scheduleMapping
                                        .get("SITEID"); // No
                                    // I18N
                                    accountId = (Long) scheduleMapping
                                        .get("ACCOUNTID"); // No
                                    // I18N
                                    if (accountId == null) {
                                        // A schedule with no account is treated as account 0, so
                                        // generateReport receives "0" rather than null.
                                        accountId = Long.valueOf("0");
                                    }
                                }
                            }

                            // Credential loading is wrapped so that a failure only logs the
                            // message, and the reports are still generated.
                            try {
                                loadcredential(userId);

                            }
                            catch (Exception e) {
                                logger.log(Level.INFO,
                                    "Schedule Report :: Exception while loading credentials in scheduled reports\n {0}",
                                    e.getMessage());
                            }

                            // Selects the mapping rows tied to this task's TASKID. Each row names
                            // one report to include in the schedule.
                            Criteria cri = new Criteria(
                                Column.getColumn("ReportScheduleMapping",
                                    "TASKID"),
                                userRow.getLong("TASKID"), 0); // No
                            // I18N
                            DataObject dObj = ResourcesUtil.getInstance().get(
                                "ReportScheduleMapping", cri); // No I18N
                            // Each mapping row gets its own try, so a failure or an empty report
                            // only affects that entry and the loop moves on to the next report.
                            Iterator itr = dObj.getRows("ReportScheduleMapping"); // No
                                                                                  // I18N
                            while (itr.hasNext()) {
                                try {
                                    Row mapRow = (Row) itr.next();
                                    // reportId keeps the last processed id after the loop, and the
                                    // system-log and failure-mail messages quote it.
                                    reportId = mapRow.getLong("REPORTID");
                                    // Besides the bytes, this call sets the reportTitle, moduleId
                                    // and row-count fields. They are read right after it, before
                                    // the next report overwrites them.
                                    byteArrayOutputStream = generateReport(
                                        subject, reportId, userId, reportFormat,
                                        accountId, siteId);
                                    // The title is read again from the cached metadata so that it
                                    // is untouched by the character replacements generateReport
                                    // makes to its own copy.
                                    reportMap = (RowMap) ReportDataUtil.getInstance()
                                        .getReports().get(reportId);
                                    reportTitle = reportMap
                                        .getString("REPORT_TITLE");
                                    try {
                                        // A title that is a bundle key is translated. A custom
                                        // report title is not a key, so the lookup throws, the
                                        // exception is swallowed, and the raw title is kept.
                                        reportTitle = bnd
                                            .getString(reportTitle);
                                    }
                                    catch (Exception e) { // Custom Report
                                    }
                                    // Zero rows skips the attachment by throwing the no-data error
                                    // into the catch below. A null count does not throw, so that
                                    // report is attached.
                                    if ((reportRowCount != null)
                                        && (reportRowCount == 0)) {
                                        throw new ReportException(
                                            "No data available to generate the report for the given criteria ...", // No
                                                                                                                   // I18N
                                            70006L);
                                    }
                                    // The title is cleaned for use as a file name, because the
                                    // attachment and file names are built from reportTitles. The
                                    // no-data path above throws before this step, so its notes use
                                    // the translated but uncleaned title.
                                    reportTitle = StringUtil.getInstance()
                                        .replaceSpecialCharactersInFileName(
                                            reportTitle);
                                    reportTitle = SecurityUtil.getInstance()
                                        .removeDirectoryTraversalChars(
                                            reportTitle);
                                    reportTitles.add(reportTitle);
                                    generatedReports.add(byteArrayOutputStream);
                                }
                                catch (ReportException re) {
                                    // Only the no-data code changes the subject or message. A
                                    // ReportException with any other code falls through this catch
                                    // with no note and no attachment.
                                    if (re.getErrorCode() == 70006L) { // ERROR
                                                                       // CODE
                                                                       // :
                                                                       // NO
                                                                       // DATA
                                                                       // For
                                                                       // VIEW
                                                                       // SPECIFIC
                                                                       // REPORTS
                                        try {
                                            // Single-report schedule: the subject is prefixed, for
                                            // example subject "Weekly" becomes the no-data text
                                            // followed by ": Weekly", and one line is added. With
                                            // several reports, a line naming the empty report is
                                            // added instead.
                                            if (dObj.size(
                                                "ReportScheduleMapping") == 1) { // No
                                                                                 // I18N
                                                // There is only one report
                                                subject = bnd.getString(
                                                    "sdp.reports.GReportSurveyDis.nodata")
                                                    + ": " + subject; // No I18N
                                                message += "\n" + bnd.getString(
                                                    "sdp.reports.schedule.nodata.message");
                                            }
                                            else {
                                                message += "\n\n" + reportTitle
                                                    + " - "
                                                    + bnd.getString(
                                                        "sdp.reports.schedule.nodata.message"); // No
                                                                                                // I18N
                                            }
                                        }
                                        catch (Exception ex) {
                                            // The fallback English text is used when the bundle
                                            // lookup throws, and the single-report and
                                            // multi-report cases are chosen the same way.
                                            ex.printStackTrace();
                                            // Default message if resource bundle
                                            // is not found
                                            if (dObj.size(
                                                "ReportScheduleMapping") == 1) { // No
                                                                                 // I18N
                                                subject = "No data available to generate report: "
                                                    + subject; // No I18N
                                                message += "\nThe scheduled report was not generated due to lack of data."; // No
                                                                                                                                // I18N
                                            }
                                            else {
                                                message += "\n\n"
                                                    + reportTitle
                                                    + " - The scheduled report was not generated due to lack of data."; // No
                                                                                                                          // I18N
                                            }
                                        }
                                        logger.log(Level.FINE,
                                            "Schedule Report :: Ignoring attachment as the report has no data", // No
                                                                                                                 // I18N
                                            re);
                                    }
                                }
                                catch (Exception ex) {
                                    // For a single-report schedule no note is added, and the mail
                                    // then goes out without an attachment. The reportTitle quoted
                                    // here is whatever the field last held: this report's title if
                                    // generateReport got as far as reading it, otherwise the
                                    // previous report's title or "NA".
                                    try {
                                        if (dObj.size(
                                            "ReportScheduleMapping") != 1) { // No
                                                                             // I18N
                                            message += "\n\n" + reportTitle
                                                + " - " + bnd.getString(
                                                    "reports.schedule.error.message"); // No
                                                                                       // I18N
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        // Default Message if resource bundle is
                                        // not found
                                        if (dObj.size(
                                            "ReportScheduleMapping") != 1) { // No
                                            // I18N
                                            message += "\n\n" + reportTitle
                                                + " - The scheduled report was not generated due to some internal error."; // No
                                                                                                                            // I18N
                                        }
                                    }
                                    logger.log(Level.FINE,
                                        "Schedule Report :: Ignoring attachment as the report has error", // No
                                                                                                           // I18N
                                        ex);
                                }
                            }
                        }

                        // Only two nulls trigger this notice. An empty MAILID or SCHEDULELOCATION
                        // is not null, so it skips the notice and both delivery blocks below, and
                        // nothing is sent.
                        if ((mailIds == null) && (scheduleLocation == null)) {
                            logger.log(Level.FINE,
                                "Schedule Report :: Invalid Schedule\n Mail Id and ScheduleLocation are null or invalid\nSchedule Information : \n\tSchedule ID : {2}", // No
                                                                                                                                                                      // I18N
                                new Object[] { mailIds, scheduleLocation,
                                        taskID });

                            // The notice goes to the schedule owner's own address, not to the
                            // schedule's recipients.
                            String mailId = ServiceDeskUtil.getInstance()
                                .getUserEMailID(userId);
                            String mailSubject = "Invalid Scheduled Report"; // No
                                                                             // I18N
                            String mailMessage = "Invalid Mail or Location are given"; // No
                                                                                       // I18N
                            NotificationFactory nf = NotificationFactory
                                .getInstance();
                            OutgoingMail outgoingMail = new OutgoingMailBuilder()
                                .setToAddress(mailId).setTitle(mailSubject)
                                .setDescription(mailMessage + "<br>") // No
                                                                      // I18N
                                .setContentType("text/html") // No
                                                             // I18N
                                .setHasBase64InlineImage(true).build();

                            nf.sendMail(outgoingMail);

                            // reportId here is the last mapped report processed, or null if the
                            // task had no mapping rows.
                            String logMessage = "\n\nTask ID\t:\t" + taskID
                                + "\nReport Ids\t:\t" + reportId; // No I18N
                            ServiceDeskUtil.getInstance().populateSystemLog(
                                "Reports", "Scheduled Reports", // No I18N
                                mailSubject + mailMessage + logMessage,
                                "Invalid path or mail given", 2, 1, userId); // No
                                                                             // I18N
                        }

                        // Mail delivery runs separately from folder delivery. A failure inside it
                        // is printed, and the folder step below still runs.
                        if ((mailIds != null) && !"".equals(mailIds)) // No I18N
                        {
                            NotificationFactory nf = NotificationFactory
                                .getInstance();
                            ReportUtil reportUtil = ReportUtil.getInstance();
                            try {
                                if ((reportTitles.size() <= 0) && (bytes
                                    .size() != 0)) // To send the exception
                                                   // traces
                                {
                                    String msg = "<html><title></title><style type=\"text/css\">table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; }</style><body><table width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear user,<br><ol>Unable to generate the report you have scheduled, So please contact your Administrator [OR] <br>servicedesk support for further assistance to resolve the issue and forward this mail and support file(s) to <font color=\"#0000FF\">" // No
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        // I18N
                                        + XSSEncoder.getInstance()
                                            .encodeHTML(supportMailId)
                                        + "<br><br>Report Title : " // No
                                                                    // I18N
                                        + XSSEncoder.getInstance()
                                            .encodeHTML(reportTitle)
                                        + "<br>Your Message : " // No
                                                                // I18N
                                        + XSSEncoder.getInstance()
                                            .encodeHTML(message)
                                        + "<br></font></ol></td></tr> <tr width=\"100%\"><td>Error Trace</td><td><ol>" // No
                                                                                                                        // I18N
                                        + XSSEncoder.getInstance()
                                            .encodeHTML(bytes.toString())
                                        + "</ol></td></tr> </table></body></html>"; // No
                                                                                    // I18N

                                    nf.sendMailNotification(mailIds,
                                        "Critical : Unable to generate scheduled report", // No
                                                                                          // I18N
                                        msg, null, "text/html", null); // No I18N
                                }
                                else {
                                    ByteArrayOutputStream inlineHtmlByteArray = null;
                                    // All reports are merged into one HTML body. If the merged
                                    // body exceeds 30 MB, the format falls back to HTML so the
                                    // attachment branch below is taken, and a note explains the
                                    // change.
                                    if ("INLINEHTML".equals(reportFormat)) { // No
                                                                             // I18N
                                        inlineHtmlByteArray = reportUtil
                                            .inlineHtmlContent(reportTitles,
                                                generatedReports);
                                        if (inlineHtmlByteArray
                                            .size() > (30 * 1024 * 1024)) // 31457280
                                                                          // bytes
                                                                          // are
                                                                          // 30MB
                                        {
                                            // Built in the owner's locale here because the bundle
                                            // from the per-report step is out of scope in this
                                            // block.
                                            SDResourceBundle bnd = new SDResourceBundle(
                                                ResourcesUtil.getInstance()
                                                    .getLocale(userId));
                                            try {
                                                // Locale specific resource
                                                // bundle message
                                                message += "\n\n"
                                                    + bnd.getString(
                                                        "reports.schedule.maximuminlinehtml.message");
                                            }
                                            catch (Exception ex) {
                                                ex.printStackTrace();
                                                // Default message if resource
                                                // bundle message not found
                                                message += "\n\nDue to maximum inline html report size, it is sent as an attachment."; // No
                                                                                                                                    // I18N
                                            }
                                            reportFormat = "HTML";
                                        }
                                    }

                                    // Checked again after the size test, because that test may
                                    // have switched the format to HTML.
                                    if ("INLINEHTML".equals(reportFormat)) // No
                                                                           // I18N
                                    {
                                        // mail body with report in html format
                                        message = RegExUtils.replaceAll(
                                            ServiceDeskUtil.getInstance()
                                                .getHTMLStrippedValue(message),
                                            "\r?\n", "<br>"); // No I18N

                                        // Concatenating the byte stream into the description uses
                                        // ByteArrayOutputStream.toString, which decodes the bytes
                                        // with the platform default charset.
                                        OutgoingMail outgoingMail = new OutgoingMailBuilder()
                                            .setToAddress(mailIds)
                                            .setCcAddress(ccMailIds)
                                            .setBccAddress(bccMailIds)
                                            .setTitle(ServiceDeskUtil
                                                .getInstance()
                                                .getHTMLStrippedValue(subject))
                                            .setDescription(message + "<br>"
                                                + inlineHtmlByteArray)
                                            .setContentType("text/html") // No
                                                                         // I18N
                                            .setHasBase64InlineImage(true)
                                            .build();

                                        nf.sendMail(outgoingMail);
                                        inlineHtmlByteArray.flush();
                                    }
                                    else { // other formats
                                        // The stability note is based only on the counts left by
                                        // the last generated report, and it is added only for
                                        // attachment formats.
                                        message += getReportStabilityNote(
                                            userId);
                                        // Per-recipient zip mails are sent only when the setting
                                        // is exactly "true" and at least one report was generated.
                                        // Otherwise every report goes out as a plain attachment,
                                        // and with no reports the mail has none.
                                        if (isFileProtectionReq.equals("true")
                                            && (generatedReports
                                                .size() != 0)) {

                                            // Each comma-separated address gets its own mail, so
                                            // that each zip can use that recipient's password.
                                            // String.split drops trailing empty entries, so "a,b,"
                                            // yields two mails.
                                            String[] mailIdList = mailIds
                                                .split(",");
                                            int noOfMailIds = mailIdList.length;
                                            String emailPassword = null;
                                            for (int i = 0; i < noOfMailIds; i++) {
                                                String messageForUser = message;
                                                String mailId = mailIdList[i]
                                                    .trim();
                                                SDResourceBundle bnd = null;
                                                // Addresses without a matching user give null, and
                                                // the privacy note then uses the owner's locale
                                                // instead of the recipient's.
                                                Long emailUserId = ServiceDeskUtil
                                                    .getInstance()
                                                    .getUserIdForMail(mailId);
                                                if (emailUserId != null) {
                                                    bnd = new SDResourceBundle(
                                                        ResourcesUtil
                                                            .getInstance()
                                                            .getLocale(
                                                                emailUserId));
                                                }
                                                else {
                                                    bnd = new SDResourceBundle(
                                                        ResourcesUtil
                                                            .getInstance()
                                                            .getLocale(userId));
                                                }
                                                messageForUser += "\n\n"
                                                    + bnd.getString(
                                                        "sdp.reports.mail.privacy.message"); // No
                                                                                             // I18N
                                                if (ReportUtilities
                                                    .getInstance()
                                                    .isUserLoginEnabled(
                                                        emailUserId)) {
                                                    // A recipient who can log in gets a zip locked with
                                                    // their own password. Every other recipient gets the
                                                    // password returned for a null user id.
                                                    emailPassword = reportUtil
                                                        .getPasswordForUserId(
                                                            emailUserId);
                                                }
                                                else {
                                                    emailPassword = reportUtil
                                                        .getPasswordForUserId(
                                                            null);
                                                }
                                                // A null password skips this recipient with an INFO
                                                // log, and the other recipients are still processed.
                                                if (emailPassword != null) {
                                                    try {
                                                        // The zip is rebuilt for each recipient because the
                                                        // password differs. All reports go into the one
                                                        // archive.
                                                        byteArrayOutputStream = ReportUtil
                                                            .getInstance()
                                                            .zipMultipleReports(
                                                                reportTitles,
                                                                generatedReports,
                                                                emailPassword,
                                                                reportFormat);
                                                        // The single attachment is named from the owner id
                                                        // and the current time in milliseconds. This also
                                                        // overwrites the reportTitle field that a later
                                                        // failure mail would quote.
                                                        reportTitle = userId
                                                            + "_"
                                                            + System
                                                                .currentTimeMillis();
                                                        logger.log(Level.INFO,
                                                            "Schedule Report :: Mail sent for password protected zip file");
                                                        // The same cc and bcc values are passed on every
                                                        // loop pass, once per To address.
                                                        reportUtil
                                                            .sendMailNotification(
                                                                mailId,
                                                                ccMailIds,
                                                                bccMailIds,
                                                                subject,
                                                                messageForUser,
                                                                "text/html",
                                                                new ArrayList<String>(
                                                                    Arrays.asList(
                                                                        reportTitle)),
                                                                new ArrayList<ByteArrayOutputStream>(
                                                                    Arrays.asList(
                                                                        byteArrayOutputStream)),
                                                                "zip");
                                                    }
                                                    catch (Exception e) {
                                                        logger.log(Level.INFO,
                                                            "Schedule Report :: Exception while trying to zip report file for userID "
                                                                + emailUserId,
                                                            e);
                                                    }
                                                }
                                                else {
                                                    logger.log(Level.INFO,
                                                        "Schedule Report :: Password obtained for userID {0} is null",
                                                        userId);
                                                }
                                            }
                                        }
                                        else {
                                            // Sends every generated report as a separate
                                            // attachment in one mail, with the lowercased format
                                            // passed as the type.
                                            reportUtil.sendMailNotification(
                                                mailIds, ccMailIds, bccMailIds,
                                                subject, message, "text/html", // No
                                                                               // I18N
                                                reportTitles, generatedReports,
                                                reportFormat.toLowerCase());
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Folder delivery is independent of mail and runs even when mail was
                        // skipped or failed.
                        if ((scheduleLocation != null)
                            && !"".equals(scheduleLocation)) // No I18N
                        {
                            // Inline HTML exists only as a mail body, so files are written as HTML
                            // with a .html extension.
                            if ("INLINEHTML".equalsIgnoreCase(reportFormat)) { // No
                                                                               // I18N
                                reportFormat = "HTML"; // No I18N
                            }
                            logger.log(Level.FINE,
                                "Schedule Report :: Schedule Location: {0}",
                                scheduleLocation);
                            // An inaccessible path sends the failure mail and writes nothing.
                            boolean pathAccessible = ReportUtil.getInstance()
                                .isPathAccessible(scheduleLocation);
                            if (pathAccessible) {
                                try
                                {
                                    // Protection writes a single zip locked with the owner's
                                    // password, named from the current time and the user id and
                                    // ending in .zip.
                                    if (isFileProtectionReq.equals("true")) {
                                        String filename = System
                                            .currentTimeMillis() + "_" + userId
                                            + ".zip";
                                        byteArrayOutputStream = ReportUtil
                                            .getInstance()
                                            .zipMultipleReports(reportTitles,
                                                generatedReports,
                                                ReportUtil.getInstance()
                                                    .getPasswordForUserId(
                                                        userId),
                                                reportFormat);

                                        // The canonical path resolves the location and file name
                                        // before writeReport checks that path again.
                                        String filePath = new File(
                                            scheduleLocation + File.separator
                                                + filename).getCanonicalPath();
                                        writeReport(filePath,
                                            byteArrayOutputStream);
                                    }
                                    else {
                                        // Without protection, each report becomes its own file
                                        // named from the current time, the title and the
                                        // lowercased format. The time is read again for each file.
                                        int numberOfReports = reportTitles
                                            .size();
                                        for (int i = 0; i < numberOfReports; i++) {
                                            ByteArrayOutputStream report = generatedReports
                                                .get(i);
                                            // The traversal-character removal is applied again to
                                            // the title when the file name is built.
                                            String fileLocation = new File(
                                                scheduleLocation + File.separator
                                                    + System
                                                        .currentTimeMillis()
                                                    + "_"
                                                    + SecurityUtil
                                                        .getInstance()
                                                        .removeDirectoryTraversalChars(
                                                            reportTitles
                                                                .get(i))
                                                    + "."
                                                    + reportFormat
                                                        .toLowerCase())
                                                            .getCanonicalPath();
                                            writeReport(fileLocation, report);

                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure while writing sends the owner a failure mail,
                                    // then rethrows to the inner catch, so the success log below
                                    // is skipped.
                                    sendFailureMailNotification(userId,
                                        scheduleLocation, taskID, reportId);
                                    throw e;
                                }
                                logger.log(Level.INFO,
                                    "Schedule Report :: Report generated to schedule location for schedule :: {0}, Task ID : {0} Report Title : {1}",
                                    new Object[] { taskID,
                                            String.join(",", reportTitles) });
                            }
                            else {
                                sendFailureMailNotification(userId,
                                    scheduleLocation, taskID, reportId);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Clears the flag claimed in the wait loop. The finally block clears it again.
                ReportUtil.getInstance().setScheduleReportRunningStatus(false);
            }
        }
        catch (Exception e) {
            // Catches failures from the disable check, the wait loop and the schedule lookup. The
            // run ends with only a printed trace.
            e.printStackTrace();
        }
        finally {
            // Change the scheduler running status as false
            ReportUtil.getInstance().setScheduleReportRunningStatus(false);
            // Removes the helpdesk and user set for this schedule, so they do not remain on the
            // thread after the run.
            MDHThreadLocal.remove();
        }
    }

    /**
     * Builds a Properties set describing a one-off export, picks a generator by the report's
     * REPORTTYPE_ID, and returns the report bytes. As side effects, it sets the reportTitle and
     * moduleId fields and reads the row count, complexity level and row limit that the generator
     * recorded in the per-user properties.
     */
    private ByteArrayOutputStream generateReport(String subject, Long reportId,
        Long userId, String reportFormat, Long accountId, Long siteId_new)
        throws Exception
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        Properties prop = new Properties();
        // String concatenation turns a null id into the text "null" rather than failing.
        prop.setProperty("user_id", "" + userId);
        prop.setProperty("reportId", "" + reportId);
        prop.setProperty("report_type", reportFormat);

        // The company logo path is passed only when the organisation logo setting is on.
        if (ReportUtil.getInstance().isOrgLogoEnabled()) {
            String icon = ServiceDeskUtil.getInstance()
                .getCompanyLogo("getPath"); // No I18N
            prop.setProperty("logo", icon);
        }
        // Temporary files go under a temp folder in the root directory. mkdir creates only that
        // last folder level.
        String fpath = SDDataManager.getInstance().getRootDir() + "temp";
        if (!new File(fpath).isDirectory()) {
            new File(fpath).mkdir();
        }
        RowMap<String, Object> reportRow = (RowMap) ReportDataUtil.getInstance()
            .getReports().get(reportId);
        // Writes the shared title field. executeTask re-reads and overwrites it after this call
        // returns.
        reportTitle = reportRow.getString("REPORT_TITLE");
        moduleId = reportRow.getLong("MODULE_ID");
        // Commas, quotes, apostrophes and ampersands become underscores, so Tom's "A&B", v2
        // becomes Tom_s _A_B__ v2.
        reportTitle = reportTitle.replace(',', '_'); // No I18N
        reportTitle = reportTitle.replace('\'', '_'); // No I18N
        reportTitle = reportTitle.replace('"', '_'); // No I18N
        reportTitle = reportTitle.replace('&', '_'); // No I18N
        // A random UUID keeps the graph and report temp file names distinct when the same report
        // id is exported more than once.
        String randomFileName = UUID.randomUUID().toString();

        prop.setProperty("graph_path", fpath + File.separator
            + reportRow.get("REPORTID") + randomFileName + ".png");
        SDResourceBundle bnd = new SDResourceBundle(locale);
        try {
            reportTitle = bnd.getString(reportTitle);
        }
        catch (Exception e) { // Custom Report
        }
        // Only this local copy changes to html, so the temp file gets a .html extension. The
        // caller's format is left as INLINEHTML.
        if ("INLINEHTML".equals(reportFormat)) // No I18N
        {
            reportFormat = "html"; // No I18N
        }
        prop.setProperty("report_file", fpath + File.separator
            + reportRow.get("REPORTID") + randomFileName + "."
            + reportFormat.toLowerCase());
        prop.setProperty("module", "schedule_export"); // No I18N
        // The type id selects the generator below: 3 and 4 matrix, 1 and 8 tabular, 5 summary, 6
        // audit, 7 CI history, and any other id SQL.
        Long reportType = (Long) reportRow.getLong("REPORTTYPE_ID");
        // Clearing before generation means the row count, level and limit read afterwards come
        // only from this report.
        ReportUtil.getInstance().clearUserProperties(userId);
        CoreReportDesigner crd = DesignerObject
            .getDesignerObject(userId);

        // The API generators are used only for types 1, 3 and 4 when the module supports them.
        // Type 8 and every other type always use the designer path.
        boolean isAPISupported = (reportType.equals(1L) || reportType.equals(3L) || reportType.equals(4L)) && APIReportUtil.getInstance().isAPISupported(moduleId);
        APIReportConfig rc = null;
        if (isAPISupported) {
            rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
            // Under an MSP license, the site and account are written into the API config as text,
            // so a null site becomes "null".
            if (ServiceDeskUtil.isMSPLicense()) {
                MSPFactory.getMSPDeskUtil().updateAccountSiteInAPIReportConfig(rc, String.valueOf(siteId_new), String.valueOf(accountId));
            }
        }
        else if (ServiceDeskUtil.isMSPLicense()) {
            // The non-API MSP path sets account and site in three places: the designer's
            // properties (created if missing), the export properties, and the request handler.
            Properties crdProp = crd.getProperties();
            if (crdProp == null) {
                crdProp = new Properties();
                crd.setProperties(crdProp);
            }
            // The same null-to-zero default that executeTask applies, repeated for this path.
            if (accountId == null) {
                accountId = new Long(0L);
            }
            crdProp.setProperty("account_id", "" + accountId);
            crdProp.setProperty("site_id", "" + siteId_new);

            prop.setProperty("account_id", "" + accountId);
            prop.setProperty("site_id", "" + siteId_new);
            new ReportRequestHandler().setMSPReportProperties(userId, String.valueOf(accountId), String.valueOf(siteId_new));
        }

        if (reportType.equals(new Long(3L)) || reportType.equals(new Long(4L)) ) {
            if (isAPISupported) {
                // In the matrix branch, the API config built above is used when the module is
                // supported. Otherwise the designer's compiled matrix export runs.
                byteArrayOutputStream = APIMatrixReportGenerator.getInstance().generateReport(rc, null, prop, userId, false);
            }
            else {
                // matrix report
                byteArrayOutputStream = crd
                    .generateMatrixReportCompiledJasper(null, prop);
            }
        }
        else if (reportType.equals(new Long(1L)) || reportType.equals(new Long(8L))) {
            if (isAPISupported) {
                // In the tabular branch, the API config is used only when supported. Type 8 never
                // reaches the API path because isAPISupported excludes it.
                byteArrayOutputStream = APITabularReportGenerator.getInstance().generateReport(rc, null, prop, userId, false, false);
            }
            else {
                // tabular report
                byteArrayOutputStream = crd
                    .generateReportCompiledJasper(null, prop);
            }
        } else if (reportType.equals(new Long(5L))) { // Summary Report
            byteArrayOutputStream = crd
                .generateCompiledSummaryReport(null, prop);
        }
        else if (reportType.equals(new Long(6L))) { // Audit Report
            AuditReportUtil autil = new AuditReportUtil(userId);
            byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        }
        else if (reportType.equals(new Long(7L))) { // CIHisotry Report
            CIHistoryReportUtil ciHis = new CIHistoryReportUtil(userId);
            // The CI history generator also receives the user's locale, looked up again from the
            // id.
            Locale loc = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId));
            byteArrayOutputStream = ciHis.generateCompiledReport(null, prop, loc);
        }
        else {
            // SQL Report
            prop.setProperty("EXPORT_ALL_PAGES", "true"); // No I18N
            byteArrayOutputStream = DesignerObject
                .getDesignerObject(userId).generateSQLReport(null,
                    reportTitle, Boolean.TRUE, prop);
        }
        // Keys are built from the user id, for example user 42 reads "42_report_row_count". These
        // values feed the no-data check and the stability note.
        reportRowCount = (Integer) ReportUtil.getInstance()
            .getUserReportProperties(userId + "_report_row_count"); // No I18N
        reportLevel = (Integer) ReportUtil.getInstance()
            .getUserReportProperties(userId + "_report_complexity_level");
        reportRowLimit = (Long) ReportUtil.getInstance()
            .getUserReportProperties(userId + "_report_row_limit");

        // The values are cleared again after reading so they do not carry over into the next
        // generation for this user.
        ReportUtil.getInstance().clearUserProperties(userId);

        return byteArrayOutputStream;
    }

    /**
     * Selects all ReportScheduleTask columns joined to ReportToScheduleAPIMapping on TASKID,
     * filtered by that mapping's SCHEDULE_ID. Under an MSP license it also selects
     * ScheduleSiteMapping joined on TASKID, and adds a criterion matching the two TASKID columns.
     * executeTask then reads the first task row and the single site mapping row from the result.
     */
    private DataObject getReportTaskDetails(Long schedule_id) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(
            Table.getTable("ReportScheduleTask")); // No I18N
        sql.addSelectColumn(Column.getColumn("ReportScheduleTask", "*")); // No I18N
        Column column = Column.getColumn("ReportToScheduleAPIMapping", // No I18N
            "SCHEDULE_ID"); // No I18N
        Criteria cri = new Criteria(column, schedule_id, 0);
        Join taskIdJoin = new Join("ReportScheduleTask", // No I18N
            "ReportToScheduleAPIMapping",
            new String[] { "TASKID" }, // No I18N
            new String[] { "TASKID" }, 1); // No I18N
        sql.addJoin(taskIdJoin);
        // The site mapping columns are added only under an MSP license, and executeTask checks the
        // same license before reading them.
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            sql.addSelectColumn(new Column("ScheduleSiteMapping", "*"));
            // No
            // I18N
            cri.and(new Criteria(
                new Column("ScheduleSiteMapping", "TASKID"),
                new Column("ReportScheduleTask", "TASKID"), 0));
            String[] colName = { "TASKID" }; // No I18N
            Join join = new Join("ReportScheduleTask", "ScheduleSiteMapping",
                colName, colName, 1); //No I18N
            sql.addJoin(join);
        }
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        return dObject;
    }

    /**
     * Returns an empty string unless all three row fields are set and the row count equals the row
     * limit, meaning the output stopped at the limit. In that case it appends a heading and one
     * limit message. For example, a count of 1000 with a limit of 1000 at level 3 and a max limit
     * of 1000 gets the max-row message. If no branch matches, only the heading is returned.
     */
    private String getReportStabilityNote(Long userId) throws Exception {
        ReportStabilityUtil reportStabilityUtil = ReportStabilityUtil
            .getInstance();
        String message = "";

        if ((reportLevel != null) && (reportRowLimit != null)
            && (reportRowCount != null) && reportRowCount.equals(reportRowLimit.intValue())) {
            SDResourceBundle bnd = new SDResourceBundle(
                ResourcesUtil.getInstance().getLocale(userId));
            message += "<br><br>"
                + bnd.getString("sdp.reports.importantNote") + " : "; // No
                                                                      // I18N
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                message += bnd.getString("ae.reports.rowLimitMessage",
                    new String[] {
                            reportStabilityUtil.getMaxRowLimit().toString() }); // No
                                                                                // I18N
            }
            else if ((reportLevel == 1)
                && reportRowCount.equals(reportStabilityUtil.getDescRowLimit())) {
                message += bnd.getString("sdp.reports.descRowLimitMessage",
                    new String[] {
                            reportStabilityUtil.getDescRowLimit().toString() }); // No I18N
            }
            else if ((reportLevel == 2) && reportRowCount.equals(reportStabilityUtil
                .getUDFCharRowLimit())) {
                message += bnd.getString(
                    "sdp.reports.udfCharRowLimitMessage", new String[] {
                            reportStabilityUtil.getUDFCharRowLimit().toString() }); // No
                                                                                    // I18N
            }
            else if ((reportLevel == 2) && reportRowCount.equals(reportStabilityUtil
                .getRequestRowLimit())) {
                message += bnd.getString("sdp.reports.maxRowLimitMessage",
                    new String[] {
                            reportStabilityUtil.getMaxRowLimit().toString() }); // No I18N
            }
            else if ((reportLevel == 3)
                && reportRowCount.equals(reportStabilityUtil.getMaxRowLimit())) {
                message += bnd.getString("sdp.reports.maxRowLimitMessage",
                    new String[] {
                            reportStabilityUtil.getMaxRowLimit().toString() }); // No I18N
            }
        }
        return message;
    }

    /**
     * Writes the report to the path in chunks of at most 1 MB. For 2,621,440 bytes the chunks are
     * 1,048,576, then 1,048,576, then 524,288. An empty report skips the loop and leaves an empty
     * file. Write errors are only logged at FINE, so callers do not see them.
     */
    private void writeReport(String filePath, ByteArrayOutputStream report)
        throws Exception
    {
        if (ReportUtil.getInstance().isPathAccessible(filePath)) {
            String fileLocation = new File(filePath).getCanonicalPath();
            long length = report.size();
            int offset = 0;
            // Write in chunks of at most 1 MB
            int chunkSize = (length > (1024 * 1024)) ? (1024 * 1024)
                : report.size();
            try (FileOutputStream fileOutputStream = new FileOutputStream(fileLocation);) {
                while (offset < length) {
                    fileOutputStream.write(report.toByteArray(), offset,
                        chunkSize);
                    offset = offset + chunkSize;
                    // Once the remaining bytes fit in one chunk, the last chunk shrinks to exactly
                    // what is left, so the final write ends at the last byte.
                    chunkSize = ((length - offset) > chunkSize) ? chunkSize
                        : (report.size() - offset);
                }
            }
            catch (Exception e) {
                logger.log(Level.FINE,
                    "Schedule Report :: Exception while trying to write report at location : : \n{0}{1}",
                    new Object[] { filePath, e });
            }
        }
        else {
            // Thrown when the path check fails. executeTask's folder-writing catch turns it into a
            // failure mail.
            throw new RuntimeException(
                "Schedule Report :: Given schedule location is not accessible."); // No
                                                                                   // I18N
        }
    }
    
    /**
     * Mails the schedule owner a critical notice quoting the product name, the current reportTitle
     * field and the location, then records a system log entry. Any exception is wrapped in
     * RuntimeException. When this is called from executeTask's write catch, that wrapped exception
     * replaces the one being rethrown.
     */
    private void sendFailureMailNotification(Long userId, String scheduleLocation, Long taskID, Long reportId) {
        String mailId = null;
        try {
            mailId = ServiceDeskUtil.getInstance()
                .getUserEMailID(userId);
            String mailSubject = "Schedule Location path is not accessible"; // No
                                                                             // I18N
            String mailMessage = "Given location to scheduled reports is not accessible. \nPath\t:\t\""
                + scheduleLocation + "\""; // No I18N
            // Always the default support address, without the per-product choice that executeTask
            // makes.
            String supportMailId = "desk-a@vendor.example";
            NotificationFactory nf = NotificationFactory
                .getInstance();
            // Each dynamic value is HTML-encoded before it is placed into the markup. The product
            // name is inserted as returned.
            String msg = "<html><body><b><div>"
                + ServiceDeskUtil
                    .getInstance().getProductName()
                + "<div></b><br><br><div>Dear user,<br>Unable to generate the report you have scheduled, So please contact your Administrator [OR] <br>servicedesk support for further assistance to resolve the issue and forward this mail and support file(s) to <span style=\"color: #0000FF\">" // No
                                                                                                                                                                                                                                                                                                                                                                                                     // I18N
                + XSSEncoder.getInstance().encodeHTML(supportMailId)
                + "</span><br><br><b>Report Title</b> : " // No I18N
                + XSSEncoder.getInstance().encodeHTML(reportTitle)
                + "<br><b>Message</b> : " // No I18N
                + XSSEncoder.getInstance().encodeHTML(mailMessage)
                + "<br></font></div></body></html>"; // No I18N
            nf.sendMailNotification(mailId,
                "Critical : Unable to generate scheduled report", // No I18N
                msg, null, "text/html", null); // No I18N
            String logMessage = "\n\nTask ID\t:\t" + taskID
                + "\nReport Ids\t:\t" + reportId; // No I18N
            ServiceDeskUtil.getInstance().populateSystemLog(
                "Reports", "Scheduled Reports", // No I18N
                mailSubject + mailMessage + logMessage,
                "Invalid path or Given path not accessible", 2, 1, userId); // No
                                                                            // I18N
            logger.log(Level.FINE,
                "Schedule Report :: Schedule Location is not accessible {0}", // No
                                                                               // I18N
                scheduleLocation);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
