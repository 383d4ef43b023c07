// Stand-in for the maker's query builder (com.calvodex.framework.sqlbuilder): runs a built query into a DataObject.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DOManager {

    /** The rows of the entity's tables, under their aliases. */
    public DataObject getDataObject(QueryGenerator query) throws Exception {
        return DataAccess.get(query.toSelectQuery());
    }
}
