package com.adventnet.servicedesk.reports.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class CoreReportDesigner {
	private Long userId = null;
	private boolean pageSummary = false;
	private boolean summaryOnly = false;
	
	private DataObject addNew(HttpServletRequest req) throws Exception {
		String reportType = getReportType();
		ReportUtil reportUtil = ReportUtil.getInstance();
		Locale loc = ResourcesUtil.getInstance().getLocale(req);
		HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames((String[]) null);
		String folderName = (String) hashFolderNames.get(getFolderId().toString());
		SDResourceBundle bnd = new SDResourceBundle(loc);
		// Per-user designer state is read from report properties keyed by the user id plus a
		// suffix. A missing "_editedReport" entry counts as false.
		Boolean isEditedDuplicateReport = (Boolean) reportUtil.getUserReportProperties(userId+"_editedReport");
		if (isEditedDuplicateReport == null) {
			isEditedDuplicateReport = false;
		}
		
		// update CustomReport_Details construct the respective value into dataobject
		int reportTypeId = -1;
		// Types are matched by their exact name first. The matrix check runs only when no named
		// type matches, and any other value falls through to the advanced matrix type 4.
		if ("Tabular Reports".equals(reportType)) {
			reportTypeId = 1;
			// Each type that needs a column selection fails early with code 70001 when that
			// selection is null, before anything is read or built.
			if (getDisplayColumnList() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		} else if ("Summary Reports".equals(reportType)) {
			reportTypeId = 5;
			if (getSubReportIds() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		} else if ("QTabular Reports".equals(reportType)) {
			reportTypeId = 2;
		}  else if ("Request Metrics Report".equals(reportType)) {
			reportTypeId = 8;
		} else if ("Audit Reports".equals(reportType)) {
			reportTypeId = 6;
		} else if ("CIHistory Reports".equals(reportType)) {
			reportTypeId = 7;
		} 
		else if ("simple".equals(getMatrixReportType())) {	
			reportTypeId = 3;
			if (getSimpleLeftColumn() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		} else {
			reportTypeId = 4;
			if (getMatrixGroupColumn1() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		}
		
		// A stored report id marks this as an edit of an existing report. A null id means a new
		// report.
		Long reportId = (Long) reportUtil.getUserReportProperties(userId+"_reportId");
		
		Long reportOwnerId = userId;
		
		DataObject widgetDetailsDO = null;
		
		// Any visibility other than "public", including null, is treated as private.
		boolean isPrivateReport = "public".equals(getReportVisibility()) ? false : true;
		
		DataObject reportScheduleMappingDO = null;
		HashMap prevConfig = null;
		boolean isEditedReport = false;
		if (reportId != null) {
			isEditedReport = true;
			reportScheduleMappingDO = reportUtil.getReportScheduleMappingDO(reportId);
			
			// fetch widget details if report is edited
			widgetDetailsDO = ReportDataUtil.getInstance().getWidgetDetailsDO(reportId);
			
			// When the permission check returns "-1" the owner becomes -1. This applies only when
			// prevConfig turns out null, since an existing OWNERID from prevConfig takes priority
			// below.
			if (("-1").equals(reportUtil.canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE))) {
				reportOwnerId = new Long(-1);
			}
			prevConfig = APIReportData.getInstance().getReportInformation(reportId);
		}
		DataObject DO = ResourcesUtil.getInstance().constructDataObject();
		setReportTitle(getReportName());
		Row row1 = new Row("CustomReport_Details");
		// REPORTID is set only for edits. Every child row copies REPORTID from row1 rather than
		// from reportId, so new and edited reports link their rows the same way.
		if (reportId != null) {
			row1.set("REPORTID", (Object) reportId);
		}
		row1.set("REPORT_NAME", (Object) getReportName());
		row1.set("REPORT_DESC", (Object) getReportDesc());
		row1.set("MODULE_ID", (Object) getModuleID());
		row1.set("FOLDER_ID", (Object) getFolderId());
		row1.set("REPORT_TITLE", (Object) getReportTitle(true));
		row1.set("REPORTTYPE_ID", (Object) Integer.valueOf(reportTypeId));
		if ("public".equals(getReportVisibility())) {
			row1.set("IS_PUBLIC", (Object) new Boolean(true));
		} else {
			row1.set("IS_PUBLIC", (Object) new Boolean(false));
		}
		if(prevConfig == null){
			row1.set("OWNERID", (Object) reportOwnerId);
		} else {
			row1.set("OWNERID", (Object)prevConfig.get("OWNERID"));
		}

		// Existing schedule mappings are re-pointed at row1's REPORTID and saved in the same
		// DataObject, so the schedules stay attached to the report.
		if (reportScheduleMappingDO != null && !reportScheduleMappingDO.isEmpty()) {
			reportScheduleMappingDO.set("ReportScheduleMapping", "REPORTID", row1.get("REPORTID"));
			DO.append(reportScheduleMappingDO);
		}
		
		// Filter details, skipped for audit reports
		ArrayList criteriaDetails = getCriteriaDetails();
		Long dateFilterColumn = getDateFilterColumn();
		// Audit reports (type 6) skip the generic criteria and date filter. Their date filter is
		// written to QueryReport_DateFilter further down.
		if (reportTypeId != 6) {
			if (criteriaDetails != null && criteriaDetails.size() > 0) {
				CriteriaDetails cd = null;
				Row row5 = null;
				for (int i = 0; i < criteriaDetails.size(); i++) {
					cd = (CriteriaDetails) criteriaDetails.get(i);
					// Entries for column -1 and for the date filter column are skipped. The date
					// filter column is stored separately in its own date filter row.
					if (cd != null
							&& cd.columnID != (-1)
							&& !cd.columnID.equals(dateFilterColumn)) {
						row5 = new Row("CustomReportFilterColumns");
						row5.set("REPORTID", row1.get("REPORTID"));
						row5.set("COLUMN_ID", (Object) cd.columnID);
						row5.set("CRITERIA_ID", (Object) cd.criteriaID);
						row5.set("MATCH_TYPE", (Object) cd.matchType);
						Locale locale = ResourcesUtil.getInstance().getLocale(req);
						String colType = ReportConfig.getInstance().getColumnType(cd.columnID, getModuleID(), locale);
						
						// Date and time criteria are converted to long or millisecond strings
						// before storing. If conversion throws, the value is kept as entered.
						if ("java.util.Date".equals(colType)) {
							try {
								cd.value = reportUtil.getDateLongValue(cd.value);
							} catch (Exception e) {
								cd.value = cd.value;
							}
						} else if("java.sql.Time".equals(colType)){
							try {
								cd.value = reportUtil.convertToMS(cd.value).toString();
							} catch (Exception e) {
								cd.value = cd.value;
							}
						}
						row5.set("VALUE", cd.value);
						DO.addRow(row5);
					}
				}
			}

			// CI history reports (type 7) still get the criteria rows above, but their date filter
			// goes to CIQueryReport_DateFilter instead of this table.
			if (reportTypeId != 7 && dateFilterColumn != null) {
				String preDateFilterType = getPreDateFilterType();
				Row row5a = new Row("CustomReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", (Object) dateFilterColumn);
				row5a.set("DATEFILTERTYPE", (Object) preDateFilterType);
				// A "predefined" filter stores only a time choice. Any other type stores an
				// explicit range, and only the end date is converted with "DayEnd".
				if ("predefined".equals(preDateFilterType)) {
					row5a.set("TIME_CHOICE", (Object) new Long(getDateFilterType()));
				} else {
					row5a.set("FROM_DATE", (Object) reportUtil.getDateLongValue(getPreFromDate()));
					row5a.set("TO_DATE", (Object) reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
				}
				DO.addRow(row5a);
			}
		}

		// Saving data according to report type
		if (reportTypeId == 2) {
			DO.addRow((Row) row1);
			reportUtil.getActiveDBServer();
			Row row2 = null;
			row2 = new Row("CustomReportQuery");
			row2.set("REPORTID", row1.get("REPORTID"));
			// The same stored query text is written to all three query columns.
			row2.set("REPORT_QUERY_MSSQL",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			row2.set("REPORT_QUERY_POSTGRESQL",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			row2.set("REPORT_QUERY",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			DO.addRow(row2);
		} else if (reportTypeId == 3) {
			DO.addRow((Row) row1);
			Row row2 = new Row("MatrixReportDetails");
			row2.set("REPORTID", row1.get("REPORTID"));
			row2.set("GROUP_LEFT_COLUMN", getSimpleLeftColumn());
			row2.set("GROUP_TOP_COLUMN", getSimpleTopColumn());
			row2.set("SUMMARY_COLUMN", getSimpleMatrixCountColumn());
			row2.set("SUMMARY_TYPE", getSimpleMatrixSummaryType());
			DO.addRow(row2);
		} else if (reportTypeId == 4) {
			DO.addRow((Row) row1);
			Row row2 = new Row("AdvMatrixReportDetails");
			row2.set("REPORTID", row1.get("REPORTID"));
			row2.set("ROW_GROUP1", getMatrixGroup1());

			// Optional row groups are stored only when they are non-null and non-negative. A
			// negative value leaves the column unset.
			if (getMatrixGroup2() != null && getMatrixGroup2() >= 0) {
				row2.set("ROW_GROUP2", getMatrixGroup2());
			}
			if (getMatrixGroup3() != null && getMatrixGroup3() >= 0) {
				row2.set("ROW_GROUP3", getMatrixGroup3());
			}
			if (getMatrixGroup4() != null && getMatrixGroup4() >= 0) {
				row2.set("ROW_GROUP4", getMatrixGroup4());
			}
			if (getMatrixGroup5() != null && getMatrixGroup5() >= 0) {
				row2.set("ROW_GROUP5", getMatrixGroup5());
			}

			HashMap advancedMatrixDateColumns = ReportConfig.getInstance().getDateColumns(getModuleID(), loc);

			row2.set("COLUMN_GROUP", getMatrixGroupColumn1());

			// The group-by granularity is stored only when the grouped column is one of the
			// module's date columns.
			if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1())) {
				row2.set("COLUMN_GROUP_BY", getMatrixColumnGroupBy1());
			}

			if (getMatrixGroupColumn2() != null && getMatrixGroupColumn2() >= 0) {
				row2.set("COLUMN_GROUP2", getMatrixGroupColumn2());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2())) {
					row2.set("COLUMN_GROUP_BY2", getMatrixColumnGroupBy2());
				}

			}

			if (getMatrixGroupColumn3() != null && getMatrixGroupColumn3() >= 0) {
				row2.set("COLUMN_GROUP3", getMatrixGroupColumn3());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3())) {
					row2.set("COLUMN_GROUP_BY3", getMatrixColumnGroupBy3());
				}

			}

			if (getMatrixGroupColumn4() != null && getMatrixGroupColumn4() >= 0) {
				row2.set("COLUMN_GROUP4", getMatrixGroupColumn4());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4())) {
					row2.set("COLUMN_GROUP_BY4", getMatrixColumnGroupBy4());
				}

			}

			if (getMatrixGroupColumn5() != null && getMatrixGroupColumn5() >= 0) {
				row2.set("COLUMN_GROUP5", getMatrixGroupColumn5());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5())) {
					row2.set("COLUMN_GROUP_BY5", getMatrixColumnGroupBy5());
				}

			}
			row2.set("SUMMARY_COLUMN", getMatrixCountColumn());
			row2.set("SUMMARY_TYPE", getMatrixSummaryType());
			DO.addRow(row2);
		} else if (reportTypeId == 5) {
			DO.addRow((Row) row1);
			Long[] display_cols = getSubReportIds();
			Row row2 = null;
			int len = (display_cols == null) ? 0 : display_cols.length;
			for (int i = 0; i < len; i++) {
				// DISPLAY_ORDER uses the position in the submitted array, so skipped -1 entries
				// leave gaps. For example, {12, -1, 15} gives orders 1 and 3.
				if (display_cols[i] != -1) {
					row2 = new Row("SubReportDisplayItems");
					row2.set("REPORTID", row1.get("REPORTID"));
					row2.set("SUBREPORT_ID", (Object) display_cols[i]);
					row2.set("DISPLAY_ORDER", (Object) new Long(i + 1));

					DO.addRow(row2);
				}
			}
		} else if (reportTypeId == 6) {
			DO.addRow((Row) row1);
			if (dateFilterColumn != null) {
				Row row5a = new Row("QueryReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", (Object) dateFilterColumn);
				row5a.set("DATEFILTERTYPE", (Object) getPreDateFilterType());
				if ("predefined".equals(getPreDateFilterType())) {
					row5a.set("TIME_CHOICE", (Object) new Long(getDateFilterType()));
				} else {
					row5a.set("FROM_DATE", (Object) reportUtil.getDateLongValue(getPreFromDate()));
					row5a.set("TO_DATE", (Object) reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
				}
				DO.addRow(row5a);
			}

			AuditReportUtil arUtil = new AuditReportUtil(userId);
			Long historyReportId = arUtil.getHistoryReportId();
			if (historyReportId != null) {
				Row rowa = new Row("QueryReportMapping");
				rowa.set("REPORTID", row1.get("REPORTID"));
				rowa.set("QUERYID", (Object) historyReportId);
				DO.addRow(rowa);
			}
		} else if (reportTypeId == 7) {
			DO.addRow((Row) row1);
			if (dateFilterColumn != null) {
				String preDateFilterType = getPreDateFilterType();
				Row row5a = new Row("CIQueryReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", (Object) dateFilterColumn);
				row5a.set("DATEFILTERTYPE", (Object) preDateFilterType);
				if ("predefined".equals(preDateFilterType)) {
					row5a.set("TIME_CHOICE", (Object) new Long(getDateFilterType()));
				} else {
					row5a.set("FROM_DATE", (Object) reportUtil.getDateLongValue(getPreFromDate()));
					row5a.set("TO_DATE", (Object) reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
				}
				DO.addRow(row5a);
			}

			CIHistoryReportUtil ciArUtil = new CIHistoryReportUtil(userId);
			Long historyReportId = ciArUtil.getHistoryReportId();
			if (historyReportId != null) {
				Row rowa = new Row("QueryReportMapping");
				rowa.set("REPORTID", row1.get("REPORTID"));
				rowa.set("QUERYID", (Object) historyReportId);
				DO.addRow(rowa);
			}
		} else {
			long chartId = 0;
			HashMap chartProperties = getChartProperties();
			// CHART_ID is set before row1 is added. chartType must parse as a long, or
			// NumberFormatException aborts the save. chartId stays 0 when there is no chart, and
			// then no chart property row is written.
			if (chartProperties != null && chartProperties.get("chartType") != null) {
				chartId = Long.parseLong(chartProperties.get("chartType").toString());
				row1.set("CHART_ID", (Object) new Long(chartId));
			}
			DO.addRow((Row) row1);
			HashMap summary = null;
			Long[] display_cols = reportUtil
					.convertToLongArray(getDisplayColumnList());
			if (display_cols != null) {
				int len = (display_cols == null) ? 0 : display_cols.length;
				Row row2 = null;
				for (int i = 0; i < len; i++) {
					if (display_cols[i] != -1) {
						row2 = new Row("CustomReport_DisplayCols");
						row2.set("REPORTID", row1.get("REPORTID"));
						row2.set("COLUMN_ID", (Object) display_cols[i]);
						row2.set("COLUMN_ORDER", (Object) new Long(i + 1));
						DO.addRow(row2);
					}
				}
			}

			// Summary operations apply only when display columns are present
			if (display_cols != null && display_cols.length > 0) {
				Object[] count = getCountColumns();
				Object[] sum = getSumColumns();
				Object[] avg = getAvgColumns();
				Object[] min = getMinColumns();
				Object[] max = getMaxColumns();
				int length = (count == null) ? 0 : count.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_COUNT", count[i], DO, row1.get("REPORTID"));
				}

				length = (sum == null) ? 0 : sum.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_SUM", sum[i], DO, row1.get("REPORTID"));
				}

				length = (avg == null) ? 0 : avg.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_AVG", avg[i], DO, row1.get("REPORTID"));
				}

				length = (min == null) ? 0 : min.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_SMALL", min[i], DO, row1.get("REPORTID"));
				}

				length = (max == null) ? 0 : max.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_LARGE", max[i], DO, row1.get("REPORTID"));
				}
			}

			Long tabular_group_column = getTabularGroupColumn();

			if (tabular_group_column != null && tabular_group_column != -1) {
				Row row4 = new Row("CustomReport_Grouping");
				row4.set("REPORTID", row1.get("REPORTID"));
				row4.set("COLUMN_ID", (Object) tabular_group_column);
				DO.addRow(row4);
			}

			ArrayList metricGroupColumns = getMetricsGroupColumns();
			if (metricGroupColumns.size() > 0) {
				for (int i = 0; i < metricGroupColumns.size(); i++) {
					Long groupCol = (Long) metricGroupColumns.get(i);
					// GROUP_ORDER keeps the list position (i + 1) even when -1 entries are
					// skipped.
					if (groupCol != null && !groupCol.equals(new Long(-1))) {
						Row groupRow = new Row("CustomReport_Grouping");
						groupRow.set("REPORTID", row1.get("REPORTID"));
						groupRow.set("COLUMN_ID", (Object) groupCol);
						groupRow.set("GROUP_ORDER", (Object) new Long(i + 1));
						DO.addRow(groupRow);
					}
				}
			}

			ArrayList sortCols = getTabularOrder();
			int size = sortCols == null ? 0 : sortCols.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					OrderDetails orderDetails = (OrderDetails) sortCols.get(i);
					// Sort entries are filtered by comparing the column id's string form with
					// "-1". SORT_ORDER keeps the list position.
					if (!("-1").equals(orderDetails.getColumnId().toString())) {
						Row row9 = new Row("CustomReport_Sorting");
						row9.set("REPORTID", row1.get("REPORTID"));
						row9.set("COLUMN_ID", (Object) orderDetails.getColumnId());
						row9.set("SORT_TYPE", (Object) orderDetails.isAscending());
						row9.set("SORT_ORDER", (Object) new Long(i + 1));
						DO.addRow(row9);
					}
				}
			}

			boolean group_summary = getGroupSummary();
			boolean report_summary = getReportSummary();

			// Once any summary flag is set, all four flags are written explicitly so none is left
			// unset in the row.
			if (group_summary || pageSummary || report_summary || summaryOnly) {
				Row row6 = new Row("CustomReport_Summary");
				row6.set("REPORTID", row1.get("REPORTID"));
				if (group_summary) {
					row6.set("GROUP_SUMMARY", (Object) new Boolean(true));
				} else {
					row6.set("GROUP_SUMMARY", (Object) new Boolean(false));
				}

				if (pageSummary) {
					row6.set("PAGE_SUMMARY", (Object) new Boolean(true));
				} else {
					row6.set("PAGE_SUMMARY", (Object) new Boolean(false));
				}

				if (report_summary) {
					row6.set("REPORT_SUMMARY", (Object) new Boolean(true));
				} else {
					row6.set("REPORT_SUMMARY", (Object) new Boolean(false));
				}

				if (summaryOnly) {
					row6.set("SUMMARY_ONLY", (Object) new Boolean(true));
				} else {
					row6.set("SUMMARY_ONLY", (Object) new Boolean(false));
				}

				DO.addRow(row6);
			}

			// Chart property row
			if (chartId > 0) {
				Row row7 = null;

				// Chart families are tried in this order and only the first match is stored. A
				// chart id that matches none adds no property row.
				if (reportUtil.isSingleSeriesChart(chartId)) {
					row7 = new Row("PieChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("FIRST_GROUP_COLUMNID", chartProperties.get("group_column"));
					row7.set("SECOND_GROUP_COLUMNID", chartProperties.get("data_column"));
					row7.set("FORMAT_ID", chartProperties.get("display_format"));
					row7.set("SUMMARY_TYPE", chartProperties.get("summary_by"));
				} else if (reportUtil.isBarChartFamily(chartId)) {
					row7 = new Row("BarChartProperties");
					Object barxChart2 = chartProperties.get("barXGroup2");
					// A second bar X group of -1 is stored as null.
					barxChart2 = Long.valueOf(-1).equals(barxChart2) ? null : barxChart2;
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("BARXGROUP1", chartProperties.get("barXGroup1"));
					row7.set("BARXGROUP2", barxChart2);
					row7.set("BARYCOUNTCOULMN", chartProperties.get("barYCountColumn"));
					row7.set("BARYTARGETFROM", chartProperties.get("barYtargetFrom"));
					row7.set("BARYTARGETTO", chartProperties.get("barYtargetTo"));
					row7.set("BARCHARTBY", chartProperties.get("barChartBy"));
				} else if (reportUtil.isMultiSeriesChart(chartId)) {
					row7 = new Row("LineChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("LINEXDATE", chartProperties.get("lineXDate"));
					row7.set("LINEXGROUP", chartProperties.get("lineXGroup"));
					row7.set("LINEYCOUNTCOULMN", chartProperties.get("lineXGroup"));
					row7.set("DATEFORMAT", chartProperties.get("lineDateFormat"));
				} else if (reportUtil.isTimeSeriesChart(chartId)) {
					row7 = new Row("TimeChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("TIMEXDATE", chartProperties.get("timeXDate"));
					row7.set("TIMEXGROUP", chartProperties.get("timeXGroup"));
					row7.set("TIMEYCOUNTCOULMN", chartProperties.get("timeYCountColumn"));
					row7.set("DATEFORMAT", chartProperties.get("timeDateFormat"));
				} else if (reportUtil.isAreaChart(chartId)) {
					row7 = new Row("AreaChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("AREAXDATE", chartProperties.get("areaXDate"));
					row7.set("AREAXGROUP", chartProperties.get("areaXGroup"));
					row7.set("AREAYCOUNTCOULMN", chartProperties.get("areaXGroup"));
					row7.set("DATEFORMAT", chartProperties.get("areaDateFormat"));
				}

				if (row7 != null) {
					DO.addRow(row7);
				}
			}
		}

		// All rows are saved together in one transaction. The widget details were fetched before
		// the save and are re-attached only after it succeeds.
		DataObject dObj = ReportDataUtil.getInstance().saveReportUsingTransaction(userId, reportId, DO, req, isEditedReport);
		if(widgetDetailsDO != null){
			// re-attach the widget details fetched earlier to the saved report
			ReportDataUtil.getInstance().addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
		}

		// prevConfig exists only for edited reports, so the notification mail is sent only on
		// edits.
		if (prevConfig != null) {
			reportUtil.sendMailNotification(prevConfig, Boolean.TRUE.booleanValue(), userId);
		}

		// For a new report, reportId is still null here, and the log text shows "null".
		ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Added\nReport ID:" + reportId 
				+ "\nReport Name: " + getReportName() + "\nFolder ID: " +getFolderId()+ "\nFolder Name: " + folderName, "Report Added", 2, 1);
		
		// The rename flag follows the "_editedReport" property, which defaulted to false when
		// absent.
		if (isEditedDuplicateReport) {
			reportUtil.renameJasper(dObj, userId, true);
		} else {
			reportUtil.renameJasper(dObj, userId, false);
		}
		
		return dObj;
	}
	
	
}
