/*
 * Finds a schedule by its SCHEDULE_NAME and works on it in three ways: it reads the schedule's
 * Task_Input rows through DataAccessUtil, it deletes through ResourcesUtil, and it changes status
 * through the task engine. getTaskInputs is the shared step. It resolves the name to a SCHEDULE_ID
 * first and then loads the inputs of that id. For that reason, isScheduleEnabled and
 * disableTaskInputForSchedule treat an unknown name as a schedule with no inputs.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named schedules of the task engine: their state, removal and suspension.
 */
public class CalendarScheduler {

    private static Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

    /**
     * Each call returns the task engine that ResourcesUtil holds at that moment. Nothing is cached
     * here.
     */
    public static Scheduler getScheduler() {
        return ResourcesUtil.getInstance().getTaskEngine();
    }

    private static Criteria scheduleCriteria(String scheduleName) {
        return new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0); // No I18N
    }

    /**
     * Returns null when no schedule has the name. Otherwise it returns the inputs of the first
     * matching schedule row, and that DataObject can lack the Task_Input table when the schedule
     * has no inputs.
     */
    private static DataObject getTaskInputs(String scheduleName) throws Exception {
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", scheduleCriteria(scheduleName)); // No I18N
        if (!scheduleDO.containsTable("Schedule")) { // No I18N
            return null;
        }
        return DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID"), 0)); // No I18N
    }

    /** True when the schedule has a task input that is not suspended (ADMIN_STATUS 3). */
    public static boolean isScheduleEnabled(String scheduleName) throws Exception {
        DataObject taskInputDO = getTaskInputs(scheduleName);
        if (taskInputDO == null || !taskInputDO.containsTable("Task_Input")) { // No I18N
            return false;
        }
        // The loaded rows are filtered by ADMIN_STATUS 3 in memory. A single such row makes the
        // schedule count as enabled, even when its other inputs are suspended.
        return taskInputDO.getRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, 0)).hasNext(); // No I18N
    }

    /** Removes the schedule and, with it, its periodic settings and task inputs. */
    public static void deleteSchedule(String scheduleName) throws Exception {
        ResourcesUtil.getInstance().delete(scheduleCriteria(scheduleName));
        logger.log(Level.FINE, "Schedule {0} deleted", scheduleName); // No I18N
    }

    /** Suspends (ADMIN_STATUS 4) every task input of the schedule. */
    public static void disableTaskInputForSchedule(String scheduleName) throws Exception {
        DataObject taskInputDO = getTaskInputs(scheduleName);
        if (taskInputDO == null) {
            return;
        }
        for (Iterator rows = taskInputDO.getRows("Task_Input"); rows.hasNext();) { // No I18N
            // Each input is suspended through the task engine by its INSTANCE_ID, not by updating
            // the rows loaded here.
            getScheduler().setTaskInputAdminStatus((Long) ((Row) rows.next()).get("INSTANCE_ID"), 4); // No I18N
        }
    }
}
