package com.adventnet.servicedesk.reports.utils;

import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.ArrayList;
import java.util.HashMap;

// Per-user getters and setters for report settings, stored and loaded through ReportUtil
// under keys prefixed with the user id.
public class CoreReportDesigner {

    /**
     * Every key is the user id followed by a fixed suffix, so user 5's report type lives under
     * "5_reportType". String concatenation turns a null id into the text "null", giving keys such
     * as "null_reportType".
     */
    private Long userId = null;
    /**
     * Kept only on this instance. Unlike most settings here, it is not written through ReportUtil.
     */
    private boolean pageSummary = false;
    /**
     * Also kept only on this instance, set by showSummaryDetails rather than stored per user.
     */
    private boolean summaryOnly = false;


    public void setReportType( String reportType ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportType", reportType);
    }

    public String getReportType() {
        // If no type has been stored, the report is treated as a tabular one.
        String reportType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportType");
        if(reportType==null) {
            reportType = "Tabular Reports";
        }
        return reportType;
    }

    public void setModuleID(Long mid) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_moduleID", mid);
    }

    public Long getModuleID() {
        // Returns null when no module has been stored, and there is no default.
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
    }

    public void setDisplayColumnList( Object[] displayCols ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_displayColumn", displayCols);
    }

    public Object[] getDisplayColumnList() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_displayColumn");
    }

    public void setCriteriaDetails(ArrayList criteriaDetails) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_criteriaDetails", criteriaDetails);
    }

    public ArrayList getCriteriaDetails() {
        return (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_criteriaDetails");
    }

    public void setTabularGroupColumn(Long tabularGroupColumn) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_tabular_group_column", tabularGroupColumn);
    }
    
    public Long getTabularGroupColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_tabular_group_column");
    }

    public void setSubReportIds( Long[] subreportIds ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_subreportIds", subreportIds);
    }

    public Long[] getSubReportIds() {
        return (Long[])ReportUtil.getInstance().getUserReportProperties(userId+"_subreportIds");
    }

    public void setTabularOrder(ArrayList orderBy) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_orderBy", orderBy);
    }

    // Pads the stored order list up to three entries with unset (-1, ascending) orders.
    public ArrayList getTabularOrder() {
        ArrayList order = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_orderBy");
        int size = (order == null ? 0 : order.size());
        // A list that already holds three or more entries is returned as is, never trimmed.
        if ( order == null || size < 3 ) {
            // With nothing stored, a fresh list is built. Because size is 0 here, the loop below
            // fills all three slots.
            if( order == null ) {
                order = new ArrayList<OrderDetails>(size);
            }
            // Appends only the missing slots, directly onto the existing list when there is one.
            // For example, a stored size of 1 runs i = 2 and 3, adding two unset orders for a
            // total of three.
            for(int i=(size+1);i<=3;i++) {
                order.add(new OrderDetails(-1L, true));
            }
        }
        
        return order;
    }

    public void setReportTitle( String reportTitle ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle", reportTitle);
    }

    public String getReportTitle() {
        return getReportTitle(false);
    }
    
    /**
     * The flag does not change the result: an unset title always comes back as "Untitled".
     */
    public String getReportTitle(boolean forSavingReport) {
        String title = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
        if(title == null) {
            title = "Untitled";
        }
        return title;
    }

    public void setGroupSummary(boolean groupSummary) throws Exception {
        // Stored boxed so that getGroupSummary can tell "never set" (null) apart from an explicit
        // false.
        ReportUtil.getInstance().setUserReportProperties(userId+"_group_summary", new Boolean(groupSummary));
    }

    public boolean getGroupSummary() {
        Boolean group_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_group_summary");
        // Unset reads as false.
        if( group_summary != null ) {
            return group_summary.booleanValue();
        }

        return false;
    }

    public void setPageSummary(boolean pageSummary) {
        this.pageSummary = pageSummary;
    }

    public void setReportSummary(boolean reportSummary) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_report_summary", new Boolean(reportSummary));
    }

    public boolean getReportSummary() {
        // Unset reads as false, the same as the group summary.
        Boolean report_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_report_summary");
        if( report_summary != null ) {
            return report_summary.booleanValue();
        }

        return false;
    }

    public void setCountColumns(Object[] cntCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_countCols", cntCols);
    }

    public Object[] getCountColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_countCols");
    }

    public void setSumColumns(Object[] sumCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_sumCols", sumCols);
    }

    public Object[] getSumColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_sumCols");
    }

    public void setAvgColumns(Object[] avgCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_avgCols", avgCols);
    }

    public Object[] getAvgColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_avgCols");
    }

    public void setMaxColumns(Object[] maxCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_maxCols", maxCols);
    }

    public Object[] getMaxColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_maxCols");
    }

    public void setMinColumns(Object[] minCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_minCols", minCols);
    }

    public Object[] getMinColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_minCols");
    }

    public boolean isChartAvailable() {
        // Reports no chart both when nothing is stored and when an empty map is stored.
        HashMap chartProperties = getChartProperties();
        if( (chartProperties == null) || (chartProperties.size() == 0) ) {
            return false;
        }
        return true;
    }
    
    public void setChartProperties(HashMap chartProperties) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_chartDetails", chartProperties);
    }

    /**
     * The stored object is cast to HashMap, so storing any other map type under this key would
     * make this getter throw ClassCastException.
     */
    public HashMap getChartProperties() {
        return (HashMap)ReportUtil.getInstance().getUserReportProperties(userId+"_chartDetails");
    }

    public void setReportVisibility( String visibility ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility", visibility);
    }

    public String getReportVisibility() {
        String visibility = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportVisibility");
        // Visibility defaults to "public" until a value is stored.
        if( visibility == null ) {
           visibility = "public";
        }
        return visibility;
    }

    public void setFolderId(Long folderId) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_folderId", folderId);
    }

    public Long getFolderId() {
        return(Long) ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
    }

    public void setReportDesc(String reportDesc) throws Exception {
        // Null is stored as an empty string, so a description that was set always reads back as a
        // String, never null.
        reportDesc = (reportDesc == null ? "" : reportDesc);
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc", reportDesc);
    }

    public String getReportDesc() {
        String desc = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
        // Covers the case where setReportDesc was never called.
        if(desc == null ) {
            desc = "";
        }
        return desc;
    }

    public void setReportName(String reportName) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportName", reportName);
    }

    public String getReportName() {
        // Shares the "Untitled" default with the report title. The two are separate keys, though,
        // and can differ once set.
        String reportName = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
        if(reportName == null) {
            reportName = "Untitled";
        }
        return reportName;
    }

    public void setMatrixGroupColumn1(Long matrixGroupColumn1) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn1", matrixGroupColumn1);
    }

    public Long getMatrixGroupColumn1() {
        // Like the other matrix column getters, this returns null when unset, with no default.
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn1");
    }

    public void setMatrixGroupColumn2(Long matrixGroupColumn2) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn2", matrixGroupColumn2);
    }
    
    public Long getMatrixGroupColumn2() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn2");
    }

    public void setMatrixGroupColumn3(Long matrixGroupColumn3) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn3", matrixGroupColumn3);
    }

    public Long getMatrixGroupColumn3() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn3");
    }
    
    public void setMatrixGroupColumn4(Long matrixGroupColumn4) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn4", matrixGroupColumn4);
    }

    public Long getMatrixGroupColumn4() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn4");
    }
    
    public void setMatrixGroupColumn5(Long matrixGroupColumn5) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn5", matrixGroupColumn5);
    }

    public Long getMatrixGroupColumn5() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn5");
    }
    
    public void setMatrixGroup1(Long matrixGroup1) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup1", matrixGroup1);
    }

    public Long getMatrixGroup1() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup1");
    }
    
    public void setMatrixGroup2(Long matrixGroup2) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup2", matrixGroup2);
    }

    public Long getMatrixGroup2() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup2");
    }

    public void setMatrixGroup3(Long matrixGroup3) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup3", matrixGroup3);
    }
    
    public Long getMatrixGroup3() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup3");
    }

    public void setMatrixGroup4(Long matrixGroup4) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup4", matrixGroup4);
    }

    public Long getMatrixGroup4() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup4");
    }
    
    public void setMatrixGroup5(Long matrixGroup5) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup5", matrixGroup5);
    }

    public Long getMatrixGroup5() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup5");
    }
    
    public void setMatrixCountColumn(Long matrixCountColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixCountColumn", matrixCountColumn);
    }

    public Long getMatrixCountColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixCountColumn");
    }

    /**
     * Only updates the instance field and is not persisted per user.
     */
    public void showSummaryDetails (boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

    public void setMatrixReportType(String matrixReportType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixReportType", matrixReportType);
	}

    public String getMatrixReportType() {
        String matrixReportType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixReportType");
        if(matrixReportType == null) {
            // An unset matrix type reads as "simple".
            matrixReportType = "simple";
        }
        return matrixReportType;
	}
	
    public void setSimpleTopColumn(Long simpleTopColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleTopColumn", simpleTopColumn);
    }
    
    public Long getSimpleTopColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleTopColumn");
    }

    public void setSimpleLeftColumn(Long simpleLeftColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleLeftColumn", simpleLeftColumn);
    }

    public Long getSimpleLeftColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleLeftColumn");
    }

    public void setSimpleMatrixCountColumn(Long simpleMatrixCountColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixCountColumn", simpleMatrixCountColumn);
    }

    public Long getSimpleMatrixCountColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixCountColumn");
    }

    public void setSimpleMatrixSummaryType(String simpleMatrixSummaryType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixSummaryType", simpleMatrixSummaryType);
    }

    public String getSimpleMatrixSummaryType() {
        // Defaults to "Count", the same as getMatrixSummaryType, but it is kept under its own key.
        String simpleMatrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixSummaryType");
        if(simpleMatrixSummaryType == null) {
            simpleMatrixSummaryType = "Count";
        }
        return simpleMatrixSummaryType;
    }

    public void setDateFilterColumn(Long dateFilterColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn", dateFilterColumn);
    }

    public Long getDateFilterColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");
    }

    public void setDateFilterType(String dateFilterType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType", dateFilterType);
    }

    public String getDateFilterType() {
        // No default: returns null until a filter type is stored.
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
    }

    public void setPreDateFilterType(String preDateFilterType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType", preDateFilterType);
    }

    public String getPreDateFilterType() {
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
    }

    public void setPreFromDate(String preFromDate) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate", preFromDate);
    }

    public String getPreFromDate() {
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
    }

    public void setPreToDate(String preToDate) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate", preToDate);
    }

    public String getPreToDate() {
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
    }

    public void setMatrixSummaryType(String matrixSummaryType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixSummaryType", matrixSummaryType);
	}

    public String getMatrixSummaryType() {
        String matrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixSummaryType");
        if(matrixSummaryType == null) {
            // Unset matrix summary falls back to "Count".
            matrixSummaryType = "Count";
        }
        return matrixSummaryType;
	}

    public void setMatrixColumnGroupBy1(String matrixColumnGroupBy1) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy1", matrixColumnGroupBy1);
    }

    public String getMatrixColumnGroupBy1() {
        String matrixColumnGroupBy1 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy1");
	   	// Only this first column treats the stored text "-1" as unset as well as null. Columns 2
	   	// to 5 return "-1" unchanged.
	   	if((matrixColumnGroupBy1 == null) || matrixColumnGroupBy1.equals("-1") ) {
	   		matrixColumnGroupBy1 = "Year,Month";
        }
    	return matrixColumnGroupBy1;
	}

    public void setMatrixColumnGroupBy2(String matrixColumnGroupBy2) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy2", matrixColumnGroupBy2);
    }

    public String getMatrixColumnGroupBy2() {
        String matrixColumnGroupBy2 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy2");
	    // Only null falls back to "Year,Month" here. A stored "-1" is returned as is, unlike in
	    // getMatrixColumnGroupBy1.
	    if((matrixColumnGroupBy2 == null)){
			matrixColumnGroupBy2 = "Year,Month";
        }
        return matrixColumnGroupBy2;
    }

    public void setMatrixColumnGroupBy3(String matrixColumnGroupBy3) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy3", matrixColumnGroupBy3);
    }

    public String getMatrixColumnGroupBy3() {
        String matrixColumnGroupBy3 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy3");
	    if((matrixColumnGroupBy3 == null)) {
			matrixColumnGroupBy3 = "Year,Month";
        }
        return matrixColumnGroupBy3;
    }

    public void setMatrixColumnGroupBy4(String matrixColumnGroupBy4) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy4", matrixColumnGroupBy4);
    }

    public String getMatrixColumnGroupBy4() {
        String matrixColumnGroupBy4 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy4");
	    if((matrixColumnGroupBy4 == null)) {
			matrixColumnGroupBy4 = "Year,Month";
        }
        return matrixColumnGroupBy4;
    }

    public void setMatrixColumnGroupBy5(String matrixColumnGroupBy5) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy5", matrixColumnGroupBy5);
    }

    public String getMatrixColumnGroupBy5() {
        String matrixColumnGroupBy5 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy5");
	    if((matrixColumnGroupBy5 == null)) {
			matrixColumnGroupBy5 = "Year,Month";
        }
        return matrixColumnGroupBy5;
    }

    public void setMetricsGroupColumns(ArrayList groupColumns) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_metricsGroupColumns", groupColumns);
    }

    // Pads the stored group column list up to five entries with -1 (no column).
    public ArrayList getMetricsGroupColumns() {
        ArrayList groupColumns = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_metricsGroupColumns");
        int size = (groupColumns == null ? 0 : groupColumns.size());
        // A list with five or more entries is returned unchanged, never trimmed.
        if(groupColumns == null || size < 5) {
            if(groupColumns == null) {
                // With nothing stored, all five slots are filled with -1 by the loop below.
                groupColumns = new ArrayList(size);
            }
            // Appends only the missing slots onto the same list. For example, a stored size of 2
            // runs i = 3, 4 and 5, adding three -1 values for a total of five.
            for(int i=(size+1);i<=5;i++) {
                groupColumns.add(new Long(-1L));
            }
        }

        return groupColumns;
    }

}
