// Stand-in for the maker's authentication framework (com.adventnet.authentication.util): reads a login's account tables through the persistence stand-in.
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AuthDBUtil {

    /**
     * The account of the login name in the domain ("-" or null: no domain, matched without regard to
     * case) for the service: AaaLogin, AaaUser, AaaAccount and AaaService, with AaaUserStatus,
     * AaaAccPassword, AaaPassword, AaaPasswordStatus, AaaPasswordProfile, AaaAccAdminProfile and
     * AaaAccBadLoginStatus where present. Empty when there is no such account.
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        join(query, "AaaLogin", "AaaUser", "USER_ID", "USER_ID", Join.INNER_JOIN);
        join(query, "AaaUser", "AaaUserStatus", "USER_ID", "USER_ID", Join.LEFT_JOIN);
        join(query, "AaaLogin", "AaaAccount", "LOGIN_ID", "LOGIN_ID", Join.INNER_JOIN);
        join(query, "AaaAccount", "AaaService", "SERVICE_ID", "SERVICE_ID", Join.INNER_JOIN);
        join(query, "AaaAccount", "AaaAccPassword", "ACCOUNT_ID", "ACCOUNT_ID", Join.LEFT_JOIN);
        join(query, "AaaAccPassword", "AaaPassword", "PASSWORD_ID", "PASSWORD_ID", Join.LEFT_JOIN);
        join(query, "AaaPassword", "AaaPasswordStatus", "PASSWORD_ID", "PASSWORD_ID", Join.LEFT_JOIN);
        join(query, "AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID", "PASSWDPROFILE_ID", Join.LEFT_JOIN);
        join(query, "AaaAccount", "AaaAccAdminProfile", "ACCOUNTPROFILE_ID", "ACCOUNTPROFILE_ID", Join.LEFT_JOIN);
        join(query, "AaaAccount", "AaaAccBadLoginStatus", "ACCOUNT_ID", "ACCOUNT_ID", Join.LEFT_JOIN);
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false);
        if (serviceName != null) {
            criteria = criteria.and(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL);
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** The account behind the single sign-on id given at login (AaaAccHttpSession), empty if none. */
    public static DataObject getAccountDOForSSOID(String ssoId, String serviceName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccHttpSession"));
        join(query, "AaaAccHttpSession", "AaaAccSession", "SESSION_ID", "SESSION_ID", Join.INNER_JOIN);
        join(query, "AaaAccSession", "AaaAccount", "ACCOUNT_ID", "ACCOUNT_ID", Join.INNER_JOIN);
        join(query, "AaaAccount", "AaaLogin", "LOGIN_ID", "LOGIN_ID", Join.INNER_JOIN);
        query.setCriteria(new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), ssoId, QueryConstants.EQUAL));
        DataObject sessionDO = DataAccess.get(query);
        if (!sessionDO.containsTable("AaaLogin")) {
            return sessionDO;
        }
        Row login = sessionDO.getFirstRow("AaaLogin");
        return getAccountDO((String) login.get("NAME"), serviceName, (String) login.get("DOMAINNAME"));
    }

    /** The credential of the account read by getAccountDO; its user id is -1 when the account is absent. */
    public static WritableCredential constructCredential(DataObject accountDO) throws DataAccessException {
        if (!accountDO.containsTable("AaaAccount")) {
            return new WritableCredential(-1L, null, null, null, null, null);
        }
        Row login = accountDO.getFirstRow("AaaLogin");
        return new WritableCredential(login.getLong("USER_ID"), login.getLong("LOGIN_ID"), (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"),
                login.getString("NAME"), login.getString("DOMAINNAME"), (String) accountDO.getFirstValue("AaaService", "NAME"));
    }

    private static void join(SelectQuery query, String base, String referenced, String baseColumn, String referencedColumn, int type) {
        query.addJoin(new Join(base, referenced, new String[]{baseColumn}, new String[]{referencedColumn}, type));
        query.addSelectColumn(Column.getColumn(referenced, "*"));
    }
}
