/*
 * Tests ServiceDeskUtil's static scheduling helpers and the backup schedule update against the
 * task engine's tables. The first test builds its own uniquely named schedule with a one-day
 * Periodic row, lets the helper create the Task_Input, then suspends it and checks that the
 * critical variant re-enables it rather than adding a second. The second test seeds the shared
 * BackupSchedule, its template (run by a no-op task), its Periodic row and GlobalConfig settings,
 * then checks the status update and the period update. Cleanup drops the test schedule and sets
 * the backup's Task_Input back to ADMIN_STATUS 4, the value these tests treat as suspended.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks scheduled in the task engine (Schedule, Task_Input, ADMIN_STATUS) and the backup schedule. */
class ServiceDeskUtilScheduleTest {

    /**
     * Unique per run, so the cleanup deletes only this run's schedule.
     */
    static final String NAME = "sdub-schedule-" + System.nanoTime();

    /** The backup itself is not part of the project: its template runs this. */
    public static class BackupProbe implements Task {
        /**
         * Empty, so if the engine fires the backup template during the test nothing runs; its
         * class name is stored as the template's CLASS_NAME below.
         */
        public void executeTask(TaskContext context) {
        }

        public void stopTask() {
        }
    }

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
    }

    @AfterAll
    static void clean() throws Exception {
        sql("DELETE FROM Schedule WHERE SCHEDULE_NAME = ?", NAME);
        // The backup task must not fire in a running server: suspended again.
        sql("UPDATE Task_Input SET ADMIN_STATUS = 4 WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'BackupSchedule')");
    }

    @Test
    void taskInputIsScheduledOnceThenReenabled() throws Exception {
        Long schedule = (Long) value("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?) RETURNING SCHEDULE_ID", NAME);
        // A one-day period; the due-time check below depends on it.
        sql("INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES (?, 1, 'days')", schedule);
        // No task yet: one is scheduled with the template, enabled, due a period from now.
        DataObject created = ServiceDeskUtil.enableTaskInputForSchedule(NAME, "ScheduledReportTemplate");
        Long instance = (Long) created.getFirstValue("Task_Input", "INSTANCE_ID");
        // 3 is the status the test later expects after re-enabling, i.e. enabled.
        assertEquals(3, value("SELECT ADMIN_STATUS FROM Task_Input WHERE INSTANCE_ID = ? AND SCHEDULE_ID = ?", instance, schedule));
        assertEquals("ScheduledReportTemplate", value("SELECT t.TASK_NAME FROM Scheduled_Task s JOIN TaskEngine_Task t ON t.TASK_ID = s.TASK_ID WHERE s.SCHEDULE_ID = ?", schedule));
        long due = ((Timestamp) value("SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = ?", instance)).getTime() - System.currentTimeMillis();
        // The task is due one period after creation; reading a moment later gives just under
        // 86,400,000 ms, and the lower bound allows an hour of slack.
        assertTrue(due > 23 * 3600000L && due <= 24 * 3600000L, "due in " + due);
        // Suspended: enabled again, no second task.
        sql("UPDATE Task_Input SET ADMIN_STATUS = 4 WHERE INSTANCE_ID = ?", instance);
        // null means an existing Task_Input was re-enabled, not created; the count of 1 confirms
        // there is no duplicate.
        assertNull(ServiceDeskUtil.enableCriticalTaskInputForSchedule(NAME, "ScheduledReportTemplate"));
        assertEquals(3, value("SELECT ADMIN_STATUS FROM Task_Input WHERE INSTANCE_ID = ?", instance));
        assertEquals(1L, value("SELECT COUNT(*) FROM Task_Input WHERE SCHEDULE_ID = ?", schedule));
        // A schedule that does not exist, a template that does not exist.
        assertThrows(Exception.class, () -> ServiceDeskUtil.enableTaskInputForSchedule(NAME + "-none", "ScheduledReportTemplate"));
        // The schedule exists, but the template name does not.
        assertThrows(Exception.class, () -> ServiceDeskUtil.scheduleTask(NAME, "NoSuchTemplate"));
    }

    @Test
    void backupScheduleIsRescheduledAndEnabled() throws Exception {
        // ON CONFLICT keeps an existing template, so a real backup class may stay in place.
        sql("INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScheduledBackupTemplate', ?) ON CONFLICT (TASK_NAME) DO NOTHING", BackupProbe.class.getName());
        sql("INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('BackupSchedule') ON CONFLICT (SCHEDULE_NAME) DO NOTHING");
        Long schedule = (Long) value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'BackupSchedule'");
        // For an existing row only EXECUTE_IMMEDIATELY is reset to FALSE, so the later TRUE
        // assertion shows the update set it.
        sql("INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES (?, 24, 'hours') ON CONFLICT (SCHEDULE_ID) DO UPDATE SET EXECUTE_IMMEDIATELY = FALSE", schedule);
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.updateGlobalConfigValue("STATUS", "BACKUPSCHEDULE", "disabled");
        config.updateGlobalConfigValue("DATABASE", "BACKUPSCHEDULE", "false");
        config.updateGlobalConfigValue("CLEANUP", "BACKUPSCHEDULE", "1");
        // DAILYPGBACKUP is 2, the two-day interval; the update is expected to leave CLEANUP at the
        // same "2".
        config.updateGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE", "2");
        // The backup's task (made when there is none) suspended and due later than its two-day interval.
        Timestamp late = new Timestamp(System.currentTimeMillis() + 5 * 86400000L);
        sql("UPDATE Task_Input SET ADMIN_STATUS = 4, SCHEDULE_TIME = ? WHERE SCHEDULE_ID = ?", late, schedule);
        Long old = (Long) value("SELECT MIN(INSTANCE_ID) FROM Task_Input WHERE SCHEDULE_ID = ?", schedule);
        // With no existing task, one is inserted in the same suspended, late state.
        if (old == null) {
            old = (Long) value("INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS, SCHEDULE_TIME) VALUES (?, 4, ?) RETURNING INSTANCE_ID", schedule, late);
        }

        ServiceDeskUtil.getInstance().updateBackupScheduleStatus();
        assertEquals("true", config.getGlobalConfigValue("DATABASE", "BACKUPSCHEDULE"));
        assertEquals("2", config.getGlobalConfigValue("CLEANUP", "BACKUPSCHEDULE"));
        assertEquals("enabled", config.getGlobalConfigValue("STATUS", "BACKUPSCHEDULE"));
        // Rescheduled now: the old task replaced by an enabled one, run at once.
        assertEquals(0L, value("SELECT COUNT(*) FROM Task_Input WHERE INSTANCE_ID = ?", old));
        assertEquals(1L, value("SELECT COUNT(*) FROM Task_Input WHERE SCHEDULE_ID = ? AND ADMIN_STATUS = 3", schedule));
        assertEquals(Boolean.TRUE, value("SELECT EXECUTE_IMMEDIATELY FROM Periodic WHERE SCHEDULE_ID = ?", schedule));

        // The period follows the daily backup setting, in hours.
        config.updateGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE", "3");
        ServiceDeskUtil.getInstance().updateBackupPeriodicTime();
        // 3 days become 3 × 24 = 72 hours.
        assertEquals(72L, value("SELECT TIME_PERIOD FROM Periodic WHERE SCHEDULE_ID = ?", schedule));
    }
}
