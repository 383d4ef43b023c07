// Stand-in for the maker's task engine (com.adventnet.taskengine): the work a schedule runs; a new instance per firing.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws Exception;

    void stopTask() throws Exception;
}
