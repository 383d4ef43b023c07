// Stand-in for the maker's task engine (com.adventnet.taskengine): runs Task classes from the Schedule, Periodic and Task_Input rows, one firing at a time.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schedule (SCHEDULE_ID, SCHEDULE_NAME) names a schedule; Periodic (TIME_PERIOD in UNIT_OF_TIME,
 * EXECUTE_IMMEDIATELY) makes it repeat; Scheduled_Task binds it to a TaskEngine_Task template
 * (TASK_NAME, CLASS_NAME); each Task_Input row is one scheduled task. A Task_Input row is due when
 * its ADMIN_STATUS is 3 (4 suspends it), its SCHEDULE_TIME has come and no run has started since
 * then. The engine thread checks every second and runs due tasks one after another, each on a fresh
 * thread that it waits for, so thread-bound state a task leaves behind goes with it. A run is claimed
 * by setting EXECUTION_START_TIME where it still holds the value read, so of several servers on one
 * database only one runs it.
 */
public class Scheduler {

    private static final Logger logger = Logger.getLogger(Scheduler.class.getName());

    private static final int ENABLED = 3;

    private static Scheduler scheduler = null;

    private ScheduledExecutorService engine = null;

    private String lastError = null;

    public static synchronized Scheduler getInstance() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }

    public synchronized void start() {
        if (engine == null) {
            engine = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "TaskEngine"); // No I18N
                t.setDaemon(true);
                return t;
            });
            engine.scheduleWithFixedDelay(this::runDueTasks, 1, 1, TimeUnit.SECONDS);
            logger.log(Level.INFO, "Task engine started");
        }
    }

    public synchronized void stop() {
        if (engine != null) {
            engine.shutdownNow();
            engine = null;
            logger.log(Level.INFO, "Task engine stopped");
        }
    }

    /** Adds the Schedule row (and its Periodic row) of the DataObject; returns the new SCHEDULE_ID. */
    public Long createSchedule(DataObject scheduleDO) throws Exception {
        DataAccess.add(scheduleDO);
        return (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
    }

    public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, int i1, int i2, int i3) throws Exception {
        return scheduleTask(scheduleName, templateName, taskInputDO, i1, i2, i3, null);
    }

    /**
     * Binds the named schedule to the template and adds the Task_Input row of the DataObject,
     * enabled and due at the schedule's first time. The three numbers and the thread pool name are
     * taken and not used: every task runs on the one engine thread.
     */
    public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, int i1, int i2, int i3, String threadPool) throws Exception {
        Long scheduleId = (Long) DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)).getFirstValue("Schedule", "SCHEDULE_ID"); // No I18N
        if (scheduleId == null) {
            throw new Exception("No schedule named " + scheduleName); // No I18N
        }
        Long taskId = (Long) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "TASK_ID"); // No I18N
        if (taskId == null) {
            throw new Exception("No task template named " + templateName); // No I18N
        }
        DataObject bound = DataAccess.get("Scheduled_Task", scheduleCriteria("Scheduled_Task", scheduleId)); // No I18N
        if (bound.containsTable("Scheduled_Task")) {
            Row row = bound.getFirstRow("Scheduled_Task");
            row.set("TASK_ID", taskId);
            bound.updateRow(row);
            DataAccess.update(bound);
        } else {
            Row row = new Row("Scheduled_Task");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("TASK_ID", taskId);
            bound.addRow(row);
            DataAccess.add(bound);
        }
        Row input = taskInputDO.getFirstRow("Task_Input");
        input.set("SCHEDULE_ID", scheduleId);
        input.set("ADMIN_STATUS", Integer.valueOf(ENABLED));
        if (input.get("SCHEDULE_TIME") == null) {
            Row periodic = periodic(scheduleId);
            boolean now = periodic == null || Boolean.TRUE.equals(periodic.get("EXECUTE_IMMEDIATELY"));
            input.set("SCHEDULE_TIME", new Timestamp(now ? System.currentTimeMillis() : System.currentTimeMillis() + periodMillis(periodic)));
        }
        DataAccess.add(taskInputDO);
        return taskInputDO;
    }

    /** 3 enables the scheduled task, 4 suspends it. */
    public void setTaskInputAdminStatus(Long instanceId, int adminStatus) throws Exception {
        DataObject dobj = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)); // No I18N
        if (!dobj.containsTable("Task_Input")) {
            throw new Exception("No scheduled task " + instanceId); // No I18N
        }
        Row row = dobj.getFirstRow("Task_Input");
        row.set("ADMIN_STATUS", Integer.valueOf(adminStatus));
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    private static Criteria scheduleCriteria(String table, Long scheduleId) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    }

    private static Row periodic(Long scheduleId) throws Exception {
        DataObject dobj = DataAccess.get("Periodic", scheduleCriteria("Periodic", scheduleId)); // No I18N
        return dobj.containsTable("Periodic") ? dobj.getFirstRow("Periodic") : null;
    }

    /** TIME_PERIOD in UNIT_OF_TIME (seconds, minutes, hours or days). */
    private static long periodMillis(Row periodic) {
        long period = ((Number) periodic.get("TIME_PERIOD")).longValue();
        String unit = (String) periodic.get("UNIT_OF_TIME");
        return TimeUnit.valueOf(unit.toUpperCase(Locale.ROOT)).toMillis(period);
    }

    private void runDueTasks() {
        try {
            DataObject inputs = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), Integer.valueOf(ENABLED), QueryConstants.EQUAL)); // No I18N
            long now = System.currentTimeMillis();
            List<Long> due = new ArrayList<>();
            for (Iterator it = inputs.getRows("Task_Input"); it.hasNext();) {
                Row row = (Row) it.next();
                Timestamp scheduled = (Timestamp) row.get("SCHEDULE_TIME");
                Timestamp started = (Timestamp) row.get("EXECUTION_START_TIME");
                if (scheduled != null && scheduled.getTime() <= now && (started == null || started.before(scheduled))) {
                    due.add((Long) row.get("INSTANCE_ID"));
                }
            }
            for (Long instanceId : due) {
                try {
                    fire(instanceId);
                } catch (Exception e) {
                    report(e);
                }
            }
        } catch (Exception e) {
            report(e);
        }
    }

    /** Logged once while the same error lasts, e.g. before the schema is there. */
    private void report(Exception e) {
        if (!String.valueOf(e).equals(lastError)) {
            lastError = String.valueOf(e);
            logger.log(Level.WARNING, "Task engine cannot run the scheduled tasks", e);
        }
    }

    /** Runs one firing: a new instance of the template's class, given its Task_Input row. */
    private void fire(Long instanceId) throws Exception {
        Criteria byInstance = new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL); // No I18N
        DataObject input = DataAccess.get("Task_Input", byInstance); // No I18N
        Row row = input.getFirstRow("Task_Input");
        Long scheduleId = (Long) row.get("SCHEDULE_ID");
        Timestamp scheduled = (Timestamp) row.get("SCHEDULE_TIME");
        // Read first: a schedule whose period cannot be read does not run.
        Row periodic = periodic(scheduleId);
        long period = periodic == null ? 0 : Math.max(1, periodMillis(periodic));
        UpdateQuery claim = new UpdateQueryImpl("Task_Input"); // No I18N
        claim.setUpdateColumn("EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis())); // No I18N
        claim.setCriteria(byInstance.and(new Criteria(Column.getColumn("Task_Input", "EXECUTION_START_TIME"), row.get("EXECUTION_START_TIME"), QueryConstants.EQUAL))); // No I18N
        if (DataAccess.update(claim) == 0) {
            return;
        }

        Long taskId = (Long) DataAccess.get("Scheduled_Task", scheduleCriteria("Scheduled_Task", scheduleId)).getFirstValue("Scheduled_Task", "TASK_ID"); // No I18N
        String className = taskId == null ? null : (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "CLASS_NAME"); // No I18N
        if (className == null) {
            logger.log(Level.SEVERE, "No task class bound to schedule {0}", scheduleId);
        } else {
            Thread worker = new Thread(() -> {
                try {
                    Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
                    task.executeTask(new TaskContext(DataAccess.get("Task_Input", byInstance))); // No I18N
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Scheduled task " + instanceId + " (" + className + ") failed", t); // No I18N
                }
            }, "TaskEngine-" + instanceId); // No I18N
            worker.setContextClassLoader(Scheduler.class.getClassLoader());
            worker.start();
            worker.join();
        }

        // The row is read again: the task or others may have changed or removed it meanwhile.
        input = DataAccess.get("Task_Input", byInstance); // No I18N
        if (!input.containsTable("Task_Input")) {
            return;
        }
        row = input.getFirstRow("Task_Input");
        long finished = System.currentTimeMillis();
        row.set("EXECUTION_FINISH_TIME", new Timestamp(finished));
        if (period > 0 && scheduled != null) {
            long next = scheduled.getTime() + period;
            while (next <= finished) {
                next += period;
            }
            row.set("SCHEDULE_TIME", new Timestamp(next));
        }
        input.updateRow(row);
        DataAccess.update(input);
    }
}
