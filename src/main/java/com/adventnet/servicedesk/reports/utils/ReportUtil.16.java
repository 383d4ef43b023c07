package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.XMLExporter;
import com.calvodex.servicedesk.reports.zchart.HTMLConstructor;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.PDFExport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.ParserConfigurationException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleDocxReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ReportUtil
{
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
    
    /**
     * Builds an exporter for the requested format that writes into byteArrayOutputStream. A null
     * type is treated as HTML, and isWidget only affects HTML output.
     */
    public Exporter getReportExporter(String type, ByteArrayOutputStream byteArrayOutputStream, JasperPrint print, boolean isWidget) throws ParserConfigurationException
    {
        Exporter exporter = null;
        SimpleExporterInput input = new SimpleExporterInput(print);
        ExporterOutput exporterOutput = new SimpleOutputStreamExporterOutput(byteArrayOutputStream);
		boolean isCustomizeExcel=false;
		try {
			// If the custom settings cannot be read, Excel exports go ahead with cell type
			// detection off.
			isCustomizeExcel=isRemoveExcelDatePersonalization();
		} catch (Exception exception) {
			exception.printStackTrace();
			logger.log(Level.INFO, "Report Custom Settings : Exception while fetching custom settings. (get exporter)");
		}
		if ("PDF".equals(type))
		{
		    exporter = new JRPdfExporter();
		}
		else if ("DOC".equals(type) || "DOCX".equals(type))
		{
		    exporter = new JRDocxExporter();
		    SimpleDocxReportConfiguration reportConfiguration = new SimpleDocxReportConfiguration();
		    reportConfiguration.setFlexibleRowHeight(true);
		    exporter.setConfiguration(reportConfiguration);
		}
		else if ("XLS".equals(type))
		{
		    exporter = new JRXlsExporter();
		    SimpleXlsReportConfiguration simpleXlsReportConfiguration = new SimpleXlsReportConfiguration();
		    simpleXlsReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
		    // Rows beyond 65535 continue on a new sheet, which keeps each sheet within the XLS
		    // limit of 65536 rows.
		    simpleXlsReportConfiguration.setMaxRowsPerSheet(65535);
			if(isCustomizeExcel){
				// Writes cells with their native numeric or date types instead of as text.
				simpleXlsReportConfiguration.setDetectCellType(Boolean.TRUE);
				}
		    exporter.setConfiguration(simpleXlsReportConfiguration);
		}
		else if ("XLSX".equals(type))
		{
		    exporter = new JRXlsxExporter();
		    SimpleXlsxReportConfiguration simpleXlsxReportConfiguration = new SimpleXlsxReportConfiguration();
		    simpleXlsxReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
		    simpleXlsxReportConfiguration.setMaxRowsPerSheet(65535);
			if(isCustomizeExcel){
				simpleXlsxReportConfiguration.setDetectCellType(Boolean.TRUE);
			}
		    exporter.setConfiguration(simpleXlsxReportConfiguration);
		}
		else if ("CSV".equals(type))
		{
		    exporter = new JRCsvExporter();
		    // CSV needs a character writer, so the stream output set above is replaced by a UTF-8
		    // writer over the same buffer.
		    exporterOutput = new SimpleWriterExporterOutput(byteArrayOutputStream, StandardCharsets.UTF_8.name());
		}
		else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null)
		{
		    exporter = new HtmlExporter();
		    SimpleHtmlExporterConfiguration exporterConfig = new SimpleHtmlExporterConfiguration();
		    // No markup goes between pages, so a multi-page report renders as one continuous
		    // block.
		    exporterConfig.setBetweenPagesHtml("");
		    // Widget HTML is wrapped in a full page with one centered table cell. The footer
		    // closes exactly the tags the header opens.
		    if (isWidget)
		    {
		        StringBuilder headerContent = new StringBuilder();
		        headerContent.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
		        headerContent.append("<html>\n");
		        headerContent.append("<head>\n");
		        headerContent.append("  <title></title>\n");
		        headerContent.append("  <style type=\"text/css\">\n");
		        headerContent.append("    a {text-decoration: none}\n");
		        headerContent.append("  </style>\n");
		        headerContent.append("</head>\n");
		        headerContent.append("<body text=\"#000000\" link=\"#000000\" alink=\"#000000\" vlink=\"#000000\">\n");
		        headerContent.append("<table role=\"none\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
		        headerContent.append("<tr><td align=\"center\">\n");
		        headerContent.append("\n");
		        exporterConfig.setHtmlHeader(headerContent.toString());
		        
		        StringBuilder footerContent = new StringBuilder();
		        footerContent.append("</td></tr>\n");
		        footerContent.append("</table>\n");
		        footerContent.append("</body>\n");
		        footerContent.append("</html>\n");
		        exporterConfig.setHtmlFooter(footerContent.toString());
		    }
		    // Exporter-level settings (header, footer, page separator) and report-level settings
		    // are separate configurations, and both are set on the same exporter.
		    exporter.setConfiguration(exporterConfig);
		    SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
		    reportConfig.setRemoveEmptySpaceBetweenRows(true);
		    reportConfig.setWhitePageBackground(false);
		    // Images are embedded in the HTML, so the output needs no separate image files.
		    reportConfig.setEmbedImage(true); 
		    exporter.setConfiguration(reportConfig);
		    SimpleHtmlExporterOutput htmlExporterOutput = new SimpleHtmlExporterOutput(byteArrayOutputStream);
		    exporterOutput = htmlExporterOutput;
		}
		else if("XML".equals(type))
		{
			exporter = new XMLExporter();
			exporterOutput = new SimpleXmlExporterOutput(byteArrayOutputStream);
		}
		// Input and output are attached last because the CSV, HTML and XML branches replace the
		// output object.
		exporter.setExporterInput(input);
        exporter.setExporterOutput(exporterOutput);
        return exporter;
    }
    
    /**
     * Returns a report configuration for the given type that leaves out every element from the
     * TITLE band. Unlisted types, such as XML, get the generic configuration with only this
     * filter.
     */
    public ReportExportConfiguration getHeaderRemovedExportConfiguration(String type)
    {
        JROriginExporterFilter exporterFilter = new JROriginExporterFilter();
        exporterFilter.addOrigin(new JROrigin(BandTypeEnum.TITLE));
        SimpleReportExportConfiguration exportConfiguration = new SimpleReportExportConfiguration();
        if ("PDF".equals(type))
        {
            exportConfiguration = new SimplePdfReportConfiguration();
        }
        else if ("DOC".equals(type) || "DOCX".equals(type))
        {
            exportConfiguration = new SimpleDocxReportConfiguration();
        }
        else if ("XLS".equals(type))
        {
            SimpleXlsReportConfiguration simpleXlsReportConfiguration = new SimpleXlsReportConfiguration();
            simpleXlsReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
            simpleXlsReportConfiguration.setMaxRowsPerSheet(65535);
            exportConfiguration = simpleXlsReportConfiguration;
        }
        else if ("XLSX".equals(type))
        {
            SimpleXlsxReportConfiguration simpleXlsxReportConfiguration = new SimpleXlsxReportConfiguration();
            simpleXlsxReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
            simpleXlsxReportConfiguration.setMaxRowsPerSheet(65535);
            exportConfiguration = simpleXlsxReportConfiguration;
        }
        else if ("CSV".equals(type))
        {
        	exportConfiguration = new SimpleCsvReportConfiguration();
        }
        else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null)
        {
            SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
    	    reportConfig.setRemoveEmptySpaceBetweenRows(true);
    	    reportConfig.setEmbedImage(true);
            exportConfiguration = reportConfig;
        }
        exportConfiguration.setExporterFilter(exporterFilter);
        return exportConfiguration;
    }
    
    /**
     * Configuration for exporting a single HTML page, where page is the zero-based page index.
     */
    public ReportExportConfiguration getHtmlPageReportConfiguration(int page)
    {
        SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
        reportConfig.setPageIndex(page);
        reportConfig.setRemoveEmptySpaceBetweenRows(true);
        reportConfig.setEmbedImage(true);
        return reportConfig;
    }

    /**
     * Copies the whole buffer to filePath and overwrites any existing file. Failures are printed
     * and not rethrown, so callers cannot tell whether the file was written.
     */
    public void writeStreamToFile(ByteArrayOutputStream data, String filePath)
    {
        OutputStream outputStream = null;
        try
        {
            outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
            data.writeTo(outputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // outputStream is still null if opening the file failed, and closeQuietly accepts
            // that.
            IOUtils.closeQuietly(outputStream);
        }
    }
    
    /**
     * Maps a file type, ignoring case, to the MIME type used for the mail attachment. INLINEHTML
     * and any other unlisted type throw.
     */
    public String getAttachmentType(String fileType) throws Exception
    {
        String attachmentType = null;
        if("zip".equalsIgnoreCase(fileType))
            attachmentType = "application/zip";
        else if("DOC".equalsIgnoreCase(fileType))
            attachmentType = "application/msword";
        else if("DOCX".equalsIgnoreCase(fileType))
            attachmentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        else if("XML".equalsIgnoreCase(fileType))
        	attachmentType = "application/xml";
        else if("PDF".equalsIgnoreCase(fileType))
            attachmentType = "application/pdf";
        else if("XLS".equalsIgnoreCase(fileType))
            attachmentType = "application/excel";
        else if("XLSX".equalsIgnoreCase(fileType))
            attachmentType = "application/openxmlformats";
        else if("CSV".equalsIgnoreCase(fileType))
            attachmentType = "text/csv";
        else if("HTML".equalsIgnoreCase(fileType))
            attachmentType = "text/html";
        else
            throw new Exception("Content Type for given file type is not handled");
        return attachmentType;
    }
    
    public int getColumnDisplayNameSize() throws Exception
    {
        int bytesize = (Integer) getReportSettingVariables().get("columnAliasLength");
        if(bytesize == 0)
        {
            // A setting of 0 means no configured limit. PostgreSQL caps identifiers at 63 bytes,
            // and other databases get 128.
            bytesize = "postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())?63:128;
        }
        
        return bytesize;
    }
    
    public String sendMailNotification(String toAddress, String title, String description,String contentType, ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReports,String attachmentType) throws Exception 
    {
    	// Same as the full form, with no CC or BCC addresses.
    	return sendMailNotification(toAddress, null, null, title, description, contentType, reportTitles, generatedReports, attachmentType);
    }

   public int getMaxSingleSelectableColumnsCount() throws Exception
   {
       int maxSingleSelectableColumnsCount = (Integer) getReportSettingVariables().get("maxSingleSelectableColumns");
       return maxSingleSelectableColumnsCount;
   }

    public int getMaxMultiSelectableColumnsCount() throws Exception
    {
        int maxMultiSelectableColumnsCount = (Integer) getReportSettingVariables().get("maxMultiSelectableColumns");
        return maxMultiSelectableColumnsCount;
    }
    
    public String sendMailNotification(String toAddress, String ccAddress, String bccAddress, String title, String description,String contentType, ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReports,String attachmentType) throws Exception 
    {
    	OutgoingMailBuilder builder = new OutgoingMailBuilder();
    	OutgoingMail outgoingMail = builder.setToAddress(toAddress).setCcAddress(ccAddress).setBccAddress(bccAddress).setTitle(title).setDescription(description).setContentType(contentType).setAttachmentDataSourceType(attachmentType).setReportTitles(reportTitles).setGeneratedReports(generatedReports).build();
    	return NotificationFactory.getInstance().sendMail(outgoingMail);
    }
   
    /**
     * Packs the reports into one password-protected zip, one entry per report named
     * "<title>.<lower-case file type>".
     */
    public ByteArrayOutputStream zipMultipleReports(ArrayList<String> reportTitles,ArrayList<ByteArrayOutputStream> generatedReports, String password, String fileType)
    {
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = null;
        try
        {
            // Every entry is AES-encrypted with this password, so password must not be null.
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            // Titles and reports are paired by index, and the title list sets the count, so
            // generatedReports needs at least as many entries. The same ZipParameters is reused
            // and only the entry name changes per report.
            for(int i = 0; i < reportTitles.size() ; i++)
            {
                parameters.setFileNameInZip(reportTitles.get(i)+ "." + fileType.toLowerCase());
                ByteArrayOutputStream byteArrayOutputStream = generatedReports.get(i);
                long length = byteArrayOutputStream.size();
                int offset = 0;
                // Each entry is written in chunks of at most 1 MiB (1048576 bytes). For a
                // 2,500,000-byte report the writes are 1048576, 1048576 and 402848 bytes. A report
                // of up to 1 MiB goes in one write of its full size.
                int chunkSize = length > 1048576 ? 1048576 : byteArrayOutputStream.size();
                // A relative name resolves against the process working directory before the
                // canonical-path check below.
                File file = new File(reportTitles.get(i)+ "." + fileType.toLowerCase());
                // Only entries whose name resolves inside the user directory are written
                if(file.getCanonicalPath().startsWith(ResourcesUtil.getUserDir())){
                    zipOS.putNextEntry(parameters);
                    while(offset < length)
                    {
                        zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                        offset += chunkSize;
                        // The chunk size stays the same until fewer bytes remain than one chunk.
                        // It then shrinks to exactly the remainder, so the last write ends at the
                        // buffer's size.
                        chunkSize = (length - offset) > chunkSize ? chunkSize:byteArrayOutputStream.size() - offset;
                    }
                    zipOS.closeEntry();
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, and the caller still gets the buffer with whatever
            // was written before the failure.
            logger.log(Level.INFO, "Report :: Exception while trying to zip Multiple report file",e);
        }
        finally {
            // The zip stream is closed before the result is returned so that the archive's
            // trailing records reach zippedData. Closing the ByteArrayOutputStream does not affect
            // its contents.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Renders chart data to a PNG and returns the image as Base64. It builds an HTML page that
     * loads the chart scripts and calls drawChart. The PNG goes to a per-call file named by a
     * random UUID under the user's reports folder and is deleted afterwards.
     */
    public String exportChart(JSONObject chartData) throws Exception
    {
        String base64 = "";
        String[] jsFiles = {"zc_d3.min.js", "zc.min.js", "exportSVGPlot.js"};
        String outputFilePath = SDDataManager.getInstance().getRootDir() + "reports" + File.separator + ServiceDeskUtil.getInstance().getUserId() + File.separator + UUID.randomUUID() + ".png";
        StringBuilder dummyHTMLFile = new StringBuilder();
        for(int i = 0; i < jsFiles.length; i++)
        {
            jsFiles[i] = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT"+ File.separator + "scripts"+ File.separator + jsFiles[i];
        }
        try
        {
            Hashtable hashtable = ReportUtil.getInstance().getReportSettingVariables();
            // Width and height come from the report settings, so the drawn chart matches the
            // screenshot size set below.
            String function = " var data =" + chartData + "; drawChart(data, "+hashtable.get("chartWidth")+","+hashtable.get("chartHeight")+", false, 1)";
            HTMLConstructor hc = new HTMLConstructor();
            hc.addSelector("container");
            hc.addJSExecution(jsFiles, function);
            String content = hc.getStringHTML();
            JSONObject pngOption = new JSONObject();
            pngOption.put("options", new JSONObject());
            pngOption.getJSONObject("options").put("content", content);
            pngOption.put("screenshot",new JSONObject());
            pngOption.put("height", String.valueOf(((Integer)getReportSettingVariables().get("chartHeight")).intValue()));
            pngOption.put("width", String.valueOf(((Integer)getReportSettingVariables().get("chartWidth")).intValue()));
            JSONObject page_settings = new JSONObject();
            page_settings.put("selector_enabled", true);
            page_settings.put("waitfor_selector", ".zcnotes");
            pngOption.put("page_settings", page_settings);
            PDFExport pdfExport = new PDFExport();
            String result = pdfExport.excutePdf(pdfExport.updatePdfprop(outputFilePath, dummyHTMLFile, pngOption,null));
            // A non-empty result from the export is its error message and aborts the method.
            if(result != null && !result.trim().isEmpty())
            {
                throw new Exception(result);    
            }
            File file = new File(outputFilePath);
            try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                fileInputStreamReader.read(bytes);
                base64 = Base64.getEncoder().encodeToString(bytes);
            } finally {
                // dummyHTMLFile is passed to the export call. If it holds a path afterwards, that
                // file is deleted along with the PNG.
                if (!dummyHTMLFile.toString().isEmpty()) {
                    CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
                }
                CommonUtil.getInstance().deleteFile(outputFilePath);
            }
        }
        catch(Exception e)
        {
            // The failure is recorded in the system log and then rethrown to the caller.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Chart Export", e.getMessage(), e.getStackTrace().toString(), 1, 4, ServiceDeskUtil.getInstance().getUserId());
            throw e;
        }
        finally
        {
            if (!dummyHTMLFile.toString().isEmpty()) {
                CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
            }
            CommonUtil.getInstance().deleteFile(outputFilePath);
        }
        return base64;
    }

    public boolean isSingleSeriesChart(Long chartId){
        // chartId is unboxed for the comparisons here and in the checks below, so a null id throws
        // NullPointerException.
        return  (chartId==1 || (chartId >= 14 && chartId <= 17));
    }

    public boolean isBarChartFamily(Long chartId){
        return  (chartId==4 || chartId==6 || chartId==18);
    }
    public boolean isMultiSeriesChart(Long chartId){
        return  (chartId==10 || chartId==19 || chartId == 20 || chartId == 13);
    }

    public boolean isTimeSeriesChart(Long chartId){
        return  (chartId==11);
    }

    public boolean isAreaChart(Long chartId){
        return  (chartId==12);
    }
    /**
     * Resolves a criteria id to its type name in two lookups. The ReportCriteria row gives
     * CRITERIA_TYPEID, which is then looked up in ReportCriteriaType.
     */
    public String getCriteriaType(int criteriaId) throws Exception{
        ReportDataUtil reportDataUtil=ReportDataUtil.getInstance();
        DataObject dObj=reportDataUtil.getReportCriterias();
        // comparator 0: equal
        Row rcri = dObj.getRow("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), criteriaId, 0)); 

        dObj = reportDataUtil.getReportCriteriaTypes();
        rcri = dObj.getRow("ReportCriteriaType", new Criteria(Column.getColumn("ReportCriteriaType", "CRITERIA_TYPEID"), rcri.get("CRITERIA_TYPEID"), 0));
        return (String)rcri.get("CRITERIA_TYPE");
    }
}
