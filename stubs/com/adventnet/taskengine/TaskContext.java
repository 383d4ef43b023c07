// Stand-in for the maker's task engine (com.adventnet.taskengine): what a firing hands its task.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {

    private final DataObject taskInputDO;

    public TaskContext(DataObject taskInputDO) {
        this.taskInputDO = taskInputDO;
    }

    /** The Task_Input row of this firing (SCHEDULE_ID, INSTANCE_ID, ...). */
    public DataObject getTaskInputDO() {
        return taskInputDO;
    }
}
