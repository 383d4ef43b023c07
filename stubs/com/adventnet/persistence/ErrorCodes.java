// Stand-in for the maker's persistence framework (com.adventnet.persistence): error codes read from a table (ERRORCODE, ERRORSTRING, ERRORMESSAGE).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ErrorCodes {

    private static final Map<String, Map<Integer, AdventNetErrorCode>> MAPS = new HashMap<>();

    /** One error code: its number, its name (e.g. ER_NO_DATA_EXISTS) and its message (also a resource key). */
    public static class AdventNetErrorCode implements java.io.Serializable {
        private final int errorCode;
        private final String errorString;
        private final String errorMessage;

        public AdventNetErrorCode(int errorCode, String errorString, String errorMessage) {
            this.errorCode = errorCode;
            this.errorString = errorString;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorString() {
            return errorString;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /** The codes of the named table, keyed by their number. */
    public static synchronized Map getErrorCodeMap(String tableName) throws DataAccessException {
        Map<Integer, AdventNetErrorCode> map = MAPS.get(tableName);
        if (map == null) {
            map = new HashMap<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            Iterator it = DataAccess.get(sq).getRows(tableName);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Integer code = (Integer) row.get("ERRORCODE");
                map.put(code, new AdventNetErrorCode(code, (String) row.get("ERRORSTRING"), (String) row.get("ERRORMESSAGE")));
            }
            MAPS.put(tableName, map);
        }
        return map;
    }

    /** The code of that name, or null. */
    public static AdventNetErrorCode getAdventNetErrorCode(String errorString) throws DataAccessException {
        for (Object aec : getErrorCodeMap("AdventNetErrorCode").values()) { // No I18N
            if (((AdventNetErrorCode) aec).getErrorString().equals(errorString)) {
                return (AdventNetErrorCode) aec;
            }
        }
        return null;
    }
}
