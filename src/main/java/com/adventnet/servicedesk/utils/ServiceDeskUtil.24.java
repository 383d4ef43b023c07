package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {
    private boolean isRemoteServer = false;
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    public static boolean SHARE_REQUEST_TO_REQUESTER;
    private static Integer syncInt;

    /**
     * isPageScriptEnabled, To tell whether the Global functionality "Attach Page Specific Scrpts" 
     * is enabled or not.
     * */
    public boolean isPageScriptEnabled() throws Exception {
        if (isMSPOrSCP()) {
            // The global-config check only applies to MSP or SCP builds. Every other build always
            // reports page scripts as enabled.
            return isModuleEnabled("AutomationBundle") || "Hw8yzOP3lp".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_PAGE_SCRIPT", "FeatureEnabled"));
        }
        return true;
    }
    
    public boolean isGlobalFAFREnabled() throws Exception {
        // As with page scripts, the global-config check only applies to MSP or SCP builds. Every
        // other build always reports FAFR as enabled.
        if (isMSPOrSCP()) {
            return isModuleEnabled("AutomationBundle") || "SNx6P6iwPB".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_GLOBAL_FAFR", "FeatureEnabled"));
        }
        return true;
    }
    /**
     * The list always holds No and then Yes, with the ids "false" and "true" as strings. Callers
     * that pick by id must match those strings.
     */
    public ArrayList getYesNoCommonListForm() throws Exception {
        Long userId = getInstance().getUserId();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        ArrayList list = new ArrayList();

        CommonListForm frmNo = new CommonListForm();
        frmNo.setName(bnd.getString("sdp.common.picklistvalues.no"));
        frmNo.setId("false");
        list.add(frmNo);

        CommonListForm frmYes = new CommonListForm();
        frmYes.setName(bnd.getString("sdp.common.picklistvalues.yes"));
        frmYes.setId("true");
        list.add(frmYes);

        return list;
    }
    
    /**
     * Tells whether keyboard shortcuts are enabled for the logged-in user.
     * */
    public Boolean getKbStatusForUser(){
        Boolean isEnabled = true;
        try{
            // Asset builds always report shortcuts as disabled, before any role or cache lookup.
            if ( getInstance().isAssetBuild() ) {
                return false;
            }
            
            // Only technicians and org admins can have shortcuts. All other user types fall to the
            // else branch and get false.
            if(getUserType().equalsIgnoreCase("Technician") || isUserContainsRole("SDOrgAdmin")){
                Vector techListCache = (Vector) CacheUtil.getFromCache("KB_DISABLED_CACHE");
                // This is double-checked: the cache is read again inside the lock, so concurrent
                // callers build and store the list only once.
                if(techListCache == null){
                    synchronized(syncInt){
                        techListCache = (Vector) CacheUtil.getFromCache("KB_DISABLED_CACHE");
                        if(techListCache == null){
                            techListCache = new Vector();
                            SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUserProfile"));
                            sq.addSelectColumn(Column.getColumn("SDUserProfile", "USERID"));
                            sq.addSelectColumn(Column.getColumn("SDUserProfile", "KBSHORTCUTS"));
                            // The cached vector holds the USERIDs of profiles whose KBSHORTCUTS is
                            // false. Being in it means the user's shortcuts are disabled.
                            Criteria kbdisabled = new Criteria(Column.getColumn("SDUserProfile", "KBSHORTCUTS"), Boolean.FALSE, 0 );
                            sq.setCriteria(kbdisabled);
                            DataObject techListDO = DataAccessUtil.getInstance().get(sq);
                            if(techListDO.containsTable("SDUserProfile")){
                                Long techId;
                                Iterator techItr = techListDO.getRows("SDUserProfile");
                                while(techItr.hasNext()){
                                    Row techRow = (Row)techItr.next();
                                    if(techRow!=null){
                                        techId =(Long)techRow.get("USERID");
                                        techListCache.addElement(techId);
                                    }
                                }
                            }
                            ArrayList tableNames = new ArrayList(1);
                            tableNames.add("SDUserProfile");
                            // The cache entry is registered against SDUserProfile, the table it is
                            // built from.
                            CacheUtil.addToCache("KB_DISABLED_CACHE", techListCache, tableNames); 
                        }
                    }
                }
                if(techListCache != null && !techListCache.isEmpty()){
                    if(techListCache.contains(getUserId())){
                        isEnabled = false;
                    }
                }
            }else{
                isEnabled = false;
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in calculating kbShortcuts", e);
        }
        return isEnabled;
    }
	public boolean isPurchaseRequestEnabled() throws Exception {
 		// The order matters: remote server and SCP licence both rule this out before any licence
 		// type or role is checked.
 		if(isRemoteServer()){
 			return false;
 		}
		if(isSCPLicense()){
			return false;
		}
		if (isServiceDeskBuild()) {
			// On a ServiceDesk build a Standard licence always returns false. Other licence types,
			// and other builds, depend on the ViewPR role.
			if (!"Standard".equalsIgnoreCase(MDHLicense.getInstance().getLicenseType())) {
				return isUserContainsRole("ViewPR");
			}
		}
		else {
			return isUserContainsRole("ViewPR");
		}
		return false;
	}
	
	public SelectQuery getUsersQuery(String searchText, int startIndex, int limit,
            Long siteId, Long groupId, boolean isModuleSensitiveEntity,
            String moduleName, List<String> searchOptions, boolean onlyEndUser) throws Exception {
	    return getUsersQuery(searchText, startIndex, limit,
            siteId, groupId, isModuleSensitiveEntity,
            moduleName, searchOptions, onlyEndUser, null, null, null, false);
	}
	
	public SelectQuery getUsersQuery(String searchText, int startIndex, int limit,
			Long siteId, Long groupId, boolean isModuleSensitiveEntity,
			String moduleName, List<String> searchOptions, boolean onlyEndUser, 
            String entity, String parentEntity, Long parentEntityId, boolean considerLoggedIn) throws Exception {
	    return getUsersQuery(searchText, startIndex, limit,
            siteId, groupId, isModuleSensitiveEntity,
            moduleName, searchOptions, onlyEndUser, entity, parentEntity, parentEntityId, considerLoggedIn, new Long[0] );
	}

	public SelectQuery getUsersQuery(String searchText, int startIndex, int limit,
										   Long siteId, Long groupId, boolean isModuleSensitiveEntity,
										   String moduleName, List<String> searchOptions, boolean onlyEndUser,
										   String entity, String parentEntity, Long parentEntityId, boolean considerLoggedIn, Long[] accountArr) throws Exception {
		Vector<Long> siteIds = null;
		if(isMSPLicense()){
			// && binds tighter than ||, so the account-count check applies only to Survey_Criteria
			// and Change_Template. Custom_Trigger and MSP_Request always take the account sites,
			// even when accountArr is empty.
			if ("Custom_Trigger".equals(parentEntity) || ("Survey_Criteria".equals(parentEntity) || "Change_Template".equals(parentEntity)) && accountArr.length != 0 || "MSP_Request".equals(parentEntity)) {
				Map siteMap = MSPFactory.getAccountUtil().getSitesForAccounts(accountArr, getUserId(), false);
				siteIds = new Vector(siteMap.keySet());
			}
			else {
				siteIds = MSPFactory.getAccountUtil().getUserSites(getUserId());
			}
		}else{
			siteIds = getUserSiteMappingCache(getUserId());
		}
		// Vector.remove(Object) drops only the first null. The flag records that the user is
		// mapped to "no site", and later permission checks read it as if the user held the
		// "Resources not in any site" role. siteIds must not be null here.
		boolean removedNullSite = siteIds.remove(null);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"},new String[]{"USERID"}, 1));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"},new String[]{"DEPTID"}, 1));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
		sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		
		sq.addJoin(new Join("AaaUser","SDUser", new String[]{"USER_ID"},new String[]{"USERID"}, 2));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
		
		// This is the only place AaaContactInfo is joined. The approver email criteria further
		// down reference it, so approver lookups need an email search option.
		if(searchOptions.contains("email") || searchOptions.contains("email_id")) {
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]
				 {"USER_ID"},new String[]{"USER_ID"}, 1));
			sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]
			 {"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"}, 1));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));	
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));	
		}
		
		if(searchOptions.contains("loginName") || searchOptions.contains("login_name")) {
			sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]
			 {"USER_ID"},new String[]{"USER_ID"}, 1));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));	
			sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));	
			sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		}
		if(isMSPOrSCP()) {
			sq.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]
			 {"USER_ID"},new String[]{"USERID"}, 1));
			sq.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
			sq.addSelectColumn(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"));
			if(searchOptions.contains("account")) {
				sq.addJoin(new Join("RequesterAccountMapping", "AccountDefinition",  new String[]
				 {"ACCOUNTID"},new String[]{"ORG_ID"}, 1));
				sq.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]
				 {"ORG_ID"},new String[]{"ACCOUNTID"}, 1));
				sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
				sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
			}
		}
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		Criteria finalCriteria = null;
		finalCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		if (isMSPOrSCP()) {
			if(isSCPLicense()){
				if(("accountRequesters".equals(entity) || (SHARE_REQUEST_TO_REQUESTER && "forShareRequest".equals(entity))) && searchOptions.contains("name") && accountArr != null && accountArr.length > 0){
					if("forShareRequest".equals(entity)){
						// The loop scans from the end and replaces only the last 0 with null,
						// which changes the caller's array. Example: {5, 0, 0} becomes {5, 0,
						// null}.
						for(int i=accountArr.length-1; i>-1 ; i--){
							if(accountArr[i] == 0) {
								accountArr[i] = null;
								break;
							}
						}
					}
					Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountArr, 8);
					finalCriteria = finalCriteria.and(crit);
				}
				if (isSalesRepSDUserType()) {
					// Sales-rep users only see requesters of the accounts assigned to them.
					Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getSalesRepAccounts(getUserId()).keySet().toArray(), 8);
					finalCriteria = finalCriteria.and(crit);
				}
				sq.addJoin(new Join("SDUser", "SDUserType", new String[]
				 {"TYPEID"},new String[]{"TYPEID"}, 2));
				// On SCP, the list is limited to the Contact and OrganizationUser user types.
				Criteria userCriteria = new Criteria(Column.getColumn("SDUserType", "TYPE"),new String[] {"Contact","OrganizationUser"}, 8);
				finalCriteria = finalCriteria.and(userCriteria);
			}else if(isMSPLicense()){
				Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), null, 1);
				finalCriteria = finalCriteria.and(crit);
			}
		}
		if(onlyEndUser)
		{
			String[] sdUserCIId = {"USERID"};
			sq.addJoin( new Join("SDUser","PortalUsers", sdUserCIId, sdUserCIId,1 ) );
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] {"ID"},new String[] {"ID"},1));

			// An end user is matched by a null PortalTechnicians ID. With considerLoggedIn, the
			// caller's own id is also accepted.
			Criteria onlyEndUserCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,0);
			if(considerLoggedIn){
				onlyEndUserCriteria = onlyEndUserCriteria.or(new Criteria(Column.getColumn("PortalTechnicians", "USERID"),this.getUserId(),0));
			}
			
			if(isMSPOrSCP()) {
				// Because this is applied after the or, the active-status condition covers both
				// alternatives above.
				onlyEndUserCriteria = onlyEndUserCriteria.and(new Criteria (Column.getColumn("PortalUsers" , "STATUS"), "ACTIVE" , 0));
			}
			
			finalCriteria = finalCriteria.and(onlyEndUserCriteria);
		}	
		else if(!MDHThreadLocal.isOrgAdminOperationEnabled()) {
		    finalCriteria = finalCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
		// A department takes priority over a site, and a groupId of 0 counts as none. A
		// site-restricted user gets an exception for a department outside their sites. A
		// department with no site also throws, unless the user has the role or a null-site
		// mapping.
		if( groupId != null && groupId != 0L){
			Long siteOfDeptId = DepartmentApiUtil.getInstance().getSite(groupId);
			if(getInstance().doesUserHaveSiteRestriction() && (getInstance().isSiteEnabled()) && (siteOfDeptId == null && !getInstance().isUserContainsRole("Resources not in any site") && !removedNullSite || siteOfDeptId != null && !siteIds.contains(siteOfDeptId))){
				throw new ServiceDeskException(new SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.user.no.permission", new Object[] {"department"}));
			}
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), groupId, 0));
		}                                          
		else if (siteId != null && getInstance().isSiteEnabled() ){
			// A siteId of 0 is turned into null, so it stands for departments without a site. The
			// permission check then needs the role or a null-site mapping.
			if(siteId == 0){ siteId = null; } 
			if (getInstance().doesUserHaveSiteRestriction() && (siteId == null && !getInstance().isUserContainsRole("Resources not in any site") && !removedNullSite || siteId != null && !siteIds.contains(siteId))) {
				throw new ServiceDeskException(new SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.user.no.permission", new Object[] {"site"}));
			}
			// Departments whose ISDELETED is false or null both count as available.
			Criteria temp = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED") , Boolean.FALSE, 0)
			.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),null,0));
			Criteria siteCriteria = temp.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
			// For request lists that are not end-user-only, users mapped to the site through
			// UserSiteMapping are also included. That table is joined only in this case.
			if ("SDP_Request".equalsIgnoreCase(moduleName) && !(onlyEndUser)) {
				sq.addJoin(new Join("AaaUser", "UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"}, 1));
				siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("UserSiteMapping", "SITEID") , siteId , 0));
				
			}
			finalCriteria = finalCriteria.and(siteCriteria);						
		}
		else if ((isModuleSensitiveEntity && isSiteEnabled() && doesUserHaveSiteRestriction()) || (isMSPLicense() && ("Custom_Trigger".equals(parentEntity) || "Survey_Criteria".equals(parentEntity) || "Change_Template".equals(parentEntity) || "MSP_Request".equals(parentEntity)))) {
			Criteria restrictionCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteIds.toArray(), 8); 
			if (getInstance().isUserContainsRole("Resources not in any site") || removedNullSite) {
				restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
			}
			Criteria deptAvailableCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED") , Boolean.FALSE, 0);
			deptAvailableCriteria = deptAvailableCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),null,0));
			restrictionCriteria = restrictionCriteria.and(deptAvailableCriteria);
			// The technicians of the allowed sites are or-ed into the restriction below. They are
			// kept even when their own department falls outside those sites.
			if (("SDP_REQUEST".equalsIgnoreCase(moduleName) && !isAssetBuild() && !onlyEndUser) || (isMSPLicense() && ("Custom_Trigger".equals(parentEntity) || "Survey_Criteria".equals(parentEntity) || "Change_Template".equals(parentEntity)))) {
				Set<Long> techList = new LinkedHashSet<Long>();
				if(isMSPLicense()){
					techList = MSPFactory.getMSPDeskUtil().getTechniciansForSites(siteIds, false).keySet();
				}else{
					LinkedHashSet referredSiteIds = new LinkedHashSet(getInstance().getPureReferedSites(7).keySet());
					LinkedHashSet siteIdsExceptReferedSites = new LinkedHashSet(siteIds);
					// removeAll returns true when any referred site was removed. That, like the
					// role, pulls in the technicians of the null site.
					boolean userHasReferredSite = siteIdsExceptReferedSites.removeAll(referredSiteIds);
					if (getInstance().isUserContainsRole("Resources not in any site") || userHasReferredSite) {
						techList.addAll(getTechniciansForSite(null).keySet());
					}
					Iterator<Long> iter = siteIdsExceptReferedSites.iterator();
					while(iter.hasNext()){
						Long iterSiteId = iter.next();
						Set<Long> tempSet = getTechniciansForSite(iterSiteId).keySet();
						techList.addAll(tempSet);
					}
				}
				Criteria sdpReqCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
				restrictionCriteria = restrictionCriteria.or(sdpReqCrit);
			}
			finalCriteria = finalCriteria.and(restrictionCriteria);
		}
		if ("approvers".equals(entity) && "Request".equals(parentEntity)) {
			// Limiting approvers to the configured service request approvers when that restriction type is set
			String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
			if ("srapprovers".equals(restrictionType)) {
				sq.addJoin(new Join("SDUser", "SRApproverDetails", new String[]{"USERID"},new String[]{"APPROVER"}, 2));
			} 
			// Restricting technicians without email id(mandatory for approver) from being selected as approvers
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1));
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1));
			
			if(isMSPLicense()){
				sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"},new String[]{"SITEID"}, 2));
				// Under MSP, approvers must belong to a site mapped to one of the given accounts.
				finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountArr, 8));
			}
			// Conditionally restricting when self approval exception is not allowed
			boolean allowSelfApproval = getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval");
			if (!allowSelfApproval) {
				// parentEntityId is used as the WORKORDERID. When no such request exists, nothing
				// is excluded.
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentEntityId, 0);
				sql.setCriteria(woCrit);
				DataObject woDO = DataAccessUtil.getInstance().get(sql);
				if (!woDO.isEmpty()) {
					ArrayList<Long> userIdsToExclude = new ArrayList<Long>();
					userIdsToExclude.add((Long)woDO.getFirstValue("WorkOrder", "REQUESTERID"));
					// The requester, the current user and, if set, the on-behalf-of user are
					// excluded from the approver list.
					userIdsToExclude.add(getUserId());
					if(woDO.getFirstValue("WorkOrder", "OBOID") != null) {
						userIdsToExclude.add((Long)woDO.getFirstValue("WorkOrder", "OBOID"));
					}
					finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("SDUser", "USERID"), userIdsToExclude.toArray(), 9));
				}
			}
		}
		
		
		if(searchText != null && !"".equals(searchText)){
			
			// The backslash is escaped before '?'. In the other order, the backslash added for '?'
			// would be doubled. Example: a?b\c becomes a\?b\\c.
			searchText = searchText.replace("\\","\\\\").replace("?", "\\?");
			String conditions = GlobalConfigUtil.getInstance().getGlobalConfigValue("contains,start_with", "UserSearchCondition");
			
			int operator = 10;
			
			// Only the exact value "contains" switches to wildcard matching on both sides, for
			// example john becomes *john*. Any other value keeps operator 10 with the text
			// unchanged.
			if ( "contains".equals(conditions) ) {
					operator = 2;
					searchText = "*" + searchText + "*";
			} 
			Criteria search = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),searchText,operator,false);
			if(searchOptions.contains("email") || searchOptions.contains("email_id")) {
				search = search.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),searchText,operator,false));
			}
			if(searchOptions.contains("loginName") || searchOptions.contains("login_name")) {
				search = search.or(new Criteria(Column.getColumn("AaaLogin", "NAME"),searchText,operator,false));
			}
			if(searchOptions.contains("employeeId") || searchOptions.contains("employee_id")) {
				search = search.or(new Criteria(Column.getColumn("SDUser", "EMPLOYEEID"),searchText,operator,false));
			}
			finalCriteria = finalCriteria.and(search);
		}
		// Paging is applied after all criteria, so startIndex and limit count rows of the final
		// filtered and name-sorted result.
		Range range = new Range(startIndex, limit);
		sq.setRange(range);
		sq.setCriteria(finalCriteria);
		return sq;
	}
}
