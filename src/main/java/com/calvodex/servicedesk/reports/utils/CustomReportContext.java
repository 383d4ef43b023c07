package com.calvodex.servicedesk.reports.utils;

import net.sf.jasperreports.engine.SimpleReportContext;

/**
 * The report context handed to the exporters; it carries flags such as "isReportGeneration".
 */
public class CustomReportContext extends SimpleReportContext {
}
