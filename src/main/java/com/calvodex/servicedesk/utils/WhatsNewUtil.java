package com.calvodex.servicedesk.utils;

import java.util.Map;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;

/**
 * The "what's new" tour shown to technicians once per build: a technician who has not seen the
 * latest build's tour (personalization whats_new/version) is shown it.
 */
public class WhatsNewUtil {

    private static WhatsNewUtil instance = null;

    public static synchronized WhatsNewUtil getInstance() {
        if (instance == null) {
            instance = new WhatsNewUtil();
        }
        return instance;
    }

    /** The version the latest tour describes: the build number. */
    public static String getWhatsNewLatestVersion() {
        return SDDataManager.getInstance().getBuildNumber();
    }

    public boolean isWhatsNewTourRequired(Long userId) throws DataAccessException {
        String seen = PersonalizationUtil.getInstance().getUserPersonalization(userId, "whats_new", "version"); // No I18N
        return !String.valueOf(getWhatsNewLatestVersion()).equals(seen);
    }

    /** The tours of the latest version (GlobalConfig WhatsNew/TOURS, comma separated). */
    public JSONArray getToursToDisplay() throws DataAccessException {
        JSONArray tours = new JSONArray();
        String configured = GlobalConfigUtil.getInstance().getGlobalConfigValue("TOURS", "WhatsNew"); // No I18N
        if (configured != null) {
            for (String tour : configured.split(",")) {
                if (tour.trim().length() > 0) {
                    tours.put(tour.trim());
                }
            }
        }
        return tours;
    }

    /**
     * True when the user is a technician of one of the portals (helpdesk id to name); with a role
     * given, the user must also hold it.
     */
    public Boolean checkForUserRolesinESM(String role, Long userId, String module, Map portals, boolean technicianOnly) throws Exception {
        if (userId == null || portals == null || portals.isEmpty()) {
            return Boolean.FALSE;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers")); // No I18N
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID")); // No I18N
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "ID")); // No I18N
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, technicianOnly ? 2 : 1)); // No I18N
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0) // No I18N
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), portals.keySet().toArray(), 8))); // No I18N
        boolean member = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get(query).containsTable("PortalUsers"); // No I18N
        if (member && role != null && role.length() > 0) {
            member = com.calvodex.mdh.MDHUsers.getInstance().getRolesForUser(userId).contains(role);
        }
        return member;
    }
}
