/*
 * Answers questions about users from the database and the thread's context. The thread-bound user
 * id comes from MDHThreadLocal, and the logged-in account comes from the authentication
 * credential. Technician checks join PortalUsers to PortalTechnicians within the thread's
 * helpdesk, or within the default helpdesk when the thread has none. Role lookups go from a user
 * to its login accounts, then to the roles those accounts are given. Implied roles are added until
 * no new ones appear, and the ids end as role names. Per-user caches go through CommonCacheUtil's
 * LRU caches, either per helpdesk or common.
 */
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CommonCacheUtil;

/**
 * The users of the current helpdesk: who is logged in, their roles, whether they are technicians
 * of the helpdesk, and small per-user caches.
 */
public class MDHUsers {

    /**
     * Name of the common LRU cache that maps a user id to a JSON object of last-login times, keyed
     * "SUCCESS" and "FAILED". Both the writer and the reader below use this name.
     */
    private static final String LAST_LOGIN_CACHE = "LAST_LOGIN_DETAILS"; // No I18N

    /**
     * Created lazily on the first getInstance call. That method is synchronized, so concurrent
     * first calls still create only one instance.
     */
    private static MDHUsers instance = null;

    public static synchronized MDHUsers getInstance() {
        if (instance == null) {
            instance = new MDHUsers();
        }
        return instance;
    }

    /** The user the current thread works for (null if none). */
    public Long getUserId() {
        // Reads only the thread-local value and never consults the login credential, unlike
        // getAccountId.
        return MDHThreadLocal.getUserId();
    }

    /** The account of the logged-in user (null if none). */
    public Long getAccountId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getAccountId();
    }

    /** "Technician" or "Requester", for the current user. */
    public String getUserType() throws DataAccessException {
        return getUserType(getUserId());
    }

    /** "Technician" when the user is a technician of the current helpdesk, else "Requester". */
    public String getUserType(Long userId) throws DataAccessException {
        return isPortalTechnician(userId) ? "Technician" : "Requester"; // No I18N
    }

    /** True when the user is a technician (PortalUsers with a PortalTechnicians row) of the current helpdesk. */
    public boolean isPortalTechnician(Long userId) throws DataAccessException {
        // A null user is never a technician, and returning here keeps a null value out of the
        // query criteria.
        if (userId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers")); // No I18N
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID")); // No I18N
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "ID")); // No I18N
        // The PortalTechnicians ID column is selected so that the fetched data object holds rows
        // of that table only when a technician row matched. The return line relies on that.
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 2)); // No I18N
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // With no helpdesk on the thread, the default helpdesk from MDHSettings is used. Otherwise
        // the absolute value is taken, so -5 and 5 both look up helpdesk 5.
        helpdeskId = helpdeskId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : Math.abs(helpdeskId);
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0) // No I18N
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0))); // No I18N
        // No row values are read: the answer is true exactly when the result holds any
        // PortalTechnicians row for this user in this helpdesk.
        return DataAccessUtil.getInstance().get(query).containsTable("PortalTechnicians"); // No I18N
    }

    /** True when the logged-in user holds the role; without a login, the roles of the thread's user count. */
    public boolean isUserContainsRole(String role) throws DataAccessException {
        Credential credential = AuthUtil.getUserCredential();
        // The credential's role list wins whenever it is non-null, even when it is empty. The
        // database is consulted for the thread's user only when there is no credential or it
        // carries no role list.
        List roles = credential != null && credential.getRoles() != null ? credential.getRoles() : getRolesForUser(getUserId());
        return roles.contains(role);
    }

    /**
     * The names of the roles the user's accounts hold (SDAuthorizedRole), with the roles they
     * imply (AaaImpliedRole).
     */
    public List getRolesForUser(Long userId) throws DataAccessException {
        // Every account of every login of the user is collected, so a user with two logins gets
        // the roles of both accounts.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin")); // No I18N
        query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID")); // No I18N
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2)); // No I18N
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)); // No I18N
        List accountIds = new ArrayList();
        for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaAccount"); it.hasNext();) { // No I18N
            accountIds.add(((Row) it.next()).get("ACCOUNT_ID")); // No I18N
        }
        // No accounts means no roles, and the role query never runs with an empty id array.
        return accountIds.isEmpty() ? new ArrayList() : getRolesForAccounts(accountIds.toArray());
    }

    /**
     * Resolves roles in three steps. First come the roles given to the accounts, then the closure
     * over implied roles, then the names of all collected role ids.
     */
    private List getRolesForAccounts(Object[] accountIds) throws DataAccessException {
        DataObject assigned = DataAccessUtil.getInstance().get("SDAuthorizedRole", new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountIds, 8)); // No I18N
        // LinkedHashSet keeps first-seen order and drops duplicates, so a role given to two
        // accounts is fetched and named once.
        Set<Object> roleIds = new LinkedHashSet<>();
        for (Iterator it = assigned.getRows("SDAuthorizedRole"); it.hasNext();) { // No I18N
            roleIds.add(((Row) it.next()).get("ROLE_ID")); // No I18N
        }
        List<Object> pending = new ArrayList<>(roleIds);
        // Each round queries only the roles found new in the previous round, and add returns false
        // for known roles. A cycle therefore ends: start {A}; A implies B, so B is added; B
        // implies A, which is already known, so pending is empty and the loop stops.
        while (!pending.isEmpty()) {
            DataObject implied = DataAccessUtil.getInstance().get("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), pending.toArray(), 8)); // No I18N
            pending.clear();
            for (Iterator it = implied.getRows("AaaImpliedRole"); it.hasNext();) { // No I18N
                Object roleId = ((Row) it.next()).get("IMPLIEDROLE_ID"); // No I18N
                if (roleIds.add(roleId)) {
                    pending.add(roleId);
                }
            }
        }
        List roles = new ArrayList();
        // When no role was found the name query is skipped and an empty list is returned.
        if (!roleIds.isEmpty()) {
            DataObject roleDO = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleIds.toArray(), 8)); // No I18N
            for (Iterator it = roleDO.getRows("AaaRole"); it.hasNext();) { // No I18N
                // The names follow the row order of the AaaRole data object, not the order of
                // roleIds.
                roles.add(((Row) it.next()).get("NAME")); // No I18N
            }
        }
        return roles;
    }

    /** Gives the credential the roles its account holds. */
    public void addRolesForUser(WritableCredential credential) throws DataAccessException {
        // Uses the same expansion as getRolesForUser, but for the credential's own account only,
        // so other accounts of the same user add nothing.
        credential.setRoles(getRolesForAccounts(new Object[] {credential.getAccountId()}));
    }

    /** Remembers the ids (one entry each) in the per-helpdesk LRU cache, or in the common one. */
    public void addToUserCache(String cacheName, String tableName, List ids, List tableNames, boolean isCommon) throws Exception {
        // Each id is stored as both key and value, so a hit in getFromUserCache returns the id
        // itself and a miss returns null.
        for (Object id : ids) {
            if (isCommon) {
                CommonCacheUtil.addToLRUCommonCache(cacheName, id, id, tableNames);
            } else {
                CommonCacheUtil.addToLRUCache(cacheName, id, id, tableNames);
            }
        }
    }

    /** The id when the cache remembers it, else null. */
    public Object getFromUserCache(String cacheName, String tableName, Object id, boolean isCommon) throws Exception {
        return isCommon ? CommonCacheUtil.getFromLRUCommonCache(cacheName, id) : CommonCacheUtil.getFromLRUCache(cacheName, id);
    }

    private Long getUserIdByName(String name) throws DataAccessException {
        // Matches users whose FIRST_NAME equals the name and takes USER_ID from the first matching
        // row. If several users share the name, the row order decides which one is returned.
        Object id = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0)) // No I18N
                .getFirstValue("AaaUser", "USER_ID"); // No I18N
        // The cast requires USER_ID values to be Long.
        return (Long) id;
    }

    /** The user the server acts as (the seeded user named System). */
    public Long getSystemUser() throws DataAccessException {
        return getUserIdByName("System"); // No I18N
    }

    /** The user the assistant bot acts as (a user named Zia), null when there is none. */
    public Long getZiaBotUser() throws DataAccessException {
        return getUserIdByName("Zia"); // No I18N
    }

    /** Ends the login session of the single sign-on id (its AaaAccHttpSession rows). */
    public void removeSession(String ssoId) throws DataAccessException {
        // Deletes by criteria alone, so every AaaAccHttpSession row carrying that SSO_ID is
        // removed in one call.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), ssoId, 0)); // No I18N
    }

    /** The single sign-on ids of the sessions that are no longer active (AaaAccSession STATUS other than ACTIVE). */
    public List<String> getAllInactiveSessionIDs() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccHttpSession")); // No I18N
        // All columns are selected because the rows are read from AaaAccHttpSession below, though
        // only SSO_ID is used.
        query.addSelectColumn(Column.getColumn("AaaAccHttpSession", "*")); // No I18N
        query.addJoin(new Join("AaaAccHttpSession", "AaaAccSession", new String[] {"SESSION_ID"}, new String[] {"SESSION_ID"}, 2)); // No I18N
        query.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 1)); // No I18N
        List<String> ids = new ArrayList<>();
        for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaAccHttpSession"); it.hasNext();) { // No I18N
            // Each matching row adds one entry, so an SSO id tied to several inactive sessions
            // appears once per session.
            ids.add((String) ((Row) it.next()).get("SSO_ID")); // No I18N
        }
        return ids;
    }

    /** Remembers the user's last successful (or failed) login time. */
    public void addLastLoginDetailsIntoCache(Long userId, Long time, boolean isSuccess) throws Exception {
        // Read-modify-write on the cached JSON, so each outcome keeps the other's time. For
        // example, a failure at 100 then a success at 200 leaves {SUCCESS: 200, FAILED: 100}.
        JSONObject details = (JSONObject) CommonCacheUtil.getFromLRUCommonCache(LAST_LOGIN_CACHE, userId);
        if (details == null) {
            details = new JSONObject();
        }
        details.put(isSuccess ? "SUCCESS" : "FAILED", time); // No I18N
        // The object is stored back even when it came from the cache, and no table names are
        // attached to it.
        CommonCacheUtil.addToLRUCommonCache(LAST_LOGIN_CACHE, userId, details, null);
    }

    /** The current user's last login times ("SUCCESS", "FAILED"), as remembered. */
    public JSONObject getLastLoggedTimeInForUser() throws Exception {
        JSONObject details = (JSONObject) CommonCacheUtil.getFromLRUCommonCache(LAST_LOGIN_CACHE, getUserId());
        // Returns a copy made from the JSON text, so callers that change it leave the cached
        // object alone. A user with no record gets an empty object.
        return details == null ? new JSONObject() : new JSONObject(details.toString());
    }
}
