-- Seed rows the code expects to exist. Idempotent: loaded at every start after schema.sql.

-- Task engine template of the report schedules.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScheduledReportTemplate', 'com.adventnet.servicedesk.report.task.ScheduledReportTask') ON CONFLICT (TASK_NAME) DO NOTHING;
