/*
 * Data calls go straight to the DataAccessUtil singleton, so this class adds no caching or checks
 * to them. The user's time zone, date format and language are each read from the user's
 * SDUserProfile row, and each falls back to a system or server default when the row or value is
 * missing. The request-based methods form a chain: getResourceBundle(request) asks
 * getLocale(request), which uses the session user's profile and otherwise the browser's language.
 * Only the singleton and the escape-column list keep state between calls; everything else is
 * looked up again on each call.
 */
package com.adventnet.servicedesk.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;

/**
 * The services the product's classes reach through one object: data access, messages in the
 * user's language, the user's time zone and formats, transactions, the task engine and the
 * licence.
 */
public class ResourcesUtil {

    private static final Logger logger = Logger.getLogger(ResourcesUtil.class.getName());

    /** Base name of the product's message bundles (ApplicationResources_&lt;locale&gt;.properties). */
    public static final String BUNDLE_NAME = "ApplicationResources"; // No I18N

    /**
     * Stays null until the first getInstance call, then holds the one instance for the life of the
     * class.
     */
    private static ResourcesUtil instance = null;

    /**
     * Null until the first getEscapeColumns call; after that it holds the list read then, even if
     * that list is empty, and the file is never read again.
     */
    private ArrayList escapeColumns = null;

    /**
     * Synchronized on the class, so two threads making the first call at the same time still share
     * one instance.
     */
    public static synchronized ResourcesUtil getInstance() {
        if (instance == null) {
            instance = new ResourcesUtil();
        }
        return instance;
    }

    /** The working folder of the server process. */
    public static String getUserDir() {
        return System.getProperty("user.dir"); // No I18N
    }

    /** The message with its {n} placeholders filled. */
    public static String formatLogMsg(String message, Object[] args) {
        // MessageFormat rules apply: "Cannot open {0}" with {"x"} gives "Cannot open x", but a
        // single quote starts a quoted section, so in "can't {0}" the placeholder is left
        // unfilled.
        return MessageFormat.format(message, args);
    }

    // ---- data (callers handle any failure of the persistence service) ----

    public DataObject constructDataObject() {
        return DataAccessUtil.getInstance().constructDataObject();
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccessUtil.getInstance().get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccessUtil.getInstance().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccessUtil.getInstance().update(dataObject);
    }

    public int update(UpdateQuery query) throws Exception {
        return DataAccessUtil.getInstance().update(query);
    }

    public int delete(Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().delete(criteria);
    }

    /** The persistence service without the product's additions. */
    public DataAccessUtil getPersistenceLite() {
        return DataAccessUtil.getInstance();
    }

    /**
     * The rows of a personality, a set of tables sharing the key set in pkRow. "OrganizationInfo"
     * is an organisation (SDOrganization) with its postal address (SDOrgPostalAddr) and contact
     * (SDOrgContactInfo) links.
     */
    public DataObject getForPersonality(String personality, Row pkRow) throws DataAccessException {
        // Only "OrganizationInfo" is known; any other name, null included, throws before any query
        // runs.
        String[] tables;
        if ("OrganizationInfo".equals(personality)) { // No I18N
            tables = new String[] {"SDOrganization", "SDOrgPostalAddr", "SDOrgContactInfo"}; // No I18N
        } else {
            throw new DataAccessException("Unknown personality " + personality); // No I18N
        }
        DataObject result = constructDataObject();
        for (String table : tables) {
            Criteria criteria = null;
            // The key columns come from pkRow's own table and are looked up by the same names in
            // every linked table, so each linked table must carry those columns. For example, a
            // key column K with value 5 gives, for each of the three tables, a query on that
            // table's K against 5.
            for (Iterator it = MetaDataUtil.getTableDefinitionByName(pkRow.getTableName()).getPrimaryKey().getColumnList().iterator(); it.hasNext();) {
                String column = (String) it.next();
                Criteria c = new Criteria(Column.getColumn(table, column), pkRow.get(column), 0);
                // The first criterion is used as it is, and later ones are joined to it with and;
                // a key with no columns leaves the criteria null.
                criteria = criteria == null ? c : criteria.and(c);
            }
            // Merging gathers the rows of all three tables into one DataObject, so a table with no
            // matching rows adds nothing and causes no error.
            result.merge(DataAccessUtil.getInstance().get(table, criteria));
        }
        return result;
    }

    /** All rows of LanguageDetails (LOCALE, LANGUAGE): the languages the product offers. */
    public SelectQuery getLanguageDetailsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("LanguageDetails")); // No I18N
        // "*" selects every column of the table.
        query.addSelectColumn(Column.getColumn("LanguageDetails", "*")); // No I18N
        return query;
    }

    /**
     * The columns holding rich text, as "TABLE.COLUMN", one a line in conf/escape_columns.conf
     * (lines starting with # are comments).
     */
    public synchronized ArrayList getEscapeColumns() {
        if (escapeColumns == null) {
            ArrayList columns = new ArrayList();
            // The root directory is joined to "conf" with no separator, so the path is right only
            // when getRootDir() already ends with one.
            File file = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "escape_columns.conf"); // No I18N
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed before the checks, so " T.C " is stored as "T.C" and an
                    // indented "# note" is still skipped as a comment.
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        columns.add(line);
                    }
                }
            } catch (Exception e) {
                // A missing or unreadable file is only logged; the lines read before the failure
                // are kept.
                logger.log(Level.WARNING, "Cannot read " + file, e);
            }
            // The list is cached even after a failure, so a file that was missing on the first
            // call is not picked up later by this instance.
            escapeColumns = columns;
        }
        return escapeColumns;
    }

    // ---- the user's settings ----

    /** The user's SDUserProfile row, or null. */
    public Row getSDUserProfileRow(Long userId) throws DataAccessException {
        // A null id returns null without any query.
        if (userId == null) {
            return null;
        }
        DataObject profileDO = DataAccessUtil.getInstance().get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, 0)); // No I18N
        // With no profile the result is null; if several rows match, only the first one is used.
        return profileDO.containsTable("SDUserProfile") ? profileDO.getFirstRow("SDUserProfile") : null; // No I18N
    }

    /** The id of the user's time zone (the TimeZoneDefinition of the profile), else the server's. */
    public String getUserTimeZone(Long userId) throws DataAccessException {
        Row profile = getSDUserProfileRow(userId);
        // A missing profile or a null TIMEZONEID skips the lookup and falls back to the server's
        // zone.
        if (profile != null && profile.get("TIMEZONEID") != null) { // No I18N
            // Looks up the profile's TimeZoneDefinition row and takes its TIMEZONECODE; a null
            // code also falls back to the server's zone.
            Object code = DataAccessUtil.getInstance().get("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"), profile.get("TIMEZONEID"), 0)) // No I18N
                    .getFirstValue("TimeZoneDefinition", "TIMEZONECODE"); // No I18N
            if (code != null) {
                return code.toString();
            }
        }
        return TimeZone.getDefault().getID();
    }

    /** The date and time pattern the user chose (TIME_FORMAT of the profile), else the server's. */
    public String getUserDateFormat(Long userId) throws Exception {
        Row profile = getSDUserProfileRow(userId);
        // Any non-null TIME_FORMAT is used as it is, with no check that the pattern is valid.
        String format = profile == null ? null : (String) profile.get("TIME_FORMAT"); // No I18N
        return format != null ? format : ServiceDeskUtil.getDefaultTimeFormat();
    }

    /**
     * The user's language (LANGUAGE of the profile, as en_US), else the system language
     * (GlobalConfig System/LANGUAGE), else the server's.
     */
    public Locale getLocale(Long userId) throws DataAccessException {
        Row profile = getSDUserProfileRow(userId);
        String language = profile == null ? null : (String) profile.get("LANGUAGE"); // No I18N
        if (language == null) {
            language = GlobalConfigUtil.getInstance().getGlobalConfigValue("LANGUAGE", "System"); // No I18N
        }
        // "UNDEFINED" and "default", compared without case, mean that no language was chosen.
        if (language == null || "UNDEFINED".equalsIgnoreCase(language) || "default".equalsIgnoreCase(language)) { // No I18N
            return Locale.getDefault();
        }
        // The part before the first underscore becomes the language and the rest becomes the
        // country: "en_US" gives en/US, "fr" gives fr with an empty country, and "zh_TW_x" gives
        // zh with country "TW_x".
        return new Locale(language.split("_")[0], language.contains("_") ? language.substring(language.indexOf('_') + 1) : ""); // No I18N
    }

    /** The language of the session's user, else the language the browser asks for. */
    public Locale getLocale(HttpServletRequest request) throws DataAccessException {
        // Passing false means no session is created for an anonymous request.
        HttpSession session = request.getSession(false);
        Object userId = session == null ? null : session.getAttribute("userID"); // No I18N
        // Only a Long attribute counts as a user id; anything else falls through to the locale the
        // request asks for.
        if (userId instanceof Long) {
            return getLocale((Long) userId);
        }
        return request.getLocale();
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        // A null locale uses the server's default; if no bundle is found at all, getBundle throws
        // MissingResourceException.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale);
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) throws DataAccessException {
        return getResourceBundle(getLocale(request));
    }

    // ---- services ----

    public UserTransaction getUserTransaction() {
        return SDUserTransaction.getInstance();
    }

    /** Runs the queries of custom views into table models. */
    public CustomViewManager getCustomViewManager() {
        // Unlike the other services, this one builds a new manager on every call.
        return new CustomViewManager();
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    public Wield getWield() {
        return Wield.getInstance();
    }
}
