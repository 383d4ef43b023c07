/*
 * Carries the report schedule page's choices as plain strings through getters and setters: the
 * reports, the export format, the mail recipients, the location, and the mail's subject and
 * message.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the report schedule page. reportName holds the scheduled report ids as a comma separated list ("-1" = none); format is the export format.
 */
public class ReportSchedulerForm extends ActionForm {

    /**
     * Several reports arrive as one string, for example "3,7"; nothing here splits or checks it.
     */
    private String reportName = null;
    private String format = null;
    /**
     * The to, copy and blind-copy recipients are each kept exactly as the page sent them, with no
     * parsing here.
     */
    private String to = null;
    private String toCc = null;
    private String toBcc = null;
    /**
     * Stored unparsed like every other field; no method of this class reads the fields itself.
     */
    private String scheduleLocation = null;
    private String subject = null;
    private String message = null;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToCc() {
        return toCc;
    }

    public void setToCc(String toCc) {
        this.toCc = toCc;
    }

    public String getToBcc() {
        return toBcc;
    }

    public void setToBcc(String toBcc) {
        this.toBcc = toBcc;
    }

    public String getScheduleLocation() {
        return scheduleLocation;
    }

    public void setScheduleLocation(String scheduleLocation) {
        this.scheduleLocation = scheduleLocation;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
