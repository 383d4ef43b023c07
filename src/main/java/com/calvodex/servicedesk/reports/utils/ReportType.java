/*
 * Maps each custom report kind to its stored type id and the designer name. Either value can be
 * looked up back to a constant.
 */
package com.calvodex.servicedesk.reports.utils;

/**
 * The kinds of custom report: the id stored in CustomReport_Details.REPORTTYPE_ID and the name the
 * designer keeps as the report type.
 */
public enum ReportType {

    TABULAR_REPORT(1L, "Tabular Reports"), //No I18N
    QUERY_REPORT(2L, "QTabular Reports"), //No I18N
    MATRIX_REPORT(3L, "Matrix Reports"), //No I18N
    /**
     * Because this shares its name with MATRIX_REPORT, it can be found only by id.
     */
    ADVANCED_MATRIX_REPORT(4L, "Matrix Reports"), //No I18N
    SUMMARY_REPORT(5L, "Summary Reports"), //No I18N
    AUDIT_REPORT(6L, "Audit Reports"), //No I18N
    CI_HISTORY_REPORT(7L, "CIHistory Reports"), //No I18N
    METRICS_REPORT(8L, "Request Metrics Report"); //No I18N

    private final Long id;
    private final String name;

    ReportType(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The type with this designer name; the first one for "Matrix Reports". Null when unknown.
     */
    public static ReportType get(String name) {
        // Values are searched in declaration order, so the first matching constant wins.
        for (ReportType type : values()) {
            // Matching is case-sensitive; a null or unknown name returns null.
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type with this REPORTTYPE_ID, or null.
     */
    public static ReportType get(Long id) {
        for (ReportType type : values()) {
            // A null id matches no constant and returns null.
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
