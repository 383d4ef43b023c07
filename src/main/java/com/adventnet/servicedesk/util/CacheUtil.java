package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class has utility methods to perform cache operations.
 */
public class CacheUtil extends CommonCacheUtil {

    /**
     * List, Indicates the List of Roles of the User
     */
    public static final String USER_ROLES = "USER_ROLES";
    /**
     * HashMap, Indicates the HashMap of ServiceForAllRequest, ShowAssociatedProjectRequest vs
     * user specific Roles.
     */
    public static final String SHOWPROJREQASSOCIATION = "SHOWPROJREQASSOCIATION";
    /**
     * A key to get Login show type to choose between showing all technicians and only active technicians .
     */
    public static final String SHOWLOGININFO = "SHOW_LOGIN_INFO";	
    /**
     * All Sites DO are cached.
     */
    public static final String ALLSITEDO = "ALL_SITEDO";	
    /**
     * ArrayList, Indicates all active sites.
     */
    public static final String ALLACTIVESITE_NAME = "ALLACTIVESITE_NAME";

    /**
     * ArrayList, Indicates All sites.
     */
    public static final String ALLSITE_NAME = "ALLSITE_NAME";

    public static final String SHOWTASKINSSP = "SHOW_TASK_IN_SSP";

    public static final String SYSTEMLANGUAGE = "SYSTEM_LANGUAGE";

    public static final String SENDHTMLMAIL = "SEND_HTML_MAIL";

    public static final String TIMEFORMAT = "TIME_FORMAT";

    public static final String DATEFORMAT = "DATE_FORMAT";
    
    public static final String ENABLELOCALAUTH = "ENABLE_LOCAL_AUTH";
    
    public static final String ENABLEEMAILIDBASEDUSERIMPORT = "ENABLE_EMAILID_BASED_USER_IMPORT";
    
    public static final String DYNAMICUSERLOGIN = "DYNAMIC_USER_LOGIN";

    public static final String ACTIVEDBSERVER = "ACTIVEDBSERVER";

    /**
     * This Key can be used in Least recently used cache.
     */
    public static final String USER_TO_TEMPLATE_LRU = "USER_TO_TEMPLATE_LRU";

    /**
     * key for GLOBAL_REQUEST_REOPEN_OPTION in globalconfig.
     */
    public static final String GLOBAL_REQUEST_REOPEN_OPTION = "GLOBAL_REQUEST_REOPEN_OPTION";

    /**
     * key for GLOBAL_REQUEST_REOPEN_DAYS in globalconfig.
     */
    public static final String GLOBAL_REQUEST_REOPEN_DAYS = "GLOBAL_REQUEST_REOPEN_DAYS";

    /**
     * key for GLOBAL_REQUEST_ONHOLD_OPTION in globalconfig.
     */
    public static final String GLOBAL_REQUEST_ONHOLD_OPTION = "GLOBAL_REQUEST_ONHOLD_OPTION";

    /**
     * key for REQUESTER_REOPEN_OPTION in globalconfig.
     */
    public static final String REQUESTER_REOPEN_OPTION = "REQUESTER_REOPEN_OPTION";

    /**
     * key for REQUESTER_CLOSE_OPTION in globalconfig.
     */
    public static final String REQUESTER_CLOSE_OPTION = "REQUESTER_CLOSE_OPTION";

    /**
     * key for Repository configuration in AAA_ZR_CONFIGURATION.
     */
    public static final String ZRCONFIGURATION = "ZRCONFIGURATION";
    
    public static final String ZRPROXYDETAILS = "ZRPROXYDETAILS";
    
    public static final String STABILITYGLOBALCONFIG = "STABILITYGLOBALCONFIG";

    /**
     * key for getting assured security patch id.
     */
    public static final String AUPATCHCOUNT = "AUPATCHCOUNT";

    /**
     * key for AUNOTIFYUSERS details
     */
    public static final String AUNOTIFYUSERS = "AUNOTIFYUSERS";

    /**
     * key for AU Settings.
     */
    public static final String AUSETTINGS = "AUSETTINGS";

    /**
     * key for AU Settings API
     */
    public static final String AUSETTINGSAPI = "AUSETTINGSAPI";

    /**
     * key for Valid AU Patch details
     */
    public static final String AUVALIDPATCHDETAILS = "AUVALIDPATCHDETAILS";

    /**
     * key for AU Upgrade To new version.
     */
    public static final String UPGRADETOVERSION = "UPGRADETOVERSION";
    
    /**
     * key for AU Upgrade details.
     */
    public static final String UPGRADEDETAILS = "UPGRADEDETAILS";

    /**
     * Based on the property,we will decide whether to check changetemplate 
     * for CHANGE_ROLE_MODIFIED_EVENT event type
     */
    public static final String IS_APPROVAL_EVENT_CT_CONFIGURED = "IS_APPROVAL_EVENT_CT_CONFIGURED";

    //internal hot swap class loading.
    public static final String HOTSWAP = "HOTSWAP";
    
    public static final String USERS_FOR_ROLE = "USERS_FOR_ROLE";
    
    public static final String PROXY_FORM_DETAILS = "PROXY_FORM_DETAILS";
    
    public static final String TABLE_VS_SERVICE = "TABLE_VS_SERVICE";
    
    public static final String GLOBAL_SITE_LIST_COUNT = "GLOBAL_SITE_LIST_COUNT";
    
    public static final String AD_DATEFORMAT = "AD_DATEFORMAT";
    
    public static final String IM_FORM_CUSTOMIZER = "IM_FORM_CUSTOMIZER";
    
    public static final String IM_WORKORDERSTATES = "IM_WORKORDERSTATES";
    
    public static final String I18N_PROPS="I18N_PROPS";
    
    public static final String DOWNTIME_STAGE_IDS="DOWNTIME_STAGE_IDS";
    /**
     * Every cache helper here logs repository failures on this logger at WARNING. The message
     * carries the key and not the exception.
     */
    private static Logger logger = Logger.getLogger(CacheUtil.class.getName());
    /**
     * Method to add element to cache.
     *
     * @param key        key to store in cache
     * @param cacheValue value for key in cache
     * @param tableNames List of tables
     * @throws Exception error occurred when caching value
     */
    public static void addToCache(String key, Object cacheValue, List tableNames) throws Exception {
        // A null dynamicKey means the value is stored under key exactly as given.
        addToCache(key, null, cacheValue, tableNames);
    }

    /**
     * Method to add element to cache.
     *
     * @param key        key to store in cache
     * @param dynamicKey dynamicKey helps in generating a key dynamically.
     * @param cacheValue value for key in cache
     * @param tableNames List of tables
     * @throws Exception error occurred when caching value
     */
    public static void addToCache(String key, Object dynamicKey, Object cacheValue, List tableNames) throws Exception {
    	// Builds the composite key as key + "_" + dynamicKey.toString(). With key
    	// USER_TO_TEMPLATE_LRU and dynamicKey 42, the entry is stored under
    	// "USER_TO_TEMPLATE_LRU_42". A null dynamicKey leaves the key as given. The read overloads
    	// build the same string, so a stored value is found only by a reader whose dynamicKey has
    	// the same toString text.
    	if (dynamicKey != null) {
            key = key + "_" + dynamicKey.toString();
        }
        try{
            // tableNames is passed unchanged to the repository together with the composed key.
            // This helper gives it no meaning of its own.
            CacheManager.getCacheRepository().addToCache(key, cacheValue, tableNames);
        }
        catch (Exception e) {
            // A failed add is logged and swallowed, so the caller cannot tell that nothing was
            // stored. A later read returns null and must rebuild the value. The logger replaces
            // {0} with the key. The exception itself is not passed to the logger, so its message
            // and stack are not recorded.
            logger.log(Level.WARNING,"Exception occurs while addtocache {0}, The process continues since it is harmless." ,key);
        }
    }

    /**
     * Method to get element from cache.
     *
     * @param key key to get cached value
     * @return value corresponding to key
     */
    public static Object getFromCache(String key) {
        // Looks up the plain key with no dynamic part.
        return getFromCache(key, null);
    }

    /**
     * Method to get element from cache.
     *
     * @param key        key to get cached value
     * @param dynamicKey dynamicKey helps in generating a key dynamically.
     * @return value corresponding to key
     */
    public static Object getFromCache(String key, Object dynamicKey) {
        // The key is composed exactly as in addToCache, for example USER_TO_TEMPLATE_LRU with 42
        // gives "USER_TO_TEMPLATE_LRU_42". A reader must pass the same dynamicKey text as the
        // writer.
        if (dynamicKey != null) {
            key = key + "_" + dynamicKey.toString();
        }
        Object cachedObject = null;
        try{
            // A null result means either that nothing is cached or that the repository threw.
            // Callers must treat both as a cache miss.
            cachedObject = CacheManager.getCacheRepository().getFromCache(key);
        } catch (Exception e) {
            // Only the key is logged, and the exception is dropped. The method returns null
            // instead of failing the caller.
            logger.log(Level.WARNING,"Exception occurs while getfromcache {0}, The process continues since it is harmless." ,key);
        }
        return cachedObject;
    }

    /**
     * Method to get element from cache.
     *
     * @param key        key to get cached value
     * @param tableNames List of tables
     * @param clone      boolean for cloning
     * @return value corresponding to key
     */
    public static Object getFromCache(String key, List tableNames, boolean clone) {
        // A null dynamicKey means the lookup uses key exactly as given.
        return getFromCache(key, null, tableNames, clone);
    }

    /**
     * Method to get element from cache.
     *
     * @param key        key to get cached value
     * @param dynamicKey dynamicKey helps in generating a key dynamically.
     * @param tableNames List of tables
     * @param clone      boolean for cloning
     * @return value corresponding to key
     */


    public static Object getFromCache(String key, Object dynamicKey, List tableNames, boolean clone) {

        // The key is composed with "_" exactly as in addToCache, so reads and writes must pair the
        // same dynamicKey text.
        if (dynamicKey != null) {
            key = key + "_" + dynamicKey.toString();
        }
        Object cacheObject = null;
        try{
            // tableNames and clone are passed unchanged to the repository, which decides what they
            // do. This helper only composes the key and handles failure.
            cacheObject = CacheManager.getCacheRepository().getFromCache(key, tableNames, clone);
        } catch (Exception e) {
            // As with the other reads, a repository exception becomes a null return plus a WARNING
            // that carries only the key.
            logger.log(Level.WARNING,"Exception occurs while getfromcache {0}, The process continues since it is harmless." ,key);
        }
        return cacheObject;
    }


    /**
     * Method that checks whether Least Recently Used cache has the corresponding entry.
     *
     * @param cacheKey Key corresponding to the LRU cache
     * @param id       key(id) that is to be checked in the cache
     * @return true if Id is present, false if the Id cannot be found.
     * @throws Exception if the cached object for the key is not a Map
     */
    public static boolean checkLRUCacheContainsKey(String cacheKey, Object id) throws Exception {
        // A null id returns false at once, without reading the cache. Exceptions from the
        // repository propagate from this method. The getFromCache helpers, by contrast, log and
        // swallow them.
        if (id != null) {
            Object cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
            // Nothing cached under cacheKey counts as "not present", not as an error.
            if (cachedObject == null) {
                return false;
            } else if (cachedObject instanceof Map) {
                //As we have now started to store with MDH specified Helpdesk Name,
                //if helpdesk name is not present, we will check for the ID as it is
                if (MDHThreadLocal.getHelpdesk() == null) {
                    // With no helpdesk in MDHThreadLocal, the bare id is tested instead. The
                    // current thread's stack is printed to standard error on every such call, so
                    // each caller that runs without a helpdesk shows up in the error output.
                    Thread.dumpStack();
                    return ((Map) cachedObject).containsKey(id);
                } else {
                    // With a helpdesk set, map entries are looked up as id + "_" +
                    // helpdesk.toString(). For id 7 and a helpdesk whose toString is "HD1", the
                    // map key tested is "7_HD1". A map filled with bare ids never matches on this
                    // path. A map filled with suffixed ids never matches on the no-helpdesk path.
                    return ((Map) cachedObject).containsKey(id + "_" + MDHThreadLocal.getHelpdesk().toString());
                }
            } else {
                // A value under cacheKey that is not a Map is treated as a wrong key and thrown.
                // Only keys whose entry is a Map may be passed.
                throw new Exception("Invalid key " + cacheKey + " passed");
            }
        }

        return false;
    }

    /**
     * Method to get a copy of the LRU cache Map as a LinkedHashMap.
     *
     * @param cacheKey cacheKey keyword of the cache
     * @return copy of the cached Map, or null if nothing is cached for the key
     * @throws Exception if the cached object for the key is not a Map
     */
    public static LinkedHashMap getLRUCacheAsLinkedHashMap(String cacheKey) throws Exception {
        // Reads through the swallowing getFromCache. A repository failure returns null just like
        // an unused key, and the caller cannot tell the two apart.
        Object cachedObject = getFromCache(cacheKey);
        if (cachedObject == null) {
            return null;
        } else if (cachedObject instanceof Map) {
            // Holds the map's monitor during the copy, so a writer that locks the same map object
            // cannot change it mid-copy. The LinkedHashMap copy keeps the source's iteration
            // order. The copy is a separate map, so adding or removing entries in it does not
            // touch the cached map. The values themselves are the same objects in both maps.
            synchronized (cachedObject) {
                final LinkedHashMap cache = new LinkedHashMap((Map) cachedObject);
                return cache;
            }
        } else {
            // The same rule as checkLRUCacheContainsKey applies: a non-Map value under cacheKey is
            // reported as an invalid key.
            throw new Exception("Invalid key " + cacheKey + " passed");
        }
    }

    /**
     * Remove the value from cache based on the Key represented by first argument
     * Deletion can be done for Permanent cache as well as LRU cache.
     *
     * @param cacheKey Key of the cache where the matching occurs
     * @param id       key(id) that is to be deleted in the cache
     * @return boolean representing the success of the operation
     * @throws Exception when the removal fails
     */
    public static boolean removeFromLRUCache(String cacheKey, Object id) throws Exception {
        // Returns false for a null id, for nothing cached, and for a cached value that is not a
        // Map. The last case is silent here, while checkLRUCacheContainsKey and
        // getLRUCacheAsLinkedHashMap throw for it.
        boolean isDeleted = false;

        if (id != null) {
            // Reads through the swallowing getFromCache. A repository failure therefore looks like
            // an empty key, and the method returns false.
            Object cachedObject = getFromCache(cacheKey);
            try {
                if (cachedObject == null) {
                    isDeleted = false;
                } else if (cachedObject instanceof Map) {
                    Object obj = null;
                    // Uses the same helpdesk suffix rule as checkLRUCacheContainsKey, for example
                    // id 7 with helpdesk "HD1" removes "7_HD1". A removal must run in the same
                    // helpdesk context as the insertion, or it matches nothing.
                    if (MDHThreadLocal.getHelpdesk() == null) {
                        // With no helpdesk, the bare id is removed, and the stack is printed after
                        // the removal.
                        obj = ((Map) cachedObject).remove(id);
                        Thread.dumpStack();
                    } else {
                        obj = ((Map) cachedObject).remove(id + "_" + MDHThreadLocal.getHelpdesk().toString());
                    }
                    // Map.remove returns null when the key was absent, so a logged null means no
                    // entry matched. The message string is built even when FINE logging is off.
                    logger.log(Level.FINE,"REMOVED VALUE IS : " + obj);

                    // This is set whenever a Map was found, whether or not the id was in it. true
                    // means a removal was run, not that an entry existed. A null removed value in
                    // the FINE log shows that nothing matched.
                    isDeleted = true;
                }
            } catch (Exception e) {
                // Any exception from the Map, such as UnsupportedOperationException from an
                // unmodifiable map, is printed and then rethrown unchanged.
                e.printStackTrace();
                throw e;
            }
        }

        return isDeleted;
    }

    public static final String SITECONFIGSETTINGS = "SITECONFIGSETTINGS";
    public static final String TECH_NAMES_ALL = "TECH_NAMES_ALL"; // ArrayList of all the Technicians.
    public static final String REFERSITELIST = "REFERSITELIST"; // ArrayList of Sites that are refereed from the other Site.
    public static final String ROLES_FOR_USER = "ROLES_FOR_USER"; // Roles For User
    public static final String CSI_MODEL = "CSI_MODEL"; // CSI Model
    public static final String GRP_TECH_MODEL = "GRP_TECH_MODEL";  // Gets Technicians For Group.
    public static final String SITE_GRP_MODEL = "SITE_GRP_MODEL";  //Contains Site for group map
    public static final String AAASERVICE_DO = "AAASERVICE_DO";
    public static final String AAAACCADMINPROFILE_DO = "AAAACCADMINPROFILE_DO";
    public static final String AAAPASSWORDRULE_DO = "AAAPASSWORDRULE_DO";
    public static final String AAAPASSWORDPROFILE_DO = "AAAPASSWORDPROFILE_DO";
    public static final String DEPTSITE_DO = "DEPTSITE_DO";
    public static final String ROLES_DO = "ROLES_DO";
    public static final String USERFIELDSETTINGS_DO = "USERFIELDSETTINGS_DO";
    public static final String SECURE_ATTACHMENT_CONFIG_DO = "SECURE_ATTACHMENT_CONFIG_DO";
    public static final String ATTACHMENT_AUTHENTICATION_CACHE = "ATTACHMENT_AUTHENTICATION_CACHE";
    public static final String RELATIONSHIPTYPEMAP = "RELATIONSHIPTYPEMAP";
    public static final String SITE_TECH_MODEL = "SITE_TECH_MODEL"; //Technicians fo a Site
    public static final String ALL_ACCESS_TECHNICIANS = "ALL_ACCESS_TECHNICIANS";
    public static final String TECHS_FOR_SITE = "TECHS_FOR_SITE";
    public static final String USERPROFILE_PIC_DO = "USERPROFILE_PIC_DO";
    public static final String PROTOCOLS_DO = "PROTOCOLS_DO";  //MIME types
    public static final String UDF = "UDF";
    public static final String TECH_DO = "TECH_DO";
    public static final String HELPDESKCREW_DO = "HELPDESKCREW_DO";
    public static final String LOGO_CONFIG = "LOGO_CONFIG";
    public static final String DEFAULT_CONFIG = "DEFAULT_CONFIG";
    /**
     * The stored key is mixed case, "Form_Customizer", unlike most keys in this class.
     */
    public static final String FORM_CUSTOMIZER = "Form_Customizer";
    public static final String OPERATIONAL_HOURS = "OPERATIONAL_HOURS";
    public static final String OPERATIONAL_DAYS = "OPERATIONAL_DAYS";
    public static final String HELPDESKCREW = "HELPDESKCREW"; // Helpdesk name and has helpdesk access.
    public static final String DELETED_IMPACT_ID = "DELETED_IMPACT_ID";
    public static final String ACTIVE_IMPACT_DETAILS = "ACTIVE_IMPACT_DETAILS";

    /**
     * The key for the caches which handles the Impacts. The active and deleted Impacts are
     * cached as seperated but with the same key.
     */
    public static final String ALL_IMPACT_DETAILS = "ALL_IMPACT_DETAILS";
    public static final String ALL_APPROVERS_LIST = "ALL_APPROVERS_LIST";
    /**
     * These key relate to URGENCY
     */
    public static final String DELETED_URGENCY_ID = "DELETED_URGENCY_ID";

    /**
     * These key relate to PRIORITY
     */
    public static final String DELETED_PRIORITY_ID = "DELETED_PRIORITY_ID";

    /**
     * These key relates to priority matrix hash map which is cached.
     */
    public static final String PRIORITYMATRIX = "PRIORITYMATRIX";

    //GLOBALCONFIG
    public static final String GLOBALCONFIG = "GLOBALCONFIG";
	
    public static final String PRIVACYGLOBALCONFIG = "PRIVACYGLOBALCONFIG"; //NO I18N

    //DepartmentDefinition
    public static final String DEPARTMENTDEFINITION = "DEPARTMENTDEFINITION";

    //USER_PROFILE_ROW
    public static final String USER_PROFILE_ROW = "USER_PROFILE_ROW";

    //PORTAL_LOGO_ROW
    public static final String PORTAL_LOGO_ROW = "PORTAL_LOGO_ROW";

    //USER_PROFILE_AND_TIMEZONE_MAP
    public static final String USER_PROFILE_AND_TIMEZONE_MAP = "USER_PROFILE_AND_TIMEZONE_MAP";

    //Site Vs Departments
    public static final String SITE_DEPT_MODEL = "SITE_DEPT_MODEL";

    //site Id vs site name map
    public static final String SITEID_SITENAME = "SITEID_SITENAME";

    //Sites :Site VS Group map
    public static final String SITE_GROUP_MAPPING = "SITE_GROUP_MAPPING";

    public static final String QUICK_CREATE = "QUICK_CREATE";

    public static final String SITE_REFER_CONFIGIDS = "SITE_REFER_CONFIGIDS";
    public static final String CLOSE_COMMENTS_ISENABLED = "CLOSE_COMMENTS_ISENABLED";

    //ALL TOPICS
    public static final String ALL_SUBTOPICS = "ALL_SUBTOPICS";
    //ACTIVE SUBTOPICS
    public static final String ACTIVE_SUBTOPICS = "ACTIVE_SUBTOPICS";
    //TOPIC TREE DATA WITHOUT SOLUTION COUNT
    public static final String TOPIC_TREE_DATA_WITHOUT_SOL_COUNT = "TOPIC_TREE_DATA_WITHOUT_SOL_COUNT";
    //TOPIC TREE DATA
    public static final String TOPIC_TREE_DATA = "TOPIC_TREE_DATA";
    //ACTIVE TOPIC TREE DATA
    public static final String ACTIVE_TOPIC_TREE_DATA = "ACTIVE_TOPIC_TREE_DATA";
    //ALL SOLUTION STATUS
    public static final String ALL_SOLUTION_STATUS = "ALL_SOLUTION_STATUS";
    //ALL KB TOPICS
    public static final String ALL_KB_TOPICS = "ALL_KB_TOPICS";
    //SOLUTION APPROVER and TECH MAP.
    public static final String SOLUTION_EDIT_TECH_MAP = "SOLUTION_EDIT_TECH_MAP";
    /**
     * The key for the caches which handle the Operational days as enabled
     */
    public static final String ALL_OPERATIONAL_HOURS = "ALL_OPERATIONAL_HOURS";
    public static final String ALL_DAYS_OF_OPERATION = "ALL_DAYS_OF_OPERATION";
    public static final String PURE_REFERED_SITES = "PURE_REFERED_SITES";
    public static final String ACTIVE_REFERSITELIST = "ACTIVE_REFERSITELIST";

    public static final String STATUS_NAMES_TO_ID = "STATUS_NAMES_TO_ID"; // ID of the status names vs ID given externally
    public static final String STATUS_INTERNALNAMES_ALL = "STATUS_INTERNALNAMES_ALL";
    public static final String STATUS_NAMES_ALL = "STATUS_NAMES_ALL";

    public static final String HOLIDAYS_DO = "HOLIDAYS_DO";

    public static final String CUSTOMFIELD_DO = "CUSTOMFIELD_DO";

    public static final String TECHNICIANACCOUNTMAPPING = "TECHNICIANACCOUNTMAPPING";
    public static final String BUSINESS_RULES_DO = "BUSINESS_RULES_DO";

    public static final String SLA_DO = "SLA_DO";

    public static final String SITE_TIMEZONE = "SITE_TIMEZONE";

    public static final String SDUSERTYPE_DO = "SDUSERTYPE_DO";
    public static final String APPR_STATUS_NAMES_ALL = "APPR_STATUS_NAMES_ALL";

    public static final String QUEUEDEF_DO = "QUEUEDEF_DO";
    public static final String ALL_QUEUEDEF_DO = "ALL_QUEUEDEF_DO";
    public static final String NON_REFER_QUEUEDEF_DO = "NON_REFER_QUEUEDEF_DO";
    public static final String ALL_ACTIVE_QUEUES = "ALL_ACTIVE_QUEUES";
    public static final String TECHID_DISTINCT_QUEUENAME = "TECHID_DISTINCT_QUEUENAME";
    public static final String ALL_TECH_MAP = "ALL_TECH_MAP";

    public static final String MAILPROPERTIES_TABLE = "MAILPROPERTIES_TABLE";

    /*Holds three notification caches:
      	notificationtitlenamecache, notificationbodynamecache and notificationsubjectcache
     */
    public static final String NOTIFICATION_CONTENT_CACHE = "NOTIFICATION_CONTENT_CACHE";

    public static final String NOTIFICATION_TYPE_ID_MAP = "NOTIFICATION_TYPE_ID_MAP";


    // Key for all request UDF DO(cached)
    public static final String ALL_REQUEST_UDF_DO = "ALL_REQUEST_UDF_DO";
    
    // Key for all request Template DO(cached)
    public static final String ALL_TEMPLATES_DO = "ALL_TEMPLATES_DO";

    /**
     * This value is also what ALL_TEMPLATES_DO produces with dynamicKey "EXCLUDE_DEFAULT". Either
     * path reaches the same entry.
     */
    public static final String ALL_TEMPLATES_DO_EXCLUDE_DEFAULT = "ALL_TEMPLATES_DO_EXCLUDE_DEFAULT";
    
    // Key for all request Template DO4QC(cached)
    public static final String ALL_TEMPLATES_DO4QC = "ALL_TEMPLATES_DO4QC";

    //Key for ServiceTemplate Name and UserGroup Name relation
    public static final String SERVICE_TEMPLATE_TO_USER_GROUP_MAP = "SERVICE_TEMPLATE_TO_USER_GROUP_MAP";

    //Key for RequestTemplate Name and UserGroup Name relation
    public static final String REQUEST_TEMPLATE_TO_USER_GROUP_MAP = "REQUEST_TEMPLATE_TO_USER_GROUP_MAP";

    //Key for Announcement DisplayName and UserGroup Name relation
    public static final String ANNOUNCEMENT_TO_USER_GROUP_MAP = "ANNOUNCEMENT_TO_USER_GROUP_MAP";

    //Key for Solution DisplayName and UserGroup Name relation
    public static final String SOLUTION_TO_USER_GROUP_MAP = "SOLUTION_TO_USER_GROUP_MAP";

    //Key for UserGroupName and User (Requester.name)'s relation
    public static final String USER_GROUP_TO_USERS_MAP = "USER_GROUP_TO_USERS_MAP";

    //Key for TAA Exclude Technicians
    public static final String TAA_EXCLUDETECHS = "TAA_EXCLUDETECHS";
    //Key for Technician Unavailability
    public static final String TECH_UNAVAILABILITY_DO = "TECH_UNAVAILABILITY_DO";
    //Key for user Site mapping
    public static final String USERSITEMAPPING = "USERSITEMAPPING"; // NO I18N
    public static final String QUEUETECHMAPPINGDO = "QUEUETECHMAPPINGDO"; // NO I18N

    //Key for Resolution of Closure
    public static final String REQUESTCLOSURE_CODES = "REQUESTCLOSURE_CODES";

    //Key for reporting manager
    public static final String USER_MANAGER = "USER_MANAGER";

    // Key for Configured week start day
    public static final String CONFIGURED_WEEK_START_DAY = "CONFIGURED_WEEK_START_DAY";

    //Key for maintaing the number of overdue,recently added and unassigned request counts.
    public static final String USER_NOTIFICATION_COUNT = "USER_NOTIFICATION_COUNT";

    //Key for maintaing the details for mail notification rule
    public static final String NOTIF_ATTRIBUTES_DO = "NOTIF_ATTRIBUTES_DO";

    //Key for maintaing the number of Pending Approval counts.
    public static final String USER_PENDING_APPROVALS_COUNT = "USER_PENDING_APPROVALS_COUNT";
    
    //The key for holding approval screen template json to be used on SDAdmin
    public static final String APPROVAL_CONFIG_JSON_SDADMIN = "APPROVAL_CONFIG_JSON_SDADMIN";
    
      //The key for holding approval screen template json to be used for requesters
    public static final String APPROVAL_CONFIG_JSON_USER = "APPROVAL_CONFIG_JSON_USER";

    //Key for maintaing List of Active Service and Name vs Display 
    public static final String ACTIVE_SERVICE_DO = "ACTIVE_SERVICE_DO";

    //Key for holding information of all the Users.
    public static final String USER_DO = "USER_DO";
    
    //Key for holding information of all user Domains.
    public static final String USER_DOMAINNAME = "USER_DOMAINNAME"; // NO I18N
    
    //Key for holding Business Impact Key. 
    public static final String ATTRIBUTE_BUSINESSIMPACTKEY = "ATTRIBUTE_BUSINESSIMPACTKEY";
    //holds to approvers  for the Service Stage
    public static final String SERVICE_APPROVERS = "SERVICE_APPROVERS";

    public static final String SERVICE_APPROVERS_INFO = "SERVICE_APPROVERS_INFO";

    public static final String SERVICE_APPROVERS_INFO_RESTRICTED = "SERVICE_APPROVERS_INFO_RESTRICTED";

    public static final String USERGROUPS_LIST = "USERGROUPS_LIST";
    public static final String USERGROUP_CRITERIA = "USERGROUP_CRITERIA";

    //Key for auto assign exceptions.
    public static final String AUTOASSIGNEXCEPTIONSDO = "AUTOASSIGNEXCEPTIONSDO";

    public static final String DASHBOARD_WIDGET_PROPERTIES = "DASHBOARD_WIDGET_PROPERTIES";
    public static final String WIDGET_DEFINITION = "WIDGET_DEFINITION";
    public static final String WIDGET_GRAPH_TYPE = "WIDGET_GRAPH_TYPE";

    public static final String INCOMING_MAIL_SERVER = "INCOMING_MAIL_SERVER";
    public static final String INCOMING_EWS_SERVER = "INCOMING_EWS_SERVER";
    public static final String INCOMING_GRAPH_SERVER = "INCOMING_GRAPH_SERVER";
    public static final String INCOMING_GRAPH_MAP = "INCOMING_GRAPH_MAP";
    /**
     * With dynamicKey "JSON" this key becomes "MAIL_PORT_DETAILS_JSON", the value of
     * MAIL_PORT_DETAILS_JSON, so the two would share one entry.
     */
    public static final String MAIL_PORT_DETAILS = "MAIL_PORT_DETAILS";
    public static final String MAIL_PORT_DETAILS_JSON = "MAIL_PORT_DETAILS_JSON";
    public static final String OUTGOING_MAIL_SERVER = "OUTGOING_MAIL_SERVER";
    public static final String OUTGOING_EWS_SERVER = "OUTGOING_EWS_SERVER";
    public static final String OUTGOING_GRAPH_SERVER = "OUTGOING_GRAPH_SERVER";
    public static final String OUTGOING_GRAPH_MAP = "OUTGOING_GRAPH_MAP";
    public static final String INCOMING_MAIL_ALIASES = "INCOMING_MAIL_ALIASES";
    public static final String GROUP_MAIL_ALIASES = "GROUP_MAIL_ALIASES";
    public static final String STATUS_DO = "STATUS_DO";
    /**
     * The stored key is "STATUS_LIST", not the constant's name. Entries are shared by string
     * value, so trace this entry by that value.
     */
    public static final String PENDING_STATUS_LIST = "STATUS_LIST";

    //user details looked up by email and by user name are maintained in cache
    public static final String EMAIL_USERID_CACHE = "EMAIL_USERID_CACHE";
	public static final String USERNAME_USERID_CACHE = "USERNAME_USERID_CACHE";
    public static final String ERROR_CODES_DO = "ERROR_CODES_DO";

    /**
     * Map.
     * Key used to get the user preferences from DB which is maintained in LRU cache.
     * User ID will be used to fetch a Map key, value pair.
     */
    public static final String ACUSERPREF_LRU = "ACUSERPREF_LRU";

    public static final String COMPONENT_DO = "COMPONENT_DO";
    public static final String SOFTWARE_ID_NAMES = "SOFTWARE_ID_NAMES";
    public static final String SCHEDULE_PERIODIC_DO = "SCHEDULE_PERIODIC_DO";
    public static final String NOTIFYTYPEDEF_DO = "NOTIFYTYPEDEF_DO";
    public static final String RESOURCESTATE_DO = "RESOURCESTATE_DO";
    public static final String RESOURCESTATE_JSON = "RESOURCESTATE_JSON";
    public static final String IT_ASSETS_COUNT = "IT_ASSETS_COUNT";
    
    public static final String DOMAININFO_DO = "DOMAININFO_DO";
    public static final String ALLDOMAININFO_DO = "ALLDOMAININFO_DO";
    public static final String ALL_DOMAINS = "ALL_DOMAINS";


    /*
	 * Key for maintaing previous status id for onhold request.
	 */
    public static final String POSTATUSDO = "POSTATUSDO";

    /* Cache Key for ServiceApproversDO
 * ServiceApproversDO
	 */
    public static final String SERVICEAPPROVERSDO = "SERVICEAPPROVERSDO";

    /* 
     * Key for STOP_TIMER_FOR_PENDING_APPROVAL property
     */
    public static final String STOP_TIMER_FOR_PENDING_APPROVAL = "STOP_TIMER_FOR_PENDING_APPROVAL";

    /* 
     * Key for STOP_TIMER_STATUS_FOR_PENDING_APPROVAL property
     */
    public static final String STOP_TIMER_STATUS_FOR_PENDING_APPROVAL = "STOP_TIMER_STATUS_FOR_PENDING_APPROVAL";

    /* Cache Key for SHOW_APPROVAL_TAB_TO_REQUESTER property*/

    public static final String SHOW_APPROVAL_TAB_TO_REQUESTER = "SHOW_APPROVAL_TAB_TO_REQUESTER";

    /* Cache Key for CAN_REQUESTER_VIEW_TASKS property*/
    public static final String CAN_REQUESTER_VIEW_TASKS = "CAN_REQUESTER_VIEW_TASKS";

    public static final String QUEUE_TECHNICIAN = "QUEUE_TECHNICIAN";

    public static final String SDLDAPFIELDMAP = "SDLDAPFIELDMAP";
    public static final String PROXY_DETAILS = "PROXY_DETAILS";
    public static final String MOBILE_DEVICES = "MOBILE_DEVICES";
    public static final String VM_SERVER_TYPE = "VM_SERVER_TYPE";
    public static final String VM_HOSTS = "VM_HOSTS";

    /**
     * key for getting individual user field sort sequnece.
     */

    public static final String PERSVIEW_SORT_INFO = "PERSVIEW_SORT_INFO";

    /**
     * hold the information to create the different integration settings
     */

    public static final String INTEGRATION_ENABLE_DETAILS = "INTEGRATION_ENABLE_DETAILS";

    /**
     * hold the SLA escalate after details
     */

    public static final String SLA_ESCALATE_AFTER = "SLA_ESCALATE_AFTER";


    /**
     * hold the SLA escalate before details
     */

    public static final String SLA_ESCALATE_BEFORE = "SLA_ESCALATE_BEFORE";


    /**
     * hold the information of Escalation detail to create query.
     */

    public static final String SQL_SLA_ESCALATE_AFTER = "SQL_SLA_ESCALATE_AFTER";

    public static final String ALLCOMPONENTTYPE = "ALLCOMPONENTTYPE";

    /**
     * hold the information of Escalation detail to create query.
     */

    public static final String SQL_SLA_ESCALATE_BEFORE = "SQL_SLA_ESCALATE_BEFORE";
    
    /**
     * to hold the allowed privileges of allowing technician to access other helpdesks
     */
    public static final String HELPDESK_ALLOWED_ROLES = "HELPDESK_ALLOWED_ROLES";

    /**
     *which holds all the sla details of change module
     */
    public static final String ALL_CHANGE_SLA_DO = "ALL_CHANGE_SLA_DO";

    /**
     *which holds the active sla details of change module.
     */
    public static final String ACTIVE_CHANGE_SLA_DO = "ACTIVE_CHANGE_SLA_DO";

    /**
     * which holds the particular workflow details (list) of change module
     * with respect to workFlowId as key ,which at-most denotes the tuple list for three tables together
     */
    public static final String CHANGEWORKFLOW_DETAILS = "CHANGEWORKFLOW_DETAILS";

    /**
     * which holds the group of users related to CHANGE/Release Manager
     */
    public static final String CHANGEROLEMODIFIEDUSERS = "changeRoleModifiedUsers";
    /**
     * The stored key is camel case, as is CHANGEROLEMODIFIEDUSERS, unlike most keys here.
     */
    public static final String RELEASEROLEMODIFIEDUSERS = "releaseRoleModifiedUsers";

    /**
     * which holds all Stage vs Status Details(list) from the SDChangeStageVsStatus table
     */
    public static final String ALLSTAGEVSSTATUS_DETAILS = "ALLSTAGEVSSTATUS_DETAILS";

    /**
     * which holds the status list from POSTATUS and SDChangeStageVsStatus for particular stageId
     */
    public static final String STATUSLISTFORSTAGE = "STATUSLISTFORSTAGE";
    public static final String DEFAULT_NOTIFICATION_CONTENT="DEFAULT_NOTIFICATION_CONTENT";
    /*
     * UDF field keys
     */
    public static final String CHANGE_UDF_FIELD_DETAILS = "CHANGE_UDF_FIELD_DETAILS";

    /**
     * key used for change id vs defaultvalues map
     */
    public static final String CHANGETEMPLATE_DEFAULTVALUES = "CHANGETEMPLATE_DEFAULTVALUES";

    /*
     * Key used for Change Field Constraints.
     */
    public static final String CHANGE_FIELDCONSTRAINTS = "CHANGE_FIELDCONSTRAINTS";
	public static final String CHANGE_DEFAULT_FIELDS = "CHANGE_DEFAULT_FIELDS";

    /*
     * which holds the list of default stages (as one changemodel -
     * each model is a map of  StageId and its propertiesmap ) for a particular StageName(key) .
     */
    public static final String STAGE_STATUS_MODEL = "STAGE_STATUS_MODEL";

    /*
     * Key to hold status to change notification template mapping for particular SDChangeCode.
     */
    public static final String CHANGE_STATUS_NOTIFICATIONTEMP = "CHANGE_STATUS_NOTIFICATIONTEMP";

    /*
     * key for all change roles and stages details
     */
    public static final String CHANGEROLESVSSTAGES_DETAILS = "CHANGEROLESVSSTAGES_DETAILS";

    /**
     * key for SDCHANGERISK TO BE USED IN CHANGE LISTING
     */
    public static final String RISK_DETAILS = "RISK_DETAILS";

    /**
     * to get chargeable,non chargeable info for change worklog.
     */
    public static final String CHANGE_WORKLOG_CHARGEUNIT = "CHANGE_WORKLOG_CHARGEUNIT";

    /**
     * key for all change risk details
     */
    public static final String ALL_RISK_DETAILS = "ALL_RISK_DETAILS";

    /**
     * key for  active change risk details
     */
    public static final String ACTIVE_RISK_DETAILS = "ACTIVE_RISK_DETAILS";

    /*
     * key for holding all the wfdetails in map format change applier
     */
    public static final String CHANGE_WF_DO = "CHANGE_WF_DO";
    public static final String SDPOD_ENTITY_DO = "SDPOD_ENTITY_DO";
    public static final String STATEMENT_TYPE_JSONARR = "STATEMENT_TYPE_JSONARR";
    public static final String SDPOD_MODULE_JSONARR = "SDPOD_MODULE_JSONARR";
    /*
     * key for all change template DO
     */
    public static final String CHANGE_TPLT_DO = "CHANGE_TPLT_DO";

    public static final String GETSDCM_ROLEID = "GETSDCM_ROLEID";

    public static final String STATUSDOFORSTAGE = "STATUSDOFORSTAGE";

    public static final String GETCHANGEROLESDO = "GETCHANGEROLESDO";

    public static final String GETALLCHANGEROLESMAP = "GETALLCHANGEROLESMAP";

    public static final String GETACTIVECHANGEROLESMAP = "GETACTIVECHANGEROLESMAP";

    public static final String CHANGECLOSEMANDDO = "CHANGECLOSEMANDDO";

    public static final String ATTNAMEFORCHANGEWF = "ATTNAMEFORCHANGEWF";


    /**
     * key for change category drop down
     */
    public static final String CATEGORY_CHANGEMANAGER_TABLE = "CATEGORY_CHANGEMANAGER_TABLE";

    /**
     * to hold the mapped template for a workflow
     */
    public static final String MAPPED_TEMPLATE_WF = "MAPPED_TEMPLATE_WF";

    public static final String ALL_REASONFORCHANGE_DETAILS = "ALL_REASONFORCHANGE_DETAILS";

    public static final String ACTIVE_REASONFORCHANGE_DETAILS = "ACTIVE_REASONFORCHANGE_DETAILS";
       /**
     * key for sorting
     */
    public static final String ALLSTAGEID_DISPNAME_MAP = "ALLSTAGEID_DISPNAME_MAP";
    public static final String ACTIVESTAGEID_DISPNAME_MAP = "ACTIVESTAGEID_DISPNAME_MAP";
     
    public static final String ALLSTATUSID_DISPNAME_MAP = "ALLSTATUSID_DISPNAME_MAP";
    public static final String ACTIVESTATUSID_DISPNAME_MAP = "ACTIVESTATUSID_DISPNAME_MAP";
    /**
     * cache for change roles whose emails has to be notified.
     */

    public static final String ROLESTONOTIFY_MAP = "ROLESTONOTIFY_MAP";

    public static final String CHANGE_ROLES_IDNAMEMAP = "CHANGE_ROLES_IDNAMEMAP";
    public static final String CHANGE_ROLES_IDDISPNAMEMAP = "CHANGE_ROLES_IDDISPNAMEMAP";
    public static final String ALLSTAGEID_INAME_MAP = "ALLSTAGEID_INAME_MAP";
    public static final String ACTIVESTAGEID_INAME_MAP = "ACTIVESTAGEID_INAME_MAP";
    /**
     * key for all change closure code
     */

    public static final String ALLCHANGECLOSURECODE_DETAILS = "ALLCHANGECLOSURECODE_DETAILS";
    public static final String ACTIVECHANGECLOSURECODE_DETAILS = "ACTIVECHANGECLOSURECODE_DETAILS";
    public static final String ALLSTATUSID_INAME_MAP = "ALLSTATUSID_INAME_MAP";
    public static final String ACTIVESTATUSID_INAME_MAP = "ACTIVESTATUSID_INAME_MAP";
     /**
     * key to hold list of deleted status Id for a particular stageId
     */
    public static final String ISDELETEDLISTFORSTAGE = "ISDELETEDLISTFORSTAGE";

    /**
     * key to hold typePath along with typeId(which is a positive integre helps in sorting) - TypeName map
     */
    public static final String CHANGETYPEMAP = "CHANGETYPEMAP";

    public static final String ALLCHANGE_TYPE_DETAILS = "ALLCHANGE_TYPE_DETAILS";

    public static final String ACTIVECHANGE_TYPE_DETAILS = "ACTIVECHANGE_TYPE_DETAILS";

     /**
     * key for all c w f map and  active c wf map
     */

    public static final String ALL_WF_MAP = "ALL_WF_MAP";
    public static final String ACTIVE_WF_MAP = "ACTIVE_WF_MAP";
    
    public static final String ALL_EMERGENCY_WF_MAP = "ALL_EMERGENCY_WF_MAP";
    public static final String ACTIVE_EMERGENCY_WF_MAP = "ACTIVE_EMERGENCY_WF_MAP";
    /**
     * key for all tplt map and all active tplt map
     */

     public static final String ALL_TPLT_MAP = "ALL_TPLT_MAP";
     public static final String ACTIVE_TPLT_MAP = "ACTIVE_TPLT_MAP";
     public static final String ALL_EMERGENCY_TPLT_MAP = "ALL_EMERGENCY_TPLT_MAP";
     public static final String ACTIVE_EMERGENCY_TPLT_MAP = "ACTIVE_EMERGENCY_TPLT_MAP";
     /**
     * cache for  ColumnAliases map for
     * report
     */

    public static final String COLUMNALIASES_PROB_CHANGE = "COLUMNALIASES_PROB_CHANGE";
 public static final String REPORT_OLD_STAGEID = "REPORT_OLD_STAGEID";
 public static final String REPORT_NEW_STAGEID = "REPORT_NEW_STAGEID";
 public static final String REPORT_NEW_STATUSID = "REPORT_NEW_STATUSID";
    /**
     *  key for change configurations
     */

    public static final String CHANGE_CONFIGURATIONS = "CHANGE_CONFIGURATIONS";
    public static final String APPROVAL_CONFIGURATIONS ="APPROVAL_CONFIGURATIONS";
    public static final String SURVEY_ANSWERS ="SURVEY_ANSWERS";
    public static final String MOBILEIDENTIFICATION ="MOBILEIDENTIFICATION";
	/**
     * key for Netwrok Dicovery Technician to Site Association
     */
    public static final String TECH_SITE_MAPPING = "TECH_SITE_MAPPING";
    

    /**
     * key for timezone definition
     * */
    public static final String TIMEZONE_DEFINITION = "TIMEZONE_DEFINITION";

    /**
     * key for region definition
     * */
    public static final String REGION_DEFINITION = "REGION_DEFINITION";

    /**
     * key for caching OS Types information
     */
    public static final String OSTYPES = "OSTYPES";
    public static final String RDS_METHODS = "RDS_METHODS";
    
    public static final String WIDGET_CACHE = "WIDGET_CACHE"; // NO I18N
    
    /*
     * keys for holding the two look up mechanism information for search module
     * one is the standard look up used by all other modules
     * and other is the look up for Full Text Search Module which basically contains details of indexable columns details
     */
    public static final String SEARCH_MODULES = "SEARCH_MODULES";
	public static final String LUCENE_SETTINGS = "LUCENE_SETTINGS";
	public static final String INDEX_COLUMN = "INDEX_COLUMN";
	
	public static final String SEARCH_INDEX = "SEARCH_INDEX";

    /**
     * This keys are used to hold the list of searchable tables and columns for notifications
     */
    public static final String NOTIFICATION_TABLES = "NOTIFICATION_TABLES";
    public static final String NOTIFICATION_MODULES = "NOTIFICATION_MODULES";
    public static final String NOTIFICATION_COLUMN = "NOTIFICATION_COLUMN";
    /*
     * Device Types
     */
    public static final String DEVICE_TYPES = "DEVICE_TYPES";
    public static final String DISCOVERY_TYPES = "DISCOVERY_TYPES"; // No i18n



    /**
	* cache key to hold software management configuration
	*/

    public static final String SWMETERINGCONFIGURATION = "SWMETERINGCONFIGURATION"; // NO i18n

    /**
     * cache key to hold domain details for Discovery which are mapped to te user login
     */

    public static final String DOMAINS_CONF = "DOMAINS_CONF";

    /**
     * cache key to hold credentials associated for domains and networks.
     */
    public static final String NETWORKS_CREDENTIALS = "NETWORKS_CREDENTIALS";

    /**
     * cache key to hold lastDependo rder and details for a WO per user basis
     */
    public static final String LAST_DEPENDENTWO = "LAST_DEPENDENTWO";

    /**
     * cache key to hold woDependecy deatils for a workOrder
     */
    public static final String WODEPENDENCY_DO = "WODEPENDENCY_DO";

    /**
     * cache key to hold woDependecy Group id for a workOrders
     * //Used while editing a WO,WO group ID is used while deleting.
     */
    public static final String WODEPENDENCYGROUPID = "WODEPENDENCYGROUPID";

    /**
     * cache key to hold oid_index and oid_type association.
     */
    public static final String OIDTYPE = "OIDTYPE";

    /**
     * cache key to hold SYSDESCR value and identification String association.
     */
    public static final String SYSDESCRIDENTIFICATION = "SYSDESCRIDENTIFICATION";

    /**
     * cache key to hold network details to perform discovery
     */
    public static final String NETWORKS_CONF = "NETWORKS_CONF";
    
    public static final String EXCLUDED_LIST = "EXCLUDED_LIST";
    public static final String EXCLUDED_WSIDS_LIST = "EXCLUDED_WSIDS_LIST";

    /**
     * cache key to hold job vs executor mapping
     */
    public static final String JOBMODULETOEXECUTOR = "JOBMODULETOEXECUTOR";

    /**
     * cache key to hold job STATUSDEFINITION
     */
    public static final String JOBSTATUSDEFINITION = "JOBSTATUSDEFINITION";

    public static final String ASSET_NOTIFICATION = "ASSET_NOTIFICATION"; // NO i18n
    public static final String ATTRIBUTES_DO = "ATTRIBUTES_DO"; // NO i18n
    public static final String ATTRIBUTES_NAME = "ATTRIBUTES_NAME"; // NO i18n
    public static final String REFERENCE_TABLE_DO = "REFERENCE_TABLE_DO"; // NO i18n
    public static final String UIINSTANCEATTRIBUTE = "UIINSTANCEATTRIBUTE"; // NO i18n
    public static final String ITASSET_PRODUCTTYPESDO="ITASSET_PRODUCTTYPESDO";
    public static final String SNMPDEVICE_MANUFACTURERDO="SNMPDEVICE_MANUFACTURERDO";
    public static final String SNMPCREDENTIALS_LISTDO="SNMPCREDENTIALS_LISTDO";

    public static final String ADVANCEDSEARCH = "ADVANCEDSEARCH";
    public static final String ONHOLDSCHEDULE_ISENABLED = "ONHOLDSCHEDULE_ISENABLED";
    public static final String PRODUCTLICENSE_INFO = "PRODUCTLICENSE_INFO";
    public static final String OVERVIEW_RECORDS = "OVERVIEW_RECORDS";
    public static final String OVERVIEW_NOTIFCOUNT = "OVERVIEW_NOTIFCOUNT";

    /**
     * The stored key is "DID_AVAILABLE", not the constant's name.
     */
    public static final String IS_DID_AVAILABLE = "DID_AVAILABLE"; // No I18N
    /**
     * List that holds roles associated to change template.
     * This is used to get list of change roles associated to change template of a change
     */
    public static final String ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE = "ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE"; // No I18N
    /**
     * VectorDO that holds domainIdentifier, domainDispName, siteName, siteId, groupId, technicianId, technicianName,
     * peformsLocalActivity, peformsOffsiteActivity and priority.
     */
    public static final String ALL_TECH_DETAILS = "ALL_TECH_DETAILS";
    
    
    // No I18N
    public static final String SSPCUST_WIDGETDIMENSION_DETAIL = "SSPCUST_WIDGETDIMENSION_DETAIL";
    public static final String SSPCUST_EXTERNALWIDGETS_DETAIL = "SSPCUST_EXTERNALWIDGETS_DETAIL";
    public static final String KB_DISABLED_CACHE = "KB_DISABLED_CACHE";
    public static final String ALL_TEMPLATES_JSON = "ALL_TEMPLATES_JSON";
    public static final String VIPUSERS_LIST = "VIPUSERS_LIST"; // NO I18N


    //Tech availability cache
    public static final String TECH_AVAILABILITY_CACHE = "TECH_AVAILABILITY_CACHE"; // NO I18N
    public static final String TECH_AVAILABLILITY_STATUSDEFINITION_CACHE = "TECH_AVAILABLILITY_STATUSDEFINITION_CACHE"; // NO I18N
    public static final String TECHNICIANS_ON_LEAVE_TODAY= "TECHNICIANS_ON_LEAVE_TODAY"; // NO I18N
        
     /**
     * cache key to hold creator link details
     */
    public static final String CREATOR_LINK_DETAILS = "CREATORLINKDETAILS"; // NO I18N
    
      /**
     * HashMap that mainatains the count of new event /stability notification count of all modules
     */
    public static final String EVENTNOTIFICATION_IS_NEW_COUNT ="EVENTNOTIFICATION_IS_NEW_COUNT";
    /**
     * The stored key is "ACCOUNT_LOCKED_INTERVAL_TIME", which differs from the constant's name.
     */
    public static final String TIME_INTERVAL ="ACCOUNT_LOCKED_INTERVAL_TIME";
    public static final String EVENTNOTIFICATION_RECORDS_ALL_SDADMINS = "EVENTNOTIFICATION_RECORDS_ALL_SDADMINS"; // NO I18N
    
    public static final String EVENTNOTIFICATION_PROPERTIES = "EVENTNOTIFICATION_PROPERTIES"; // NO I18N
    /*
     * Chat Settings 
     */
    public static final String ZONE_COUNTRY_MAPPING = "ZONE_COUNTRY_MAPPING";
    public static final String COUNTRY_REGION_MAPPING = "COUNTRY_REGION_MAPPING";
    public static final String CHATSTATES_LIST = "CHATSTATES_LIST";
    public static final String CHATSETTINGS_OBJECT = "CHATSETTINGS_OBJECT";
    public static final String CHANNELSTATUS_LIST = "CHANNELSTATUS_LIST";
    public static final String CHANNELROLES_LIST = "CHANNELROLES_LIST";
    public static final String CHANNELACTIONS_LIST = "CHANNELACTIONS_LIST";
    public static final String CHATOPERATIONS_LIST = "CHATOPERATIONS_LIST";
	/**
     * this contains the all roleid and rolenames for active orgs
     */
    public static final String ORG_ROLES = "ORG_ROLES"; //NO I18N
    public static final String SORTED_SERVICE_CATEGORY_DO = "SORTED_SERVICE_CATEGORY_DO"; //NO I18N
    public static final String ORG_ROLES_ASSOCIATED_USERS = "ORG_ROLES_ASSOCIATED_USERS"; //NO I18N
    public static final String SITE_REFER_MODEL = "SITE_REFER_MODEL"; //No i18n
    
    /**
     * This holds the table names (maxoid names) of the ci type under which SDOrg and SDDept are mapped for Site, Department populating in CI
     */
    public static final String HIDDEN_CITYPES = "HIDDEN_CITYPES"; //No i18n
    public static final String HIDDEN_COMPONENTTYPES = "HIDDEN_COMPONENTTYPES"; //No i18n
    public static final String DEFAULTCITYPESDO = "DEFAULTCITYPESDO"; //No i18n


    /**
     * key for getting GetConfig Parameters
     */
    public static final String ADCONFIG = "ADCONFIG"; // NO I18N
    public static final String DOMAINBASEDADCONFIG = "DOMAINBASEDADCONFIG"; // NO I18N
    public static final String ATTACHMENTCONFIG = "ATTACHMENTCONFIG"; // NO I18N
    public static final String ADCONFIGTECHDELETECOUNT = "ADCONFIGTECHDELETECOUNT";
    public static final String PUBLIC_DOMAIN_INFO = "PUBLIC_DOMAIN_INFO";
    
    public static final String USERMERGE_DETAILS = "USERMERGE_DETAILS";
    public static final String USERMERGE_DUPLICATE_QUERY_LOGINNAME = "USERMERGE_DUPLICATE_QUERY_LOGINNAME";
    public static final String USERMERGE_DUPLICATE_QUERY_EMAIL = "USERMERGE_DUPLICATE_QUERY_EMAIL";
    public static final String USERMERGE_LISTVIEW_QUERY = "USERMERGE_LISTVIEW_QUERY";
    public static final String USERMERGE_UIRENDERERJSON = "USERMERGE_UIRENDERERJSON";
    public static final String USERMERGE_FILTERVISITORIDS = "USERMERGE_FILTERVISITORIDS";
    
    public static final String TABLECOLUMN_DATATYPE = "TABLECOLUMN_DATATYPE";
    
    public static final String DEFAULT_WIDGET_DEFINITION_JSON = "DEFAULT_WIDGET_DEFINITION_JSON";
    public static final String CCTV_VIEW_DETAILS = "CCTV_VIEW_DETAILS";
    public static final String DASHBOARD_VIEW_DETAILS = "DASHBOARD_VIEW_DETAILS";
    /**
     * The stored key is "DASHBOARD_ALL_PERMITTED", not the constant's name.
     */
    public static final String DASHBOARD_PERMITTED_VIEWS = "DASHBOARD_ALL_PERMITTED";
    public static final String WIDGET_SHARED_DASHBOARDS = "WIDGET_SHARED_DASHBOARDS";
    public static final String WIDGET_SHARED_LIST = "WIDGET_SHARED_LIST";
    
    public static final String DASHBOARD_WIDGETID_MAPPING = "DASHBOARD_WIDGETID_MAPPING";
    public static final String DASHBOARD_SCOPED_QUEUES = "DASHBOARD_SCOPED_QUEUES";
    /**
     * Least Recently Used cache for user config setting
     */
    public static final String USER_PERSONALIZE_LRU_CACHE = "USER_PERSONALIZE"; //no18n
    /**
     * The stored key is "GLOBAL_PERSONALIZE", without the "_CACHE" suffix of the constant's name.
     */
    public static final String GLOBAL_PERSONALIZE_CACHE = "GLOBAL_PERSONALIZE"; //no18n
    
    public static final String SITE_DEPARTMENTS = "SITE_DEPARTMENTS";
    public static final String ALLQUEUES_DO = "ALLQUEUES_DO";
    public static final String SITE_ALL_GROUPS = "SITE_ALL_GROUPS";
    public static final String SITE_ACTIVE_GROUPS = "SITE_ACTIVE_GROUPS";
    
    public static final String DEPARTMENT_ID_TO_NAME = "DEPARTMENT_ID_TO_NAME";
    public static final String AGENT_CONFIGURATIONS="AGENT_CONFIGURATIONS";
    
    public static final String RELATIONSHIPVIEWDATA="RELATIONSHIPVIEWDATA";
    public static final String UDF_FIELDS_JSON = "UDF_FIELDS_JSON";
    public static final String UDF_FIELDS_TYPES_JSON = "UDF_FIELDS_TYPES_JSON";
    
    //Request Template Cache
    public static final String TEMPLATE_ID_ALL = "TEMPLATE_ID_ALL";
    public static final String ACTIVE_TEMPLATES_DO = "ACTIVE_TEMPLATES_DO";
    /******Other template details cacehes ***************
	 * ALL_TEMPLATES - ALL templates except default 
	 * ACTIVE_TEMPLATES - Active templates except default 
	 * ***********/
    public static final String ALL_TEMPLATES = "ALL_TEMPLATES";
    /**
     * With dynamicKey "DO" this key becomes "ACTIVE_TEMPLATES_DO", the value of
     * ACTIVE_TEMPLATES_DO, so the two would share one entry.
     */
    public static final String ACTIVE_TEMPLATES = "ACTIVE_TEMPLATES";
    
    /******Keys used to store various fields that are displayed for respective roles in request listview*********/
    public static final String CLOSE_REQUEST_FIELDS = "CLOSE_REQUEST_FIELDS";
    public static final String REQUEST_TEMPLATE_FIELDS_TECH = "REQUEST_TEMPLATE_FIELDS_TECH";
    public static final String REQUEST_TEMPLATE_FIELDS_REQ_VIEW = "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
    public static final String REQUEST_TEMPLATE_FIELDS_REQ_SET = "REQUEST_TEMPLATE_FIELDS_REQ_SET";
    public static final String CUSTOM_VIEW_CRITERIA = "CUSTOM_VIEW_CRITERIA";
    public static final String CUSTOM_VIEW_FIELDS = "CUSTOM_VIEW_FIELDS";
    
    public static final String CHANGETPLT_ROLES_MANDATORY = "CHANGETPLT_ROLES_MANDATORY";
    
    public static final String SERVICE_COST_DO="SERVICE_COST_DO";
    public static final String MC_EXPORT_CONFIG = "MC_EXPORT_CONFIG";
    public static final String IMPORT_SSL_CURRENT_STEP = "IMPORT_SSL_CURRENT_STEP";
    public static final String IMPORT_SSL_CURRENT_STATUS = "IMPORT_SSL_CURRENT_STATUS";
    public static final String IMPORT_SSL_ERROR_INFO = "IMPORT_SSL_ERROR_INFO";
    public static final String IS_SERVER_TO_BE_RESTARTED = "IS_SERVER_TO_BE_RESTARTED";
    
    //MAP which holds ADfieldKey vs ADMIGRATION Table Column
    public static final String PII_FIELDS_INFO = "PII_FIELDS_INFO";
    //MAP which holds Migration related details like ImpFileId,Useradmin
    public static final String PII_FIELDS_HANDLER_CONFIG = "PII_FIELDS_HANDLER_CONFIG";

    //Map which holds TableName vs ModuleName
    public static final String TABLE_MODULE_MAPPING_RELATION = "TABLE_MODULE_MAPPING";

    //Map which holds ModuleName vs list of Entity/Operations.
    public static final String TASK_ENTITYMAP_CACHE = "TASK_ENTITYMAP_CACHE";
    public static final String WORKORDER_ENTITYMAP_CACHE = "WORKORDER_ENTITYMAP_CACHE";

    public static final String SERVER_RESTART_READ_MAP = "SERVER_RESTART_READ_MAP";//Map which holds key value pair required for read
    public static final String SSL_RENEWAL_READ_MAP = "SSL_RENEWAL_READ_MAP";//Map which holds key value pair required for read
    public static final String NO_OF_DAYS_TO_SSL_CERT_EXPIRY = "NO_OF_DAYS_TO_SSL_CERT_EXPIRY";
    public static final String SOFTWARE_COMPONENTTYPE_ID = "SOFTWARE_COMPONENTTYPE_ID";

    //Key to get all the change statuses for SDCHANGESTATUSDEF
    public static final String CHANGE_WF_STATUS = "CHANGE_WF_STATUS";
    public static final String CHANGE_WF_NEXTSTATUS= "CHANGE_WF_NEXTSTATUS";
    /**
     * With dynamicKey "DO" this key becomes the value of APPROVAL_REMINDER_CONFIG_DO, so the two
     * would share one entry.
     */
    public static final String APPROVAL_REMINDER_CONFIG="APPROVAL_REMINDER_CONFIG"; //NO I18N
    public static final String APPROVAL_REMINDER_CONFIG_DO="APPROVAL_REMINDER_CONFIG_DO"; //NO I18N
    /**
     * With dynamicKey "DO" this key becomes the value of
     * APPROVAL_CLARIFICATION_REMINDER_CONFIG_DO, so the two would share one entry.
     */
    public static final String APPROVAL_CLARIFICATION_REMINDER_CONFIG="APPROVAL_CLARIFICATION_REMINDER_CONFIG"; //NO I18N
    public static final String APPROVAL_CLARIFICATION_REMINDER_CONFIG_DO="APPROVAL_CLARIFICATION_REMINDER_CONFIG_DO"; //NO I18N
    public static final String USER_CHAT_NOTIFICATION_COUNT="USER_CHAT_NOTIFICATION_COUNT";

    public static final String PORTAL_REQUESTER_CACHE ="PORTAL_REQUESTER_CACHE";
    public static final String PORTAL_TECHNICIANS_CACHE ="PORTAL_TECHNICIANS_CACHE";
    public static final String PORTAL_TECHNICIANS_CI_CACHE ="PORTAL_TECHNICIANS_CI_CACHE";
    public static final String PORTAL_REQUESTER_CI_CACHE ="PORTAL_REQUESTER_CI_CACHE";
	public static final String DEPARMENT_CI_CACHE ="DEPARMENT_CI_CACHE";
	/**
	 * This is the same character the methods above place between a key and its dynamic part and
	 * between an id and the helpdesk name. Those methods use a literal "_", so changing this value
	 * does not change how they compose keys.
	 */
	public static final String SEPARATOR="_";
    public static final String ORGANIZATION_ADMIN="ORGANIZATION_ADMIN";
    public static final String LOAN_LISTVIEW_DATA="LOAN_LISTVIEW_DATA"; //NO I18N
    public static final String BOOKING_LISTVIEW_DATA="BOOKING_LISTVIEW_DATA"; //NO I18N
    public static final String LIFE_CYCLE_INSTANCE_DATA="LIFE_CYCLE_INSTANCE_DATA";
    public static final String RLC_TEMPLATE_ASSOCIATIONS="RLC_TEMPLATE_ASSOCIATIONS";
    public static final String LIFECYCLE_PARTIAL_DATA="LIFECYCLE_PARTIAL_DATA";
    public static final String NODE_DO = "NODE_DO";
    public static final String PLACEHOLDERS_DO = "PLACEHOLDERS_DO";


    /*
     * Workflow rule related keys
     */
    public static final String WOFKFLOW_RULE_OBJECT = "WOFKFLOW_RULE_OBJECT";
    public static final String WORKFLOW_GROUP_OBJECT = "WORKFLOW_GROUP_OBJECT";
    public static final String WOFKFLOW_SUB_RULE_OBJECT = "WOFKFLOW_SUB_RULE_OBJECT";
    
	/*
     * Mail Server Data Objects 
     */
    public static final String SELECTED_INCOMINGSERVER = "SELECTED_INCOMINGSERVER";
    public static final String SELECTED_OUTGOINGSERVER = "SELECTED_OUTGOINGSERVER";
    public static final String COMMONMAILPROPERTIES="COMMONMAILPROPERTIES";
    public static final String TIME_FORMAT_LIST="TIME_FORMAT_LIST"; 
    public static final String DATE_FORMAT_LIST="DATE_FORMAT_LIST";
    public static final String CHANGE_WF_IDS = "CHANGE_WF_IDS";
    public static final String WEBHOOK_MAP= "WEBHOOK_MAP";
    public static final String ALTERNATE_MAIL_SERVER= "ALTERNATE_MAIL_SERVER";
    public static final String MODULE_CLASS_NAMES= "MODULE_CLASS_NAMES";
    public static final String ZIA_MODULE_JSON= "ZIA_MODULE_JSON";
    public static final String ZIA_MODULE_DO= "ZIA_MODULE_DO";
    public static final String ZIA_DISCARD_MAP= "ZIA_DISCARD_MAP";
    public static final String ZIA_UNVERIFIED_APPROVAL_DO= "ZIA_UNVERIFIED_APPROVAL_DO";
    public static final String ZIA_UNVERIFIED_REOPEN_DO = "ZIA_UNVERIFIED_REOPEN_DO";
    public static final String ZIA_CUSTOM_MODEL_DO = "ZIA_CUSTOM_MODEL_DO";
    public static final String ZIA_APPROVAL_NOTIFICATIONS = "ZIA_APPROVAL_NOTIFICATIONS";
    public static final String ZIA_APPROVALPREDICTION_PARTIALDATA = "ZIA_APPROVALPREDICTION_PARTIALDATA";
    public static final String ZIA_REOPEN_NOTIFICATIONS = "ZIA_REOPEN_NOTIFICATIONS";
    public static final String ZIA_TRAINING_JOB = "ZIA_TRAINING_JOB";
    public static final String ZIA_REMAIN_LATER_MAP ="ZIA_REMAIN_LATER_MAP";
    public static final String RELEASE_CONFIGURATIONS ="RELEASE_CONFIGURATIONS";
    public static final String RELEASE_TEMPLATE_FIELDS="RELEASE_TEMPLATE_FIELDS";
    public static final String RELEASE_STAGE_JSON ="RELEASE_STAGE_JSON";
    public static final String RELEASE_STATUS_JSON ="RELEASE_STATUS_JSON";
    public static final String RELEASE_ROLE_JSON ="RELEASE_ROLE_JSON";
    public static final String RELEASE_PROMINENT_ROLES ="RELEASE_PROMINENT_ROLES";
    public static final String RELEASE_ROLE_PERMISSION_JSON ="RELEASE_ROLE_PERMISSION_JSON";
    public static final String WORKFLOW_BEAN_MAP ="WORKFLOW_BEAN_MAP";
    public static final String FULL_WORKFLOW_BEAN="FULL_WORKFLOW_BEAN";
    public static final String LANGUAGE_DETAILS_DO= "LANGUAGE_DETAILS_DO";
    public static final String KEYS_JSLIST = "KEYS_JSLIST";
    public static final String COLUMN_CONFIGURATION_LIST_NAME="COLUMN_CONFIGURATION_LIST_NAME";
    public static final String INTEGRATION_SERVICES = "INTEGRATION_SERVICES";
    public static final String SERVICE_ACTION_FIELDS_DATA = "SERVICE_ACTION_FIELDS_DATA";
    public static final String REVERSE_SERVICE_ACTION_FIELDS_DATA = "REVERSE_SERVICE_ACTION_FIELDS_DATA";
    public static final String USER_CONTACT="USER_CONTACT";
    public static final String BOT_COMMANDS_MAP="BOT_COMMANDS_MAP";
    public static final String TOUR_PROGRESS= "TOUR_PROGRESS";
    public static final String TOUR_DETAILS= "TOUR_DETAILS";
    public static final String NOTIFICATION_MODULE_DO = "NOTIFICATION_MODULE_DO";
    public static final String ORG_ROLES_ID_NAME_MAP ="ORG_ROLES_ID_NAME_MAP";
    public static final String PASSWORD_POLICY="PASSWORD_POLICY"; 
    public static final String OLA_STATUS_DO = "OLA_STATUS_DO";
    public static final String SCAN_JOB_STATUS_DO = "SCAN_JOB_STATUS_DO";
    public static final String RESOURCESTATE_LIST = "RESOURCESTATE_LIST";
    /**
     * The stored key carries a "MAIL_" prefix that the constant's name lacks.
     */
    public static final String OAUTH_CREDENTIAL_DO = "MAIL_OAUTH_CREDENTIAL_DO";
    /**
     * The stored key carries a "MAIL_" prefix that the constant's name lacks.
     */
    public static final String OAUTH_TOKEN_DO = "MAIL_OAUTH_TOKEN_DO";
    public static final String RECENT_MAIL_IDS= "RECENT_MAIL_IDS";
    public static final String SAML_FIELD_MAP = "SAML_FIELD_MAP";
    public static final String IS_ZOOM_INTEGRATED = "IS_ZOOM_INTEGRATED";
    public static final String IS_ZOHO_ASSIST_INTEGRATED = "IS_ZOHO_ASSIST_INTEGRATED";
    /**
     * With dynamicKey "ID" this key becomes "DEFAULT_TEMPLATE_ID", the value of
     * DEFAULT_TEMPLATE_ID, so the two would share one entry.
     */
    public static final String DEFAULT_TEMPLATE = "DEFAULT_TEMPLATE";
    public static final String MASTER_TEMPLATE = "MASTER_TEMPLATE";
    public static final String DEFAULT_TEMPLATE_ID = "DEFAULT_TEMPLATE_ID";
    public static final String TEMPLATE = "TEMPLATE";
    public static final String TEMPLATES_FOR_USER_GROUP = "TEMPLATES_FOR_USER_GROUP";
    public static final String TEMPLATES_FOR_SUPPORT_GROUP = "TEMPLATES_FOR_SUPPORT_GROUP";
    public static final String TEMPLATES_FOR_SERVICE ="TEMPLATES_FOR_SERVICE";
    public static final String REQUEST_LIST_VIEW_PRIVILEGED_USER ="REQUEST_LIST_VIEW_PRIVILEGED_USER";
    public static final String PUBLIC_DOMAIN_NAMES ="PUBLIC_DOMAIN_NAMES";
    public static final String ALL_DOMAIN_NAMES ="ALL_DOMAIN_NAMES";
    public static final String SD_PAM_LIST ="SD_PAM_LIST";
    public static final String ACTIONABLECARD_NOTIFICATIONS_OBJ = "ACTIONABLECARD_NOTIFICATIONS_OBJ";
    public static final String OUTLOOK_CONNECTORCARD_JSON = "OUTLOOK_CONNECTORCARD_JSON";
    public static final String ERROR_MAIL_PASSWORD_DO = "ERROR_MAIL_PASSWORD_DO";
    public static final String MAIL_CONFIG_DO = "MAIL_CONFIG_DO";
    public static final String LOGIN_CONFIG_JSON = "LOGIN_CONFIG_JSON";
    public static final String TFA_LOGIN_RULES = "TFA_LOGIN_RULES";
    public static final String UI_ROUTES = "UI_ROUTES";
    public static final String SELECTED_LANGUAGES = "SELECTED_LANGUAGES";
    /**
     * The stored key is "SERVICE_CI_DO", although the constant is named as a map.
     */
    public static final String SERVICE_CI_MAP="SERVICE_CI_DO";
    public static final String ZIABOT_STATUS_DO = "ZIABOT_STATUS_DO";
    public static final String ZIA_BOT_ACTIONS_DO = "ZIA_BOT_ACTIONS_DO";
    public static final String ZIA_BOT_PROPERTIES = "ZIA_BOT_PROPERTIES";
    public static final String ZIA_BOT_RATINGS = "ZIA_BOT_RATINGS";
    public static final String ZIABOT_NODEDETAILS_DO = "ZIABOT_NODEDETAILS_DO";
    public static final String ZIABOT_BUTTONDETAILS_DO = "ZIABOT_BUTTONDETAILS_DO";
    public static final String ZIABOT_DETAILS_DO = "ZIABOT_DETAILS_DO";
    public static final String ZIA_BOT_CUSTOMIZATION_DO = "ZIA_BOT_CUSTOMIZATION_DO";
    public static final String PLATFORM_AI_VENDORS = "PLATFORM_AI_VENDORS";
    public static final String PLATFORM_AI_CONFIGURATIONS = "PLATFORM_AI_CONFIGURATIONS";
    public static final String PLATFORM_AI_USECASES = "PLATFORM_AI_USECASES";
    public static final String PLATFORM_AI_PROPERTIES = "PLATFORM_AI_PROPERTIES";
    public static final String SERVICE_DETAILS="SERVICE_DETAILS";
    public static final String DEPARTMENT_HEAD_TO_DEPTID = "DEPARTMENT_HEAD_TO_DEPTID";//No I18N
    public static final String ALL_TOPICS="ALL_TOPICS";
    public static final String DCPARAMETERS = "DCPARAMETERS";
    /**
     * The stored key is mixed case and differs in form from the constant's name.
     */
    public static final String CHANGESTAGESFROMINTERNALNAMES_MAP = "ChangeStagesFromInternalNames_map";
    	
    public static final String LDAP_LOGIN_MODULE_DO = "LDAP_LOGIN_MODULE_DO";
    public static final String AD_LOGIN_MODULE_DO = "AD_LOGIN_MODULE_DO";
    
    public static final String COMPLETE_PRIORITY_MAPPING_ARRAY="COMPLETE_PRIORITY_MAPPING_ARRAY";
    public static final String PRIORITY_MATRIX_MAPPING="PRIORITY_MATRIX_MAPPING";
    
    /**
     * This cache used in case of LRU whose value will be Map.
     */
    public static final String USER_PARTIAL_DATA = "USER_PARTIAL_DATA"; //NO I18N
    public static final String ORGROLE_ID = "ORGROLE_ID";
    /**
     * This cache contains list of reportingTo users
     */
    public static final String REPORTING_TO_USERS = "REPORTING_TO_USERS";	//No i18n
    
    public static final String SOLUTION_OWNERS = "SOLUTION_OWNERS";

    public static final String SOLUTION_APPROVERS = "SOLUTION_APPROVERS";
    
    public static final String SITE_ADMIN_PERMITTED_SETTINGS = "SITE_ADMIN_PERMITTED_SETTINGS"; //No i18n

    public static final String APP_SPECIFIC_MAIL_CONFIG = "APP_SPECIFIC_MAIL_CONFIG";
    
    /**
     * The stored key is "MOBILE_APP_SECURITY_CONFIG", without the "_JSON" suffix of the constant's
     * name. With dynamicKey "DO" it becomes the value of MOBILE_APP_SECURITY_CONFIG_DO.
     */
    public static final String MOBILE_APP_SECURITY_CONFIG_JSON = "MOBILE_APP_SECURITY_CONFIG";
    public static final String MOBILE_APP_SECURITY_CONFIG_DO = "MOBILE_APP_SECURITY_CONFIG_DO";
    
    public static final String UDF_MIGRATION_MAPPING_NAMES = "UDF_MIGRATION_MAPPING_NAMES";
    public static final String COMBINED_UDF_MIGRATION_MAPPING = "COMBINED_UDF_MIGRATION_MAPPING";
    public static final String RES_QUESTIONS_API_KEY_MAPPING = "RES_QUESTIONS_API_KEY_MAPPING";

    //This represents the all stages where approver info can be added.
    public static final String APPROVERS_SERVICE_STAGES_LIST = "APPROVERS_SERVICE_STAGES_LIST";
    public static final String BASE_PROPS_JSON = "BASE_PROPS_JSON";
    public static final String AUTH_TYPES_JSON = "AUTH_TYPES_JSON";
    public static final String DOMAIN_PROPS_JSON = "DOMAIN_PROPS_JSON";    
    public static final String MAIL_FETCHING_SCHEDULE = "MAIL_FETCHING_SCHEDULE";
}
