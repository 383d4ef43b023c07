package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds query Criteria, Joins and summary column lists from report definitions. The div tags let
 * prefix and suffix filters also match values stored wrapped in a div element.
 */
public class CoreReportDesigner {
	/**
	 * Used by operator "5" so a prefix filter also matches values stored with a leading div tag.
	 */
	private String openTag = "<div>";
	/**
	 * Used by operator "6" so a suffix filter also matches values stored with a trailing div tag.
	 */
	private String closeTag = "</div>";
    /**
     * Returns null when the value or operator does not fit any branch, for example an empty Date
     * or Boolean value. Some branches overwrite cd.value with a converted form, so the caller sees
     * the changed value afterwards.
     */
    private Criteria getCriteria(CriteriaDetails cd, Column col, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception {
        String cri_name = cd.criteriaID;
        ReportUtil reportUtil = ReportUtil.getInstance();
        if (cri_name == null) {
            throw new Exception("Unknown operator name specified.");
        }
        cri_name = cri_name.trim();
        // cri_name must parse as an integer here, or parseInt throws NumberFormatException before
        // any branch is tried.
        String type = reportUtil.getCriteriaType(Integer.parseInt(cri_name));
        Criteria cri = null;
        ArrayList tmp = null;
		// The keyword that stands for an empty column is "none", or "null" for reports. It is
		// accepted bare or in double quotes.
		String noneString="none";
		 if(isReport){
			noneString = "null";
		 }
		if ("String".equals(type)) {
            if (cri_name.equals("1")) {   //is
                tmp = reportUtil.parseString(cd.value);
                int len = tmp.size();
                if(len == 1){
                    // In the single-value case the whole of cd.value is trimmed and lowercased
                    // before the keyword test. In the loops below, list entries are compared
                    // exactly as parseString returned them.
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 0);
                    }else{
                        cri = new Criteria(col, tmp.get(0), 0,false);
                    }
                }else{
					// Entries are combined with OR. A keyword entry becomes a null-value test
					// instead of a value match.
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
							if(cri == null){
								cri = new Criteria(col, null, 0);
							}
							else{
								cri = cri.or(new Criteria(col, null, 0));
							}
						}
						else{
							if(cri == null){
								cri = new Criteria(col, tmp.get(i), 0,false);
							}
							else{
								cri = cri.or(new Criteria(col, tmp.get(i), 0,false));
							}
						}
					}
                }
            } else if (cri_name.equals("2")) {  //is not
                tmp = reportUtil.parseString(cd.value);
                int len = tmp.size();
                if(len == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 1, false);
                    }else{
						cri = new Criteria(col, tmp.get(0), 1, false);
						// The null-value test is added with OR so rows with an empty column are
						// returned together with the comparator-1 match.
						cri = cri.or(new Criteria(col, null,0, false));
                    }
                }else{
                    boolean noneAdded = false;
                    // Entries are combined with AND here, unlike the OR used for operator "1".
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            noneAdded = true;
                            if(cri == null){
								cri = new Criteria(col, null, 1, false);
                            }
                            else{
								cri = cri.and(new Criteria(col, null, 1, false));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, tmp.get(i), 1);
                            }
                            else{
								cri = cri.and(new Criteria(col, tmp.get(i), 1));
                            }
                        }
						
                    }

                    // The null-value test is added only if no keyword entry was given. This keeps
                    // the single-value behaviour above.
                    if(!noneAdded){
                       cri = cri.or(new Criteria(col, null,0));
					}
                }
            } else if (cri_name.equals("3")) {
                tmp = reportUtil.parseString(cd.value);
                    if(tmp != null && tmp.size() == 1){
                        if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col,null, 2);
                        }else{
	                    	// The value is wrapped in "*" on both sides. For example, "abc"
	                    	// becomes "*abc*".
	                    	cri = new Criteria(col, "*" + tmp.get(0) + "*", 2,false);
                        }
                    }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            if(cri == null){
								cri = new Criteria(col, null, 2);
                            }
                            else{
								cri = cri.or(new Criteria(col, null, 2));
                            }
                        
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, "*" + tmp.get(i) + "*", 2,false);
                            }
                            else{
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + "*", 2,false));
                            }
                        }
                    }
                    }
            } else if (cri_name.equals("4")) {
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col,null, 3);
                    }else{
						cri = new Criteria(col, "*" + tmp.get(0) + "*", 3,false);
						// As with operator "2", rows with an empty column are added with OR.
						cri = cri.or(new Criteria(col,null, 0));
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    boolean noneAdded = false;
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            noneAdded=true;
                            if(cri == null){
								cri = new Criteria(col, null, 3);
                            }
                            else{
								cri = cri.and(new Criteria(col, null, 3));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, "*" + tmp.get(i) + "*", 3,false);
                            }
                            else{
								cri = cri.and(new Criteria(col, "*" + tmp.get(i) + "*", 3,false));
                            }
                        }
                    }
                    // The null-value test is added only if no keyword entry was given.
                    if(!noneAdded){
						cri = cri.or(new Criteria(col,null, 0));
                    }
                }
            } else if (cri_name.equals("5")) {
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 2, false);
                    }else{
						// For example, "abc" gives two patterns: "abc*" and "<div>abc*", combined
						// with OR.
						cri = new Criteria(col, tmp.get(0) + "*", 2,false);
						cri = cri.or(new Criteria(col, openTag + tmp.get(0) + "*", 2,false));
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            if(cri == null){
								cri = new Criteria(col, null, 2);
                            }
                            else{
								cri = cri.or(new Criteria(col, null, 2));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, tmp.get(i) + "*", 2,false);
								// Each entry adds both the bare and the div-prefixed pattern.
								cri = cri.or(new Criteria(col, openTag + tmp.get(i) + "*", 2,false));
                            }
                            else{
								cri = cri.or(new Criteria(col, tmp.get(i) + "*", 2,false));
								cri = cri.or(new Criteria(col, openTag + tmp.get(i) + "*", 2,false));
                            }
                        }
                    }
                }
            } else if (cri_name.equals("6")) {
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 2, false);
                    }else{
						// For example, "abc" gives two patterns: "*abc" and "*abc</div>", combined
						// with OR.
						cri = new Criteria(col, "*" + tmp.get(0), 2,false);
						cri = cri.or(new Criteria(col, "*" + tmp.get(0) + closeTag, 2,false));
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            if(cri == null){
								cri = new Criteria(col, null, 2, false);
                            }
                            else{
								cri = cri.or(new Criteria(col, null, 2, false));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, "*" + tmp.get(i), 2,false);
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + closeTag, 2,false));
                            }
                            else{
								cri = cri.or(new Criteria(col, "*" + tmp.get(i), 2,false));
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + closeTag, 2,false));
                            }
                        }
                    }
                }
            }
        } else if ("Number".equals(type)) {
            if (cri_name.equals("7")) { // Is
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    // A value with ":" is converted by convertToMS, and one with "MB" by
                    // convertMBToBytes. The converted string replaces cd.value. Entries in the
                    // multi-value path below are not converted.
                    if(cd.value.indexOf(":") >= 0){
                        cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                    }
                    else if(cd.value.indexOf("MB") >= 0){
                        cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                    }
                    if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 0);
                    }else{
						// The comparison uses cd.value after conversion, not tmp.get(0).
						cri = new Criteria(col, cd.value, 0);
                    }
                }
                else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                      if(cri == null){
						  cri = new Criteria(col, tmp.get(i), 0,false);
                      }
                      else{
						  cri = cri.or(new Criteria(col, tmp.get(i), 0, false));
                      }
                    }
                }
            } else if (cri_name.equals("8")) { //Is not
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(cd.value.indexOf(":") >= 0){
                        cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                    }
                    else if(cd.value.indexOf("MB") >= 0){
                        cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                    }
                    if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 1);
                    }else{
						cri = new Criteria(col, cd.value, 1);
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                      if(cri == null){
						  cri = new Criteria(col, tmp.get(i), 1);
                      }
                      else{
						  cri = cri.or(new Criteria(col, tmp.get(i), 1));
                      }
                    }
                }
				// This applies to both the single-value and multi-value paths, so rows with an
				// empty column are always added with OR.
				cri = cri.or(new Criteria(col, null, 0));
            } else if (cri_name.equals("contains")) {
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "*" + tmp.get(0) + "*", 2);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "*" + tmp.get(i) + "*", 2);	//No I18N
                }
            } else if (cri_name.equals("not contains")) {
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "*" + tmp.get(0) + "*", 3);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "*" + tmp.get(i) + "*", 3);	//No I18N
                }
            }else if (cri_name.equals("start with")) {
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "'" + tmp.get(0) + "*'", 2);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "'" + tmp.get(i) + "*'", 2);		//No I18N
                }
            } else if (cri_name.equals("end with")) {
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "'*" + tmp.get(0) + "'", 2);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "'*" + tmp.get(i) + "'", 2);		//No I18N
                }
            } else if (cri_name.equals("9")) {
                // There is no keyword handling here. The value is only converted by the same ":"
                // and "MB" rules and stored back into cd.value.
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 7);
            } else if (cri_name.equals("10")) {
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 6);
            } else if (cri_name.equals("12")) {
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 5);
            } else if (cri_name.equals("13")) {
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 4);
            }
        } else if ("Date".equals(type)) {
            if (cri_name.equals("20")) { // Is
                if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 0);
                }else{
					// parseDate returns two bounds. Index 0 is paired with comparator 4 and index
					// 1 with comparator 6.
					Long[] temp = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView);
					cri = new Criteria(col, temp[0], 4);
					cri = cri.and(col, temp[1], 6);
					// Comparator-1 tests against 0 and against null are combined with AND onto the
					// range.
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					cri = cri.and(scri);
                    // After this call, cd.value holds the start bound as a number string, not the
                    // user's text.
                    cd.value = temp[0].toString();
                }
            } else if (cri_name.equals("21")) { // Is not
                if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 1);
                }else{
					Long[] temp = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView);
					// Two comparator tests on the bounds are combined with OR. Rows matching the
					// null test are added as well.
					cri = new Criteria(col, temp[0], 7);
					cri = cri.or(col, temp[1], 5);
					Criteria scri = new Criteria(col,null, 0);
					cri = cri.or(scri);
                    cd.value = temp[0].toString();
                }
            } else if (cri_name.equals("22")) {
                if (cd.value != null && !cd.value.trim().equals("")) {
                    // Uses the first bound, as operator "25" does. Operators "23" and "24" use the
                    // second bound.
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[0].toString();
					cri = new Criteria(col, cd.value, 7);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					// Operators "22" and "24" also test against -1. Operators "23" and "25" test
					// only against 0 and null.
					scri = scri.and(col, new Long(-1), 1);
					cri = cri.and(scri);
				}	
			} else if (cri_name.equals("24")) {
                // If the value is empty or null, this branch leaves cri null and the method
                // returns null.
                if (cd.value != null && !cd.value.trim().equals("")) {
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[1].toString();
					cri = new Criteria(col, cd.value, 6);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					scri = scri.and(col, new Long(-1), 1);
					cri = cri.and(scri);
				}
            } else if (cri_name.equals("23")) {
                if (cd.value != null && !cd.value.trim().equals("")) {
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[1].toString();
					cri = new Criteria(col, cd.value, 5);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					cri = cri.and(scri);
				}
            } else if (cri_name.equals("25")) {
                if (cd.value != null && !cd.value.trim().equals("")) {
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[0].toString();
					cri = new Criteria(col, cd.value, 4);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					cri = cri.and(scri);
				}
            } else if (cri_name.equals("between")) {
                // The value must contain " to ". For example, "A to B" gives the two bounds "A"
                // and "B", which are used without date parsing.
                String[] temp = cd.value.split(" to ");
				cri = new Criteria(col, temp[0], 4);
				cri = cri.and(col, temp[1], 6);
            }
        } else if ("Boolean".equals(type)) {
            // Matching is case-sensitive. Only "yes", "no" or the keyword, bare or quoted, build a
            // criterion. Any other text returns null.
            if (cd.value != null && !cd.value.trim().equals("")) {
                if (cri_name.equals("18")) { // is
                    if ("yes".equals(cd.value) || "\"yes\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.TRUE, 0);
                    } else if ("no".equals(cd.value) || "\"no\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.FALSE, 0);
                    }
                    else if (noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
                    {
						cri = new Criteria(col, null, 0);
                    }
                } else if (cri_name.equals("19")) { // is not
                    if ("yes".equals(cd.value) || "\"yes\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.TRUE, 1);
						// "is not" also adds rows with an empty column, unless the keyword itself
						// was given.
						cri = cri.or(new Criteria(col,null, 0));
                    } else if ("no".equals(cd.value) || "\"no\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.FALSE, 1);
						cri = cri.or(new Criteria(col,null, 0));
                    }
                    else if (noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
                    {
						cri = new Criteria(col, null, 1);
                    }
                }
            }
        } else {
            // Only the types String, Number, Date and Boolean are handled.
            throw new Exception("Unknown type !!!");
        }
        return cri;
    }

    /**
     * Same as the full form, with isFromAPI false and an empty submodule list.
     */
    private Join getJoin(Vector joinTables, int index) throws Exception {
        return getJoin(joinTables, index, false);
    }

    private Join getJoin(Vector joinTables, int index, boolean isFromAPI) throws Exception {
        return getJoin(joinTables, index, isFromAPI, new ArrayList());
    }

    /**
     * Builds the join for the row at index. CRITERIA is expected as "alias.col=alias.col". For
     * example, "a.x=b.y" gives the base alias "a", base column "x" and reference column "y". The
     * alias on the right side is ignored, because the reference table comes from the row itself.
     */
    private Join getJoin(Vector joinTables, int index, boolean isFromAPI, ArrayList joinRequireSMList) throws Exception {
        int len;
        Row td = (Row) joinTables.get(index);
        String[] tmp_cri = td.get("CRITERIA").toString().split("=");
        // For API calls, a multi-value table is joined only if its SUBMODULE_ID is in
        // joinRequireSMList. Otherwise null is returned and no join is made.
        if (isFromAPI && (Boolean) td.get("ISMULTIVALUE") && !joinRequireSMList.contains((Long) td.get("SUBMODULE_ID"))) {
            return null;
        }
        // A CRITERIA with no "=" means the row has no join condition.
        if (tmp_cri.length == 1) {
            return null;
        }
        Table ref = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());	//No I18N
        String[] refcols = { tmp_cri[1].substring(tmp_cri[1].indexOf('.') + 1) };
        String joinType = td.get("JOIN_TYPE").toString();	//No I18N
        Table base = null;
        String[] basecols = null;
        String base_alias = tmp_cri[0].substring(0, tmp_cri[0].indexOf('.')).trim();	//No I18N
        len = joinTables.size();
        // Finds the row whose trimmed alias equals the base alias. If none matches, td is left at
        // the last row, and that row becomes the base table.
        for (int i = 0; i < len; i++) {
            td = (Row) joinTables.get(i);
            if (td.get("TABLE_ALIAS").toString().trim().equals(base_alias)) {
                break;
            }
        }
        base = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());	//No I18N
        basecols = new String[] { tmp_cri[0].substring(tmp_cri[0].indexOf('.') + 1) };
        return new Join(base, ref, basecols, refcols, getJoinType(joinType));
    }
    /**
     * Returns null when the parameter is missing or "-1". Otherwise it returns a one-element list
     * that describes the chosen result column.
     */
    private ArrayList getSummaryColumn(HttpServletRequest req, String summaryName, ResultSetMetaData rsm) throws Exception {
        ArrayList cols = null;
        String col = req.getParameter(summaryName);
        if (col != null && !col.equals("-1")) {
            // The parameter is a JDBC column index starting at 1. A non-numeric value throws
            // NumberFormatException.
            int column_index = Integer.parseInt(col);
            cols = new ArrayList(1);
            ColumnData cd = new ColumnData();
            cd.COLUMN_INDEX = column_index;
            cd.COLUMN_NAME = rsm.getColumnName(column_index);
            cd.DISPLAY_NAME = rsm.getColumnLabel(column_index);
            cd.DATA_TYPE = rsm.getColumnClassName(column_index);
            cols.add(cd);
        }
        return cols;
    }
	/**
	 * Uses the default customizer and marks the call as not from a custom schedule.
	 */
	public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop) throws Exception{
		return generateSQLReport( req, reportTitle, recreate,  prop, new DefaultReportCustomizer(), false);
	}
	public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule) throws Exception{
		// The cast throws ClassCastException if the general form returns something other than a
		// ByteArrayOutputStream.
		return (ByteArrayOutputStream)generateSQLReport( req, reportTitle,  recreate,  prop, rendererClass,  fromCustomSchedule, false, null, null);
	}
	/**
	 * Passes false as the final flag.
	 */
	public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass,  boolean fromCustomSchedule, boolean isApi, String query, Long reportId) throws Exception {
		return generateSQLReport(req, reportTitle, recreate, prop, rendererClass, fromCustomSchedule, isApi, query, reportId, false);
	}
}
