package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.Operation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {

    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    /**
     * Returns null when the node has no "field" key, so callers must check before adding.
     */
    private String getSearchCriteriaField(JSONObject searchCriteria){
        return searchCriteria.has("field") ? searchCriteria.getString("field") : null;
    }

    /**
     * Collects the "field" of this node and of its descendants into the caller's list, in
     * depth-first order. The caller must pass a non-null list to see the result.
     */
    private void getSearchCriteriaFields(JSONObject searchCriteria, ArrayList<String> fields){
        if(fields == null){
            fields = new ArrayList<>();
        }

        String children = "children";
        if(getSearchCriteriaField(searchCriteria) != null){
            fields.add(getSearchCriteriaField(searchCriteria));
        }

        if(searchCriteria.has(children)){
            Object childObj = searchCriteria.get(children);
            if(childObj instanceof JSONObject){
                // A single-object "children" value contributes only its own field, without
                // descending further, and that field may be null.
                fields.add(getSearchCriteriaField((JSONObject) childObj));
            }
            else if(childObj instanceof JSONArray){
                JSONArray childArray = (JSONArray)childObj;
                for(Object obj : childArray){
                    if(obj instanceof JSONObject){
                        getSearchCriteriaFields((JSONObject) obj, fields);
                    }
                }
            }
        }
    }

    /**
     * Turns the report's criteria rows into one nested search-criteria object. The first row
     * becomes the root and every later row is appended to its "children". Returns null when there
     * are no rows or when no row yields a criterion.
     */
    private JSONObject getSearchCriteria(ArrayList criteriaDetails, Long moduleId, JSONObject skipChartCriteria) throws Exception{
        String children = "children", criteriaID = null, condition = "", operator = "and";
        Object valueForFilter = null;
        DataObject submoduleDo = null;
        Criteria subModuleCriteria = null;
        Row smRow = null;
        HashMap<String, HashMap<String, String>> columnAPInames = initAPINames();
        if(criteriaDetails.size() == 0){
            return null;
        }
        else{
            JSONArray searchCriteria = new JSONArray();
            ArrayList<String> skipFieldsList = new ArrayList<>();
            // Any column whose API name appears anywhere in the chart criteria is left out, so the
            // chart filter is not applied twice.
            if(skipChartCriteria != null && !skipChartCriteria.isEmpty()){
                getSearchCriteriaFields(skipChartCriteria, skipFieldsList);
            }
            for(int index=0; index<criteriaDetails.size(); index++){
                CriteriaDetails cd = (CriteriaDetails)criteriaDetails.get(index);
                operator = "and";
                
                // A row's match type says how the next row is joined, so each row takes its
                // operator from the previous one. For example, with rows A (matchType "or") and B,
                // B is joined with "or". The first row and rows after a missing or "null" match
                // type use "and".
                if(index > 0){
                    CriteriaDetails criteriaDetails1 = (CriteriaDetails)criteriaDetails.get(index-1);
                    operator = (criteriaDetails1.matchType) != null && !"null".equalsIgnoreCase(criteriaDetails1.matchType) ? (criteriaDetails1.matchType) : operator;
                }
                ColumnData columnData = (ColumnData)getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(cd.columnID);

                String tableName = null;
                String dbColumnName = columnData.COLUMN_NAME;
                submoduleDo = getReportSubModules();
                // Without a ReportSubModules table, tableName stays null and the API name is
                // resolved from the module, column and display name alone.
                if(submoduleDo.containsTable("ReportSubModules")){
                    subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), columnData.SMID, 0);
                    smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
                    tableName = smRow.getString("TABLE_NAME");
                }
                String columnApiName = getApiName(getModuleAPIName(moduleId), tableName, dbColumnName, columnData.DISPLAY_NAME, columnAPInames);
                if(skipFieldsList.contains(columnApiName)){
                    continue;
                }
                else if(columnApiName == null || "".equals(columnApiName)){
                    logger.log(Level.INFO, "Report :: Can't Fetch API column name for Column: {0}", columnData.COLUMN_ID);
                }
                else{
                    condition = "";
                    criteriaID = cd.criteriaID;
                    // The criteria id must be numeric; otherwise parseInt throws and the whole
                    // search fails.
                    int criteriaID1 = Integer.parseInt(criteriaID);
                    if(Boolean.class.getName().equals(columnData.DATA_TYPE)){
                        switch (criteriaID1) {
                            case 18:
                                condition = Operation.Conditions.IS.getKey();
                                break;
                            case 19:
                                condition = Operation.Conditions.IS_NOT.getKey();
                                break;
                        }
                        // Only "0", "no", "false" or text containing "(false)" mean false. Any
                        // other value, including null, filters on true. Ids other than 18 and 19
                        // leave the condition empty.
                        valueForFilter = "0".equalsIgnoreCase(cd.value) || "no".equalsIgnoreCase(cd.value) || (Boolean.FALSE.toString()).equalsIgnoreCase(cd.value) ||
                                (cd.value != null && cd.value.contains("(false)")) ? JSONObject.stringToValue(Boolean.FALSE.toString()) : JSONObject.stringToValue(Boolean.TRUE.toString());
                        JSONObject booleanCriteria = constructSearchCriteria(columnApiName, valueForFilter, condition, operator);
                        searchCriteria.put(booleanCriteria);
                    }
                    else if(Integer.class.getName().equals(columnData.DATA_TYPE) || 
                            Double.class.getName().equals(columnData.DATA_TYPE) || 
                            Long.class.getName().equals(columnData.DATA_TYPE) || 
                            Float.class.getName().equals(columnData.DATA_TYPE)){

                        switch (criteriaID1) {
                            case 7:
                                condition = Operation.Conditions.IS.getKey();
                                break;
                            case 8:
                                condition = Operation.Conditions.IS_NOT.getKey();
                                break;
                            case 9:
                                condition = Operation.Conditions.LT.getKey();
                                break;
                            case 10:
                                condition = Operation.Conditions.LTE.getKey();
                                break;
                            case 12:
                                condition = Operation.Conditions.GT.getKey();
                                break;
                            case 13:
                                condition = Operation.Conditions.GTE.getKey();
                                break;
                        }
                        // stringToValue yields a number for numeric text, so "5" is sent as 5. Any
                        // other text stays a string.
                        valueForFilter = JSONObject.stringToValue(cd.value);
                        JSONObject numberCriteria = constructSearchCriteria(columnApiName, valueForFilter, condition, operator);
                        searchCriteria.put(numberCriteria);
                    }
                    else if(Date.class.getName().equals(columnData.DATA_TYPE)){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try{
                            // The value may be epoch millis or a yyyy-MM-dd date. A date is
                            // rewritten into cd.value as that day's start, so the caller's
                            // CriteriaDetails is changed.
                            Long.parseLong(cd.value);
                        }
                        catch(Exception e){
                            // Value is a formatted date rather than epoch millis
                            cd.value = getDateLongValue(sdf.format(sdf.parse(cd.value)), "DayStart");
                        }
                        // Formatting this date back to yyyy-MM-dd drops the time of day. Every
                        // bound below is therefore a whole-day boundary from getDateLongValue.
                        Date criteriaDate = new Date(Long.parseLong(cd.value));
                        switch (criteriaID1) {
                            // Id 20 means on this day: at or after DayStart, and below DayEnd in a
                            // child joined with "and".
                            case 20:
                                JSONObject fromDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.GTE.getKey(), operator);
                                JSONObject toDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.LT.getKey(), "and");
                                fromDateCriteria.put(children, new JSONArray().put(toDateCriteria));
                                searchCriteria.put(fromDateCriteria);
                                break;
                            // Id 21 uses the same parent and child layout as id 20, with the two
                            // conditions swapped.
                            case 21:
                                fromDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.LT.getKey(), operator);
                                toDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.GTE.getKey(), "and");
                                fromDateCriteria.put(children, new JSONArray().put(toDateCriteria));
                                searchCriteria.put(fromDateCriteria);
                                break;
                            // Ids 22 to 25 each produce a single bound: before DayStart, after
                            // DayEnd, up to DayEnd inclusive, and from DayStart.
                            case 22:
                                JSONObject dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.LT.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                            case 23:
                                dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.GT.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                            case 24:
                                dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.LTE.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                            case 25:
                                dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.GTE.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                        }
                    }
                    // Data types are mutually exclusive, so this plain "if" never runs for a row
                    // already handled above.
                    if(String.class.getName().equals(columnData.DATA_TYPE)){
                        String noneString = "none", nullString = "null", data = cd.value;
                        ArrayList v = new ArrayList();
                        // Split a quoted, comma separated list of values
                        if(data.startsWith("\"")  &&  data.endsWith("\""))  {
                            data = data.substring(1,data.length()-1);
                            StringBuffer buffer = new StringBuffer(data);
                            int start=0,j,len = buffer.length();
                            char c;

                            for(int i=0; i< len; i++){
                                c = buffer.charAt(i);
                                if(c=='"'){
                                    j=i;
                                    if(j+1 < len)
                                        c = buffer.charAt(++j);
                                    while(c==' ' || c=='\t'){
                                        if(j+1 < len)
                                            c = buffer.charAt(++j);
                                        else
                                            break;
                                    }
                                    c = buffer.charAt(j);
                                    if(c==','){
                                        v.add(data.substring(start, i));
                                        if(j+1 < len){
                                            c = buffer.charAt(++j);
                                        }
                                        while(c==' ' || c=='\t'){
                                            if(j+1 < len)
                                                c = buffer.charAt(++j);
                                            else
                                                break;
                                        }
                                        start = j+1;
                                    }
                                    i = j;
                                }
                            }
                            v.add(data.substring(start, len));
                        }
                        else{

                            // Unquoted text is split on commas and each part is trimmed, so "a, b"
                            // gives [a, b]. A comma at position 0 does not trigger a split.
                            if(data.indexOf(",") > 0){
                                String[] tmp = data.split(",");
                                int len=tmp.length;
                                for(int i=0;  i< len ; i++) {
                                    v.add(tmp[i].trim());
                                }
                            }
                            else{
                                v.add(data);
                            }
                        }
                        JSONObject stringCriteria = null;
                        // The first "none" entry, or failing that the first "null" entry, is
                        // replaced by JSONObject.NULL at the end of the list.
                        if(v.remove(noneString) || v.remove(nullString)){
                            v.add(JSONObject.NULL);
                        }
                        switch (criteriaID1) {
                            case 1:
                                if(v.size() > 1){
                                    stringCriteria =  constructSearchCriteria(columnApiName, new JSONArray(v), Operation.Conditions.IN.getKey(), operator);
                                }
                                else if(v.get(0).equals(JSONObject.NULL)){
                                    // An empty-value match is placed on the field before its first
                                    // dot, so "x.name" becomes "x". Names containing "udf_fields"
                                    // are kept whole.
                                    stringCriteria = constructSearchCriteria(columnApiName.contains("udf_fields") ? columnApiName : columnApiName.split("[.]")[0], v.get(0),  Operation.Conditions.IS.getKey(), operator);
                                }
                                else{
                                    stringCriteria = constructSearchCriteria(columnApiName, v.get(0), Operation.Conditions.IS.getKey(), operator);
                                }
                                break;
                            case 2:
                                if(v.size() > 1){
                                    stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.NOTIN.getKey(), operator);
                                }
                                else if(v.get(0).equals(JSONObject.NULL)){
                                    stringCriteria = constructSearchCriteria(columnApiName.contains("udf_fields") ? columnApiName : columnApiName.split("[.]")[0], v.get(0),  Operation.Conditions.IS_NOT.getKey(), operator);
                                }
                                else{
                                    stringCriteria = constructSearchCriteria(columnApiName, v.get(0),  Operation.Conditions.IS_NOT.getKey(), operator);
                                }
                                break;
                            // The pattern conditions (ids 3 to 6) always send the values as an
                            // array, even when there is only one.
                            case 3:
                                valueForFilter = new JSONArray(v);
                                stringCriteria = constructSearchCriteria(columnApiName, valueForFilter,  Operation.Conditions.LIKE.getKey(), operator);
                                break;
                            case 4:
                                stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.NOTLIKE.getKey(), operator);
                                break;
                            case 5:
                                stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.SW.getKey(), operator);
                                break;
                            case 6:
                                stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.EW.getKey(), operator);
                                break;
                        }
                        searchCriteria.put(stringCriteria);
                    }
                }
            }
            // The first criterion is the root. The rest are appended after any children it already
            // holds, such as the day-end bound of a date range.
            JSONObject result = null;
            if(!searchCriteria.isEmpty()){
                result = searchCriteria.getJSONObject(0);
                searchCriteria.remove(0);
                if(!searchCriteria.isEmpty()){
                    if(result.opt(children) != null){
                        result.getJSONArray(children).putAll(searchCriteria);
                    }
                    else{
                        result.put(children, searchCriteria);
                    }
                }
            }
            return result;
        }
    }

}
