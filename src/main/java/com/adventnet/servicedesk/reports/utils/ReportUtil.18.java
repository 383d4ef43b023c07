package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {

	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
	
	/**
	 * Module names are compared as resource keys, plus one literal label, "All Assets". Any other
	 * module, including an unknown one, returns false.
	 */
	public boolean isListViewEnabledForCharts(Long moduleId) throws Exception {
		List<String> listViewAllowedModules = new ArrayList<>();
		listViewAllowedModules.add("sdp.home.summary.allRequestsTitle");
		listViewAllowedModules.add("sdp.report.title.incidentrequest");
		listViewAllowedModules.add("sdp.requests.viewrequest.servicerequests");
		listViewAllowedModules.add("sdp.inventory.assets.all");
		listViewAllowedModules.add("All Assets");
		
		String moduleName = this.getModuleName(moduleId);
		if(listViewAllowedModules.contains(moduleName)){
			return true;
		}
		return false;
		
	}
	
	private JSONObject constructSearchCriteria(String field, Object value, String condition, String operator){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("field", field);
		// Arrays go under "values" for multi-value conditions such as IN, NOT IN and BETWEEN.
		// Scalars go under "value".
		if(value instanceof JSONArray) {
			jsonObject.put("values", value);
		} else {
			jsonObject.put("value", value);
		}
		jsonObject.put("condition", condition);
		jsonObject.put("logical_operator", operator);
		return jsonObject;
	}

	/**
	 * Only the incident and service request modules get an extra is_service_request filter. Every
	 * other module returns null.
	 */
	private JSONObject getModuleCriteriaDetails(String moduleName) {
		JSONObject moduleCriteria = null;
		if("sdp.report.title.incidentrequest".equals(moduleName)){
			// stringToValue turns "false" into Boolean.FALSE, so the criterion carries a JSON
			// boolean rather than a string.
			moduleCriteria = constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.FALSE.toString()), Operation.Conditions.IS.getKey(), "and");
		} else if("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {
			moduleCriteria = constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.TRUE.toString()), Operation.Conditions.IS.getKey(), "and");
		}
		return moduleCriteria;
	}

	/**
	 * The keys are display labels in the current user's locale, so a lookup only works with labels
	 * rendered in that same locale. "Assigned Time" and "FCR" are fixed English keys. If two
	 * resources resolve to the same label, the later put replaces the earlier one.
	 */
	protected HashMap<String, HashMap<String, String>> initAPINames() throws Exception{
		SDResourceBundle bnd = new SDResourceBundle( ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		HashMap<String, HashMap<String, String>> columnAPINames = new HashMap<String, HashMap<String, String>>();

		HashMap<String, String> requestsColumns = new HashMap<String, String>();
		requestsColumns.put(bnd.getString("sdp.dashboard.widgets.allassets"),  "assets.name");
		requestsColumns.put(bnd.getString("sdp.approve.approvalstatus"), "approval_status.name");
		requestsColumns.put(bnd.getString("sdp.helpdesk.common.ciname"), "primary_asset.name");
		requestsColumns.put("Assigned Time", "assigned_time");
		requestsColumns.put(bnd.getString("sdp.request.requested.for.cancel.title"), "cancel_requested");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.categoryname"), "category.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.completedtime"), "completed_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.createdby"), "created_by.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.createdtime"), "created_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.deptname"), "department.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.duebytime"), "due_by_time");
		requestsColumns.put(bnd.getString("ae.contract.multiNotification.mailsToNotify"), "email_ids_to_notify");
		requestsColumns.put("FCR", "is_fcr");//no i18n
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.froverduestatus"), "is_first_response_overdue");
		requestsColumns.put(bnd.getString("sdp.requests.common.queue"), "group.name");
		requestsColumns.put(bnd.getString("group.ola.violation.status"), "is_current_ola_violated");
		requestsColumns.put(bnd.getString("sdp.problem.impact"), "impact.name");
		requestsColumns.put(bnd.getString("sdp.problem.impactdetails"), "impact_details");
		requestsColumns.put(bnd.getString("request.isshared"), "is_shared");
		requestsColumns.put(bnd.getString("sdp.common.item"), "item.name");
		requestsColumns.put(bnd.getString("reports.notification.status"), "notification_status");
		requestsColumns.put(bnd.getString("sdp.requests.common.lastUpdateTime"), "last_updated_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.levelname"), "level.name");
		requestsColumns.put(bnd.getString("linked.requestid"), "linked_to_request");
		requestsColumns.put(bnd.getString("ola.group"), "ola_group");
		requestsColumns.put(bnd.getString("sdp.common.obouser"), "on_behalf_of.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.overduestatus"), "is_overdue");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.priorityname"), "priority.name");
		requestsColumns.put(bnd.getString("sdp.reports.request.reopenstatus"), "is_reopened");
		requestsColumns.put(bnd.getString("sdp.request.cancel.requesting.reason"), "reason_for_cancel");
		requestsColumns.put(bnd.getString("sdp.request.closurecode"), "closure_info.closure_code.name");
		requestsColumns.put(bnd.getString("sdp.request.closurecomments"), "closure_info.closure_comments");
		requestsColumns.put(bnd.getString("sdp.requests.common.requestid"), "id");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestmode"), "mode.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requeststatus"), "status.name");
		requestsColumns.put(bnd.getString("sdp.requests.common.requesttype"), "request_type.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestername"), "requester.name");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.resolutionby"), "resolution.submitted_by.name");
		
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.resolvedtime"), "resolved_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.respondeddate"), "responded_time");
		requestsColumns.put(bnd.getString("sdp.request.details.responsetime"), "first_response_due_by_time");
		requestsColumns.put(bnd.getString("sdp.request.serviceaffected"), "service_category.name");
		requestsColumns.put(bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest"), "is_service_request");
		requestsColumns.put(bnd.getString("sdp.requests.common.site"), "site.name");
		requestsColumns.put(bnd.getString("sdp.admin.sla.addsla.name"), "sla.name");
		requestsColumns.put(bnd.getString("sla.violated.group"), "sla_violated_group.name");
		requestsColumns.put(bnd.getString("sla.violated.technician"), "sla_violated_technician.name");
		requestsColumns.put(bnd.getString("sdp.common.subcategory"), "subcategory.name");
		requestsColumns.put(bnd.getString("reports.tags.name"), "tags.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.techname"), "technician.name");
        requestsColumns.put(bnd.getString("sdp.admin.requesttemplate.name"), "template.name");
        requestsColumns.put(bnd.getString("sdp.common.totalcost"), "total_cost");
        requestsColumns.put(bnd.getString("sdp.itil.common.urgency"), "urgency.name");
        requestsColumns.put(bnd.getString("sdp.admin.requesterDef.vipuser"), "requester.is_vipuser");
        
		columnAPINames.put("requests", requestsColumns);

		HashMap<String, String> assetsColumns = new HashMap<String, String>();
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.acquisitionDate"), "acquisition_date");
		assetsColumns.put(bnd.getString("sdp.inventory.report.assetcategory"), "category.name");
		assetsColumns.put(bnd.getString("sdp.inventory.viewAssets.detailView.assetName"), "name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.AssetState"), "state.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.assetTag"), "asset_tag");
		assetsColumns.put(bnd.getString("sdp.inventory.report.assettype"), "type.name");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.associatedto"), "used_by_asset.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.barCode"), "barcode");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.currentCost"), "current_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.department"), "department.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.expiryDate"), "expiry_date");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.leaseEnd"), "loan_end");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.leaseStart"), "loan_start");
		assetsColumns.put(bnd.getString("sdp.inventory.detailWS.location"), "location");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.operationalCost"), "operational_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.asset.org.serialnumber"), "org_serial_number");
		assetsColumns.put(bnd.getString("sdp.inventory.viewAssets.listView.product"), "product.name");
		assetsColumns.put(bnd.getString("sdp.inventory.addSWLic.productType"), "product_type.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.purchaseCost"), "purchase_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.region"), "region");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.site"), "site.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.totalCost"), "total_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.user"), "user.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.vendorName"), "vendor.name");
		columnAPINames.put("assets", assetsColumns);
		return columnAPINames;
	}
	private String getApiName(String moduleName, String tablename, String dbColumnName, String columnName, HashMap<String, HashMap<String, String>> columnAPInames)throws Exception{
		return getApiName(moduleName, tablename, dbColumnName, columnName, columnAPInames, null);
	}
	
	private String getApiName(String moduleName, String tablename, String dbColumnName, String columnName, HashMap<String, HashMap<String, String>> columnAPInames, String chartEventValue) throws Exception{
		String apiName = null;
		try{
			// Checking column in Static field APi names
			apiName = columnAPInames.get(moduleName).get(columnName);
			//Checking column in UDF and Asset custom APi names
			String fieldType = null;
			if(apiName == null){ //UDF call
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "IS_UDF"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
				Criteria criteria  = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), 1, 0);
				// A null or empty table or column name drops that filter instead of matching an
				// empty value.
				if(tablename != null && !"".equals(tablename)) {
					criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tablename, 2));
				}
				if(dbColumnName != null && !"".equals(dbColumnName)) {
					criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), dbColumnName, 2));
				}
				// The alias-name match is OR-ed onto the whole AND chain, so a row whose ALIASNAME
				// equals the display label matches even when IS_UDF, table or column differ.
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), columnName, 0));
				sql.setCriteria(criteria);
				DataObject columnAliasesDo = DataAccessUtil.getInstance().get(sql);
				if(columnAliasesDo != null && columnAliasesDo.containsTable("ColumnAliases") && !columnAliasesDo.isEmpty()){
					Iterator<?> itr = columnAliasesDo.getRows("ColumnAliases");
					// Only the first matching row is used; any further matches are ignored.
					if(itr.hasNext()){
						Row columnAliasesRow =  (Row)itr.next();
						Long helpdeskId = columnAliasesRow.getLong("HELPDESKID");
						String columnAliasApiName = columnAliasesRow.getString("API_NAME");
						fieldType = columnAliasesRow.getString("FIELD_TYPE");
						if(columnAliasApiName!=null) {
							apiName = columnAliasApiName;
						}
						// Pick-list UDF columns on requests are addressed by their name sub-field,
						// so "udf_pick_x" becomes "udf_pick_x.name".
						if(apiName!=null && "requests".equals(moduleName) && columnAliasesRow.getString("COLUMNNAME").startsWith("UDF_PICK")) {
							apiName = apiName+".name";
						}
						// When the row has a helpdesk id but no stored API name, the name is built
						// from the field type's API name and the alias id. For example, alias id
						// 301 gives "<typeApiName>_301".
						if(helpdeskId != null && apiName == null){
                            CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(columnAliasesRow.getString("FIELD_TYPE"));
                            apiName = customFieldType.getApiName()+"_"+columnAliasesRow.getLong("COLUMNALIASESID");
						}
					}
				}
				// Every name found through ColumnAliases is passed through getAPINameForUDF, which
				// also receives the chart event value. Static names from the map skip this step.
				if(apiName != null){
					apiName = ReportDataUtil.getInstance().getAPINameForUDF(apiName, tablename, moduleName, fieldType, chartEventValue);
				}
			}
		}catch(Exception e){
			// Any failure during the lookup is rethrown with the same message as a missing name.
			// Callers cannot tell the two cases apart.
			throw new Exception("Api Name not for column : " + columnName);
		}
		// Reached when neither the static map nor ColumnAliases yields a name. The method never
		// returns null.
		if(apiName == null){
			throw new Exception("Api Name not for column : " + columnName);
		}
		return apiName;
	}

	private JSONObject childCriteriaConstructor(JSONObject parentCriteria, JSONObject childCriteria){
		String children = "children";	//No I18N
		// A non-empty parent gets the child appended to its "children" array, and the array is
		// created on first use. An empty parent is replaced by the child itself.
		if(parentCriteria.length() > 0 || parentCriteria == null){
			if(parentCriteria.opt(children) != null){
				parentCriteria.getJSONArray(children).put(childCriteria);
			}else{
				parentCriteria.put(children, new JSONArray().put(childCriteria));
			}
		}else{
			parentCriteria = childCriteria;
		}
		return parentCriteria;
	}
	
	/**
	 * Dates with no value may be stored as null, 0 or -1, so an IN on all three catches every
	 * empty date.
	 */
	private JSONArray getEmptyDateValues(){
		JSONArray emptyDateValue = new JSONArray();
		emptyDateValue.put(JSONObject.NULL);  // NULL cases
		emptyDateValue.put(0);
		emptyDateValue.put(-1);
		return emptyDateValue;
	}
	
	private JSONObject constructChartCriteria(JSONObject reportChartCriteria, ColumnData columnData, String chartEventValue, String apiColumnName, List<String> otherNegate) throws Exception{
		String andOperator = "and";
		SDResourceBundle bnd = new SDResourceBundle( ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// The null placeholder label comes from report settings. It may be a resource key, so it
		// is translated when possible, and the raw value is kept if the lookup throws.
		String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		String defaultValueWithResource = defaultValue;
		try {
			defaultValueWithResource = bnd.getString(defaultValue);
		} catch(Exception e) {
		}
		String othersValue = "Others";
		try {
			othersValue = bnd.getString("sdp.inventory.assethome.others");
		} catch(Exception e) {
		}
		JSONObject criteria = null;
		
		// Without both a clicked value and an API name, nothing is added and the incoming criteria
		// are returned unchanged.
		if(chartEventValue != null && apiColumnName != null){
			// The clicked bucket is the placeholder for missing values, so the filter searches for
			// empty values instead of the label. Non-UDF fields go through getAPINameForNACase
			// first.
			if(defaultValueWithResource.equals(chartEventValue)){
				if(Date.class.getName().equals(columnData.DATA_TYPE)){
					criteria = constructSearchCriteria( (apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName)), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator );
				} else {
					criteria = constructSearchCriteria( (apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName)), JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator );
				}
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			}else if(othersValue.equals(chartEventValue)){
				// With a null or empty list, no criterion is added and the Others click does not
				// narrow the list.
				if(otherNegate != null && otherNegate.size() > 0){
					if(Date.class.getName().equals(columnData.DATA_TYPE)){
						for(int index = 0; index < otherNegate.size(); index++){
							chartEventValue = otherNegate.get(index);
							ServiceDeskUtil.getInstance();
							// Chart labels are in the user's date format. They are parsed back and
							// reformatted as yyyy-MM-dd, because that is the form passed to
							// getDateLongValue.
							SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
							Date date = dateFormat.parse(chartEventValue);
							dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							Long dayStart = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayStart"));
							Long dayEnd = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayEnd"));
							JSONObject fromCriteria = constructSearchCriteria(apiColumnName, dayStart, Operation.Conditions.LT.getKey(), andOperator );
							// Because this child uses "or", each excluded day becomes (value <
							// dayStart OR value >= dayEnd). Each such pair is AND-ed onto the
							// report criteria.
							JSONObject toCriteria = constructSearchCriteria(apiColumnName, dayEnd, Operation.Conditions.GTE.getKey(), "or");
							fromCriteria = childCriteriaConstructor(fromCriteria, toCriteria);
							reportChartCriteria = childCriteriaConstructor(reportChartCriteria, fromCriteria);
						}
					} else {
						JSONArray otherNegateJsonArray = new JSONArray();
						for (String value : otherNegate) {
							otherNegateJsonArray.put(value);
						}
						criteria = constructSearchCriteria(apiColumnName, otherNegateJsonArray, Operation.Conditions.NOTIN.getKey(), andOperator );
						reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
					}
				}
			}else if(Date.class.getName().equals(columnData.DATA_TYPE)){
				ServiceDeskUtil.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
				Date date = dateFormat.parse(chartEventValue);
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long dayStart = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayStart"));
				Long dayEnd = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayEnd"));
				JSONArray dateFilterArray = new JSONArray();
				dateFilterArray.put(dayStart);
				dateFilterArray.put(dayEnd);
				// A single date slice matches the whole day, from the DayStart value to the DayEnd
				// value.
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, constructSearchCriteria(apiColumnName, dateFilterArray, Operation.Conditions.BETWEEN.getKey(), andOperator ));
			}else if (String.class.getName().equals(columnData.DATA_TYPE) || Integer.class.getName().equals(columnData.DATA_TYPE) || Double.class.getName().equals(columnData.DATA_TYPE)){
				criteria = constructSearchCriteria( apiColumnName,  chartEventValue, Operation.Conditions.IS.getKey(), andOperator );
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			}else if(Boolean.class.getName().equals(columnData.DATA_TYPE)){
				// "0", "no" or "false" in any case, or a label containing "(false)", map to false.
				// Any other label maps to true. stringToValue yields a real Boolean, not a string.
				criteria = constructSearchCriteria( apiColumnName,  ("0".equalsIgnoreCase(chartEventValue) || "no".equalsIgnoreCase(chartEventValue) || Boolean.FALSE.toString().equalsIgnoreCase(chartEventValue) || (chartEventValue != null && chartEventValue.contains("(false)")))? JSONObject.stringToValue(Boolean.FALSE.toString()):JSONObject.stringToValue(Boolean.TRUE.toString()) , Operation.Conditions.IS.getKey(), andOperator );
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			} else {
				criteria = constructSearchCriteria( apiColumnName,  chartEventValue, Operation.Conditions.IS.getKey(), andOperator );
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria); 
			}
		}else{
			// This path adds no filter and leaves the report criteria as passed in.
			logger.log(Level.INFO,"Report :: Chart List view Event Failed");
		}
		return reportChartCriteria;
	}
}
