/*
 * Produces a tabular report's output by copying the API configuration into the request properties
 * and having the user's DesignerObject generate the report from them. applyConfig is static and
 * package-private so that the matrix generator reuses the same mapping.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

/**
 * Generates a saved tabular report from its API configuration.
 */
public class APITabularReportGenerator {

    private static APITabularReportGenerator generator = null;

    public static synchronized APITabularReportGenerator getInstance() {
        if (generator == null) {
            generator = new APITabularReportGenerator();
        }
        return generator;
    }

    /**
     * The report in prop's "report_type" format, built by the user's designer from the saved
     * definition. The configuration's account and site, when set, scope the report. isWidget and
     * isPreview name the caller; a scheduled run passes false for both.
     */
    public ByteArrayOutputStream generateReport(APIReportConfig config, HttpServletRequest req, Properties prop, Long userId, boolean isWidget, boolean isPreview) throws Exception {
        // prop must hold the configuration's values before the designer is called, so this
        // ordering is required.
        applyConfig(config, prop);
        return DesignerObject.getDesignerObject(userId).generateReportCompiledJasper(req, prop);
    }

    /**
     * Writes the report id into prop as text, so 42 becomes "42" and a null id becomes "null".
     * account_id and site_id are written only when present, so values already in prop for those
     * keys survive when the configuration leaves them null.
     */
    static void applyConfig(APIReportConfig config, Properties prop) {
        prop.setProperty("reportId", String.valueOf(config.getReportId())); //No I18N
        if (config.getAccountId() != null) {
            prop.setProperty("account_id", config.getAccountId()); //No I18N
        }
        if (config.getSiteId() != null) {
            prop.setProperty("site_id", config.getSiteId()); //No I18N
        }
    }
}
