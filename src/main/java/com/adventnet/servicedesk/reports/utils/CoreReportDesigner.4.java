package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CoreReportDesigner {

    private Long userId = null;
    private Properties prop = null;

    public boolean getChart(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String chart_query = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_chart_query");
        // A reportId in the request takes the place of the chart query cached for this user.
        if (req.getParameter("reportId") != null) { //No I18N
            chart_query = getChartQuery(new Long(req.getParameter("reportId"))); //No I18N
        }
        Long dateFilterColumn = getDateFilterColumn();
        String preDateFilterType = getPreDateFilterType();
        // Only predefined date filters rewrite the query, putting in the from and to dates worked
        // out for the filter type.
        if (dateFilterColumn != null && "predefined".equals(preDateFilterType)) {      //No I18N
            String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
            filter_type = filter_type.toLowerCase().replaceAll(" ", "_"); //No I18N
            ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
            if (chart_query != null) {
                chart_query = replaceDate(chart_query, ht);
            }
        }
        Connection conn = null;
        ResultSet rs = null;
        try {
            // With no query, a plain HTML message is written to the response and false is
            // returned. The caller should not write anything more.
            if (chart_query == null) {
                PrintWriter writer = res.getWriter();
                writer.println("<HTML>"); //No I18N
                writer.println("<HEAD><TITLE>" + XSSEncoder.getInstance().encodeHTML(getReportTitle()) + "</TITLE></HEAD>"); //No I18N
                writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">"); //No I18N
                writer.println("Unable to generate graph view"); //No I18N
                writer.println("</TD></TR></TABLE></BODY>"); //No I18N
                writer.println("</HTML>"); //No I18N
                writer.close();
                return false;
            }
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get Charts For Report");
            rs = ReportUtil.executeReportQuery(chart_query, conn);
            // module_id must be present and numeric, or parseInt throws.
            int tmp_mid = Integer.parseInt(req.getParameter("module_id")); //No I18N
            Locale locale = ResourcesUtil.getInstance().getLocale(req);
            HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(tmp_mid), locale);
            Properties prop = new Properties();
            prop.setProperty("user_id", userId.toString());

            JSONObject graph_dt = DataConstructor.getInstance().constructChartData(rs, colDetails, getChartProperties(), true, false, locale, req.getParameter("reportId") != null ? Long.valueOf(Long.parseLong(req.getParameter("reportId"))) : null, ReportUtil.getInstance().isListViewEnabledForCharts(getModuleID()));
            ReportUtil.getInstance().setUserReportProperties("generatedGraph_" + userId, graph_dt.toString()); //No I18N

            // On true, the chart JSON is left in the request attribute graph_data for the caller
            // to render.
            if (graph_dt != null) {
                req.setAttribute("graph_data", graph_dt); //No I18N
                return true;
            } else {
                PrintWriter writer = res.getWriter();
                writer.println("<HTML>"); //No I18N
                writer.println("<HEAD><TITLE>" + XSSEncoder.getInstance().encodeHTML(getReportTitle()) + "</TITLE></HEAD>"); //No I18N
                writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">"); //No I18N
                writer.println("Unable to generate graph view"); //No I18N
                writer.println("</TD></TR></TABLE></BODY>"); //No I18N
                writer.println("</HTML>"); //No I18N
                writer.close();
                return false;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            // The result set is closed before the connection, on both the success path and the
            // exception path.
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(conn);
        }
    }

    public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        System.currentTimeMillis();
        String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
        String reportId = prop.getProperty("reportId"); //No I18N
        // Each user gets their own directory under reports for compiled report files.
        if (!new File(jasper_file + File.separator + userId).isDirectory()) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }

        jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper"; //No I18N

        // When there is no compiled file for this report, the user's temp.jasper is used instead.
        // If neither exists, the preview fails.
        boolean jasper_avail = new File(jasper_file).exists();
        if (!jasper_avail) {
            jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
            jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper"; //No I18N
            jasper_avail = new File(jasper_file).exists();
            if (!jasper_avail) {
                throw new Exception("Unable to generate preview"); //No I18N
            }
        }
        HashMap map = (HashMap) ReportUtil.getInstance().getUserReportProperties(userId + "_previewmap");
        if (map == null) {
            throw new Exception("Unable to generate preview"); //No I18N
        }
        // This map is the cached per-user preview map, so it is changed in place. For that reason
        // the virtualizer is removed again in the finally block.
        map.put("IS_IGNORE_PAGINATION", new Boolean(true));

        JRVirtualizer virtualizer = null;

        try {
            // endReportOperation in the finally block runs even if this restriction call throws,
            // because the call sits inside the try.
            ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
            virtualizer = getVirtualizer();
            map.put("REPORT_VIRTUALIZER", virtualizer); //No I18N
            RelationalAPI.getInstance();
            Connection conn = null;
            try {
                JasperPrint print = null;
                try {
                    // The connection is released right after filling and before the layout is
                    // adjusted and the report is exported.
                    conn = DBUtilities.getInstance().getConnection("Matrix Report Preview");
                    JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
                    print = JasperFillManager.fillReport(jasperReport, map, conn);
                } finally {
                    DBUtilities.closeQuietly(conn);
                }
                List pages = print.getPages();
                // Pagination is turned off on the parameter map, so the whole report is expected
                // on this first page. An empty page list makes this call throw.
                JRPrintPage page = (JRPrintPage) pages.get(0);

                List elements = page.getElements();
                JRPrintElement element = null;
                JRPrintElement innerElement = null;
                int max = 0;
                int index = 0;
                for (int j = 0; j < elements.size(); j++) {
                    element = (JRPrintElement) elements.get(j);
                    if (element instanceof JRTemplatePrintFrame) {
                        JRTemplatePrintFrame frame = (JRTemplatePrintFrame) element;
                        List frameElements = frame.getElements();
                        for (int k = 0; k < frameElements.size(); k++) {
                            innerElement = (JRPrintElement) frameElements.get(k);
                            if (innerElement.getX() > max) {
                                max = innerElement.getX();
                            }
                        }
                    }
                    if (element.getX() > max) {
                        max = element.getX();
                    }
                }
                for (int j = 0; j < elements.size(); j++) {
                    element = (JRPrintElement) elements.get(j);
                    // elements with these marker widths are resized and placed relative to the rightmost element
                    if (element.getWidth() == 100000) {
                        element.setWidth(max + 100);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100001) {
                        element.setWidth(max + 100);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100002) {
                        element.setWidth(265);
                        element.setX(max - 165);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100003) {
                        element.setWidth(max / 2);
                        element.setX(5);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100004) {
                        element.setWidth(max / 2 + (60 + 30));
                        element.setX(max / 2 + 10);
                        elements.set(j, element);
                    }
                }
                // Leaves 20 units beyond the right edge of the widest marker elements, which end
                // at max + 100.
                print.setPageWidth(max + 120);
                if (print == null) {
                    throw new Exception("Unable to generate html file!!!");
                }
                String report_type = prop.getProperty("report_type");
                Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
                // The removeTitle setting is matched on a lowercase type followed by a comma, such
                // as "pdf,". The header is removed only when no module property is given.
                if (ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase() + ",") && prop.getProperty("module") == null) {
                    exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                }
                exporter.exportReport();
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            if (virtualizer != null) {
                virtualizer.cleanup();
                // The virtualizer is taken out of the cached map so that a later preview does not
                // reuse one that has been cleaned up.
                map.remove("REPORT_VIRTUALIZER"); //No I18N
            }
            // Closing a ByteArrayOutputStream has no effect, so the returned stream can still be
            // read.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }

    /**
     * This overload passes false as the third argument.
     */
    public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop) throws Exception {
        return generateMatrixReport(req, prop, false);
    }

}
