package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the summary report designer.
 */
public class SummaryReportHandlerForm extends ActionForm {
}
