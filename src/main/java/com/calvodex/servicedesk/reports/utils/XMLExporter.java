package com.calvodex.servicedesk.reports.utils;

import net.sf.jasperreports.engine.export.JRXmlExporter;

/**
 * Exporter of the "XML" report format: the filled report written as XML.
 */
public class XMLExporter extends JRXmlExporter {
}
