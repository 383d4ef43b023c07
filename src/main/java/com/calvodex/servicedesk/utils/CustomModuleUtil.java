/*
 * Reads the SDModules table through DataAccessUtil to answer module questions: whether custom
 * modules are available, a module's id by API name, every descendant of a module, the custom
 * modules shown as web tabs, and which report modules cover an additional field's table. Every
 * method is static and keeps no state, so each call queries the database afresh and sees the
 * latest rows.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHLicense;

/**
 * The modules (entities) of the product and the custom modules administrators add, from SDModules
 * (MODULEID, API_NAME, API_PLURAL_NAME, DISPLAY_PLURAL_NAME, PARENT_MODULEID, ICON, IS_CUSTOM,
 * SHOW_IN_WEBTAB). A module's id is the CATEGORY_ID of its additional fields.
 */
public class CustomModuleUtil {

    /** Custom modules come with the Enterprise edition, or with a licence for them. */
    public static boolean isCustomModuleEnabled() {
        MDHLicense license = MDHLicense.getInstance();
        // Either condition is enough; the edition test is a substring match, so any licence type
        // whose text contains "Enterprise" passes without the separate module licence.
        return license.getLicenseType().contains("Enterprise") || license.isModuleLicensed("Custom_Modules"); // No I18N
    }

    /** The module's id, by its API name; null if there is no such module. */
    public static Long getEntityID(String apiName) throws DataAccessException {
        return (Long) DataAccessUtil.getInstance().get("SDModules", new Criteria(Column.getColumn("SDModules", "API_NAME"), apiName, 0)) // No I18N
                .getFirstValue("SDModules", "MODULEID"); // No I18N
    }

    /** The ids of the modules below the module, at any depth. */
    public static ArrayList<Long> getChildModules(Long moduleId) throws DataAccessException {
        // Breadth-first walk: each pass fetches, in one query, every row whose PARENT_MODULEID is
        // among the current level's ids, and the ids found become the next level.
        ArrayList<Long> children = new ArrayList<>();
        List<Long> parents = new ArrayList<>();
        parents.add(moduleId);
        // The loop ends when a pass finds no new id. Example: 1 has children 2 and 3, and 2 has
        // child 4; pass one gives [2, 3], pass two gives [4], pass three finds nothing, and the
        // result is [2, 3, 4].
        while (!parents.isEmpty()) {
            DataObject childDO = DataAccessUtil.getInstance().get("SDModules", new Criteria(Column.getColumn("SDModules", "PARENT_MODULEID"), parents.toArray(), 8)); // No I18N
            parents = new ArrayList<>();
            for (Iterator it = childDO.getRows("SDModules"); it.hasNext();) { // No I18N
                Long child = (Long) ((Row) it.next()).get("MODULEID"); // No I18N
                // Ids already collected are neither added again nor queried again, so parent links
                // that form a cycle cannot make the walk run forever.
                if (!children.contains(child)) {
                    children.add(child);
                    parents.add(child);
                }
            }
        }
        return children;
    }

    /** The custom modules shown as tabs of the web client. */
    public static List<SDModuleDetail> getWebTabCustomModules() throws DataAccessException {
        // Both flags must be true, so a custom module hidden from the web tabs is left out, and so
        // is a built-in module that is shown there.
        Criteria criteria = new Criteria(Column.getColumn("SDModules", "IS_CUSTOM"), Boolean.TRUE, 0) // No I18N
                .and(new Criteria(Column.getColumn("SDModules", "SHOW_IN_WEBTAB"), Boolean.TRUE, 0)); // No I18N
        List<SDModuleDetail> modules = new ArrayList<>();
        for (Iterator it = DataAccessUtil.getInstance().get("SDModules", criteria).getRows("SDModules"); it.hasNext();) { // No I18N
            Row row = (Row) it.next();
            // Each detail carries only the plural API name, the plural display name and the icon,
            // in the order the rows come back.
            modules.add(new SDModuleDetail((String) row.get("API_PLURAL_NAME"), // No I18N
                    (String) row.get("DISPLAY_PLURAL_NAME"), (String) row.get("ICON"))); // No I18N
        }
        return modules;
    }

    /** The report modules (ReportSubModules.MODULE_ID) whose tables hold the additional field. */
    public static ArrayList<Long> getReportModulesForField(Long columnAliasId) throws DataAccessException {
        // The field's table name comes from its ColumnAliases row; an unknown alias id gives null
        // here and then an empty list.
        Object tableName = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0)) // No I18N
                .getFirstValue("ColumnAliases", "TABLENAME"); // No I18N
        // A LinkedHashSet drops a MODULE_ID that appears on several sub-module rows while keeping
        // the order in which ids were first seen.
        Set<Long> moduleIds = new LinkedHashSet<>();
        if (tableName != null) {
            DataObject subModules = DataAccessUtil.getInstance().get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0, false)); // No I18N
            for (Iterator it = subModules.getRows("ReportSubModules"); it.hasNext();) { // No I18N
                // MODULE_ID is read through Number, so any integer column type is converted to
                // long.
                moduleIds.add(((Number) ((Row) it.next()).get("MODULE_ID")).longValue()); // No I18N
            }
        }
        return new ArrayList<>(moduleIds);
    }
}
