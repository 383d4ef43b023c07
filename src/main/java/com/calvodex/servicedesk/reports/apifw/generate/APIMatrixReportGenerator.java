/*
 * Produces a matrix report's output in two steps. First, the tabular generator's shared
 * applyConfig writes the API configuration into the request properties. Then the user's
 * DesignerObject generates the matrix report from those properties. One lazily built singleton
 * serves all callers.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

/**
 * Generates a saved matrix report from its API configuration.
 */
public class APIMatrixReportGenerator {

    private static APIMatrixReportGenerator generator = null;

    public static synchronized APIMatrixReportGenerator getInstance() {
        if (generator == null) {
            generator = new APIMatrixReportGenerator();
        }
        return generator;
    }

    /**
     * The report in prop's "report_type" format, built by the user's designer from the saved
     * definition. isWidget names a dashboard caller; a scheduled run passes false.
     */
    public ByteArrayOutputStream generateReport(APIReportConfig config, HttpServletRequest req, Properties prop, Long userId, boolean isWidget) throws Exception {
        // This runs before generation so that prop already carries reportId, and any account and
        // site ids, when it reaches the designer. It overwrites those keys in the caller's
        // Properties.
        APITabularReportGenerator.applyConfig(config, prop);
        return DesignerObject.getDesignerObject(userId).generateMatrixReportCompiledJasper(req, prop);
    }
}
