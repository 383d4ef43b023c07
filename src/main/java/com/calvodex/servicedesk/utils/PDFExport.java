package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Turns a page (HTML with its scripts) into a PNG or PDF file through the headless-browser
 * renderer named in conf/pdf_export.properties (renderer.class: a class with a static
 * render(JSONObject options, String outputFile) answering "" on success, else the error).
 */
public class PDFExport {

    /**
     * The export job: the page options (with the PDF options, when given) and the output file. The
     * page travels inline, so no page file is written and pageFile stays empty.
     */
    public JSONObject updatePdfprop(String outputFilePath, StringBuilder pageFile, JSONObject options, Object pdfOptions) {
        JSONObject job = new JSONObject();
        job.put("options", options); // No I18N
        job.put("output", outputFilePath); // No I18N
        if (pdfOptions != null) {
            options.put("pdf_options", pdfOptions); // No I18N
        }
        return job;
    }

    /** Runs the job: "" when the file was written, else the renderer's error. */
    public String excutePdf(JSONObject job) throws Exception {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "pdf_export.properties")) { // No I18N
            conf.load(in);
        }
        String output = job.getString("output"); // No I18N
        File parent = new File(output).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Class<?> renderer = Class.forName(conf.getProperty("renderer.class").trim()); // No I18N
        Object result = renderer.getMethod("render", JSONObject.class, String.class).invoke(null, job.getJSONObject("options"), output); // No I18N
        return result == null ? "" : result.toString();
    }
}
