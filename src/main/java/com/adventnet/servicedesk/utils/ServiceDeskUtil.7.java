package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.utils.RecentItems;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {
   private DBUtilities dbUtils = null;
  private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
  /**
   * This map is static, so every instance shares it. It is keyed by user ID and is concurrent
   * because many requests update it at the same time.
   */
  private static Map<Long, RecentItems> userRecentItems = new ConcurrentHashMap<>();

  /**
   * The text comes from the bundle of the current user's locale. A missing key is logged and gives
   * null; it is not thrown.
   */
  public String getI18nMessageUserLocale(String i18nKey) throws Exception {
    String message = null;
    try {
      SDResourceBundle sdrBnd = new SDResourceBundle(getInstance().getUserId());
      message = sdrBnd.getString(i18nKey);
    } catch (MissingResourceException mre) {
      String logMsg = "getI18nMessageUserLocale() :: I18N Key not included in i18n - " + i18nKey;
      logger.log(Level.SEVERE, logMsg, mre);
    }
    return message;
  }

  public String getI18nMessageUserLocale(String i18nKey, Object[] params) throws Exception {
    String message = null;
    try {
      SDResourceBundle sdrBnd = new SDResourceBundle(getInstance().getUserId());
      message = sdrBnd.getString(i18nKey, params);
    } catch (MissingResourceException mre) {
      String logMsg = "getI18nMessageUserLocale() :: I18N Key not included in i18n - " + i18nKey;
      logger.log(Level.SEVERE, logMsg, mre);
    }
    return message;
  }

  /**
   * A fixed default name is returned when the configured value is null or the lookup throws.
   */
  private String getUEMIntegProdName() {
    try {
      String prodName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
      if(prodName != null) {
        return prodName;
      }
      logger.log(Level.SEVERE, "Integrated UEM product name is null");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while retrieving integrated UEM product name", e);
    }
    return "Endpoint Central(formerly Desktop Central)";
  }

  public String getAdventNetErrorMsg(int errorCode) throws Exception {
    // errorCode must be present in the error code map, or aec is null and the next line throws.
    ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode) ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode);
    String i18nErrMsg = aec.getErrorMessage();
    // The error message is used as the bundle key. The product name and "UEM Product" are passed
    // twice so templates with up to four placeholders get values.
    String errorMsg = getI18nMessageUserLocale(i18nErrMsg, new Object[]{getUEMIntegProdName(), "UEM Product", getUEMIntegProdName(), "UEM Product"});
    if(errorMsg != null) {
      return errorMsg;
    }
    return i18nErrMsg;
  }

  public String getAdventNetErrorMsg(String errStr) throws Exception {
    ErrorCodes.AdventNetErrorCode aec = ErrorCodes.getAdventNetErrorCode(errStr);
    String i18nErrMsg = aec.getErrorMessage();
    String errorMsg = getI18nMessageUserLocale(i18nErrMsg, new Object[]{getUEMIntegProdName(), "UEM Product", getUEMIntegProdName(), "UEM Product"});
    if(errorMsg != null) {
      return errorMsg;
    }
    return i18nErrMsg;
  }
  
  public int getAdventNetErrorCode(String errStr) throws Exception {
    ErrorCodes.AdventNetErrorCode aec = ErrorCodes.getAdventNetErrorCode(errStr);
    return aec.getErrorCode();
  }

  public String getAdventNetErrorString(Integer errorId) throws Exception {
    ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode) ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorId);
    return aec.getErrorString();
  }
  /**
   * Looks up the AAA service ID of the licensed service.
   * @return Long
   * @throws Exception
   */
  public  Long getAaaServiceID() throws Exception {
    logger.entering("ServiceDeskUtil", "getAaaServiceID");
    Column col = Column.getColumn("AaaService", "NAME");
    Criteria crit = new Criteria(col, MDHLicense.getInstance().getServiceName(), 0);
    DataObject do_service = DataAccessUtil.getInstance().get("AaaService", crit);
    Long serviceID = (Long) do_service.getFirstValue("AaaService", "SERVICE_ID");
    logger.exiting("ServiceDeskUtil", "getAaaServiceID", serviceID);
    return serviceID;
  }

  /**
   * returns currently effective organization id in site definition
   * @return Long orgID
   * @throws Exception
   */
  public Long getAvailableOrganization() throws Exception {
    logger.entering("ServiceDeskUtil", "getAvailableOrganization");
    // Under an MSP license, the account organization is returned and the site lookup is skipped.
    if (isMSPLicense()) {
      return MSPFactory.getAccountUtil().getMSPOrganization();
    }
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
    Join j1 = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 1);
    // Only organizations whose site has a null REGIONID qualify. Sorting on ORG_ID makes the first
    // row, and so the result, the same each time several match.
    Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0);
    SortColumn sortCol = new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true);
    sq.addSortColumn(sortCol);
    sq.addJoin(j1);
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
    DataObject orgDO = DataAccessUtil.getInstance().get(sq);
    logger.log(Level.FINE, "organization details obtained is {0} :", orgDO);
    Long orgID = (Long) orgDO.getFirstValue("SDOrganization", "ORG_ID");
    logger.exiting("ServiceDeskUtil", "getAvailableOrganization", orgID);
    return orgID;
  }

  public DataObject getOrganizationDO() throws Exception {
    Long orgID = getInstance().getAvailableOrganization();
    return getOrganizationDO(orgID);
  }

  public DataObject getOrganizationDO(Long orgID) throws Exception {
    logger.entering("ServiceDeskUtil", "getOrganizationDO");
    Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgID, 0);
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
    // Contact and postal tables are joined in, so callers read the whole organization from one
    // fetch.
    Join j1 = new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
    sq.addJoin(j1);
    Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
    sq.addJoin(j2);
    Join j3 = new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
    sq.addJoin(j3);
    Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1);
    sq.addJoin(j4);
    sq.setCriteria(criteria);
    sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
    sq.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
    sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
    sq.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
    sq.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));

    DataObject orgDO = DataAccessUtil.getInstance().get(sq);
    logger.log(Level.FINE, "organization details obtained is {0} :", orgDO);
    return orgDO;
  }

  /**
   * Null is returned when there is no Currency row or when any exception occurs. The exception is
   * printed, not rethrown.
   */
  public String getDefaultCurrency() throws Exception {
    String baseCurrencySymbol = null;
    try {
      DataObject baseCurrencyDO = (new CurrencyUtil()).getBaseCurrencyDO();
      if (baseCurrencyDO.containsTable("Currency")) {
        Row row = baseCurrencyDO.getFirstRow("Currency");
        baseCurrencySymbol = (String) row.get("CURRENCYSYMBOL");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return baseCurrencySymbol;
  }


  public String getAttachmentPath() throws Exception {
    Criteria globalConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment", 0);
    Criteria globalConfigCrit2 = globalConfigCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Attachment_Path", 0));
    // The parameter is read from the cached global configuration, not by a new query.
    DataObject globaConfigDO = getGlobalConfigCache();
    String attachmentPath = null;
    Object globalConfigObj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", globalConfigCrit2);
    if (globalConfigObj != null) {
      attachmentPath = globalConfigObj.toString();
    }
    // Only the literal value "FileAttachments" is replaced by the canonical server home directory.
    // Any other configured value is returned as it is, and a missing parameter gives null.
    if (attachmentPath != null && "FileAttachments".equals(attachmentPath)) {
      attachmentPath = getServerHomeDir();
      attachmentPath = (new File(attachmentPath)).getCanonicalPath();
    }
    return attachmentPath;
  }

  /**
   * Failures are logged without the exception and swallowed, so writing the system log never
   * breaks the caller.
   */
  public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action, Long userId) { //NO I18N
    try {
      ErrorLogUtil.getInstance().populateSystemLog(module, submodule, message, cause, type, action, userId);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while trying to populate the System log.");
    }
  }

  public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action) { //NO I18N
    // Records the entry under the current user's ID.
    Long userId = getUserId();
    populateSystemLog(module, submodule, message, cause, type, action, userId);
  }

  public void populateErrorLog(String module, String message, String cause) {
    populateSystemLog(module, "", message, cause, 1, 4);
  }

  public DataObject updateRecentItemsList(Object id, String module, Long userID) throws Exception {
    logger.log(Level.FINE, "updateRecentItemsList called. module:" + module + "  ID:" + id); //No I18N
    String image = null;
    Long itemID = null;
    String urlStr = null;String disStr = null;
    // Builds the link and display text for each module. A module not listed here leaves both null
    // and is still recorded.
    if (module.equals("PurchaseOrder")) {
      urlStr = "PurchaseOrder.do?module=view&poID=" + ((Long) id).toString() + "&sectionLoad=false"; //No I18N
      	DataObject poDO =DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), (Long)id,0));
      	Row poRoe = poDO.getFirstRow("PurchaseOrder");
      	String displayString = (String)poRoe.get("POCUSTOMID");
      	// For example, custom ID "12" gives "PurchaseOrder 12".
      	disStr= "PurchaseOrder "+displayString;
      logger.log(Level.FINE, "PurchaseOrder disStr " + disStr);
      logger.log(Level.FINE, "PurchaseOrder urlStr " + urlStr);
    } else if (module.equals("PurchaseRequest")) {
      urlStr = "PurchaseRequest.do?task=viewPR&requestId=" + ((Long) id).toString() + "&sectionLoad=false"; //No I18N
      disStr = "Purchase Request #"+id; //No I18N
    } else if (module.equals("Contract")) {
      urlStr = "ContractDef.do?contractMode=viewContract&contractID=" + ((Long) id).toString(); //No I18N
      disStr = (String) dbUtils.getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), (Long) id, 0), "CONTRACTNAME"); //No I18N
      logger.log(Level.FINE, "Contract disStr " + disStr);
      logger.log(Level.FINE, "Contract urlStr " + urlStr);
    } else if (isMSPOrSCP() && module.equals("AccountContract")) { //NO I18N
      urlStr = "AccountContract.do?mode=viewContractDetails&contractId=" + ((Long) id).toString(); //No I18N
      disStr = (String) dbUtils.getResultObject("ACCOUNTCONTRACT", new Criteria(Column.getColumn("ACCOUNTCONTRACT", "CONTRACTID"), (Long) id, 0), "CONTRACTNAME"); //No I18N
      logger.log(Level.FINE, "AccountContract disStr " + disStr);
      logger.log(Level.FINE, "AccountContract urlStr " + urlStr);
    } else if (module.equals("Asset") || module.equals("Workstation")) {
      urlStr = "ViewWSDetails.do?wsId=" + ((Long) id).toString(); //No I18N
      disStr = (String) dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Long) id, 0), "RESOURCENAME");//No I18N
      logger.log(Level.FINE, "Asset disStr " + disStr);
      logger.log(Level.FINE, "Asset urlStr " + urlStr);
    } else if (module.equals("CI")) {
      urlStr = "ViewCIDetails.do?ciId=" + ((Long) id).toString() + "&"; //No I18N
      //below code is for accounts tab
      if (isMSPOrSCP()) {
        Long accId = MSPFactory.getMSPCMDBUtil().getAccountForCI((Long) id);
        if (accId != null) {
          // When the CI belongs to an account, the link is replaced so it opens from the account
          // tab.
          urlStr = "ViewCIDetails.do?accountID=" + accId + "&fromAccTab=true&"; //No I18N
        }
      }
      disStr = (String) dbUtils.getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), (Long) id, 0), "CINAME"); //No I18N
      Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), (Long) id, 0), "CITYPEID");
      image = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "IMAGEPATH");

      logger.log(Level.FINE, "CI disStr " + disStr);
      logger.log(Level.FINE, "CI urlStr " + urlStr);
    } else if (module.equals("CMDBUser")) {
      // Here id is a user ID. The link, title and image come from the CI linked to that user.
      Long ciid = (Long) DBUtilities.getInstance().getResultObject("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), (Long) id, 0), "CIID");
      urlStr = "ViewCIDetails.do?ciId=" + ciid + "&"; //No I18N
      disStr = (String) dbUtils.getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0), "CINAME"); //No I18N
      Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0), "CITYPEID");
      image = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "IMAGEPATH");
      logger.log(Level.FINE, "CI disStr " + disStr);
      logger.log(Level.FINE, "CI urlStr " + urlStr);
    } else if (module.equals("AdminUser")) {
      // Portal technicians and requesters open different setup pages.
      if (MDHUsers.getInstance().isPortalTechnician(Long.valueOf(id.toString()))) {
        urlStr = "SetUpWizard.do?forwardTo=technician&isUser=false&viewType=detail&userId=" + id;
      } else {
        urlStr = "SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId=" + id;
      }

      Long ciid = (Long) DBUtilities.getInstance().getResultObject("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), (Long) id, 0), "CIID");
      Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0), "CITYPEID");
      image = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "IMAGEPATH");
      disStr = (String) dbUtils.getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Long) id, 0), "FIRST_NAME"); //No I18N
      logger.log(Level.FINE, "tech disStr " + disStr);
      logger.log(Level.FINE, "tech urlStr " + urlStr);
    } else if (isSCPLicense() && module.equals("Products")) { //NO I18N
      urlStr = "ProductDef.do?mode=view&itemID=" + id; //NO I18N
      disStr = (String) dbUtils.getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), (Long) id, 0), "COMPONENTNAME"); //No I18N
      logger.log(Level.FINE, "Product disStr " + disStr);
      logger.log(Level.FINE, "Product urlStr " + urlStr);
    }
    return updateRecentItems2Call(id, module, userID, urlStr, disStr, image);
  }

  public DataObject updateRecentItems2Call(Object id, String module, Long userID, String urlStr, String title, String image) throws Exception {
    if ("technician".equalsIgnoreCase(getInstance().getUserType())) {
      HashMap<String, String> riDataMap = new HashMap<>();
      riDataMap.put("RECENTITEMS_MODULE", module);
      riDataMap.put("RECENTITEMS_URL", urlStr);
      riDataMap.put("RECENTITEMS_TITLE", title);
      // Here id must be a Long, or the cast throws ClassCastException.
      riDataMap.put("RECENTITEMS_DETAILID", ((Long) id).toString());
      riDataMap.put("RECENTITEMS_IMAGE", image);
      riDataMap.put("RECENTITEMS_HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()));
      // Only an unlocked entry is updated; while an entry is locked, this visit is dropped rather
      // than queued. The key is module + "_" + id, for example "CI_42", so visiting the same item
      // again replaces its entry instead of adding a second one.
      if (userRecentItems.containsKey(userID)) {
        RecentItems ri = userRecentItems.get(userID);
        if (!ri.isLocked()) {
          ri.getRIMap().put(module + "_" + id, riDataMap);
          ri.setMapasDirty(true);
          ri.resetSkippedSchedules();
        }
      }
      else {
        // The lookup below reads back whatever this load placed in the shared map. If nothing was
        // placed there, a new RecentItems is started, marked dirty and stored.
        getRecentItemsFromDB(userID, null, null);
        RecentItems ri = userRecentItems.get(userID);
        if(ri == null) {
          ri = new RecentItems();
        }
        ri.setMapasDirty(true);
        ri.getRIMap().put(module + "_" + id, riDataMap);
        userRecentItems.put(userID, ri);
      }
      // Technicians get null because their list is kept in memory, not added here. Callers must
      // accept a null result.
      return null;
    }
    // Other users: existing rows for the same user, item and module are deleted before the new row
    // is added. This keeps one row per item and moves its DATE to now.
    SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentItems"));
    sq.addSelectColumn(Column.getColumn("RecentItems", "*"));
    Criteria criteria = new Criteria(Column.getColumn("RecentItems", "USERID"), userID, 0);
    criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "DETAILID"), id, 0));
    criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), module, 0));
    sq.setCriteria(criteria);
    logger.log(Level.FINE, "select query in update recentitems list is " + RelationalAPI.getInstance().getSelectSQL(sq));
    DataObject delDO = DataAccessUtil.getInstance().get(sq);
    logger.log(Level.FINE, " delDO " + delDO);
    Criteria crit = null;
    if (delDO.containsTable("RecentItems")) {
      Iterator iter = delDO.getRows("RecentItems");
      Row r;
      Criteria c;
      while (iter.hasNext()) {
        r = (Row) iter.next();
        // Matching rows are collected into one OR of ITEMID criteria, so a single delete removes
        // them all.
        c = new Criteria(Column.getColumn("RecentItems", "ITEMID"), r.get("ITEMID"), 0);
        if (crit == null) {
          crit = c;
        } else {
          crit = crit.or(c);
        }
      }
      ResourcesUtil.getInstance().delete(crit);
    }
    DataObject riDO = ResourcesUtil.getInstance().constructDataObject();
    Row riRow = new Row("RecentItems");
    riRow.set("URL", urlStr);
    riRow.set("DISPLAYSTR", title);
    riRow.set("USERID", userID);
    riRow.set("DATE", (new Long(System.currentTimeMillis())));
    riRow.set("MODULENAME", module);
    // DETAILID is parsed from the string form of id, so this path needs an id whose text is a
    // number.
    riRow.set("DETAILID", new Long(id.toString()));
    riRow.set("IMAGE", image);
    riRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
    logger.log(Level.FINE, " riRow " + riRow);
    riDO.addRow(riRow);
    logger.log(Level.FINE, " RecentItems DO -----> " + riDO);
    return ResourcesUtil.getInstance().add(riDO);
  }

  public void deleteRecentItems(Long id, Long userID, String module) throws Exception {
    // Every cached user is scanned, because any of them may hold this item.
    Iterator iter = userRecentItems.keySet().iterator();
    while (iter.hasNext()) {
      String key = iter.next().toString();
      RecentItems ri = userRecentItems.get(new Long(key));
      if (ri == null) {
        continue;
      }
      if (ri.getRIMap().containsKey(module + "_" + id.toString())) {
        ri.getRIMap().remove(module + "_" + id.toString());
        userRecentItems.put(new Long(key), ri);
      }
    }
    // The database delete matches only DETAILID and MODULENAME, so the rows of all users are
    // removed.
    Criteria crit = new Criteria(Column.getColumn("RecentItems", "DETAILID"), id, 0);
    crit = crit.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), module, 0));
    DataAccessUtil.getInstance().delete(crit);
  }

  public Vector getAllRecentItems(Long userID, HttpServletRequest request) throws Exception {
    logger.log(Level.FINE, " Inside getAllRecentItems .... "); //No I18N
    Criteria criteria = null;
    Column col = Column.getColumn("RecentItems", "MODULENAME");
    // Each permission the user holds adds that module to an OR filter.
    if (getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")) {
      Criteria c1 = new Criteria(col, "Workstation", 2);
      Criteria c2 = new Criteria(col, "Asset", 2);
      if (criteria != null) {
        criteria = criteria.or(c1);
      } else {
        criteria = c1;
      }
      criteria = criteria.or(c2);
    }
    if (getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder")) {
      Criteria c = new Criteria(col, "PurchaseOrder", 2);
      if (criteria != null) {
        criteria = criteria.or(c);
      } else {
        criteria = c;
      }
    }
    if (getSDAuthorizationUtil().isUserPermitted(request, "ViewContract")) {
      Criteria c = new Criteria(col, "Contract", 2); //No I18N
      if (criteria != null) {
        criteria = criteria.or(c);
      } else {
        criteria = c;
      }
    }
    if (getSDAuthorizationUtil().isUserPermitted(request, "EnableCMDB")) {
      Criteria c = new Criteria(col, "CI", 2); //No I18N
      if (criteria != null) {
        criteria = criteria.or(c);
      } else {
        criteria = c;
      }
    }

    // The user filter is added last. If no permission matched, only this filter applies.
    Criteria userC = new Criteria(Column.getColumn("RecentItems", "USERID"), userID, 0);

    if (criteria != null) {
      criteria = criteria.and(userC);
    } else {
      criteria = userC;
    }

    return getAllRecentItems2Call(userID, criteria);
  }
}
