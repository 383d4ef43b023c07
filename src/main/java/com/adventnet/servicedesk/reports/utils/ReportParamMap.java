package com.adventnet.servicedesk.reports.utils;

import java.util.HashMap;

/**
 * The parameter map handed to Jasper when a report is filled.
 */
public class ReportParamMap extends HashMap<String, Object> {
}
