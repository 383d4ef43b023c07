/*
 * Decides who makes an API call and puts that user on the current thread. authenticateAPICall
 * reads a key through getKey and looks it up joined to its login. It then builds a credential from
 * the login's account, adds roles and installs the credential. Without a key it relies on a
 * credential already present for the session. isAllowedAPI checks a method and path against the
 * AllowedAPIs setting, and isRequestFromLocalhost checks for a loopback caller. Instance methods
 * share one lazily created object, while authenticateAPICall is static.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Who makes an API call: the technician whose key (TECHNICIAN_KEY, else AUTHTOKEN; header before
 * parameter) is stored in TechnicianKeyDefinition, else the user logged in to the session.
 */
public class SDPAPIAuthenticationUtil
{
    private static final Logger LOGGER = Logger.getLogger(SDPAPIAuthenticationUtil.class.getName());
    private static final String SERVICE_NAME = "AdventNetServiceDesk"; // No I18N
    private static SDPAPIAuthenticationUtil instance = null;

    public static synchronized SDPAPIAuthenticationUtil getInstance()
    {
        if (instance == null)
        {
            instance = new SDPAPIAuthenticationUtil();
        }
        return instance;
    }

    /**
     * Authenticates the call: a key makes its technician the thread's user (the security filter
     * drops the credential when the request ends); without a key the session's login must be there.
     * Fails with an SDPAPIException of status 401.
     */
    public static void authenticateAPICall(HttpServletRequest request) throws Exception
    {
        // TECHNICIAN_KEY wins; AUTHTOKEN is read only when TECHNICIAN_KEY is absent or blank.
        String key = getKey(request, "TECHNICIAN_KEY"); // No I18N
        if (key == null)
        {
            key = getKey(request, "AUTHTOKEN"); // No I18N
        }
        if (key == null)
        {
            Credential credential = AuthUtil.getUserCredential();
            // A missing or negative user id is treated as having no login.
            if (credential == null || credential.getUserId() == null || credential.getUserId() < 0)
            {
                throw new SDPAPIException("No technician key and no login session", HttpServletResponse.SC_UNAUTHORIZED); // No I18N
            }
            return;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition")); // No I18N
        // The inner join drops keys whose user has no AaaLogin row. Such a key yields no AaaLogin
        // table and is rejected as invalid.
        query.addJoin(new Join("TechnicianKeyDefinition", "AaaLogin", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN)); // No I18N
        query.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "*")); // No I18N
        query.addSelectColumn(Column.getColumn("AaaLogin", "*")); // No I18N
        query.setCriteria(new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIAN_KEY"), key, QueryConstants.EQUAL, true)); // No I18N
        DataObject keyDO = DataAccessUtil.getInstance().get(query);
        if (!keyDO.containsTable("AaaLogin")) // No I18N
        {
            throw new SDPAPIException("Invalid technician key", HttpServletResponse.SC_UNAUTHORIZED); // No I18N
        }
        Row login = keyDO.getFirstRow("AaaLogin"); // No I18N
        // The account is looked up under the fixed service name with the login's name and domain.
        // This gives the user id and the optional AaaUserStatus row.
        DataObject accountDO = AuthDBUtil.getAccountDO(login.getString("NAME"), SERVICE_NAME, login.getString("DOMAINNAME")); // No I18N
        WritableCredential credential = AuthDBUtil.constructCredential(accountDO);
        Object status = accountDO.containsTable("AaaUserStatus") ? accountDO.getFirstValue("AaaUserStatus", "STATUS") : null; // No I18N
        // A negative user id, or a status row whose value is anything other than ACTIVE, is
        // rejected. An account with no status row is accepted.
        if (credential.getUserId() < 0 || (status != null && !"ACTIVE".equals(status))) // No I18N
        {
            throw new SDPAPIException("The technician of the key cannot log in", HttpServletResponse.SC_UNAUTHORIZED); // No I18N
        }
        // The host is set and roles are added before the credential is installed, so the installed
        // credential already carries both.
        credential.setHostName(request.getRemoteAddr());
        MDHUsers.getInstance().addRolesForUser(credential);
        // From here on, code on this thread runs as the key's technician.
        AuthUtil.setUserCredential(AuthUtil.transform(credential));
        LOGGER.log(Level.FINE, "API call of user {0} by technician key", credential.getUserId()); // No I18N
    }

    private static String getKey(HttpServletRequest request, String name)
    {
        // A header that is present but blank still wins over the parameter and yields null. For
        // example, a header of "  " with a parameter of "abc" gives no key.
        String key = request.getHeader(name) != null ? request.getHeader(name) : request.getParameter(name);
        return (key == null || key.trim().isEmpty()) ? null : key.trim();
    }

    /** The v2 servlet's authentication; failures are thrown, so the caller writes them in its format. */
    public void invokeApiAuthentication(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception
    {
        authenticateAPICall(request);
    }

    /** Whether the call comes from this machine. */
    public boolean isRequestFromLocalhost(HttpServletRequest request)
    {
        try
        {
            return InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Whether the API may be called while unsecured APIs are restricted: the setting AllowedAPIs
     * (category APIV3) lists, one a line or comma separated, "METHOD path-pattern" entries ("*"
     * for any method). With matchMethod false the method is not compared.
     */
    public boolean isAllowedAPI(String path, String method, boolean matchMethod, String requestFrom) throws Exception
    {
        String allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowedAPIs", "APIV3"); // No I18N
        if (allowed == null || path == null)
        {
            return false;
        }
        // Entries are split on commas and newlines. Each entry is split at its first run of
        // whitespace into a method and a regular expression, and entries without both parts are
        // skipped. The pattern must match the whole path, so "GET /api/v3/requests/.*" allows GET
        // /api/v3/requests/5. A malformed pattern throws PatternSyntaxException.
        for (String entry : allowed.split("[,\\n]"))
        {
            String[] parts = entry.trim().split("\\s+", 2);
            if (parts.length == 2 && (!matchMethod || "*".equals(parts[0]) || parts[0].equalsIgnoreCase(method)) && Pattern.matches(parts[1], path))
            {
                LOGGER.log(Level.FINE, "API {0} {1} allowed for {2}", new Object[]{method, path, requestFrom}); // No I18N
                return true;
            }
        }
        return false;
    }
}
