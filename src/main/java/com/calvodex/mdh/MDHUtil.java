/*
 * Finds a helpdesk's administrators by joining users to logins, accounts, given roles and role
 * names. Users are kept when their role name is SDAdmin and they match MDHSettings' user criteria
 * for that helpdesk. The no-argument form takes the helpdesk from the thread. The result is an
 * insertion-ordered map from user id to first name.
 */
package com.calvodex.mdh;

import java.util.Iterator;
import java.util.LinkedHashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Helpdesk-wide lookups.
 */
public class MDHUtil {

    /** The role that administers a helpdesk. */
    public static final String SDADMIN_ROLE = "SDAdmin"; // No I18N

    /**
     * Created lazily by the synchronized getInstance, so only one instance is ever built.
     */
    private static MDHUtil instance = null;

    public static synchronized MDHUtil getInstance() {
        if (instance == null) {
            instance = new MDHUtil();
        }
        return instance;
    }

    /** The administrators of the current helpdesk: user id to name. */
    public LinkedHashMap getSDAdminList() throws Exception {
        // The thread's helpdesk may be null; it is handed to getUserCriteria unchanged.
        return getSDAdminList(MDHThreadLocal.getHelpdesk());
    }

    /**
     * The administrators (users whose account holds the SDAdmin role) of the helpdesk: user id to
     * name, by name.
     */
    public LinkedHashMap getSDAdminList(Long helpdeskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser")); // No I18N
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID")); // No I18N
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME")); // No I18N
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2)); // No I18N
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2)); // No I18N
        query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2)); // No I18N
        // Only roles given directly through SDAuthorizedRole are joined. A user who reaches
        // SDAdmin only through AaaImpliedRole does not match, unlike the expansion in
        // MDHUsers.getRolesForAccounts.
        query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2)); // No I18N
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), SDADMIN_ROLE, 0) // No I18N
                .and(MDHSettings.getInstance().getUserCriteria("AaaUser", helpdeskId))); // No I18N
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true)); // No I18N
        DataObject admins = DataAccessUtil.getInstance().get(query);
        // A LinkedHashMap keeps the query's FIRST_NAME sort order when the map is iterated.
        LinkedHashMap adminList = new LinkedHashMap();
        for (Iterator it = admins.getRows("AaaUser"); it.hasNext();) { // No I18N
            Row row = (Row) it.next();
            // A user holding SDAdmin through several accounts yields several rows. Repeated puts
            // keep one entry per user, at the position of its first row.
            adminList.put(row.get("USER_ID"), row.get("FIRST_NAME")); // No I18N
        }
        return adminList;
    }
}
