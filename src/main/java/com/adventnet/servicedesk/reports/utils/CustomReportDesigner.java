/*
 * Narrows a select query to a set of sites by ANDing a criterion on the SITEID column of one table
 * or alias onto the query's existing criteria. The sites come from the caller or, when none are
 * given, from ServiceDeskUtil's sites for the user.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Report query helpers for users whose access is restricted to some sites.
 */
public class CustomReportDesigner {

    public CustomReportDesigner() {
    }

    /**
     * Limits the query to rows of the given sites (null: the sites the user may see) through
     * tableAlias.SITEID of tableName. Rows without a site stay in when includeNoSite is true or
     * the user has the "Resources not in any site" role. The condition is ANDed to the query's
     * criteria.
     */
    public void addSiteCriteria(SelectQueryImpl sql, Long[] siteIds, Long userId, String tableName, String tableAlias, boolean includeNoSite) throws Exception {
        // Held as Object so that toArray yields the Object[] that the Criteria constructor takes.
        List<Object> sites = new ArrayList<Object>();
        if (siteIds != null) {
            for (Long siteId : siteIds) {
                sites.add(siteId);
            }
        } else {
            // The keys of the user's site map are turned into Longs through their text, so a key
            // whose text is not a number throws NumberFormatException.
            Map userSites = ServiceDeskUtil.getInstance().getUserSites(userId);
            if (userSites != null) {
                for (Object siteId : userSites.keySet()) {
                    sites.add(Long.valueOf(siteId.toString()));
                }
            }
        }
        // The alias takes precedence, so the criterion matches the name the table has in the
        // query.
        Column siteColumn = Column.getColumn(tableAlias != null ? tableAlias : tableName, "SITEID"); //No I18N
        Criteria siteCriteria = new Criteria(siteColumn, sites.toArray(), 8);
        // The role lookup runs only when includeNoSite is false, because || short-circuits.
        if (includeNoSite || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId)) { //No I18N
            siteCriteria = siteCriteria.or(new Criteria(siteColumn, null, 0));
        }
        // ANDing onto the existing criteria keeps the earlier filters; a query with no criteria
        // gets the site criterion alone.
        Criteria existing = sql.getCriteria();
        sql.setCriteria(existing == null ? siteCriteria : existing.and(siteCriteria));
    }
}
