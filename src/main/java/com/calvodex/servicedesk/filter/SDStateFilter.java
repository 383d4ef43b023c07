/*
 * Admits a request only when its path has the form /STATE_ID/<digits>/<name> and the name appears
 * on one of three allowlists; every other request gets a 404. doFilter tries three checks in a
 * fixed order. First, a letters-only base name before a _HD_<digits>.cc suffix is checked against
 * ALLOWED_HD. Second, a letters-and-underscores base name before _<digits>.cc, optionally followed
 * by _HD_<digits>, is checked against ALLOWED_VIEW. Third, the whole last path segment is checked
 * against ALLOWED_URL. The first check that passes hands the request to the chain and returns, and
 * if none passes the chain is never called. Lists and patterns are static, and nothing here writes
 * to them after class initialization.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDStateFilter implements Filter  {
	
	/**
	 * Exact file names, extension included, compared case-sensitively with the segment captured by
	 * PATH_EXTRACTION; for example, WorkOrder.do passes but workorder.do does not. Entries that
	 * appear more than once act like a single entry.
	 */
	private static final List<String> ALLOWED_URL = Arrays.asList("WOAssociatedPOListView.cc","AutoAssignWsView.cc","GroupsView.cc","DomainView.cc","RemoteDataView.cc",
				"UpgradeDowngradeLicenses.cc","LoanableAssetsListView.cc","GroupView.cc","GroupDisplayView.cc","HfWsToInstallListView.cc","ExportImportCentralView.cc",
				"LoanRegistryListView.cc","Agreements.cc","Groups.cc","CredentialsLibraryListView.cc","POAssociatedWOListView.cc","HotfixWorkstationListView.cc",
				"NetworkListView.cc","WorkstationViewForGraph.cc","LicenseAgreementListView.cc","HotfixListView.cc","LoanedAssetsListView.cc","CALListView.cc",
				"SoftwareLicenseTypes.cc","BusinessViewsListView.cc","LoanExpiredAssetsListView.cc","SWUnlicencedInstallationView.cc",
				"AllSoftwareLicenceView.cc","SuiteInstallations.cc","SWLicencedInstallationView.cc","LoanSelectResourcesView.cc","ChangeTypeList.cc","SiteListView.cc",
				"RequestAdditionalFieldListView.cc","SearchSiteView.cc","GroupListView.cc","CFChangesList.cc","HolidayListView.cc","ContractListView.cc",
				"AssociateDependency.cc","DependencyRequests.cc","ChangesList.cc","ShowChangeTemplate.cc","ChooserListTypeInline.cc","ListViewConfigurations.cc",
				"FilterCreateForm.cc","TableLayoutCustomization.cc","DummyListView.cc","TabCustomization.cc","UserMergeListView.cc","RenewedList.cc","ChildList.cc",
				"ContractsView.cc","ContractAssetsView.cc","AssociatedChangeIncidents.cc","AssociatedIncidentsCausedByChange.cc","AssociateNewIncidentsCausedByChange.cc",
				"AssociateNewChangeIncidents.cc","SLADefListView.cc","ArcWOTaskView.cc","ServiceList.cc","ArchiveRequestsView.cc","WsRequestsHistory.cc","ChangesForAsset.cc",
				"AssetView.cc","MobileApplicationsView.cc","HWAuditChangesListView.cc","SWAuditChangesListView.cc","ErrorLogView.cc","People_Workstation_1.cc","OperatingSystemView.cc",
				"CIRelationshipViews.cc","DatabaseView.cc","MySQLView.cc","OracleView.cc","SybaseView.cc","DB2View.cc","CIRelationshipListView.cc","AllRelationshipViews.cc","ImpactList.cc",
				"DepartmentEntry.cc","AssociateCIListView.cc","AccessPoint_Firewall_1.cc","AccessPoint_Firewall_2.cc","AccessPoint_Server_1.cc","AccessPoint_Server_2.cc","AccessPoint_Workstation_1.cc",
				"AccessPoint_Workstation_2.cc","AddRelListView.cc","AddRelationShipAttribute.cc","AddRelforAsset.cc","AllCISView.cc","ApacheView.cc","ApplicationView.cc",
				"BS_SoftwareInstallation_1.cc","BS_SoftwareInstallation_2.cc","BusinessServiceView.cc","BusinessService_SG_1.cc","BusinessService_SG_2.cc","BusinessService_Server_1.cc",
				"BusinessService_Server_2.cc","CIRelationshipListAttView.cc","CMDBListView.cc","Cluster_SD_1.cc","Cluster_SD_2.cc","Cluster_Server_1.cc","Cluster_Server_2.cc",
				"DatacenterView.cc","Department_People_1.cc","Department_People_2.cc","DocumentView.cc","FailedWsListView.cc","IISView.cc","ITService_Application_1.cc","ITService_Application_2.cc",
				"ITService_BusinessService_1.cc","ITService_BusinessService_2.cc","ITService_SWIns_1.cc","ITService_SWIns_2.cc","ITService_Server_1.cc","ITService_Server_2.cc",
				"ITService_SupportGroup_1.cc","ITService_SupportGroup_2.cc","LDAPDomainsView.cc","MSSQLView.cc","NetworkListView.cc","NetworkView.cc","Network_Router_1.cc",
				"Network_Router_2.cc","Network_SG_1.cc","Network_SG_2.cc","Network_Server_1.cc","Network_Server_2.cc","Network_Switch_1.cc","Network_Switch_2.cc","Network_Workstation_1.cc",
				"Network_Workstation_2.cc","NewCITypeCanvas.cc","People_Server_1.cc","People_Server_2.cc","People_Workstation_1.cc","People_Workstation_2.cc","Rack_Datacenter_1.cc",
				"Rack_Datacenter_2.cc","Rack_Server_1.cc","Rack_Server_2.cc","RelationshipTypesListView.cc","Router_Firewall_1.cc","Router_Firewall_2.cc","Router_Router_1.cc",
				"Router_Router_2.cc","Router_SupportGroup_1.cc","Router_SupportGroup_2.cc","Router_SwitchPort_1.cc","Router_SwitchPort_2.cc","SD_SWIns_1.cc","SD_SWIns_2.cc","SWIns_SWIns_1.cc",
				"SWIns_SWIns_2.cc","Server_DC_1.cc","Server_DC_2.cc","Server_Router_1.cc","Server_Router_2.cc","Server_SD_1.cc","Server_SD_2.cc","Server_Server_1.cc","Server_Server_2.cc",
				"Server_SupportGroup_1.cc","Server_SupportGroup_2.cc","SoftwareInfoView_1.cc","SoftwareInstallationView.cc","StageList.cc","SwitchPort_Firewall_1.cc","SwitchPort_Firewall_2.cc",
				"SwitchPort_Server_1.cc","SwitchPort_Server_2.cc","Switch_SupportGroup_1.cc","Switch_SupportGroup_2.cc","Switch_SwitchPort_1.cc","Switch_SwitchPort_2.cc","Switch_Switch_1.cc",
				"Switch_Switch_2.cc","WebServerView.cc","ClusterView.cc","Workstation_Printer_1.cc","Workstation_Printer_2.cc","Workstation_SD_1.cc","Workstation_SD_2.cc","AESettings.do","ConnectRemoteHost.do",
				"CredentialsLibrary.do","DomainDiscovery.do","EditDomain.do","EditNetwork.do","ExportImport.do","ImportWindowsWS.do","NodeDiscovery.do","ViewResourceContracts.do","WSAction.do","WSInvokeScan.do",
				"WebRemote.do","WsScanSettings.do","AddDepreciation.do","AssetDef.do","AssetListView.do","AssetListViewAction.do","AssetLoanDef.do","AssetLoanListView.do","AssignOwnerToWS.do",
				"AssociateWorkstation.do","AutoAssign.do","ContainerRelationship.do","DynamicGroupPopUp.do","FailedWsListView.do","GroupListView.do","GroupResourcesDef.do","InventoryHome.do","LoanSelectResources.do",
				"ManageGroups.do","ManualNodeAddition.do","ModifyState.do","ProductDef.do","ProductTypeDef.do","ResourceConnection.do","ViewAuditDetails.do","ViewMobileApplications.do","ViewWSAuditDetails.do","ViewWSDetails.do",
				"WorkstationListViewAction.do","WsRequestHistory.do","BulkEditRequest.do","WorkOrder.do","HotfixDetailView.do","HotfixListView.do","SWWorkstationListView.do","SoftwareHome.do","ViewCIDetails.do",
				"ConnectRemoteHost.do", "AdditionalFieldListViewAccount.cc", "SAMLListView.cc","SharedDomainView.cc","LDAPDomainsView.cc");

		/**
		 * Letters-only base names for the _HD_ form. An entry containing a digit or an underscore
		 * could never match, because HD_SUFFIX_PATTERN's group accepts only letters.
		 */
		private static final List<String> ALLOWED_HD = Arrays.asList( "LoanedAssetsListView","LoanExpiredAssetsListView","BusinessViewsListView","ContractListView","GroupDisplayView","WOAssociatedPOListView",
				 "LoanRegistryListView","Groups","POAssociatedWOListView","GroupView","GroupsView","LoanSelectResourcesView","ChangeTypeList","SiteListView","RequestAdditionalFieldListView",
				 "SearchSiteView","GroupListView","CFChangesList","HolidayListView","LoanableAssetsListView","AssociateDependency","DependencyRequests","ChangesList",
				 "ShowChangeTemplate","TabCustomization","FilterCreateForm","GridCustomization","ListViewConfigurations","TableLayoutCustomization","DummyListView",
				 "RenewedList","ChildList","ContractsView","ContractAssetsView","AssociatedChangeIncidents","AssociatedIncidentsCausedByChange","AssociateNewIncidentsCausedByChange",
				 "AssociateNewChangeIncidents","SLADefListView","ArcWOTaskView","ArchiveRequestsView","ServiceList","WsRequestsHistory","ErrorLogView","NewCommonList","CMDBListView",
				 "AddRelListView","AllCISView","AssociateCIListView","CIRelationshipListAttView","ChangesForAsset","DepartmentEntry","ImpactList","NewCITypeCanvas",
				 "RelationshipTypesListView","ServicesView","AccountListView","AdditionalFieldListViewAccount","CABSearchView","CABList","ChangeStageRoleList", "TimeSheetListView",
				 "BillReportListView", "BillRuleView", "ServicePlanView", "TopUpPlanView","ViewOtherContractView","AccountContractsListView", "ContractUsageView", "WorklogAdditionalCostItemsROView",
				 "WorklogAdditionalCostItemsView", "BackupTechView");

		/**
		 * These are base names checked against VIEW_PATTERN's capture group, which accepts only
		 * letters and underscores.
		 */
		private static final List<String> ALLOWED_VIEW = Arrays.asList( "RelView","CITypeView","Department_People");

		/**
		 * Captures the final segment after /STATE_ID/<digits>/. Because [^/]+ excludes slashes, a
		 * deeper path such as /STATE_ID/3/a/WorkOrder.do does not match.
		 */
		private static final Pattern PATH_EXTRACTION 
		= Pattern.compile("^/STATE_ID/[0-9]+/([^/]+)$");
		
		/**
		 * For /STATE_ID/42/ChangesList_HD_7.cc the group is ChangesList. The state number needs at
		 * least one digit, so /STATE_ID//ChangesList_HD_7.cc fails.
		 */
		private static final Pattern HD_SUFFIX_PATTERN = Pattern.compile("^/STATE_ID/[0-9]+/([A-Za-z]+)_HD_[0-9]+\\.cc$");
		
		/**
		 * For /STATE_ID/9/Department_People_4.cc, the greedy group first takes Department_People_
		 * and then backs off one character so _4 can match, which yields Department_People. For
		 * RelView_5_HD_2.cc, the group is RelView and _HD_2 fills the optional part.
		 */
		private static final Pattern VIEW_PATTERN = Pattern.compile("^/STATE_ID/[0-9]+/([A-Za-z_]+)_[0-9]+(?:_HD_[0-9]+)?\\.cc$");
		
	/**
	 * Each pattern match is only a candidate. A path that fits a pattern but whose name is not
	 * listed falls through to the next check rather than being rejected at once.
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		// Both casts assume an HTTP container; a non-HTTP request or response would raise
		// ClassCastException before any check runs.
		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) res;
		// Every pattern is anchored at ^/STATE_ID/, so whatever path this returns must start with
		// that prefix, or the request ends in a 404.
		String forwardPath = SecurityUtil.getRequestPath(request);
		Matcher hdMatcher = HD_SUFFIX_PATTERN.matcher(forwardPath);
		// matches() requires the whole path to fit. The later checks use find(), but their ^ and $
		// anchors impose the same whole-path requirement.
		if (hdMatcher.matches()) {
			String baseName = hdMatcher.group(1);
			// An HD name missing from this list cannot pass later. For example,
			// ChangesList_HD_3.cc gives ChangesList_HD to VIEW_PATTERN and the full segment to
			// PATH_EXTRACTION, and neither appears in the other lists.
			if (ALLOWED_HD.contains(baseName)) {
				// Returning right after the chain call keeps sendError from running on a response
				// the chain may already have written.
				fc.doFilter(request, response);
				return;
			}
		}
		Matcher viewMatcher = VIEW_PATTERN.matcher(forwardPath);
		// Reached when the HD check did not match or its name was not listed. A path such as
		// RelView_5_HD_2.cc fails the letters-only HD group because of the _5, but can pass here.
		if (viewMatcher.find()) {
			String viewName = viewMatcher.group(1);
			if (ALLOWED_VIEW.contains(viewName)) {
				fc.doFilter(request, response);
				return;
			}
		}
		// Last check: the plain segment, such as AssetDef.do or SiteListView.cc, must equal an
		// ALLOWED_URL entry exactly.
		Matcher matcher = PATH_EXTRACTION.matcher(forwardPath);
		if(matcher.find()) {
			String fileName = matcher.group(1);
			if(ALLOWED_URL.contains(fileName)) {
				fc.doFilter(request, response);
				return;
			}
		}
		// Rejections use 404 rather than 403, so a blocked path looks the same as one that does
		// not exist.
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

}
