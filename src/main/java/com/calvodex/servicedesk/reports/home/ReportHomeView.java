/*
 * A plain holder pairing a report id with the user's edit right on it.
 */
package com.calvodex.servicedesk.reports.home;

/**
 * One report as the report home lists it for a user: its id and whether the user may edit it.
 */
public class ReportHomeView {

    /**
     * Both fields are public and mutable; callers read them directly.
     */
    public Long report_id = null;
    public boolean canEdit = false;

    public ReportHomeView(Long report_id, boolean canEdit) {
        this.report_id = report_id;
        this.canEdit = canEdit;
    }
}
