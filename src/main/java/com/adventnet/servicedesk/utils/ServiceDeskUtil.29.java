package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ServiceDeskUtil {

    /**
     * LOGGER.
     */
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    /** The months. */
    private String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * Get the active groups of sites that do not refer to another site's groups, filtered by the given inputs
     *
     * @param searchText The search Text
     * @param selectedElementIds The group Ids to exclude
     * @param restrictSiteIds The restrict Site Ids
     * @param selectedtSiteIds The selected Site Ids
     * @param criteria "EXCLUDE" to leave out the restrict Site Ids, otherwise only they are taken
     * @param getAllGroups whether a non-admin user gets all groups instead of only his own
     * @return The Data Object
     * @throws java.lang.Exception threw Exception
     */
    private DataObject getAllGroupDO(String searchText, String selectedElementIds, String restrictSiteIds, String selectedtSiteIds, String criteria, Boolean getAllGroups) throws Exception {
        List tableNames = new ArrayList(2);
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings");
        // The cached DataObject holds every non-referring active group. All input filters are
        // applied to it in memory below, so it must not carry any caller-specific filter.
        DataObject nonReferSiteQueueDO = (DataObject) CacheUtil.getFromCache("NON_REFER_QUEUEDEF_DO", tableNames, false);
        if (nonReferSiteQueueDO == null) {
            SelectQuery nonReferSiteSQL = new SelectQueryImpl(Table.getTable("QueueDefinition"));
            nonReferSiteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
            nonReferSiteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
            nonReferSiteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));

            nonReferSiteSQL.addJoin(new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));

            Criteria customSiteGroup = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1).and(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), 0);
            Criteria activeGroup = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
            // Groups with no site are always kept. Other groups are kept only when their site's
            // setting with CONFIGID 4 is not "refer".
            nonReferSiteSQL.setCriteria(activeGroup.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(customSiteGroup)));

            nonReferSiteSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
            nonReferSiteQueueDO = DataAccessUtil.getInstance().get(nonReferSiteSQL);
            CacheUtil.addToCache("NON_REFER_QUEUEDEF_DO", nonReferSiteQueueDO, tableNames);
        }
        Criteria inputCriteria = null;
        if ((searchText != null) && (!"".equals(searchText))) {
            Criteria searchCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*" + searchText + "*", 2, false);
            inputCriteria = searchCrit.and(inputCriteria);
        }
        if ((selectedElementIds != null) && (!"".equals(selectedElementIds.trim()))) {
            Criteria selectedCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), selectedElementIds.split(","), 9);
            inputCriteria = selectedCrit.and(inputCriteria);
        }
        if ((restrictSiteIds != null) && (!"".equals(restrictSiteIds.trim()))) {
            Criteria restrictCrit = null;
            // The replacements below run from the most to the least specific pattern. A middle
            // ",-1," is turned into "," so the ids around it stay separated, as "5,-1,7" becomes
            // "5,7". Then a trailing ",-1", a leading "-1," and a lone "-1" are removed, as "-1"
            // becomes "".
            boolean containsNull = false;
            // -1 stands for "no site"; take it out of the id list and remember it
            if (restrictSiteIds.contains(",-1,")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace(",-1,", ",");
            }
            if (restrictSiteIds.contains(",-1")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace(",-1", "");
            }
            if (restrictSiteIds.contains("-1,")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace("-1,", "");
            }
            if (restrictSiteIds.contains("-1")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace("-1", "");
            }
            // criteria must not be null whenever restrictSiteIds is non-empty.
            if (criteria.equals("EXCLUDE")) {
                if (!"".equals(restrictSiteIds.trim())) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), restrictSiteIds.split(","), 9);
                }
                // Groups without a site are kept unless -1 was in the excluded list.
                if (containsNull) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 1).or(restrictCrit);
                } else {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(restrictCrit);
                }
                inputCriteria = restrictCrit.and(inputCriteria);
            } else {
                if (!"".equals(restrictSiteIds.trim())) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), restrictSiteIds.split(","), 8);
                }
                // When -1 was given, groups without a site are added to those of the listed sites.
                if (containsNull) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(restrictCrit);
                }
                inputCriteria = restrictCrit.and(inputCriteria);
            }
        }
        if ((selectedtSiteIds != null) && (!"".equals(selectedtSiteIds.trim()))) {
            boolean containsNull = false;
            if (selectedtSiteIds.contains(",-1,")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace(",-1,", ",");
            }
            if (selectedtSiteIds.contains(",-1")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace(",-1", "");
            }
            if (selectedtSiteIds.contains("-1,")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace("-1,", "");
            }
            if (selectedtSiteIds.contains("-1")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace("-1", "");
            }
            Criteria selectedSite = null;
            
            if (!"".equals(selectedtSiteIds.trim())) {
                selectedSite = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), selectedtSiteIds.split(","), 8);
            }
            if (containsNull) {
                selectedSite = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(selectedSite);
            }
            
            inputCriteria = selectedSite.and(inputCriteria);
              // The per-technician limit only applies inside this block, so it needs a non-empty
              // selectedtSiteIds. getAllGroups must not be null here, because it is unboxed.
              if (!isUserContainsRole("SDAdmin")  && !getAllGroups) {
                ArrayList criteriaVal = getGroupsForTechnician(getUserId());
                inputCriteria = inputCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), criteriaVal.toArray(new Long[criteriaVal.size()]), 8));
            }
        }
        if (inputCriteria != null) {
            // Without any filter the cached DataObject itself is returned.
            return nonReferSiteQueueDO.getDataObject("QueueDefinition", inputCriteria);
        } else {
            return nonReferSiteQueueDO;
        }
    }

    /**
     * Returns "-" for a null or non-positive time. Otherwise it returns "<label>||h:mm AM/PM",
     * where the label is the localized Today or Yesterday, or "d Mon yyyy". For example, 14:05 on
     * 3 March 2024 that is not today or yesterday gives "3 Mar 2024||2:05 PM".
     */
    public String getFormattedTimeValue(Long userId, Long time) throws Exception {
        String finalStr = "-";
        String am_pm = null;

        if ((time != null) && (time > 0)) {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            Calendar calendar = new GregorianCalendar(stm);

            calendar.setTimeInMillis(time);
            // HOUR runs from 0 to 11, so noon and midnight both read 0 here.
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int year1 = calendar.get(Calendar.YEAR);
            int month1 = calendar.get(Calendar.MONTH);
            // Calendar.MONTH is 0-based, which matches this array's order.
            String month_name = months[month1];
            int day1 = calendar.get(Calendar.DATE);

            String minutes = Integer.toString(minute);
            String hours = Integer.toString(hour);
            // Minutes are padded to two digits, but hours are not.
            if (minute < 10) {
                minutes = "0" + minute;
            }

            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                am_pm = "AM";
            } else {
                am_pm = "PM";
            }
            // Only the PM case is raised to 12. A time such as 00:15 prints as "0:15 AM".
            if ("PM".equals(am_pm) && (hour == 0)) {
                hour = hour + 12;
                hours = Integer.toString(hour);
            }
            //today
            Hashtable today = DateTime.determine_From_To_Times("today", userId);
            long todayfromdate = (Long) today.get("date1");
            long todaytodate = (Long) today.get("date2");

            //yesterday
            Hashtable yesterday = DateTime.determine_From_To_Times("yesterday", userId);
            long yesterdayfromdate = (Long) yesterday.get("date1");
            long yesterdaytodate = (Long) yesterday.get("date2");

            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
            // Both ranges include date1 and exclude date2.
            if ((time >= todayfromdate) && (time < todaytodate)) {//if Today then shows only time
                finalStr = bnd.getString("common.calendar.today") + "||" + hours + ":" + minutes + " " + am_pm;
            } else if ((time >= yesterdayfromdate) && (time < yesterdaytodate)) {//if Yesterday then shows only time
                finalStr = bnd.getString("sdp.reports.yesterday") + "||" + hours + ":" + minutes + " " + am_pm;
            } else {//Else displays date and time
                finalStr = day1 + " " + month_name + " " + year1 + "||" + hours + ":" + minutes + " " + am_pm;
            }
        }

        return finalStr;
    }
    
    /**
     * This method will update Periodic Table Attribute "Execute Immediatly" value as true. 
     *  @param scheduleName
     */
    public void updatePeriodicSchedule(String scheduleName) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Periodic"));
            sql.addSelectColumn(Column.getColumn("Periodic", "*"));

            sql.addJoin(new Join("Periodic", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            sql.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0));

            DataObject dObject = ResourcesUtil.getInstance().get(sql);
            if (dObject.containsTable("Periodic")) {
                // Only the first matching Periodic row is changed.
                Row periodicRow = dObject.getRow("Periodic");
                periodicRow.set("EXECUTE_IMMEDIATELY", Boolean.TRUE);
                dObject.updateRow(periodicRow);
                ResourcesUtil.getInstance().update(dObject);
            }
        } catch (Exception ex) {
            // Failures are only logged, so callers cannot tell whether the flag was set.
            logger.log(Level.SEVERE, "Exception while updating EXECUTE_IMMEDIATELY value as true : {0}", ex);
        }
    }
    
    /**
     * This method will update Periodic Table Attribute "TIME_PERIOD" value as Daily PostgreSQL Backup Hours. 
     */
    public void updateBackupPeriodicTime() {
    	try {
         SelectQuery sql = new SelectQueryImpl(Table.getTable("Periodic"));
         sql.addSelectColumn(Column.getColumn("Periodic", "*"));
         sql.addJoin(new Join("Periodic", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
         sql.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "BackupSchedule", 0));
         DataObject dObject = ResourcesUtil.getInstance().get(sql);
         if (dObject.containsTable("Periodic")) {
             Row periodicRow = dObject.getRow("Periodic");
             // The setting holds days and TIME_PERIOD is stored in hours, so 3 days gives 72.
             Long days = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));
             periodicRow.set("TIME_PERIOD", Long.valueOf(days * 24));
             dObject.updateRow(periodicRow);
             ResourcesUtil.getInstance().update(dObject);
         }
     } catch (Exception ex) {
         logger.log(Level.SEVERE, "Exception while updating Backup Periodic Time for Postgres: {0}", ex);
     }
    }
    
    /**
    * Update Status of All BackUp
    */
    public void updateBackupScheduleStatus() {
        try {
            Boolean isRescheduled = false;
            
            //updating DATABASE with 'true'
            String databaseBackup = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATABASE", "BACKUPSCHEDULE");
            // This is parsed before any setting is changed, so a missing or non-numeric
            // DAILYPGBACKUP value throws here and skips every update in this method.
            Long dailyPgDays = Long.valueOf(GlobalConfigUtil.getInstance()
                    .getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));
            String cleanUpInterval = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP", "BACKUPSCHEDULE");
            // Any value other than "true", null included, is switched to "true".
            if ( !("true".equalsIgnoreCase(databaseBackup)) ) {
                updateBackupStatus("DATABASE");
            }
            //Updating the CLEANUP INTERVAL from 1 to 2
            if ( (cleanUpInterval != null) && ("1".equals(cleanUpInterval))) {
                updateBackupStatus("CLEANUP");
            }
           //Reschedule the backup task if it is due later than the backup interval
            String backupStatus =GlobalConfigUtil.getInstance().getGlobalConfigValue("STATUS", "BACKUPSCHEDULE");
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
            sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));

            String[] base = { "SCHEDULE_ID" };
            Join j0 = new Join("Task_Input", "Schedule", base, base, 2);
            sqi.addJoin(j0);

            Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", 0);
            // The clone is taken before the due-time filter is added, so sq2 finds the backup task
            // whatever its SCHEDULE_TIME is.
            SelectQuery sq2 = (SelectQuery) sqi.clone();
            sq2.setCriteria(c);
            // Days are converted to milliseconds, so 7 days gives 7 * 86,400,000 = 604,800,000.
            long timevalue = dailyPgDays * 24 * 60 * 60 * 1000l;
            long currentTime = System.currentTimeMillis();
            long toreschedule = currentTime + timevalue;
            c = c.and(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), new Timestamp(toreschedule), 5));
            sqi.setCriteria(c);
            DataObject dObj = DataAccessUtil.getInstance().get(sqi);
            if (dObj.containsTable("Task_Input")) {
                Long backupId = (Long) dObj.getFirstValue("Task_Input", "SCHEDULE_ID");
                Criteria c1 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), backupId, 0);
                // This removes every Task_Input row of the backup schedule before a new task is
                // scheduled with an empty input row.
                ResourcesUtil.getInstance().delete(c1);
                DataObject taskDo = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                taskDo.addRow(taskInputRow);
                getInstance().updatePeriodicSchedule("BackupSchedule");
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                DataObject spTaskInput = scheduler.scheduleTask("BackupSchedule", "ScheduledBackupTemplate", taskDo, 3, 500, -1, "CommonActivities");
                logger.log(Level.INFO, " BackUp Schedule DO : {0} :", spTaskInput);
                // This lets the enable step below run even when the task's ADMIN_STATUS is not 4.
                isRescheduled = true;
            }
       
            //Enable the backup schedule again if it was disabled
            if (backupStatus != null) {
                // This runs after any reschedule above, so it reads the newly created task row
                // instead of the deleted one.
                DataObject dObject = DataAccessUtil.getInstance().get(sq2);
                if (dObject.containsTable("Task_Input")) {
                    Iterator it = dObject.getRows("Task_Input");
                    if (it.hasNext()) {
                        Row row = (Row) it.next();
                        Integer status = (Integer) row.get("ADMIN_STATUS");
                        // This only acts when the STATUS setting is "disabled". The setting is
                        // then set to "enabled" and the task row's ADMIN_STATUS is set in the same
                        // pass.
                        if ("disabled".equalsIgnoreCase(backupStatus) && (status.equals(4) || isRescheduled)) {
                            updateBackupStatus("STATUS");
                            row.set("ADMIN_STATUS", Integer.valueOf(3));
                            dObject.updateRow(row);
                            ResourcesUtil.getInstance().update(dObject);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing the backup status : {0}", ex);
        }

    }
    
    /**
     * Update Global Config values for the given parameters in BackUp Schedule
     * @param parameter the Parameter such as STATUS , DATABASE, CLEANUP
     */
    public void updateBackupStatus(String parameter) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", 0);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0);
            c = c.and(c1);
            sqi.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sqi);
            if (dob.size("GlobalConfig") != -1) {
                // Only the first row is changed. The parameter is matched ignoring case, and an
                // unknown parameter leaves PARAMVALUE unchanged.
                Row row = dob.getRow("GlobalConfig");
                String param = row.getString("PARAMETER");
                if ("STATUS".equalsIgnoreCase(param)) {
                    row.set("PARAMVALUE", "enabled");
                }
                else if ("DATABASE".equalsIgnoreCase(param)) {
                    row.set("PARAMVALUE", "true");
                }
                else if ("CLEANUP".equalsIgnoreCase(param)) {
                    row.set("PARAMVALUE", "2");
                }
                dob.updateRow(row);
            }
            // The update call runs even when no row was changed.
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while changing the backup configurations : {0}", e);
        }

    }
     
    public SDResourceBundle getResourceBundleObject(HttpServletRequest req) {
        SDResourceBundle sdResourceBundle=null;
    	try {
    		// Returns null when construction fails, so callers must check for null.
    		sdResourceBundle=new SDResourceBundle(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return sdResourceBundle;
    }
    
    public JSONObject getAvailableLicense() {
    	return MDHLicense.getInstance().getAvailableLicense();
    }

    public JSONObject getLicenseDetails(String key,Long helpdeskID){
    	return MDHLicense.getInstance().getLicenseDetails(key,helpdeskID);
    }
    
    /**
     * Returns fixed trial values: 1 user, 200 devices, project management on, and the Enterprise
     * edition.
     */
    public Properties getTrailLicenseProp() {
    	Properties prop = new Properties();
    	try {
            // The result is not used. If this call throws, the returned Properties is empty
            // because none of the puts run.
            MDHSettings.getInstance().getHelpdeskStatus();
    		prop.put("NoOfUsers", "1");
    		prop.put("NoOfDevices" ,"200");
    		prop.put("Project_Management", "true");
    		prop.put("Edition", "Enterprise");
    	
    	}
    	catch (Exception ex) {
    		logger.log(Level.SEVERE, "Exception is getting while setting property {0}", ex);
    	}
    	logger.log(Level.INFO, "prop is calling123 {0}", prop);
    	return  prop;
    }
}
