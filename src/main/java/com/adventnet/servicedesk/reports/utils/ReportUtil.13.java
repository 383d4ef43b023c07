package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;

/**
 * Report helpers: global-config flags, the static reserved table and keyword lists, AES-encrypted
 * zipping of report output, SQL export, file naming and PDF font selection.
 */
public class ReportUtil {

    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
    public static String pdf_FontName = "FontName";
    public static String pdf_FontEncoding = "Encoding";
    public static String pdf_FontEmbedded = "Embedded";
    /**
     * Shared by all instances, and each rebuilt by its own init method.
     */
    protected static ArrayList<String> reservedKeywordsList = new ArrayList<String>();
    protected static ArrayList<String> reservedTableList = new ArrayList<String>();

    /**
     * True only when the cached GlobalConfig row REPORTS / PRINT_OVERFLOW_HEADER has the value
     * "true", ignoring case. A missing row gives false.
     */
    public boolean isPrintOverFlowEnabled() throws Exception {
        Criteria categoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "REPORTS", 0);
        Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PRINT_OVERFLOW_HEADER", 0);
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String print_enabled = null;
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", categoryCriteria.and(parameterCriteria));
        if (obj != null) {
            print_enabled = obj.toString();
            if (print_enabled.equalsIgnoreCase("true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears and refills the shared static list, so repeated calls do not accumulate entries. The
     * MDH-only names depend on the setup at the time of the call. The returned list is the static
     * one itself, so changes by a caller affect every user of it.
     */
    public synchronized ArrayList<String> initReservedTableList() throws Exception {
        synchronized (reservedTableList) {
            if (reservedTableList != null) {
                reservedTableList.clear();
            } else {
                reservedTableList = new ArrayList<String>();
            }
            reservedTableList.add("AaaAccHttpSession");
            reservedTableList.add("AaaPassword");
            reservedTableList.add("RememberMeDetails");
			reservedTableList.add("ADSTFAUserEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPEnrollment");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeEnrollment");
            reservedTableList.add("IDSFwState");
            reservedTableList.add("IDSAuthnFwAuthnToken");
            reservedTableList.add("IDSAuthnFwAuthnTokenVsResources");
            reservedTableList.add("IDSAuthnFwEnrollmentSettings");
            reservedTableList.add("IDSAuthnFwEnrollmentSettingsVsFactorConfig");
            reservedTableList.add("IDSAuthnFwFactor");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeConfig");
            reservedTableList.add("IDSAuthnFwFactorConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPConfig");
            reservedTableList.add("IDSAuthnFwMFAAttemptAudit");
            reservedTableList.add("IDSAuthnFwMFAAttemptAuditVsAuthnFactorAttempt");
            reservedTableList.add("IDSAuthnFwUserEnrollment");
            reservedTableList.add("IDSAuthnFwUserEnrollmentVsFactorConfig");
            reservedTableList.add("IDSFwEndpoint");
            reservedTableList.add("IDSFwEndpointAccessRule");
            reservedTableList.add("IDSFwEndpointAccessRuleAuthnSettings");
            reservedTableList.add("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
            reservedTableList.add("IDSFwEndpointAccessRuleVsResources");
            reservedTableList.add("IDSFwEndpointModule");
            reservedTableList.add("CustomFunctionDetails");
            reservedTableList.add("AdminAuditHistoryJson");
            reservedTableList.add("MobileAuthKey");
            reservedTableList.add("COMMONPASSWORD");
            reservedTableList.add("PasswordInfo");
            reservedTableList.add("PasswordResetLink");
            reservedTableList.add("BackupSchedule");
            reservedTableList.add("DBCredentialsAudit");
            reservedTableList.add("ChatJson");
            reservedTableList.add("PlatformAI_Configuration");
            reservedTableList.add("ThrottleExceedingHistory");
            // These four tables are reserved only on MDH setups.
            if(MDHSettings.getInstance().isMDHSetup()){
            	reservedTableList.add("UserAdditionalFields_multiselect"); //No I18N
            	reservedTableList.add("UserAdditionalFields_history"); //No I18N
            	reservedTableList.add("UserAdditionalFields_historydiff"); //No I18N
            	reservedTableList.add("CustomPickListValues");  // No I18N
            }
            reservedTableList.add("CustomModuleInstance");
            reservedTableList.add("CustomModuleInstanceImages");
            reservedTableList.add("CustomModuleDescription");
            reservedTableList.add("CustomModuleHistory");
            reservedTableList.add("CustomModuleHistoryDiff");
            reservedTableList.add("CM_Tasks");
            reservedTableList.add("CM_Comments");
            reservedTableList.add("CM_Attachments");
            reservedTableList.add("Custom_001");
            reservedTableList.add("Custom_MultiSelect_001");
            reservedTableList.add("OauthToken");
            reservedTableList.add("OauthCredential");
            reservedTableList.add("TaskTable");
            reservedTableList.add("ReminderHistory");
            reservedTableList.add("ReminderHistoryDiff");
            reservedTableList.add("CustomTrustStore");
            reservedTableList.add("TechnicianKeyDefinition");
            reservedTableList.add("NetworkProxyDetails");
            reservedTableList.add("UDM_User_Connector");
            reservedTableList.add("UDM_User_Connector_Logo");
            reservedTableList.add("UDM_User_Connector_Documents");
            reservedTableList.add("UDM_User_Connector_Scope");
            reservedTableList.add("UDM_User_Connector_Auth_Param");
            reservedTableList.add("UDM_User_Connector_Param_Option");
            reservedTableList.add("UDM_User_Connector_OAuth_Configuration");
            reservedTableList.add("UDM_User_Connector_Dynamic_OAuth_Configuration");
            reservedTableList.add("UDM_Connected_Service");
            reservedTableList.add("UDM_Catered_Connected_Service");
            reservedTableList.add("UDM_User_Connected_Service");
            reservedTableList.add("UDM_Connector_Configuration");
            reservedTableList.add("UDM_Connector_Config_Permission");
            reservedTableList.add("UDM_Connection_Details");
            reservedTableList.add("UDM_Connection_Environment");
            reservedTableList.add("UDM_Connection_Authorization");
            reservedTableList.add("UDM_Connection_Environment_Authorization");
            reservedTableList.add("UDM_Proxied_Connection_Authorization");
            reservedTableList.add("UDM_Creator_Connection_Authorization");
            reservedTableList.add("UDM_Environment");
            reservedTableList.add("MobileNotifications");
        }
        return reservedTableList;
    }

    /**
     * Appends to the static keyword list without clearing it first. For a DB type other than
     * mssql, mysql or postgres it throws after the common keywords have already been added.
     */
    private void initReservedKeywordsList() throws Exception {
        String dbType = getActiveDBServer();
        reservedKeywordsList.add("update");
        reservedKeywordsList.add("insert");
        reservedKeywordsList.add("delete");
        reservedKeywordsList.add("alter");
        reservedKeywordsList.add("drop");
        reservedKeywordsList.add("truncate");
        reservedKeywordsList.add("into");
        reservedKeywordsList.add("create");
        if ("mssql".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("xp_cmdshell");
            reservedKeywordsList.add("sp_rename");
        } else if ("mysql".equals(dbType)) {
            reservedKeywordsList.add("load_file");
            reservedKeywordsList.add("infile");
        } else if ("postgres".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("copy");
        } else {
            logger.log(Level.SEVERE, "Report :: Unsupported DB Type: {0}", dbType);
            throw new Exception("Unsupported DB Type: " + dbType);
        }
    }

    /**
     * Looked up by reflection. Returns null when the class or method is unavailable or the call
     * fails. The result is a String, not a boolean.
     */
    public String isFileProtectionRequired() {
        String isFileProtectionRequired = null;
        try {
            Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
            Method getInstance = PIIUtil.getMethod("getInstance");
            Object userObj = getInstance.invoke(PIIUtil);
            Method method = userObj.getClass().getMethod("isFileProtectionRequired");
            isFileProtectionRequired = (String) method.invoke(userObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while obtaining file protection required status", e);
        }
        return isFileProtectionRequired;
    }

    /**
     * A non-null userId gets that user's file-protection password. A null userId gets the common
     * one. Any failure is logged at INFO and returns null.
     */
    public String getPasswordForUserId(Long userId) {
        String password = null;
        try {
            if (userId != null) {
                // File protection password of the given user
                Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
                Method getInstance = UserAdminUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(UserAdminUtil);
                Method method = userObj.getClass().getMethod("getFileProtectPassword", Long.class, Boolean.class);
                password = (String) method.invoke(userObj, userId, true);
            } else {
                // Common file protection password
                Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
                Method getInstance = PIIUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(PIIUtil);
                Method method = userObj.getClass().getMethod("getCommonFileProtectPassword");
                password = (String) method.invoke(userObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while obtaining password for userId: {0} {1}", new Object[]{userId, e});
        }
        return password;
    }

    /**
     * Adds inputFile to the zip at destination with AES encryption and normal deflate compression.
     * Any failure, including a null password, surfaces as a plain Exception carrying only the
     * input path.
     */
    public File zipTheFile(String inputFile, String destination, String password) throws Exception {
        try {
            ZipFile zipFile = new ZipFile(destination, password.toCharArray());
            File sourceFile = new File(inputFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES); // set the encryption method to AES
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipFile.addFile(sourceFile, parameters);
            return zipFile.getFile();
        } catch (Exception e) {
            throw new Exception("Exception while zipping the input file " + inputFile);
        }
    }

    /**
     * Wraps the in-memory report in a password-protected zip holding one entry, named by the
     * current millis and the lower-cased fileType. Any failure, including a null password, is
     * logged and not thrown, so the caller may receive an empty or partial stream.
     */
    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream byteArrayOutputStream, String password, String fileType) {
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = null;
        try {
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES); // set the encryption method to AES
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setFileNameInZip(System.currentTimeMillis() + "." + fileType.toLowerCase());
            long length = byteArrayOutputStream.size();
            int offset = 0;
            // Write in chunks of at most 1 MB
            int chunkSize = length > 1048576 ? 1048576 : byteArrayOutputStream.size();
            ZipEntry entry = new ZipEntry(System.currentTimeMillis() + "." + fileType.toLowerCase());
            zipOS.putNextEntry(parameters);
            while (offset < length) {
                zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                offset = offset + chunkSize;
                // The chunk size stays full while more than one chunk remains, then shrinks to
                // exactly the remaining bytes, so the last write never runs past the end.
                chunkSize = (length - offset) > chunkSize ? chunkSize : byteArrayOutputStream.size() - offset;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while trying to zip report file", e);
        } finally {
            // Closing the zip stream writes the archive's trailing structures, so the returned
            // bytes are complete only after this. Closing a ByteArrayOutputStream has no effect,
            // so zippedData stays readable.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Exports all pages of the given SQL in the requested format. Nulls are rendered as empty
     * strings. The report is built with the current user's designer.
     */
    public ByteArrayOutputStream export(String sqlQuery, String exportFormat, String reportTitle, DefaultReportCustomizer rendererClass) throws Exception {
        Properties prop = new Properties();
        prop.setProperty("EXPORT_ALL_PAGES", "true");
        prop.setProperty("report_type", exportFormat);
        prop.setProperty("SQL_QUERY", sqlQuery);
        prop.setProperty("replace_null_as", "");
        prop.put("is_from_flexi_export", Boolean.TRUE);
        prop.setProperty("module", "export");
        CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
        return crd.generateSQLReport(null, reportTitle, true, prop, rendererClass, false);
    }

    /**
     * The name is the current epoch millis plus an extension, for example "<millis>.xlsx" for
     * "XLSX". Matching is case-sensitive, and any other value gets no extension.
     */
    public String getReportFileName(String fileType) {
        StringBuilder fileName = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        if ("PDF".equals(fileType)) {
            fileName.append(".pdf");
        } else if ("XLS".equals(fileType)) {
            fileName.append(".xls");
        } else if ("XLSX".equals(fileType)) {
            fileName.append(".xlsx");
        } else if ("CSV".equals(fileType)) {
            fileName.append(".csv");
        } else if ("HTML".equals(fileType)) {
            fileName.append(".html");
        } else if ("XML".equals(fileType)) {
            fileName.append(".xml");
        } else if ("DOC".equals(fileType)) {
            fileName.append(".doc");
        } else if ("DOCX".equals(fileType)) {
            fileName.append(".docx");
        }
        return String.valueOf(fileName);
    }
    
    public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
        return DesignerObject.getDesignerObject(userId);
    }
    
    /**
     * Returns the ID column of every row the report-items query yields for this user, as Longs.
     * Statement, connection and result set are closed in the finally block, even when the query
     * throws.
     */
    public ArrayList getAllowedReportForUser(Long userId) throws Exception {
        SelectQueryImpl sql = getReportItemsQuery(null, null, userId);
        Connection conn = null;
        Statement stmt = null;
        ArrayList reportList = new ArrayList();
        ResultSet dst = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get report list for user");
            stmt = conn.createStatement();
            // The helpdesk criteria must be applied before the SQL string is generated, or the
            // query would not include them.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            dst = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            while (dst.next()) {
                reportList.add(new Long(dst.getLong("ID")));
            }
            return reportList;
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtilities.closeQuietly(dst);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }

	/**
	 * Selects the distinct values of one column, sorted ascending. Table and column names are used
	 * as identifiers.
	 */
	public SelectQueryImpl constructSQL(String table_name, String column_name, String subModId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table_name));
		sql.addSelectColumn(Column.getColumn(table_name, column_name, column_name).distinct());
		sql.addSortColumn(new SortColumn(table_name, column_name, true));
		return sql;
	}
	
	/**
	 * Returns false when the config lookup throws.
	 */
	public boolean isReportAverageAsDoubleDisabled() {
		boolean isReportAverageAsDoubleDisabled = false;
		try {
			isReportAverageAsDoubleDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REPORTS", "DISABLE_REPORT_AVG_DOUBLE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isReportAverageAsDoubleDisabled;
	}

    /**
     * Font choice order: a custom font file from the report settings if it exists. Failing that, a
     * locale-specific Windows font if its file exists. Otherwise Helvetica with Cp1252, not
     * embedded. The entries are keyed by the pdf_Font* names above.
     */
    public HashMap applyOtherLanguageStyle(String locale) throws Exception {
        HashMap fontStyle = new HashMap();
        // Stays true when the locale has no specific font or its font file is missing, which
        // triggers the Helvetica fallback.
        boolean defaultFont = Boolean.TRUE;
        String custom_font_path = getReportSettingVariables().get("fontpath").toString();
        File f = new File(custom_font_path);
        if (f.exists()) {
            logger.log(Level.FINE, "Report :: Applying Custom Font");
            fontStyle.put(pdf_FontName, custom_font_path);
            // Identity-H addresses glyphs by id, so characters outside a single-byte code page can
            // be rendered.
            fontStyle.put(pdf_FontEncoding, "Identity-H");
            fontStyle.put(pdf_FontEmbedded, true);
            defaultFont = Boolean.FALSE;
        } else {
            if ("ru".equals(locale)) { //No I18N
                logger.log(Level.FINE, "Report :: RussianFont ");
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                if (file.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                    // Cp1251 is the Cyrillic single-byte code page.
                    fontStyle.put(pdf_FontEncoding, "Cp1251"); //No I18N
                    fontStyle.put(pdf_FontEmbedded, true);
                    defaultFont = Boolean.FALSE;
                }
            } else if ("ar".equals(locale) || "cs".equals(locale) || "hr".equals(locale) || "vi".equals(locale) || "iw".equals(locale)) { //No I18N
                logger.log(Level.FINE, "Report :: ArabicFont / czechFont / Croatian / Hebrew"); //No I18N
                File file = new File("C:\\Windows\\fonts\\arial.ttf"); //No I18N
                if (file.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\arial.ttf"); //No I18N
                    fontStyle.put(pdf_FontEncoding, "Identity-H"); //No I18N
                    fontStyle.put(pdf_FontEmbedded, true);
                    defaultFont = Boolean.FALSE;
                }
            }
            else if("th".equals(locale)){
            	logger.log(Level.FINE,"Report :: Thai Font :: {0}",locale);
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                if (file.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                    fontStyle.put(pdf_FontEncoding, "Identity-H" ); //No I18N
                    fontStyle.put(pdf_FontEmbedded, true );
                    defaultFont = Boolean.FALSE;
                    }
            }
            if (defaultFont) {
                logger.log(Level.FINE, "Report :: Normal Font :: {0}", locale);
                fontStyle.put(pdf_FontName, "Helvetica"); //No I18N
                fontStyle.put(pdf_FontEncoding, "Cp1252"); //No I18N
                fontStyle.put(pdf_FontEmbedded, false);
            }
        }
        return fontStyle;
    }
    
    /**
     * The CSV is generated under the report owner's id, not the current user's.
     */
    public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception {
        RowMap<String, Object> report = (RowMap<String, Object>) ReportDataUtil.getInstance().getReports().get(reportId);
        Long userId = report.getLong("OWNERID");
        String reportFormat = "CSV";
        return generateReport(reportId, userId, reportFormat, null, null);
    }
}
