// Stand-in for the maker's persistence framework (com.adventnet.persistence): reads and writes DataObjects over JDBC.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }

    public static void delete(Row row) throws DataAccessException {
        throw new DataAccessException("not yet"); // No I18N
    }
}
