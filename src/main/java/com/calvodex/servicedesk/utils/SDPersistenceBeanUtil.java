/*
 * Exposes a DataAccessUtil subclass whose reads, updates and deletes each run inside
 * DataAccess.forAllHelpdesks, so they reach the rows of every helpdesk. Any method it does not
 * override keeps DataAccessUtil's behaviour unchanged.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The persistence services by their reach.
 */
public class SDPersistenceBeanUtil {

    /** Reads and writes the rows of every helpdesk, with the cache told of each write. */
    public static final DataAccessUtil ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = new DataAccessUtil() {
        public DataObject get(SelectQuery query) throws DataAccessException {
            // super inside the lambda still means DataAccessUtil, so the wrapped call reaches the
            // parent's get and not this override, which would otherwise recurse.
            return DataAccess.forAllHelpdesks(() -> super.get(query));
        }

        public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
            return DataAccess.forAllHelpdesks(() -> super.get(tableName, criteria));
        }

        public int update(UpdateQuery query) throws DataAccessException {
            return DataAccess.forAllHelpdesks(() -> super.update(query));
        }

        public int delete(Criteria criteria) throws DataAccessException {
            return DataAccess.forAllHelpdesks(() -> super.delete(criteria));
        }

        public int delete(DeleteQuery query) throws DataAccessException {
            return DataAccess.forAllHelpdesks(() -> super.delete(query));
        }
    };
}
