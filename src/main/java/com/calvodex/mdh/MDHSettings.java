/*
 * Reads the helpdesk tables once into a DataObject kept in the common cache, and answers helpdesk
 * questions (count, names, status, short name, membership) from that copy. The current helpdesk
 * comes from MDHThreadLocal, with a negative id folded to its positive helpdesk by Math.abs. That
 * id drives the per-helpdesk table names and the criteria added to user queries and select
 * queries. Scoping applies only when more than one HelpDeskDetails row exists; the
 * getAllHelpdeskData and update methods go around it through the all-portal persistence bean.
 */
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

/**
 * The helpdesks (portals) of the installation, HelpDeskDetails (ID, NAME, SHORTNAME, STATUSID)
 * with HelpDeskStatusDefinition (ID, INTERNAL_NAME) and HelpDeskAdditionalInfo, and the scoping of
 * queries to the current helpdesk. With a single helpdesk nothing needs scoping.
 */
public class MDHSettings {

    private static final String HELPDESK_DO_CACHE = "HELPDESK_DETAILS_DO"; // No I18N

    /** The helpdesk every installation starts with. */
    private static final Long DEFAULT_HELPDESK_ID = 1L;

    private static MDHSettings instance = null;

    public static synchronized MDHSettings getInstance() {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    public Long getDefaultHelpdeskId() {
        return DEFAULT_HELPDESK_ID;
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        // Null counts as the default, and a negative id is that helpdesk's directory, so both -1
        // and 1 answer true while -3 answers false.
        return helpdeskId == null || DEFAULT_HELPDESK_ID.equals(Math.abs(helpdeskId));
    }

    /** The current helpdesk's id (the directory of a helpdesk counts as the helpdesk). */
    private Long getCurrentHelpdeskId() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // For example, -3 gives 3; a thread that never set a helpdesk already reads 1 from
        // MDHThreadLocal, and a null helpdesk becomes 1 here.
        return helpdeskId == null ? DEFAULT_HELPDESK_ID : Math.abs(helpdeskId);
    }

    /** The helpdesks with their status and additional settings, kept in the cache until those tables change. */
    public DataObject getHelpDeskDetailsDOCache() throws DataAccessException {
        List tables = new ArrayList();
        tables.add("HelpDeskDetails"); // No I18N
        tables.add("HelpDeskStatusDefinition"); // No I18N
        tables.add("HelpDeskAdditionalInfo"); // No I18N
        SDPCacheRepositoryImpl cache = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        DataObject helpdeskDO = (DataObject) cache.getFromCommonCache(HELPDESK_DO_CACHE, tables, true);
        if (helpdeskDO == null) {
            helpdeskDO = DataAccessUtil.getInstance().get("HelpDeskDetails", (Criteria) null); // No I18N
            // Merging the status table and the additional info into one DataObject lets
            // getHelpdeskStatus resolve STATUSID without a second query.
            helpdeskDO.merge(DataAccessUtil.getInstance().get("HelpDeskStatusDefinition", (Criteria) null)); // No I18N
            helpdeskDO.merge(getAllHelpdeskData("HelpDeskAdditionalInfo", null)); // No I18N
            cache.addToCommonCache(HELPDESK_DO_CACHE, helpdeskDO, tables);
            // Only the freshly built object is cloned here, so changes made by the first caller
            // cannot reach the cached copy.
            helpdeskDO = (DataObject) helpdeskDO.clone();
        }
        return helpdeskDO;
    }

    private Row getHelpdeskRow(Long helpdeskId) throws DataAccessException {
        // Looks the row up by ID in the cached object rather than querying the database; null when
        // no helpdesk has that id.
        return getHelpDeskDetailsDOCache().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0)); // No I18N
    }

    /** True when the installation has more than one helpdesk. */
    public boolean isMDHSetup() {
        try {
            // A failed read answers false, so an error makes the installation behave as
            // single-helpdesk and skip all scoping.
            return getHelpDeskDetailsDOCache().size("HelpDeskDetails") > 1; // No I18N
        } catch (DataAccessException e) {
            return false;
        }
    }

    /** Helpdesk id to name. */
    public LinkedHashMap<Long, String> getHelpdeskDetails() {
        LinkedHashMap<Long, String> helpdesks = new LinkedHashMap<>();
        try {
            for (Iterator it = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails"); it.hasNext();) { // No I18N
                Row row = (Row) it.next();
                helpdesks.put((Long) row.get("ID"), (String) row.get("NAME")); // No I18N
            }
        } catch (DataAccessException e) {
            // Unlike in isMDHSetup, a read error here is rethrown unchecked, so callers such as
            // getAccessiblePortals see the failure.
            throw new IllegalStateException("Cannot read the helpdesks", e); // No I18N
        }
        return helpdesks;
    }

    public String getHelpdeskName(Long helpdeskId) throws DataAccessException {
        Row row = getHelpdeskRow(helpdeskId);
        return row == null ? null : (String) row.get("NAME"); // No I18N
    }

    /** The INTERNAL_NAME of the helpdesk's status (Active, Retired, ...), null if unknown. */
    private String getHelpdeskStatus(Long helpdeskId) throws DataAccessException {
        Row row = getHelpdeskRow(helpdeskId);
        if (row == null) {
            return null;
        }
        // The helpdesk row's STATUSID is matched against HelpDeskStatusDefinition ID in the same
        // cached object; the result is null when either row is missing.
        Row status = getHelpDeskDetailsDOCache().getRow("HelpDeskStatusDefinition", // No I18N
                new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), row.get("STATUSID"), 0)); // No I18N
        return status == null ? null : (String) status.get("INTERNAL_NAME"); // No I18N
    }

    /** The status of the current helpdesk. */
    public String getHelpdeskStatus() throws DataAccessException {
        return getHelpdeskStatus(getCurrentHelpdeskId());
    }

    public boolean isRetiredHelpdesk(Long helpdeskId) throws DataAccessException {
        // Math.abs makes a directory share its helpdesk's status, so -4 is checked as helpdesk 4.
        // Null is never retired.
        return helpdeskId != null && "Retired".equals(getHelpdeskStatus(Math.abs(helpdeskId))); // No I18N
    }

    /** The short name of the current helpdesk (it, facility, ...). */
    public String getPortalShortNameForHelpdesk() throws DataAccessException {
        Row row = getHelpdeskRow(getCurrentHelpdeskId());
        return row == null ? null : (String) row.get("SHORTNAME"); // No I18N
    }

    /** The IT helpdesk is the default one. */
    public boolean isITHelpdesk() {
        return isDefaultHelpdesk(MDHThreadLocal.getHelpdesk());
    }

    /** True when the logged-in user administers the organisation (role SDOrgAdmin). */
    public boolean isOrganizationAdmin() throws DataAccessException {
        return MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin"); // No I18N
    }

    /** Only the organisation's administrators order the helpdesks. */
    public boolean isUserAllowedToReorderPortal() throws DataAccessException {
        return isOrganizationAdmin();
    }

    /** The most helpdesks the licence allows: one without a licence for more. */
    public Long getMaxHelpDeskCount() {
        // With MDH licensed the answer is Long.MAX_VALUE, otherwise 1. Since initLicenseProps
        // empties the module map, isMDHLicense is false after every load.
        return MDHLicense.getInstance().isMDHLicense() ? Long.MAX_VALUE : 1L;
    }

    /** The ids an installation may give out for per-helpdesk records: first to last. */
    public Map getAllowedRange() {
        Map range = new LinkedHashMap();
        // A single entry from 1 to Long.MAX_VALUE, so every positive id is allowed.
        range.put(1L, Long.MAX_VALUE);
        return range;
    }

    /** The helpdesks the logged-in user can work in: id to name. */
    public Map<Long, String> getAccessiblePortals() throws DataAccessException {
        return getAccessiblePortals(MDHUsers.getInstance().getUserId());
    }

    /** The helpdesks (not retired) the user belongs to (PortalUsers): id to name. */
    public Map<Long, String> getAccessiblePortals(Long userId) throws DataAccessException {
        // One query fetches all of the user's memberships across helpdesks. The loop then keeps,
        // in getHelpdeskDetails order, the helpdesks that are not retired and have a membership
        // row; memberships in 1 and 3, with 3 retired, give {1}.
        DataObject memberships = getAllHelpdeskData("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0)); // No I18N
        Map<Long, String> portals = new LinkedHashMap<>();
        for (Map.Entry<Long, String> helpdesk : getHelpdeskDetails().entrySet()) {
            if (!isRetiredHelpdesk(helpdesk.getKey()) && memberships.getRow("PortalUsers", // No I18N
                    new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdesk.getKey(), 0)) != null) { // No I18N
                portals.put(helpdesk.getKey(), helpdesk.getValue());
            }
        }
        return portals;
    }

    /** The name of a per-helpdesk table (or view): the name itself for the default helpdesk, name_&lt;id&gt; for the others. */
    public String getDynamicTableName(String tableName) {
        Long helpdeskId = getCurrentHelpdeskId();
        // For example, "WorkOrder" stays "WorkOrder" in helpdesk 1 or its directory -1, and
        // becomes "WorkOrder_3" in helpdesk 3 or -3, because the id was already folded by
        // Math.abs.
        return isDefaultHelpdesk(helpdeskId) ? tableName : tableName + "_" + helpdeskId;
    }

    public String getPortalViewName(String viewName) {
        return getDynamicTableName(viewName);
    }

    public Criteria getUserCriteria(String tableAlias) throws DataAccessException {
        return getUserCriteria(tableAlias, getCurrentHelpdeskId());
    }

    /**
     * Criteria keeping the users (of the table AaaUser or SDUser, under the alias) that belong to
     * the helpdesk: with several helpdesks, those with a PortalUsers row of it; with one, all.
     */
    public Criteria getUserCriteria(String tableAlias, Long helpdeskId) throws DataAccessException {
        // AaaUser names its key USER_ID and every other alias uses USERID; the alias itself is
        // compared with the table name, so an alias other than AaaUser always gets USERID.
        Column userColumn = Column.getColumn(tableAlias, "AaaUser".equalsIgnoreCase(tableAlias) ? "USER_ID" : "USERID"); // No I18N
        if (!isMDHSetup()) {
            // With one helpdesk, no membership subquery is built.
            return new Criteria(userColumn, null, 1);
        }
        SelectQuery members = new SelectQueryImpl(Table.getTable("PortalUsers")); // No I18N
        members.addSelectColumn(Column.getColumn("PortalUsers", "USERID")); // No I18N
        members.setCriteria(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0)); // No I18N
        // Compares the user column, with operator 8, against a subquery that selects
        // PortalUsers.USERID for the helpdesk.
        return new Criteria(userColumn, new DerivedColumn("USERID", members), 8); // No I18N
    }

    /** With several helpdesks, keeps the query's base table to the current helpdesk's rows (when it has a HELPDESKID). */
    public void updateHelpdeskCriteria(SelectQuery query) throws DataAccessException {
        if (!isMDHSetup()) {
            return;
        }
        // Only the first table of the query is scoped; joined tables keep the rows of every
        // helpdesk.
        Table base = (Table) query.getTableList().get(0);
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(base.getTableName());
        if (definition != null && definition.getColumnDefinitionByName("HELPDESKID") != null) { // No I18N
            // The criteria must name the alias when one is set, because the query refers to the
            // table by it.
            String alias = base.getTableAlias() != null ? base.getTableAlias() : base.getTableName();
            Criteria helpdesk = new Criteria(Column.getColumn(alias, "HELPDESKID"), getCurrentHelpdeskId(), 0); // No I18N
            // ANDed onto any existing criteria so the query's own filters still apply; STATUS=open
            // becomes STATUS=open AND HELPDESKID=3.
            query.setCriteria(query.getCriteria() == null ? helpdesk : query.getCriteria().and(helpdesk));
        }
    }

    /**
     * The SQL of a report as it runs for the current helpdesk. The report's connection carries the
     * helpdesk (SET LOCAL sdp.helpdeskid), so the text stays as it is.
     */
    public String updateHelpdeskCriteriaForReport(String query) {
        return query;
    }

    /** The rows of every helpdesk (no helpdesk scoping). */
    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
        return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get(query);
    }

    public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws DataAccessException {
        return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get(tableName, criteria);
    }

    /** Adds rows as they are, whatever helpdesk they name. */
    public DataObject addAllHelpdeskData(DataObject dataObject) throws DataAccessException {
        // Goes through DataAccessUtil rather than the all-portal bean used for reads and query
        // updates.
        return DataAccessUtil.getInstance().add(dataObject);
    }

    public DataObject updateAllHelpdeskData(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().update(dataObject);
    }

    public int updateAllHelpdeskData(UpdateQuery query) throws DataAccessException {
        return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(query);
    }
}
