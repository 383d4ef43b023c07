/*
 * Routes a search from the header search box to a list view, a single-request view or a requester
 * picker page, chosen by the module in selectName. execute takes the module from the form or the
 * request and rejects some modules for remote servers and for requesters. It then sets request
 * attributes for the target page (tabName, globalSearchString, forwardedFrom) and maps the module
 * to a named forward. For the request and archived-request modules, requestSearch tries to read
 * the search text as a request id and returns a direct view path, or null so that execute falls
 * back to a list view.
 */
package com.adventnet.servicedesk.search.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.search.form.SearchNForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RegExUtils;

public class SearchNAction {
	private static Logger logger =  Logger.getLogger(SearchNAction.class.getName());
	/**
	 * The order of checks matters: the remote-server block runs before the null check, the
	 * global-search branch runs before the requester module limit and so has its own requester
	 * check, and only then is the module mapped to a forward.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException, Exception{
		logger.entering("SearchNAction", "execute", new Object[] { mapping, form, request, response } );
		// These strings are the module keys compared against selectName; some other keys are
		// compared as literals further down.
		String requests = "requests";
		String arcRequests = "arcrequests";
		String change = "changes";
		String projects = "projects";
		String solutions = "solutions";
		String asset = "assets";
		String release = "releases";
		String cmdb = "cmdb";
		String cis = "cis";
		String purchase = "purchase";
		String contract = "contracts";
		String admin = "admin";
		String support = "support";
		String software = "software";
		String workstation = "workstation";
		String requestIdStr = "requestid";
		
		// A module of "All Assets" (or "All Resources") is routed the same way as "assets".
		String resources = "All Assets";
		SearchNForm sform = (SearchNForm) form;
		// The form value wins; the selectName request parameter is read only when the form field
		// is null.
		String module = sform.getSelectName();
		if(module == null) {
			module = request.getParameter("selectName");
		}
		
		String userType = ServiceDeskUtil.getInstance().getUserType();
		
		// The comparisons call equals on the constants, so a null module passes this check and is
		// rejected by the next one instead.
		if(ServiceDeskUtil.getInstance().isRemoteServer() && (cis.equals(module) || cmdb.equals(module) || purchase.equals(module) || contract.equals(module))){
			return mapping.findForward("AuthError");
		}
		
    if (module == null) {
      request.setAttribute("ErrorMsg",ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.api.change.error.attribute.notfound", new Object[]{"'selectName'"}));
      return mapping.findForward("AuthError");
    }
		// The localized global-search label is compared with the module, so a UI that submits the
		// label text selects global search just as the literal "global_search" does.
		String globalSearchText = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.search.global");
		// The bundle text holds &#39; where an apostrophe is meant. It is replaced so the text can
		// equal the raw selectName value. The same is done for the site and requester labels
		// below.
		globalSearchText= RegExUtils.replaceAll(globalSearchText, "&#39;", "\'");
		
		String searchText = request.getParameter("searchText");
		if(searchText != null){
			searchText = searchText.trim();
		}
		if(globalSearchText.equals(module) || "global_search".equals(module))
		{
			// These attributes are set before the requester check, so they are present even when a
			// requester gets AuthError.
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home")); 
			request.setAttribute("search_text", sform.getSearchText());
			request.setAttribute("globalSearchString", searchText);
			
			if(userType != null && "Requester".equalsIgnoreCase(userType)){
				return mapping.findForward("AuthError");
			}
			return mapping.findForward("globalSearch");
		}
		
		// excludeUserid is used only by the reportingTo picker and search_fields only by the
		// solutions branch.
		String searchsubModule = request.getParameter("subModSelText");
		String excludeUserID = request.getParameter("excludeUserid");
		String searchFields = request.getParameter("search_fields");
		// The site and requester labels are localized texts that later serve as module values: an
		// exact match for the site label and a prefix for the requester pickers.
		String siteConfig = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.listview.site");
        siteConfig  = siteConfig.replaceAll("&#39;", "\'");
        String requester = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requester");
        requester  = requester.replaceAll("&#39;", "\'");
		
		// module is non-null here because of the check above. A requester may search requests,
		// solutions, projects, changes, or an empty module (treated as a request search); anything
		// else gives AuthError.
		if(userType != null && "Requester".equalsIgnoreCase(userType) && !requests.equals(module) && !module.isEmpty() && !solutions.equals(module)  && !projects.equals(module) && !change.equals(module)){
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO,"Search params : txt : {0}, module : {1}, searchsubModule : {2}" , new Object[]{searchText,module,searchsubModule});
		// tabName comes from a bundle for inventory, CMDB, solutions and projects. For example,
		// "projects" reads the key sdp.header.projects. Any other module puts the raw module
		// string in tabName.
		if(asset.equals(module) || workstation.equals(module)){
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		}else if(cmdb.equals(module) || cis.equals(module)){
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		else if(solutions.equals(module) || projects.equals(module)){
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header."+module).trim());
		}
		else{
			request.setAttribute("tabName", module);
		}
		request.setAttribute("globalSearchString", searchText);
		
		HashMap hm = new HashMap();
		hm.put("KEYWORD", "*" + searchText + "*");
		String forwardTo = null;
		logger.log(Level.INFO, "Module name in SearchNAction : {0}", module);
		// An empty module is handled exactly like "requests".
		if(requests.equals(module) || module.isEmpty()){// Request module, or no module selected
			logger.log(Level.FINEST,"Module : Requests");
			request.setAttribute("searchsubModule", searchsubModule);
			Long requestId = null;	
			// Non-numeric text leaves requestId null: "42" gives 42, while "printer" or a null
			// text gives null.
			try{
				requestId = new Long(searchText);					
			}catch(Exception e){}
			boolean isRequester = ServiceDeskUtil.getInstance().getUserType().equals("Requester");
			// && binds tighter than ||, so a direct lookup happens when the sub-module is
			// "requestid" or the user is a requester, whatever the sub-module.
			if (searchsubModule != null && searchsubModule.equals(requestIdStr) || isRequester) {
				ActionForward requestaAF = requestSearch(requestId, isRequester, searchText);
				// A null result means no single request was resolved, so the request list is shown
				// and searchsubModule is replaced by the default request-search label.
				if(requestaAF != null){
					return requestaAF;
				}
				request.setAttribute("searchsubModule", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requestdefault.search").replaceAll("&#39;", "\'"));
				forwardTo = "woListView";
			}			
			else {
				// Without an asset build, a plain request search goes to the request list; with
				// one it goes to the asset list.
				if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
					forwardTo = "woListView";
				} else {
					logger.log(Level.FINEST,"Module : Asset");
					forwardTo = "assetListView";
				}
			}
			
				
		}
		else {
			if(cmdb.equals(module) || cis.equals(module)){
				logger.log(Level.FINE,"Module : CMDB");
				forwardTo = "searchCI";
			}else if(module.equals(arcRequests)) {
				logger.log(Level.FINEST,"Module : Archive Requests");
				
				request.setAttribute("searchsubModule", searchsubModule);
				Long requestId = null;	
				try{
					requestId = new Long(searchText);					
				}catch(Exception e){}
				// Here the requester test reads userType from the session rather than from
				// ServiceDeskUtil.
				boolean isRequester = request.getSession().getAttribute("userType").equals("Requester");
								
				// Both outcomes end at arcWoListView when requestSearch returns null; only a
				// resolved request leaves early.
				if (searchsubModule != null && searchsubModule.equals(requestIdStr) || isRequester) {
					ActionForward arcRequestAF = requestSearch(requestId, isRequester, searchText);
					if(arcRequestAF != null){
						return arcRequestAF;
					}
					forwardTo = "arcWoListView";
				} else {
					forwardTo = "arcWoListView";
				}
			}
			else if(module.equals(workstation)){
				logger.log(Level.FINEST,"Module : Workstation");
				// These flags are set only for the workstation list.
				request.setAttribute("displayAll", "true");
				request.setAttribute("headerSearchForWSAndServer", "true");
				
				forwardTo = "listviewws";
			}else if(software.equals(module)){
				logger.log(Level.FINEST,"Module : Software");
				forwardTo = "softwareListView";
			}
			else if(asset.equals(module) || module.equals("All Resources") || module.equals(resources)){
				logger.log(Level.FINEST,"Module : Asset");
				forwardTo = "assetListView";
			}
			else if(module.equals("Users") || admin.equals(module)){
				// Records "Admin" as this user's tab in the shared static map, keyed by the
				// logged-in user id.
				ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
				logger.log(Level.FINEST,"Module : Users");
				forwardTo = "userListView";
			}
			else if(purchase.equals(module)){
				logger.log(Level.FINEST,"Module : Purchase");
				forwardTo = "poListView";
			}
			else if(module.equals(contract)){
				logger.log(Level.FINEST,"Module : Contract");
				forwardTo = "contractListView";
			}
			else if(projects.equals(module)){
				logger.log(Level.FINEST,"Module : Projects");
				forwardTo = "projectListView";
			}
			else if(solutions.equals(module)){
				logger.log(Level.FINEST,"Module : Solutions");
				forwardTo = "solutionListView";
				// When there is no user id, search_fields, if present, is stored in the session
				// and forwardTo is cleared; otherwise the personal solution list is chosen.
				Long userId = ServiceDeskUtil.getInstance().getUserId(); 
				if(userId == null ){
					if(searchFields != null){
						request.getSession().setAttribute("Solution_Search_Fields", searchFields);
						forwardTo=null;
					}else {
						forwardTo = "mysolutionListView";
					}
				}
				logger.log(Level.INFO, "To be forwarded to : {0}", forwardTo);
				// A failure while writing the system log is logged and does not stop the search.
				try{
					String msg = "Search key : "+searchText; 
					ServiceDeskUtil.getInstance().populateSystemLog("Solutions", "", msg, "", 2, 4);
				}catch(Exception se){
					logger.log(Level.SEVERE,"Exception while trying to log search keys",se);
				}
				// The solutions branch returns here, so it sets forwardedFromSearch and never
				// reaches the common forwardedFrom step at the end.
				request.setAttribute("forwardedFromSearch", searchText);
				return mapping.findForward(forwardTo);
			}
			else if(support.equals(module)){
				logger.log(Level.FINEST,"Module : System Log");
				forwardTo = "diagnosticsListView";
			}
			else if(module.startsWith(requester))
			{
				logger.log(Level.FINEST,"Module : Requester");
	            forwardTo = "userListView";
	            searchText = searchText.trim();
	            request.setAttribute("forwardedFrom", searchText);
	            logger.log(Level.INFO,"forwardedFrom : setAttribute : {0}", searchText);
	            
	            // With a label of "Requester", the module "RequesterPop" produces the userListView
	            // path followed by "?pop=true".
	            if(module.equals(requester+"Pop"))
	            {
	            	ActionForward af = (ActionForward)mapping.findForward(forwardTo);
	                String path = af.getPath();
	                path = path+"?pop=true";
	                ActionForward newAF = new ActionForward(path);
	                return newAF;
	            }
	            else if(module.startsWith(requester+"From")){
	            	logger.log(Level.INFO,"module is here= {0}",module);
	                String fromModule = null;
	                if(module.equals(requester+"FromQuickReq"))
	                {
	                    fromModule = "QuickReq";
	                }
	                else if(module.equals(requester+"FromScheduleRequest"))
	                {
	                    fromModule = "ScheduleRequest";
	                }
	                else if(module.equals(requester+"FromChange"))
	                {
	                	fromModule = "Change";
	                }
	                else if(module.startsWith(requester+"FromUserGroups")){
	                	// Keeps the text from "UserGroups" onward, so "RequesterFromUserGroups12"
	                	// yields "UserGroups12", which the startsWith test below accepts.
	                	fromModule = module.substring(module.indexOf("UserGroups"));
	                }
	                else if(module.startsWith(requester+"FromDepartment")){
	                	fromModule = "Department";
	                }
	                else if(module.equals(requester+"FromIntermediateEditing")){
	                	fromModule = "Intermediate_Editing";
	                }
	                else if(module.equals(requester+"FromWorkOrder_EMailCC"))
	                {
	                    fromModule = "WorkOrder_EMailCC";
	                }
	                else if(module.equals(requester+"FromreportingTo"))
	                {
	                    fromModule = "reportingTo";
	                }
	                else
	                {
	                    fromModule = "WorkOrder";
	                }

	                // The parameter values appended below are references to fields of the calling
	                // page's form, so the picker knows which fields to fill. WorkOrder and
	                // QuickReq share the WorkOrderForm fields.
	                ActionForward af = (ActionForward)mapping.findForward("searchReqFromWO");
	                String path = af.getPath();
	                if(fromModule.equals("WorkOrder") || fromModule.equals("QuickReq"))
	                {
	                    path = path+"?fromModule="+fromModule+"&woReqName=document.WorkOrderForm.reqName&reqMobile=document.WorkOrderForm.contactNumber&reqDept=document.WorkOrderForm.location&woReqID=document.WorkOrderForm.reqID&reqWS=document.WorkOrderForm.workstationID";
	                }
	                else if(fromModule.equals("WorkOrder_EMailCC"))
	                {
	                    path = path+"?fromModule="+fromModule;
	                }
	                else if(fromModule.equals("Intermediate_Editing"))
	                {
	                    path = path+"?fromModule="+fromModule;
	                }
				
	                else if(fromModule.equals("Change"))
	                {
	                	path = path+"?fromModule="+fromModule+"&woReqName=document.ChangeForm.reqName&reqMobile=document.ChangeForm.contactNumber&reqDept=document.ChangeForm.location&woReqID=document.ChangeForm.reqID"; 
	                }
	                else if(fromModule.equals("ScheduleRequest"))
	                {
	                	path = path+"?fromModule="+fromModule+"&woReqName=document.ScheduleRequestForm.reqName&reqMobile=document.ScheduleRequestForm.contactNumber&reqDept=document.ScheduleRequestForm.location&woReqID=document.ScheduleRequestForm.reqID&reqWS=document.ScheduleRequestForm.workstationID";
	                }
	                else if(fromModule.startsWith("UserGroups"))
	                {
	                	path = path+"?fromModule="+fromModule; 
	                }
	                else if(fromModule.equalsIgnoreCase("Department"))
	                {
	                	path = path+"?fromModule="+fromModule;
	                	String siteCheck = request.getParameter("showUserForSite");
	                	if(siteCheck != null && !"".equals(siteCheck)){
	                		// showUserForSite is added only when it is non-empty, and its value is
	                		// URL-encoded.
	                		path = path+"&showUserForSite="+XSSEncoder.getInstance().encodeURL(siteCheck);	
	                	}
	                }
	                else if(fromModule.equals("reportingTo"))
	                {
	                	// excludeUID carries the excludeUserid parameter, URL-encoded.
	                	path = path+"?fromModule="+fromModule+"&excludeUID="+XSSEncoder.getInstance().encodeURL(excludeUserID);
	                }

	                ActionForward newAF = new ActionForward(path);
	                return newAF;
	            }
	            else
	            {
	                return (ActionForward)mapping.findForward(forwardTo);
	            }
	        }
			else if(change.equals(module)){
				logger.log(Level.INFO,"Module : Change");
				forwardTo = "changeListView";
			}
			else if(release.equals(module)){
				logger.log(Level.INFO,"Module : Release");
				forwardTo = "releaseListView";
			}
			else if(siteConfig.equals(module)){
				logger.log(Level.INFO,"Module : Controller Site Configuration ListView");
				forwardTo = "cntrlrSiteListView";
				String configID = request.getParameter("configID");
				String userConfigID = request.getParameter("userConfigID");
				String SELECTSITE = request.getParameter("SELECTSITE");
				ActionForward af = mapping.findForward(forwardTo);
			    String path = af.getPath();
			    path = path+"?configID="+configID+"&userConfigID="+userConfigID+"&SELECTSITE="+SELECTSITE;
			}

		}
		// Common tail: every branch that did not return earlier sets forwardedFrom. A module that
		// matched no branch, such as "foo", leaves forwardTo null and goes to solutionListView.
		request.setAttribute("forwardedFrom", searchText);
		logger.log(Level.FINE,"forwardedFrom : setAttribute : {0}", searchText);
		if(forwardTo != null)
			return mapping.findForward(forwardTo);
		else return mapping.findForward("solutionListView");
		
	}

    /**
     * Resolves a search to one request page, trying in order: trashed request or requester, then
     * an existing WorkOrder row, then a parent request, then an archived parent, then a merged
     * archived request. It returns null when none applies or on any exception, which tells execute
     * to show a list instead.
     */
    private ActionForward requestSearch(Long requestId, Boolean isRequester, String searchText) throws Exception {
        try {
            /* Trashed request, or search by a requester: open the request view */
            String woIdParam = searchText != null ? XSSEncoder.getInstance().encodeURL(searchText) : null;
            // The bridge is loaded by class name through reflection, and a new instance is made on
            // every call.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            // For requesters this branch is always taken, whether or not the text parsed as an id.
            if ((requestId != null && sdpBridge.checkTrash(requestId)) || isRequester) {
                String path = "/WorkOrder.do?woMode=viewWO&woID="+woIdParam;
                ActionForward newAF = new ActionForward(path);
                return newAF;
            } else if ((requestId != null) && sdpBridge.getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0), "ISPARENT") != null) {
                String path = "/WorkOrder.do?woMode=trashWO&woMode=viewWO&woID="+woIdParam;
                // In MSP or SCP mode with unapproved requesters enabled, the path changes to the
                // plain view when this request's requester has STATUS UNAPPROVED.
                if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()){
                	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                	Join join = new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
            		sql.addJoin(join);
            		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            		Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0);
            		crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0));
            		sql.setCriteria(crit);
            		DataObject dobj = DataAccessUtil.getInstance().get(sql);
            		// The SDUser table appears in the result only when some row matched both
            		// criteria.
            		if(dobj.containsTable("SDUser")){
            			path = "/WorkOrder.do?woMode=viewWO&woID="+woIdParam;
            		}
                }
                ActionForward newAF = new ActionForward(path);
                return newAF;
            } else {
            	// Non-numeric text cannot go through the id lookups below, so the caller falls
            	// back to a list view.
            	if(requestId == null){
            		return null;
            	}
            	// When a parent id exists, the view still opens the searched id (woIdParam), not
            	// the parent.
            	Long parentWoId = sdpBridge.getParentWOId(requestId);
                if(parentWoId != null){
                	String path =  "/WorkOrder.do?woMode=viewWO&woID="+woIdParam; 
                	ActionForward newAF = new ActionForward(path);
                	return newAF;
                }
                logger.log(Level.INFO,"Going to check if the request is archived : {0}",requestId);
                Long arcRequestId = sdpBridge.getParentArchivedRequest(requestId);

                if(arcRequestId != null) {
                	logger.log(Level.INFO,"The request seem to be archived.  Hence going to open archive request id : {0}",arcRequestId);
                	// Archive paths use the archived request id returned by the bridge, not the
                	// search text.
                	String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID="+arcRequestId;
                	ActionForward newAF = new ActionForward(arcWoPath);
                	return newAF;
                } else {
                	logger.log(Level.INFO,"Going to check if the merged request is archived : {0}",requestId);
                	Long arcMergedRequestId = sdpBridge.getMergedArchivedRequest(requestId);
                	if(arcMergedRequestId != null) {
                		logger.log(Level.INFO,"The request seem to be merged & archived.  Hence going to open archive request id : {0}", arcMergedRequestId);
                		String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID="+arcMergedRequestId;
                		logger.log(Level.FINE,"PATH = {0}",arcWoPath);
                		ActionForward newAF = new ActionForward(arcWoPath);
                		return newAF;
                	}
                	return null;
                }
            }
        } catch (Exception e) {
            // Any failure, including from reflection or the queries, is logged at INFO and treated
            // as "no single request found".
            logger.log(Level.INFO,"Exception while searching Request sub module {0}", e);
            return null;
        }  
    }
    
}
