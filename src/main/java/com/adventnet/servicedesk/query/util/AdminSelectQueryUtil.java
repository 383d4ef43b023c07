/*
 * Builds, without running it, the select query for the department list over DepartmentDefinition
 * joined to SDOrganization; a lazily created shared instance hands it out.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Select queries of the admin lists.
 */
public class AdminSelectQueryUtil {

    private static AdminSelectQueryUtil adminSelectQueryUtil = null;

    public static synchronized AdminSelectQueryUtil getInstance() {
        if (adminSelectQueryUtil == null) {
            adminSelectQueryUtil = new AdminSelectQueryUtil();
        }
        return adminSelectQueryUtil;
    }

    /** Departments matching the criteria, each with the organisation of its site when it has one. */
    public SelectQuery getDepartmentSiteSelectQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition")); // No I18N
        // The left join on DepartmentDefinition.SITEID = SDOrganization.ORG_ID keeps departments
        // with no matching organisation row, which then have no SDOrganization values.
        query.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN)); // No I18N
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*")); // No I18N
        query.addSelectColumn(Column.getColumn("SDOrganization", "*")); // No I18N
        // The caller's criteria can test columns of either table, since both are part of the
        // query.
        query.setCriteria(criteria);
        return query;
    }
}
