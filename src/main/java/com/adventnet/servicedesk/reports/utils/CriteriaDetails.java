/*
 * A plain holder of one report filter in public fields, all null until a caller fills them; it has
 * no behaviour of its own.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * One filter of a report: the report column, the criteria (operator) id and name, the value as
 * entered and how it joins the previous filter ("and" / "or").
 */
public class CriteriaDetails {

    public Long columnID = null;
    public String criteriaID = null;
    public String criteriaName = null;
    public String value = null;
    public String matchType = null;

    public CriteriaDetails() {
    }
}
