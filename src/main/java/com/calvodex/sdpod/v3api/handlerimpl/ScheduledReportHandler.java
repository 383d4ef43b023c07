/*
 * Stores report schedules as a task row plus three kinds of side rows, all keyed by the task id:
 * report mappings, a site and account mapping, and a task engine schedule with its mapping. add
 * and update first let the default handler write the task row, then call saveDetails to write
 * whichever side groups the record carries, and finally re-read the bean. update deletes only the
 * groups the record names before saveDetails writes them again, so any group left out of the
 * record is kept as it was. toBean puts the stored report ids and the first schedule id back into
 * every bean the handler returns, and delete removes the engine schedules before the task row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report schedules. Besides its ReportScheduleTask row, a schedule keeps its reports
 * ("report_id": [ids], ReportScheduleMapping), its site and account on MSP ("site", "account":
 * {"id"}, ScheduleSiteMapping) and its task engine schedule ("scheduler": {"schedule_name",
 * "start_time" (ms, default now), "time_period" with "unit_of_time" (seconds, minutes, hours or
 * days, default days) to repeat}): a Schedule named "<schedule_name>_<task id>" whose Task_Input
 * runs ScheduledReportTask, mapped to the task in ReportToScheduleAPIMapping.
 */
public class ScheduledReportHandler extends DefaultEntityHandler
{
    /**
     * The task engine template name that every schedule created here runs under.
     */
    private static final String TEMPLATE = "ScheduledReportTemplate";// No I18N

    public ScheduledReportHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected EntityBeanObject add(APIRequest request, JSONObject record) throws Exception
    {
        // An explicit "owner" in the record wins; otherwise the caller becomes the owner.
        if (!record.has("owner")) {// No I18N
            record.put("owner", request.userId);// No I18N
        }
        record.put("helpdesk", MDHThreadLocal.getHelpdesk());// No I18N
        EntityBeanObject bean = super.add(request, record);
        // The side rows need the new task id, so they can only be written after the default add
        // has stored the task row.
        Long taskId = Long.valueOf(bean.getString("id"));// No I18N
        saveDetails(taskId, record);
        // The bean is read again so toBean can fill in "report_id" and "scheduler" from the rows
        // that were just written.
        return getBean(taskId);
    }

    @Override
    protected EntityBeanObject update(APIRequest request, Long taskId, JSONObject record) throws Exception
    {
        super.update(request, taskId, record);
        // Sending "report_id": [] clears every report mapping, because the old rows are deleted
        // and no new row is added.
        if (record.has("report_id")) {// No I18N
            DataAccess.delete(taskCriteria("ReportScheduleMapping", taskId));// No I18N
        }
        if (record.has("site") || record.has("account")) {// No I18N
            DataAccess.delete(taskCriteria("ScheduleSiteMapping", taskId));// No I18N
        }
        if (record.has("scheduler")) {// No I18N
            // A changed scheduler replaces the old one: the old engine schedules are removed
            // before saveDetails creates a new one.
            deleteSchedules(taskId);
        }
        saveDetails(taskId, record);
        return getBean(taskId);
    }

    @Override
    protected void delete(APIRequest request, Long taskId) throws Exception
    {
        // The schedules are found through the task's mapping rows, so they must be removed before
        // the task itself goes.
        deleteSchedules(taskId);
        super.delete(request, taskId);
    }

    @Override
    protected EntityBeanObject toBean(Row row) throws Exception
    {
        EntityBeanObject bean = super.toBean(row);
        Long taskId = row.getLong("TASKID");// No I18N
        bean.put("report_id", new JSONArray(getValues("ReportScheduleMapping", taskId, "REPORTID")));// No I18N
        List<Object> schedules = getValues("ReportToScheduleAPIMapping", taskId, "SCHEDULE_ID");// No I18N
        // Only the first mapped schedule is shown, with its id as a string; a task with no
        // schedule gets JSON null.
        bean.put("scheduler", schedules.isEmpty() ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(schedules.get(0))));// No I18N
        return bean;
    }

    private void saveDetails(Long taskId, JSONObject record) throws Exception
    {
        // All the report rows and the site row are collected in one DataObject and stored in a
        // single add.
        DataObject details = DataAccess.constructDataObject();
        JSONArray reportIds = record.optJSONArray("report_id");// No I18N
        for (int i = 0; reportIds != null && i < reportIds.length(); i++) {
            Row mapping = new Row("ReportScheduleMapping");// No I18N
            mapping.set("TASKID", taskId);// No I18N
            mapping.set("REPORTID", reportIds.get(i));// No I18N
            details.addRow(mapping);
        }
        Object siteId = getId(record.opt("site"));// No I18N
        Object accountId = getId(record.opt("account"));// No I18N
        // One site row holds both ids, so a record that gives only a site stores a null account,
        // and the other way round.
        if (siteId != null || accountId != null) {
            Row site = new Row("ScheduleSiteMapping");// No I18N
            site.set("TASKID", taskId);// No I18N
            site.set("SITEID", siteId);// No I18N
            site.set("ACCOUNTID", accountId);// No I18N
            details.addRow(site);
        }
        // The add is skipped when the record has neither reports nor a site or account.
        if (!details.isEmpty()) {
            DataAccess.add(details);
        }
        JSONObject scheduler = record.optJSONObject("scheduler");// No I18N
        if (scheduler != null) {
            schedule(taskId, scheduler);
        }
    }

    private static Object getId(Object reference)
    {
        // Accepts {"id": 5}, a bare 5, or null/JSON null (which gives null); a JSONObject that has
        // no "id" also gives null.
        return reference instanceof JSONObject ? ((JSONObject) reference).opt("id") : (reference == null || reference == JSONObject.NULL) ? null : reference;// No I18N
    }

    private void schedule(Long taskId, JSONObject scheduler) throws Exception
    {
        Scheduler engine = ResourcesUtil.getInstance().getTaskEngine();
        // With "schedule_name": "weekly" and task 42 the name is "weekly_42"; without it, the
        // entity's name is used in place of "weekly".
        String scheduleName = scheduler.optString("schedule_name", entity.getName()) + "_" + taskId;// No I18N
        DataObject scheduleDO = DataAccess.constructDataObject();
        Row schedule = new Row("Schedule");// No I18N
        schedule.set("SCHEDULE_NAME", scheduleName);// No I18N
        scheduleDO.addRow(schedule);
        // The schedule only repeats when "time_period" is given; getLong throws if the value is
        // not a number.
        if (scheduler.has("time_period")) {// No I18N
            Row periodic = new Row("Periodic");// No I18N
            periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));// No I18N
            periodic.set("TIME_PERIOD", scheduler.getLong("time_period"));// No I18N
            periodic.set("UNIT_OF_TIME", scheduler.optString("unit_of_time", "days"));// No I18N
            scheduleDO.addRow(periodic);
        }
        // The engine's id for the schedule is what both the mapping row and the Task_Input row
        // point to.
        Long scheduleId = engine.createSchedule(scheduleDO);
        DataObject mappingDO = DataAccess.constructDataObject();
        Row mapping = new Row("ReportToScheduleAPIMapping");// No I18N
        mapping.set("SCHEDULE_ID", scheduleId);// No I18N
        mapping.set("TASKID", taskId);// No I18N
        mappingDO.addRow(mapping);
        DataAccess.add(mappingDO);
        DataObject taskInputDO = DataAccess.constructDataObject();
        Row taskInput = new Row("Task_Input");// No I18N
        taskInput.set("SCHEDULE_ID", scheduleId);// No I18N
        // "start_time" is in milliseconds; when it is missing, the first run is due at once.
        taskInput.set("SCHEDULE_TIME", new Timestamp(scheduler.optLong("start_time", System.currentTimeMillis())));// No I18N
        taskInputDO.addRow(taskInput);
        engine.scheduleTask(scheduleName, TEMPLATE, taskInputDO, 2, 500, -1);
    }

    /**
     * Removes the task's engine schedules; their Task_Input, Periodic and mapping rows go with them.
     */
    private void deleteSchedules(Long taskId) throws Exception
    {
        List<Object> scheduleIds = getValues("ReportToScheduleAPIMapping", taskId, "SCHEDULE_ID");// No I18N
        if (!scheduleIds.isEmpty()) {
            // One delete covers every schedule mapped to the task; with no mapping, nothing is
            // deleted.
            DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIds.toArray(), QueryConstants.IN));// No I18N
        }
    }

    private static Criteria taskCriteria(String table, Long taskId)
    {
        // Matches the rows of the given table whose TASKID equals the task id.
        return new Criteria(Column.getColumn(table, "TASKID"), taskId, QueryConstants.EQUAL);// No I18N
    }

    /**
     * Returns the given column from every row of the table that belongs to the task, or an empty
     * list when there is none.
     */
    private static List<Object> getValues(String table, Long taskId, String column) throws Exception
    {
        List<Object> values = new ArrayList<>();
        Iterator rows = DataAccess.get(table, taskCriteria(table, taskId)).getRows(table);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }
}
