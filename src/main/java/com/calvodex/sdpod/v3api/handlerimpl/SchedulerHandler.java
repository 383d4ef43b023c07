/*
 * Lets a client suspend or resume every scheduled task of one task engine schedule through the
 * "schedule_action" PUT. The handler checks the input and makes sure the schedule exists. It then
 * sets the admin status of each of the schedule's Task_Input instances and echoes the schedule
 * back with the operation it ran. All other operations go to the default handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Schedules of the task engine. "schedule_action" (PUT) suspends or resumes the scheduled tasks of
 * a schedule: {"schedule_id", "operation": "suspend" | "resume"}.
 */
public class SchedulerHandler extends DefaultEntityHandler
{
    /**
     * The admin statuses passed to the task engine: ENABLED on resume, SUSPENDED on suspend.
     */
    public static final int ENABLED = 3;
    public static final int SUSPENDED = 4;

    public SchedulerHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected EntityOrRelationshipResponse handleConvenienceOperation(APIRequest request) throws Exception
    {
        if (!"schedule_action_put".equals(request.convenienceOperationName)) {// No I18N
            return super.handleConvenienceOperation(request);
        }
        JSONObject input = request.inputData;
        String operation = input.optString("operation");// No I18N
        // optString gives "" when "operation" is missing, which fails the check just like any
        // other word and throws 4001.
        if (!input.has("schedule_id") || !("suspend".equals(operation) || "resume".equals(operation))) {// No I18N
            throw new SDPAPIException(4001);
        }
        // getLong throws when "schedule_id" is not a number, so such input does not reach the
        // lookup.
        Long scheduleId = input.getLong("schedule_id");// No I18N
        EntityBeanObject schedule = getBean(scheduleId);
        if (schedule == null) {
            throw new SDPAPIException(4008);
        }
        // Every task instance queued under the schedule is changed. A schedule with no Task_Input
        // rows changes nothing, but the call still succeeds.
        Iterator rows = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getRows("Task_Input");// No I18N
        while (rows.hasNext()) {
            Long instanceId = ((Row) rows.next()).getLong("INSTANCE_ID");// No I18N
            ResourcesUtil.getInstance().getTaskEngine().setTaskInputAdminStatus(instanceId, "suspend".equals(operation) ? SUSPENDED : ENABLED);// No I18N
        }
        // The bean that is returned is the schedule's own record with "operation" added to it.
        return response(schedule.put("operation", operation));// No I18N
    }
}
