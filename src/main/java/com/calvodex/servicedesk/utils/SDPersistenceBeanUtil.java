package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The persistence services by their reach.
 */
public class SDPersistenceBeanUtil {

    /** Reads and writes the rows of every helpdesk, with the cache told of each write. */
    public static final DataAccessUtil ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = DataAccessUtil.getInstance();
}
