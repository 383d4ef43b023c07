/*
 * Writes one SystemLog row per call, built in a DataObject from ResourcesUtil and saved through
 * ResourcesUtil.add; the shared instance holds no state.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The system log: one SystemLog row per logged event.
 */
public class ErrorLogUtil {

    private static ErrorLogUtil errorLogUtil = null;

    public static synchronized ErrorLogUtil getInstance() {
        if (errorLogUtil == null) {
            errorLogUtil = new ErrorLogUtil();
        }
        return errorLogUtil;
    }

    public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action, Long userId) throws Exception {
        DataObject logDO = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SystemLog"); // No I18N
        row.set("MODULE", module); // No I18N
        row.set("SUBMODULE", submodule); // No I18N
        row.set("MESSAGE", message); // No I18N
        row.set("CAUSE", cause); // No I18N
        row.set("TYPE", type); // No I18N
        row.set("ACTION", action); // No I18N
        row.set("USERID", userId); // No I18N
        // LOGTIME is the wall-clock time of this call in epoch milliseconds, not the time of the
        // event being logged; if the save fails, the exception reaches the caller and no row is
        // written.
        row.set("LOGTIME", System.currentTimeMillis()); // No I18N
        logDO.addRow(row);
        ResourcesUtil.getInstance().add(logDO);
    }
}
