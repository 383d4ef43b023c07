/*
 * Builds a JasperReports JasperDesign for a tabular or grouped report in code, and optionally a
 * second design for spreadsheet export that receives a clone of each element while customizedExcel
 * is true. Columns come either from JDBC ResultSetMetaData or from ColumnData entries looked up in
 * col_details by id, and each add method turns them into fields, a title band, column headers,
 * detail cells, group headers and footers, a summary band and the aggregate variables those bands
 * reference. addFields must run first, because it computes the page and column widths, sets up the
 * page, creates the four styles and declares the parameters that later bands use. Layout rests on
 * one rule: a column's width comes from its type and the *field_size settings, and each x position
 * is the running sum of earlier widths, which keeps headers, cells and footer values aligned.
 * getDesign or getExcelJasperDesignDesign is called last and adds a no-data band cloned from the
 * title.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalImageAlignEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OnErrorTypeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class SetupReportPage {

    /**
     * Every add method builds its elements here first; the spreadsheet design below only ever gets
     * clones, so changes made to an element after it was cloned never reach that copy.
     */
    private JasperDesign jd = null;
    /**
     * Gets a clone of each field, style, parameter, variable and band only when customizedExcel is
     * true at the moment of the add call. When the flag is off it stays nearly empty and
     * getExcelJasperDesignDesign hands back jd instead. addParameter is the one place that writes
     * REMOVE_PAGE_FOOTER here whatever the flag says.
     */
    private JasperDesign excelJasperDesign = null;
    /**
     * Each add method reads this at call time, so setCustomizedExcel must come before addFields if
     * the two designs are to match; calls already made are not replayed.
     */
    private boolean customizedExcel = false;
    /**
     * These four styles are created by addStyle, which runs inside addFields. Any band built
     * before addFields would point at null styles.
     */
    private JRDesignStyle normalStyle = null;
    private JRDesignStyle boldStyle = null;
    private JRDesignStyle italicStyle = null;
    private JRDesignStyle titleBoldStyle = null;
    /**
     * The group built most recently. setGroupVariables uses it as the reset group, so a group's
     * variables must be declared right after the group is built and before another group replaces
     * this field.
     */
    private JRDesignGroup group = null;
    /**
     * Maps a column id to its ColumnData; the ArrayList overloads hold these ids. Several methods
     * escape DISPLAY_NAME and store the result back into these shared objects, so later readers
     * see the escaped form.
     */
    private HashMap col_details = null;
    /**
     * Holds 1-based JDBC column numbers whose values are laid out and formatted as dates even when
     * their class is numeric. They are matched with new Integer(i), so the entries must be
     * Integers.
     */
    private Vector dateColIndex = null;
    /**
     * Maps the same Integer indexes to a date pattern that replaces dformat for that one column.
     */
    private Hashtable dateColformats = null;
    private String createdOni18n = "Created on";
    private String totalRecordi18n = "Total records";
    /**
     * Set by setMaxWidth. max_width is the page width, at least 615. column_width is the printable
     * width, 591 when the page is clamped. details_column_width is the exact span of the printed
     * columns and sizes the group header bars.
     */
    private int max_width = 0;
    private int column_width = 0;
    private int details_column_width = 0;
    /**
     * Default widths per column type. Every layout method maps a type to one of these in the same
     * way. setFieldSize must run before addFields for new sizes to reach the page width as well as
     * the cells.
     */
    private int stextfield_size = 130;
    private int textfield_size = 190;
    private int datefield_size = 100;
    private int timefield_size = 100;
    private int numberfield_size = 60;
    private String defaultNullValue = "NA";
    private String logo = "CompanyLogo.gif";
    private String counti18n = "Count";
    private String sumi18n = "Sum";
    private String avgi18n = "Avg";
    private String mini18n = "Min";
    private String maxi18n = "Max";
    private String reportSummaryi18n = "Report Summary";
    private String serverUrl = null;
    /**
     * Key into col_details for the column the date-range filter uses. When it resolves,
     * addOrganization prints a from-to line in the title.
     */
    private Object dateColumn = null;
    /**
     * Pattern for detail cells and the title's creation time. groupDateFormat holds only the date,
     * so rows that share a formatted day fall into one group.
     */
    private String dformat = "MM-dd-yyyy HH:mm";
    private String groupDateFormat = "MM-dd-yyyy";
    /**
     * addNoDataBand overwrites this from ReportUtil before use, so the text given to
     * addNoDataMessage is not the one printed.
     */
    private String noDataMessage = null;
    private static final String CLASS_NAME = SetupReportPage.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    private boolean isGroupEnebled = false;
    /**
     * When false, a blank 40-unit column sits at x=0 in headers and details and is counted into
     * the page width, and footer values start at x=41. The default true leaves it out.
     */
    private boolean summaryDisabled = true;
    /**
     * True suppresses hyperlinks in both addDetails overloads; displayHyperLink sets it.
     */
    private boolean disableLink = false;
    /**
     * logox is the logo's x position. logo_width grows in setMaxWidth with the first columns'
     * widths until it reaches 120, and is the space left for the logo before the organisation name
     * starts.
     */
    private int logox = 0;
    private int logo_width = 0;
    /**
     * Column ids that mergeWithHrefColumns appends to the caller's column list, so they become
     * fields even when the caller did not select them.
     */
    private ArrayList hrefids = null;
    /**
     * Line width of each cell's right edge. Header and detail cells built from ids draw it in
     * white, so it reads as a gap between columns.
     */
    float right_border = 3f;
    /**
     * Supplies per-column widths, paddings, colours and cell-expression builders for the
     * ResultSetMetaData overloads. A DefaultReportCustomizer stands in when null is passed.
     */
    private DefaultReportCustomizer customizeObj = null;

    /**
     * Leaves col_details null, so this constructor pairs with the ResultSetMetaData overloads; the
     * ArrayList overloads look every column up in col_details.
     */
    public SetupReportPage(DefaultReportCustomizer customizeObj) {
        jd = new JasperDesign();
        excelJasperDesign = new JasperDesign();
        if (customizeObj == null) {
            this.customizeObj = new DefaultReportCustomizer();
        } else {
            this.customizeObj = customizeObj;
        }
    }

    /**
     * For the column-id path. The customizeObj field is still null when this runs, so a default
     * customizer is created every time.
     */
    public SetupReportPage(HashMap col_details) {
        jd = new JasperDesign();
        excelJasperDesign = new JasperDesign();
        this.col_details = col_details;
        if (customizeObj == null) {
            this.customizeObj = new DefaultReportCustomizer();
        }
    }

    /**
     * A null or blank pattern is ignored and the previous one is kept.
     */
    public void setGroupDateFormat(String groupDateFormat) {
        if ((groupDateFormat != null) && !groupDateFormat.trim().equals("")) {
            this.groupDateFormat = groupDateFormat;
        }
    }

    /**
     * Passing true drops the blank leading column; passing false adds it and widens each row by
     * 40.
     */
    public void removeEmptyColumn(boolean summaryDisabled) {
        this.summaryDisabled = summaryDisabled;
    }

    public void displayHyperLink(boolean disableLink) {
        this.disableLink = disableLink;
    }

    public void setHREFColumns(ArrayList hrefids) {
        this.hrefids = hrefids;
    }

    public void setServerURL(String url) {
        this.serverUrl = url;
    }

    /**
     * Null keeps the English default; the other i18n setters below follow the same rule.
     */
    public void setCreatedOni18nMessage(String msg) {
        if (msg != null) {
            this.createdOni18n = msg;
        }
    }

    public void setCounti18nMessage(String msg) {
        if (msg != null) {
            this.counti18n = msg;
        }
    }

    public void setSumi18nMessage(String msg) {
        if (msg != null) {
            this.sumi18n = msg;
        }
    }

    public void setAvgi18nMessage(String msg) {
        if (msg != null) {
            this.avgi18n = msg;
        }
    }

    public void setMini18nMessage(String msg) {
        if (msg != null) {
            this.mini18n = msg;
        }
    }

    public void setMaxi18nMessage(String msg) {
        if (msg != null) {
            this.maxi18n = msg;
        }
    }

    public void setReportSummaryi18nMessage(String msg) {
        if (msg != null) {
            this.reportSummaryi18n = msg;
        }
    }

    public void setTotalRecordsi18nMessage(String msg) {
        if (msg != null) {
            this.totalRecordi18n = msg;
        }
    }

    public void addNoDataMessage(String noDataMessage) {
        this.noDataMessage = noDataMessage;
    }

    /**
     * Builds the no-data section from a clone of the title band, so the section exists only once
     * addOrganization has set a title; with no title, nothing is added. The message sits at y=145
     * inside the title area, centred over column_width - 2.
     */
    private void addNoDataBand() {
        if (jd.getTitle() != null) {
            // The clone keeps the logo, name and dates on the empty page without touching the
            // title band itself.
            JRDesignBand band = (JRDesignBand) jd.getTitle().clone();
            JRDesignTextField textField = null;
            JRDesignExpression expression = null;
            textField = new JRDesignTextField();
            textField.setX(1);
            textField.setY(145);
            textField.setWidth(column_width - 2);
            textField.setHeight(20);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
            textField.setStyle(boldStyle);
            textField.setForecolor(new Color(102, 102, 102));
            textField.setFontSize(14f);

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            noDataMessage = ReportUtil.getInstance().getNoDataMessage();
            // The message becomes a quoted string literal in the report's expression text.
            expression.setText("\"" + noDataMessage + "\"");
            textField.setExpression(expression);
            band.addElement(textField);
            JRDesignExpression exp = new JRDesignExpression();
            exp.setValueClass(java.lang.Boolean.class);
            // REPORT_COUNT is 0 only when no record was read, which is also the case in which
            // JasperReports prints the no-data section; the band stays hidden otherwise.
            exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");
            band.setPrintWhenExpression(exp);

            // setNoData replaces any earlier band, so calling getDesign more than once does not
            // stack several messages.
            jd.setNoData(band);
            if (customizedExcel) {
                excelJasperDesign.setNoData((JRBand) band.clone());
            }
        }
    }

    /**
     * Call after every band is added, because the no-data band copies the title as it is now.
     * NO_DATA_SECTION makes JasperReports print that band instead of an empty document when the
     * query returns no rows.
     */
    public JasperDesign getDesign() throws Exception {
        addNoDataBand();
        jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
        return jd;
    }

    /**
     * Also runs addNoDataBand, which sets the no-data band on jd too. The no-data setting is
     * applied to the spreadsheet design only when customizedExcel is on; otherwise jd is returned.
     */
    public JasperDesign getExcelJasperDesignDesign() throws Exception {
        addNoDataBand();
        if (customizedExcel) {
            excelJasperDesign.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
        }
        return customizedExcel == true ? excelJasperDesign : jd;
    }

    /**
     * Escaped once here, because this text is spliced into many expressions as a quoted literal.
     */
    public void replaceNullValueAs(String defaultNullValue) {
        this.defaultNullValue = ReportUtil.getInstance().escapeSpecialCharacters(defaultNullValue);
    }

    public void setDateFormat(String dformat) {
        if ((dformat != null) && !dformat.trim().equals("")) {
            this.dformat = dformat;
        }
    }

    /**
     * Must run before addFields: setMaxWidth reads these to size the page, and every header,
     * detail and footer method reads them again.
     */
    public void setFieldSize(int stextfield_size, int textfield_size, int datefield_size, int timefield_size, int numberfield_size) {
        this.stextfield_size = stextfield_size;
        this.textfield_size = textfield_size;
        this.datefield_size = datefield_size;
        this.timefield_size = timefield_size;
        this.numberfield_size = numberfield_size;
    }

    /**
     * The indexes are 1-based JDBC column numbers, compared with new Integer(i).
     */
    public void setDateColumnIndexes(Vector dateColIndex) {
        this.dateColIndex = dateColIndex;
    }

    public void setDateColumnFormat(Hashtable dateColformats) {
        this.dateColformats = dateColformats;
    }

    /**
     * Declares one report field per distinct JDBC column name, then runs the set-up the other
     * methods depend on: widths, page size, styles and parameters, in that order. Clob, BLOB,
     * Object, Timestamp, sql.Date and byte-array columns are declared as String. groupColumn still
     * gets a field, since the group expression reads it, but it is left out of the row width.
     * Because addStyle adds named styles, this can run only once per instance.
     */
    public void addFields(ResultSetMetaData rsm, ColumnData groupColumn, String locale) throws Exception {
        // The customizer keeps the metadata for its own width and formatting choices.
        customizeObj.setResultSetMetaData(rsm);
        int count = rsm.getColumnCount();
        Vector v = new Vector(count);
        JRDesignField field = null;

        for (int i = 1; i <= count; i++) {
            // v records names already declared, and a repeated name keeps only its first column.
            // For example, two tables that both return ID give one field named ID, which matters
            // because JasperDesign rejects two fields with the same name.
            if (!v.contains(rsm.getColumnName(i))) {
                field = new JRDesignField();
                if ("java.sql.Clob".equals(rsm.getColumnClassName(i)) || "BLOB".equals(rsm.getColumnTypeName(i))
                        || "java.lang.Object".equals(rsm.getColumnClassName(i))) {
                    field.setValueClassName("java.lang.String");
                } else if ("java.sql.Timestamp".equals(rsm.getColumnClassName(i)) || "java.sql.Date".equals(rsm.getColumnClassName(i))) {
                    field.setValueClassName("java.lang.String");
                } else if ("[B".equals(rsm.getColumnClassName(i))) {
                    field.setValueClassName("java.lang.String");
                } else {
                    field.setValueClassName(rsm.getColumnClassName(i));
                }
                field.setName(rsm.getColumnName(i));
                jd.addField(field);
                if (customizedExcel) {
                    excelJasperDesign.addField((JRField) field.clone());
                }
                v.add(rsm.getColumnName(i));
            }
        }

        // Order matters here. pageSetup reads the widths computed first, and the styles must exist
        // before any band is built because bands hold references to the style objects.
        setMaxWidth(rsm, groupColumn);
        pageSetup();
        addStyle(locale);
        addParameter();
    }

    /**
     * Appends each href id that is not yet present to cd itself and returns the same list, so the
     * caller's list grows. A repeated id in hrefids is added once, because contains is checked
     * after each append. cd must be non-null whenever hrefids is set.
     */
    private ArrayList mergeWithHrefColumns(ArrayList cd) {
        if (hrefids != null) {
            int size = hrefids.size();
            for (int i = 0; i < size; i++) {
                if (!cd.contains(hrefids.get(i))) {
                    cd.add(hrefids.get(i));
                }
            }
        }
        return cd;
    }

    /**
     * Declares one field per column id, named by the column's DISPLAY_NAME. java.util.Date, Memory
     * and Time columns are declared as Long, and Text, Clob, Object and Timestamp as String. Ids
     * with no entry in col_details are skipped. A null or empty list declares nothing and also
     * skips the width, page, style and parameter set-up.
     */
    public void addFields(ArrayList cd, Object groupColumnId, String locale) throws Exception {
        // The caller's list is extended here with the href columns, and setMaxWidth later removes
        // the group column from it; both changes show in the caller's list.
        cd = mergeWithHrefColumns(cd);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (cd != null && cd.size() > 0) {
            JRDesignField field = null;
            JRDesignField excelField = null;
            ColumnData c = null;
            String type = null;
            for (int i = 0; i < cd.size(); i++) {
                field = new JRDesignField();
                c = (ColumnData) col_details.get(cd.get(i));
                if (c != null) {
                    type = c.DATA_TYPE;
                    if (("java.util.Date".equals(type)) || ("javax.lang.Memory".equals(type))) {
                        field.setValueClassName("java.lang.Long");
                    } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                        field.setValueClassName("java.lang.String");
                    } else if ("java.sql.Time".equals(type)) {
                        field.setValueClassName("java.lang.Long");
                    } else if ("java.sql.Timestamp".equals(type)) {
                        field.setValueClassName("java.lang.String");
                    } else {
                        field.setValueClassName(type);
                    }

                    // The module is read from the user's report properties for each column. Only
                    // ESTIMATEDEFFORT in the tasks module gets the extra String field, which
                    // addDetails prints instead of the Time value.
                    String moduleName = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
                    if (c.COLUMN_NAME.equals("ESTIMATEDEFFORT") && moduleName.equals("sdp.reports.tasks")) {
                        JRDesignField estimatedEffortStr = new JRDesignField();
                        estimatedEffortStr.setValueClassName("java.lang.String");
                        estimatedEffortStr.setName("Estimated Effort Str");
                        jd.addField(estimatedEffortStr);

                        if (customizedExcel) {
                            excelJasperDesign.addField((JRField) estimatedEffortStr.clone());
                        }
                    }

                    field.setName(c.DISPLAY_NAME);
                    // A JRException, such as one from a repeated DISPLAY_NAME, is printed and the
                    // column is skipped, so two ids that share a display name give one field.
                    try {
                        jd.addField(field);
                        if (customizedExcel) {
                            // In the spreadsheet design a java.util.Date column is declared as
                            // Date, with its description set to the Long class name, so cells can
                            // hold real dates. addDetails builds the matching Date expression for
                            // it.
                            if (Date.class.getName().equals(type)) {
                                excelField = (JRDesignField) field.clone();
                                excelField.setValueClassName(Date.class.getName());
                                excelField.setValueClass(Date.class);
                                excelField.setDescription(Long.class.getName());
                                excelJasperDesign.addField(excelField);
                            } else {
                                excelJasperDesign.addField((JRField) field.clone());
                            }
                        }

                    } catch (Exception j) {
                        j.printStackTrace();
                    }
                }
            }

            setMaxWidth(cd, groupColumnId);
            pageSetup();
            addStyle(locale);
            addParameter();
        }
    }

    /**
     * Sets max_width, column_width, details_column_width and logo_width from the columns that will
     * print. Each column first adds the previous width to startX, so after the loop startX + width
     * is the full row width. Example with the summary column on and columns String (130), String
     * (130), number (60): startX goes 40, 170, 300 and the last width is 60, so the row is 360
     * wide, max_width is 385, raised to 615, and column_width is 591. Without the summary column
     * the same row is 320.
     */
    private void setMaxWidth(ArrayList cd, Object groupColumnId) throws Exception {
        int startX = 0, startY = 20;
        int width = 0, height = 15;
        int orginal_width = 0;
        // logox is reset here but logo_width is not, so logo_width carries over from earlier calls
        // on the same object.
        logox = 0;

        // The 40 seeds width, so the first real column starts at x=40, after the blank column.
        if (!summaryDisabled) {
            width = 40;
        } else {
            width = 0;
        }
        String type = null;
        ColumnData c = null;
        //Removing the column which was already used for Group By
        
        if(groupColumnId instanceof ArrayList) {
        	 int groupColumnIds = ((ArrayList)groupColumnId).size();
        	 for(int i = 0; i < groupColumnIds; i++) {
        		 cd.remove(((ArrayList)groupColumnId).get(i));
        	 }
        	
        } else {
        	   // remove(Object) drops only the first equal entry. The id must compare equal to the
        	   // list's entries, so a Long id does not remove a String entry.
        	   cd.remove(groupColumnId);
        }
        
        int noof_columns = cd.size();

        for (int i = 0; i < noof_columns; i++) {
            c = (ColumnData) col_details.get(cd.get(i));
            if (c != null) {
                type = c.DATA_TYPE;
                startX += width;
                if ("java.lang.String".equals(type)) {
                    width = stextfield_size;
                } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                    width = textfield_size;
                } else if ("java.util.Date".equals(type)) {
                    width = datefield_size;
                } else if ("java.sql.Time".equals(type)) {
                    width = timefield_size;
                } else if ("java.sql.Timestamp".equals(type)) {
                    width = stextfield_size;
                } else {
                    width = numberfield_size;
                }
                // logo_width stops growing once it reaches 120. For example, widths 60 and 60 give
                // exactly 120, while a first String column alone gives 130.
                if (logo_width < 120) {
                    logo_width += width;
                }
            }
        }

        // A row narrower than 120 still reserves 120 for the logo.
        if (logo_width < 120) {
            logo_width = 120;
        }

        // The 25 covers the two 12-unit page margins set in pageSetup plus one unit to spare; 615
        // - 24 gives the 591 used when the page is clamped.
        max_width = startX + width + 25;

        orginal_width = startX + width;

        // Narrow reports get the fixed 615 page. column_width is then wider than the row, so title
        // and summary elements span the page, while details_column_width keeps the real row width
        // for the group bars.
        if (max_width < 615) {
            max_width = 615;
            column_width = 591;
        } else {
            column_width = startX + width;
        }

        details_column_width = startX + width;


        for (int i = 0; i < noof_columns; i++) {
            c = (ColumnData) col_details.get(cd.get(i));
            if (c != null) {
                type = c.DATA_TYPE;
                if ("java.lang.String".equals(type)) {
                    width = stextfield_size;
                } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                    width = textfield_size;
                } else if ("java.util.Date".equals(type)) {
                    width = datefield_size;
                } else if ("java.sql.Time".equals(type)) {
                    width = timefield_size;
                } else if ("java.sql.Timestamp".equals(type)) {
                    width = stextfield_size;
                } else {
                    width = numberfield_size;
                }
            }
        }
    }

    /**
     * Same width rule as the column-id overload, but each width comes from customizeObj.getWidth
     * keyed by column name, BigDecimal and byte arrays have their own branches, and the group
     * column is skipped by its 1-based COLUMN_INDEX. A column of any other class gets the date
     * width if its index is in dateColIndex, and the number width if not. addPageHeader and
     * addDetails must reach the same widths for the same metadata, or headers and cells drift
     * apart.
     */
    private void setMaxWidth(ResultSetMetaData rsm, ColumnData groupColumn) throws Exception {
        int startX = 0, startY = 20;
        int width = 0, height = 15;
        int graphx = 0, orginal_width = 0;

        if (!summaryDisabled) {
            width = 40;
        } else {
            width = 0;
        }
        String type = null;
        int count = rsm.getColumnCount();

        for (int i = 1; i <= count; i++) {
            // groupColumn's value prints in the group header bar instead, so its column takes no
            // width in the row.
            if (groupColumn == null || i != groupColumn.COLUMN_INDEX) {
                type = rsm.getColumnClassName(i);
                startX += width;
                if ("java.lang.String".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                } else if ("java.math.BigDecimal".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
                } else if ("BLOB".equals(rsm.getColumnTypeName(i)) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
                } else if ("java.util.Date".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
                } else if ("java.sql.Time".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
                } else if ("java.sql.Timestamp".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                } else if ("[B".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                } else {
                    if ((dateColIndex != null) && dateColIndex.contains(new Integer(i))) {
                        width = datefield_size;
                    } else {
                        width = numberfield_size;
                    }
                }
                if (logo_width < 120) {
                    logo_width += width;
                }
            }
        }

        if (logo_width < 120) {
            logo_width = 120;
        }

        max_width = startX + width + 25;

        orginal_width = startX + width;

        if (max_width < 615) {
            max_width = 615;
            column_width = 591;
        } else {
            column_width = startX + width;
        }

        details_column_width = startX + width;


        for (int i = 1; i <= count; i++) {
            type = rsm.getColumnClassName(i);
            if ("java.lang.String".equals(type)) {
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
            } else if ("java.math.BigDecimal".equals(type)) {
                width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
            } else if ("BLOB".equals(rsm.getColumnTypeName(i)) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
            } else if ("java.util.Date".equals(type)) {
                width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
            } else if ("java.sql.Time".equals(type)) {
                width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
            } else if ("java.sql.Timestamp".equals(type)) {
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
            } else if ("[B".equals(type)) {
                width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
            } else {
                if ((dateColIndex != null) && dateColIndex.contains(new Integer(i))) {
                    width = datefield_size;
                } else {
                    width = numberfield_size;
                }
            }

            graphx += width;
        }
    }

    /**
     * Page height is the configured chart height plus 442, so a title band carrying the chart
     * (chartHeight + 170) leaves 268 units after the 2-unit top and bottom margins. For example, a
     * 300-unit chart gives a 742-unit page. Width and column width come from setMaxWidth, so this
     * must run after it.
     */
    private void pageSetup() throws Exception {
        jd.setName("CalvoDex Report Framework");
        jd.setPageHeight(((Integer) ReportUtil.getInstance().getReportSettingVariables().get("chartHeight")).intValue() + 442);
        jd.setColumnSpacing(0);
        jd.setLeftMargin(12);
        jd.setRightMargin(12);

        jd.setOrientation(OrientationEnum.PORTRAIT);
        jd.setTopMargin(2);
        jd.setBottomMargin(2);
        jd.setPageWidth(max_width);
        jd.setColumnWidth(column_width);

        if (customizedExcel) {
            excelJasperDesign.setName("CalvoDex Report Framework");
            excelJasperDesign.setPageHeight(((Integer) ReportUtil.getInstance().getReportSettingVariables().get("chartHeight")).intValue() + 442);
            excelJasperDesign.setColumnSpacing(0);
            excelJasperDesign.setLeftMargin(12);
            excelJasperDesign.setRightMargin(12);
            excelJasperDesign.setTopMargin(2);
            excelJasperDesign.setBottomMargin(2);
            excelJasperDesign.setPageWidth(max_width);
            excelJasperDesign.setColumnWidth(column_width);
        }
    }

    /**
     * Creates the four styles anew on each call and adds them to jd. JasperDesign rejects a second
     * style with an existing name, so this, and therefore addFields, can run only once per
     * instance. The locale text picks the PDF font and encoding: fixed CJK fonts for ja, zh and
     * ko, Helvetica-Oblique with Cp1250 or Cp1254 for pl and tr, and the map from ReportUtil for
     * anything else.
     */
    private void addStyle(String locale) throws Exception {
        normalStyle = new JRDesignStyle();
        boldStyle = new JRDesignStyle();
        italicStyle = new JRDesignStyle();
        titleBoldStyle = new JRDesignStyle();

        // Only the bare language code is matched, so a value such as "ja_JP" goes to the last
        // branch.
        if ("ja".equals(locale)) {
            normalStyle.setPdfFontName("HeiseiKakuGo-W5");
            normalStyle.setPdfEncoding("UniJIS-UCS2-H");
            normalStyle.setPdfEmbedded(true);
            boldStyle.setPdfFontName("HeiseiKakuGo-W5");
            boldStyle.setPdfEncoding("UniJIS-UCS2-H");
            boldStyle.setPdfEmbedded(true);
            italicStyle.setPdfFontName("HeiseiKakuGo-W5");
            italicStyle.setPdfEncoding("UniJIS-UCS2-H");
            italicStyle.setPdfEmbedded(true);
            titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
            titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
            titleBoldStyle.setPdfEmbedded(true);
        } else if ("zh".equals(locale)) {
            normalStyle.setPdfFontName("STSong-Light");
            normalStyle.setPdfEncoding("UniGB-UCS2-H");
            normalStyle.setPdfEmbedded(true);
            boldStyle.setPdfFontName("STSong-Light");
            boldStyle.setPdfEncoding("UniGB-UCS2-H");
            boldStyle.setPdfEmbedded(true);
            italicStyle.setPdfFontName("STSong-Light");
            italicStyle.setPdfEncoding("UniGB-UCS2-H");
            italicStyle.setPdfEmbedded(true);
            titleBoldStyle.setPdfFontName("STSong-Light");
            titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");
            titleBoldStyle.setPdfEmbedded(true);
        } else if ("pl".equals(locale)) {
            normalStyle.setPdfFontName("Helvetica-Oblique");
            normalStyle.setPdfEncoding("Cp1250");
            normalStyle.setPdfEmbedded(false);
            boldStyle.setPdfFontName("Helvetica-Oblique");
            boldStyle.setPdfEncoding("Cp1250");
            boldStyle.setPdfEmbedded(false);
            italicStyle.setPdfFontName("Helvetica-Oblique");
            italicStyle.setPdfEncoding("Cp1250");
            italicStyle.setPdfEmbedded(false);
            titleBoldStyle.setPdfFontName("Helvetica-Oblique");
            titleBoldStyle.setPdfEncoding("Cp1250");
            titleBoldStyle.setPdfEmbedded(false);
        } else if ("ko".equals(locale)) {
            normalStyle.setPdfFontName("HYGoThic-Medium");
            normalStyle.setPdfEncoding("UniKS-UCS2-H");
            normalStyle.setPdfEmbedded(false);
            boldStyle.setPdfFontName("HYGoThic-Medium");
            boldStyle.setPdfEncoding("UniKS-UCS2-H");
            boldStyle.setPdfEmbedded(false);
            italicStyle.setPdfFontName("HYGoThic-Medium");
            italicStyle.setPdfEncoding("UniKS-UCS2-H");
            italicStyle.setPdfEmbedded(false);
            titleBoldStyle.setPdfFontName("HYGoThic-Medium");
            titleBoldStyle.setPdfEncoding("UniKS-UCS2-H");
            titleBoldStyle.setPdfEmbedded(false);
        } else if ("tr".equals(locale)) {
            normalStyle.setPdfFontName("Helvetica-Oblique");
            normalStyle.setPdfEncoding("Cp1254");
            normalStyle.setPdfEmbedded(false);
            boldStyle.setPdfFontName("Helvetica-Oblique");
            boldStyle.setPdfEncoding("Cp1254");
            boldStyle.setPdfEmbedded(false);
            italicStyle.setPdfFontName("Helvetica-Oblique");
            italicStyle.setPdfEncoding("Cp1254");
            italicStyle.setPdfEmbedded(false);
            titleBoldStyle.setPdfFontName("Helvetica-Oblique");
            titleBoldStyle.setPdfEncoding("Cp1254");
            titleBoldStyle.setPdfEmbedded(false);
        } else {
            // Each value is cast as stored, and a key missing from the map leaves that PDF setting
            // null.
            HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale);
            normalStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            normalStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            normalStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));
            boldStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            boldStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            boldStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));
            italicStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            italicStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            italicStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));
            titleBoldStyle.setPdfFontName((String) fontStyle.get(ReportUtil.pdf_FontName));
            titleBoldStyle.setPdfEncoding((String) fontStyle.get(ReportUtil.pdf_FontEncoding));
            titleBoldStyle.setPdfEmbedded((Boolean) fontStyle.get(ReportUtil.pdf_FontEmbedded));
        }

        // All four styles share the font family from CSSUtil; the style names are identifiers only
        // and do not pick the font.
        String fontFamily = CSSUtil.getInstance().getFontFamily();
        normalStyle.setName("Arial_Normal");
        // As the default style, it applies to any element that sets no style of its own, such as
        // the migration notice in addOrganization.
        normalStyle.setDefault(true);
        normalStyle.setFontName(fontFamily);
        normalStyle.setFontSize(10f);
        jd.addStyle(normalStyle);
        if (customizedExcel) {
            excelJasperDesign.addStyle((JRStyle) normalStyle.clone());
        }

        boldStyle.setName("Arial_Bold");
        boldStyle.setFontName(fontFamily);
        boldStyle.setFontSize(11f);
        boldStyle.setBold(true);
        jd.addStyle(boldStyle);
        if (customizedExcel) {
            excelJasperDesign.addStyle((JRStyle) boldStyle.clone());
        }

        italicStyle.setName("Arial_Italic");
        italicStyle.setFontName(fontFamily);
        italicStyle.setFontSize(10f);
        italicStyle.setItalic(true);
        jd.addStyle(italicStyle);
        if (customizedExcel) {
            excelJasperDesign.addStyle((JRStyle) italicStyle.clone());
        }

        titleBoldStyle.setName("Arial_Bold_title");
        titleBoldStyle.setFontName(fontFamily);
        titleBoldStyle.setFontSize(14f);
        titleBoldStyle.setBold(true);
        jd.addStyle(titleBoldStyle);
        if (customizedExcel) {
            excelJasperDesign.addStyle((JRStyle) titleBoldStyle.clone());
        }
    }

    /**
     * Declares the parameters the expressions may reference: graph (the Base64 chart read by the
     * title band), title, REMOVE_PAGE_FOOTER, and 18 Long range bounds. Report compilation fails
     * if an expression names a parameter not declared here, so fromdate and todate must stay for
     * the date-range line in addOrganization.
     */
    private void addParameter() throws Exception {
        JRDesignParameter parameter = new JRDesignParameter();
        parameter.setName("graph");
        parameter.setValueClass(java.lang.String.class);
        jd.addParameter(parameter);
        if (customizedExcel) {
            excelJasperDesign.addParameter((JRParameter) parameter.clone());
        }

        parameter = new JRDesignParameter();
        parameter.setName("title");
        parameter.setValueClass(java.lang.String.class);
        jd.addParameter(parameter);
        if (customizedExcel) {
            excelJasperDesign.addParameter((JRParameter) parameter.clone());
        }

        parameter = new JRDesignParameter();
        parameter.setName("REMOVE_PAGE_FOOTER");
        parameter.setValueClass(java.lang.String.class);
        jd.addParameter(parameter);

        // This copy is made whatever the customizedExcel flag says, so the spreadsheet design
        // declares REMOVE_PAGE_FOOTER even when it gets nothing else.
        excelJasperDesign.addParameter((JRParameter) parameter.clone());

        // All 18 are Long. Of these, only fromdate and todate are read by expressions built in
        // this class, in addOrganization.
        String[] qry_report_param = {"fromdate", "todate", "from_today", "to_today", "from_thisweek", "to_thisweek", "from_lastweek", "to_lastweek", "from_thismonth", "to_thismonth", "from_lastmonth", "to_lastmonth", "from_thisquarter", "to_thisquarter", "from_lastquarter", "to_lastquarter", "from_yesterday", "to_yesterday"};

        int len = qry_report_param.length;
        for (int i = 0; i < len; i++) {
            parameter = new JRDesignParameter();
            parameter.setName(qry_report_param[i]);
            parameter.setValueClass(java.lang.Long.class);
            jd.addParameter(parameter);
            if (customizedExcel) {
                excelJasperDesign.addParameter((JRParameter) parameter.clone());
            }
        }
    }

    /**
     * The text is stored as given; JasperReports runs it on the connection supplied when the
     * report is filled.
     */
    public void addQuery(String qry) throws Exception {
        JRDesignQuery query = new JRDesignQuery();
        query.setText(qry);
        jd.setQuery(query);
        if (customizedExcel) {
            excelJasperDesign.setQuery((JRDesignQuery) query.clone());
        }

    }

    /**
     * Adds a group for the ResultSetMetaData path. Rows group on cd's field, a 21-unit header bar
     * shows that value across details_column_width, and an optional footer holds per-group
     * aggregates. sqlCols and the aggregate lists hold ColumnData objects here, matched by
     * COLUMN_INDEX in setGroupFooterData. Groups nest in the order they are added, so the
     * outermost grouping must come first, and rows must arrive sorted by the group columns for
     * each value to form one group.
     */
    public void addGroupColumn(ColumnData cd, ArrayList sqlCols, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max) throws Exception {
        group = new JRDesignGroup();
        // The escaped name is written back into cd, so the field, group and variable names below
        // all use the same text. That text must equal the field name declared by addFields.
        cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
        group.setName("By" + cd.DISPLAY_NAME);
        // A negative minimum never forces a new page before the group starts; only the
        // groupPerPage setting below does.
        group.setMinHeightToStartNewPage(-1);

        String element = "$F{" + cd.DISPLAY_NAME + "}";
        JRDesignExpression expression = new JRDesignExpression();
        // A date group compares strings formatted with groupDateFormat, so rows whose values
        // format to the same day share one group instead of one group per distinct value.
        if ("java.util.Date".equals(cd.DATA_TYPE)) {
            expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, groupDateFormat));
            expression.setValueClassName("java.lang.String");
        } else if ("java.sql.Timestamp".equals(cd.DATA_TYPE)) {
            expression.setValueClassName("java.lang.String");
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + defaultNullValue + "\" : \" \" + $F{" + cd.DISPLAY_NAME + "}.toString()");
        } else if (dateColIndex != null && dateColIndex.contains(new Integer(cd.COLUMN_INDEX))) {
            expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, groupDateFormat));
            expression.setValueClassName("java.lang.String");
        } else {
            expression.setValueClassName(cd.DATA_TYPE);
            expression.setText("$F{" + cd.DISPLAY_NAME + "}");
        }
        group.setExpression(expression);

        // The bar is 17 high at y=2 in a 21-unit band, opaque blue with white bold text, and it
        // stretches in height for long values.
        JRDesignBand band = new JRDesignBand();
        band.setHeight(21);
        JRDesignTextField textField = new JRDesignTextField();
        textField.setKey(ReportExporterConstants.getKey("GroupHeader", cd.DISPLAY_NAME));
        textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(2);
        textField.setWidth(details_column_width);
        textField.setHeight(17);
        textField.setMode(ModeEnum.OPAQUE);
        textField.setBackcolor(new Color(90, 129, 172));
        textField.setForecolor(new Color(255, 255, 255));
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setStyle(boldStyle);

        expression = new JRDesignExpression();
        if ("java.util.Date".equals(cd.DATA_TYPE)) {
            expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, groupDateFormat));
            expression.setValueClassName("java.lang.String");
        } else if ("java.lang.String".equals(cd.DATA_TYPE)) {
            expression.setValueClassName(cd.DATA_TYPE);
            // A String value prints after a leading space, with the HTML entities &lt; and &gt;
            // turned back into < and >. A null value prints defaultNullValue with the same leading
            // space.
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + defaultNullValue + "\" : \" \" + $F{" + cd.DISPLAY_NAME + "}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
        } else if ("javax.lang.Text".equals(cd.DATA_TYPE) || "java.sql.Clob".equals(cd.DATA_TYPE) || "java.lang.Object".equals(cd.DATA_TYPE)) {
            expression.setValueClassName("java.lang.String");
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + defaultNullValue + "\" : \" \" + $F{" + cd.DISPLAY_NAME + "}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
        } else if ("java.sql.Timestamp".equals(cd.DATA_TYPE)) {
            expression.setValueClassName("java.lang.String");
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + defaultNullValue + "\" : \" \" + $F{" + cd.DISPLAY_NAME + "}.toString()");
        } else if (dateColIndex != null && dateColIndex.contains(new Integer(cd.COLUMN_INDEX))) {
            expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, groupDateFormat));
            expression.setValueClassName("java.lang.String");
        } else {
            expression.setValueClassName(cd.DATA_TYPE);
            expression.setText(element);
        }
        textField.setExpression(expression);
        band.addElement(textField);
        ((JRDesignSection) group.getGroupHeaderSection()).addBand(band);

        // The footer band is added only when setGroupFooterData reports a non-empty list. The
        // variables are declared after it, while group still points at this group, so they reset
        // with it.
        if (cnt != null || sum != null || avg != null || min != null || max != null) {
            band = new JRDesignBand();
            if (setGroupFooterData(band, sqlCols, cnt, sum, avg, min, max, false)) {
                ((JRDesignSection) group.getGroupFooterSection()).addBand(band);
                setGroupVariables(cnt, sum, avg, min, max, false);
            }
        }
        // The setting is compared as the text "true"; any other value lets groups run on without a
        // page break.
        if (ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true")) {
            group.setStartNewPage(true);
        }
        // The clone is taken after the bands and variables are attached, so both designs group
        // alike.
        jd.addGroup(group);
        if (customizedExcel) {
            excelJasperDesign.addGroup((JRDesignGroup) group.clone());
        }

    }

    /**
     * Column-id counterpart of addGroupColumn. ch and the aggregate lists hold keys into
     * col_details, and the footer is built only when needFooter is true. Only java.util.Date
     * columns are reformatted for the group expression; every other type groups on the raw field
     * value.
     */
    public void addGroupDetails(ColumnData cd, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean needFooter) throws Exception {
        group = new JRDesignGroup();
        cd.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(cd.DISPLAY_NAME);
        group.setName("By" + cd.DISPLAY_NAME);
        group.setMinHeightToStartNewPage(-1);

        String element = "$F{" + cd.DISPLAY_NAME + "}";
        JRDesignExpression expression = new JRDesignExpression();
        if ("java.util.Date".equals(cd.DATA_TYPE)) {
            expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, groupDateFormat));
            expression.setValueClassName("java.lang.String");
        } else {
            expression.setValueClassName(cd.DATA_TYPE);
            expression.setText("$F{" + cd.DISPLAY_NAME + "}");
        }
        group.setExpression(expression);

        JRDesignBand band = new JRDesignBand();
        band.setHeight(21);
        JRDesignTextField textField = new JRDesignTextField();
        textField.setKey(ReportExporterConstants.getKey("GroupHeader", cd.DISPLAY_NAME));
        textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(2);
        textField.setWidth(details_column_width);
        textField.setHeight(17);
        textField.setMode(ModeEnum.OPAQUE);
        textField.setBackcolor(new Color(90, 129, 172));
        textField.setForecolor(new Color(255, 255, 255));
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setStyle(boldStyle);

        expression = new JRDesignExpression();
        if ("java.util.Date".equals(cd.DATA_TYPE)) {
            expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, groupDateFormat));
            expression.setValueClassName("java.lang.String");
        } else if ("java.lang.Boolean".equals(cd.DATA_TYPE)) {
            expression.setValueClassName(cd.DATA_TYPE);
            // A null Boolean prints as false instead of leaving the bar blank.
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? new Boolean(false) : $F{" + cd.DISPLAY_NAME + "}");
        } else if ("java.lang.String".equals(cd.DATA_TYPE)) {
            expression.setValueClassName(cd.DATA_TYPE);
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + defaultNullValue + "\" : \" \" + $F{" + cd.DISPLAY_NAME + "}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
        } else if ("javax.lang.Text".equals(cd.DATA_TYPE) || "java.sql.Clob".equals(cd.DATA_TYPE) || "java.lang.Object".equals(cd.DATA_TYPE)) {
            expression.setValueClassName("java.lang.String");
            // Unlike the String branch, Text, Clob and Object values print without the entity
            // replacement.
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + defaultNullValue + "\" : \" \" + $F{" + cd.DISPLAY_NAME + "}");
        } else if ("java.sql.Timestamp".equals(cd.DATA_TYPE)) {
            expression.setValueClassName("java.lang.String");
            expression.setText("$F{" + cd.DISPLAY_NAME + "} == null ? \" " + defaultNullValue + "\" : \" \" + $F{" + cd.DISPLAY_NAME + "}.toString()");
        } else {
            expression.setValueClassName(cd.DATA_TYPE);
            expression.setText("$F{" + cd.DISPLAY_NAME + "}");
        }
        textField.setExpression(expression);
        band.addElement(textField);
        ((JRDesignSection) group.getGroupHeaderSection()).addBand(band);

        if (needFooter && (cnt != null || sum != null || avg != null || min != null || max != null)) {
            band = new JRDesignBand();
            if (setGroupFooterData(band, ch, cnt, sum, avg, min, max, true)) {
                ((JRDesignSection) group.getGroupFooterSection()).addBand(band);
                setGroupVariables(cnt, sum, avg, min, max, true);
            }
        }
        if (ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true")) {
            group.setStartNewPage(true);
        }
        jd.addGroup(group);
        if (customizedExcel) {
            excelJasperDesign.addGroup((JRDesignGroup) group.clone());
        }

    }

    /**
     * Fills band with up to five aggregate rows (count, sum, average, minimum, maximum, in that
     * order) and reports whether any list was non-empty. Each row has a 40-wide label at x=0, and
     * its values walk the columns of ch from x=41 with the header's type-to-width rule, so each
     * value sits under its column. Example: with cnt and sum non-empty, summary_count is 2 and the
     * band is 2*20+25 = 65 high. fromTabularReport says whether ch holds col_details keys or
     * ColumnData objects.
     */
    private boolean setGroupFooterData(JRDesignBand band, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport) throws Exception {
        int truncator = 41;
        int summary_count = 0;
        // summary_count counts non-empty lists, not columns, and is used only for the band height.
        summary_count = (((cnt != null) && (cnt.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((sum != null) && (sum.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((min != null) && (min.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((max != null) && (max.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((avg != null) && (avg.size() > 0)) ? ++summary_count : summary_count);


        if (summary_count > 0) {
            int startX = truncator, startY = 8;
            int width = 0;
            int height = 15;
            boolean reset = false;
            band.setHeight((summary_count * 20) + 25);

            JRDesignStaticText staticText = new JRDesignStaticText();

            if ((cnt != null) && (cnt.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(counti18n);
                band.addElement(staticText);


                JRDesignTextField textField = null;
                ColumnData c = null;
                String type = null;

                // startX advances for every known column, printed or not, so a value lands under
                // its own column. For example, a third column after two String columns starts at
                // 41 + 130 + 130 = 301.
                for (int j = 0; j < ch.size(); j++) {
                    if (fromTabularReport) {
                        c = (ColumnData) col_details.get(ch.get(j));
                    } else {
                        c = (ColumnData) ch.get(j);
                    }
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        type = c.DATA_TYPE;

                        if ("java.lang.String".equals(type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                            // Text-like columns count as String when the value class is chosen
                            // below.
                            width = textfield_size;
                            type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }

                        // Membership is tested against the list's own element type. If the first
                        // element is a Long, COLUMN_ID is parsed, so "15" matches 15L; otherwise
                        // COLUMN_ID is compared as it is. A non-numeric COLUMN_ID against a Long
                        // list throws NumberFormatException. In the grouped path the lists hold
                        // ColumnData, and isColumnExists matches them by COLUMN_INDEX instead.
                        if (cnt.contains((cnt.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) || (!fromTabularReport && isColumnExists(cnt, c.COLUMN_INDEX))) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(normalStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(type) || "javax.lang.Memory".equals(type)) {
                                expression.setValueClassName("java.lang.Long");
                            } else {
                                expression.setValueClassName(type);
                            }
                            // The name must equal the variable that setGroupVariables declares,
                            // group_<escaped name>_cnt; an unknown variable name fails report
                            // compilation.
                            expression.setText("$V{group_" + c.DISPLAY_NAME + "_cnt}");
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                // The next row moves down 20 only when this row placed a value, and x returns to
                // the first value position.
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            if ((sum != null) && (sum.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(sumi18n);
                band.addElement(staticText);


                JRDesignTextField textField = null;
                ColumnData c = null;
                String type = null;

                for (int j = 0; j < ch.size(); j++) {
                    if (fromTabularReport) {
                        c = (ColumnData) col_details.get(ch.get(j));
                    } else {
                        c = (ColumnData) ch.get(j);
                    }
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        type = c.DATA_TYPE;
                        if ("java.lang.String".equals(type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                            width = textfield_size;
                            type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }

                        if (sum.contains((sum.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) || (!fromTabularReport && isColumnExists(sum, c.COLUMN_INDEX))) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(type)) {
                                // A Time aggregate is a Long variable (see setGroupVariables), so
                                // TimeFormat.format receives that Long and the cell holds a
                                // String.
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_sum})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                // A null Memory total prints "0 b"; otherwise its long value goes
                                // to ReportUtil.convert.
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_sum}.longValue())");
                            } else if ("java.lang.Double".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                // The 0 takes the place where the ResultSetMetaData path passes a
                                // column index.
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_sum}", 0));
                            } else {
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_sum}");
                                expression.setValueClassName(type);
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            if ((avg != null) && (avg.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(avgi18n);
                band.addElement(staticText);


                JRDesignTextField textField = null;
                ColumnData c = null;
                String type = null;

                for (int j = 0; j < ch.size(); j++) {
                    if (fromTabularReport) {
                        c = (ColumnData) col_details.get(ch.get(j));
                    } else {
                        c = (ColumnData) ch.get(j);
                    }
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        type = c.DATA_TYPE;
                        if ("java.lang.String".equals(type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                            width = textfield_size;
                            type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }
                        if (avg.contains((avg.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) || (!fromTabularReport && isColumnExists(avg, c.COLUMN_INDEX))) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(type)) {
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_avg})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_avg}.longValue())");
                            } else if ("java.lang.Double".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_avg}", 0));
                            } else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && "java.lang.Long".equals(type)) {
                                expression.setValueClassName("java.lang.Double");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_avg}"));
                            } else {
                                expression.setValueClassName(type);
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_avg}");
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            if ((min != null) && (min.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(mini18n);
                band.addElement(staticText);



                JRDesignTextField textField = null;
                ColumnData c = null;
                String type = null;

                for (int j = 0; j < ch.size(); j++) {
                    if (fromTabularReport) {
                        c = (ColumnData) col_details.get(ch.get(j));
                    } else {
                        c = (ColumnData) ch.get(j);
                    }
                    if (c != null) {
                        type = c.DATA_TYPE;
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        if ("java.lang.String".equals(type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                            width = textfield_size;
                            type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }


                        if (min.contains((min.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) || (!fromTabularReport && isColumnExists(min, c.COLUMN_INDEX))) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(type)) {
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_min})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_min}.longValue())");
                            } else if ("java.lang.Double".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_min}", 0));
                            } else {
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_min}");
                                expression.setValueClassName(type);
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }
            if ((max != null) && (max.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(maxi18n);
                band.addElement(staticText);



                JRDesignTextField textField = null;
                ColumnData c = null;
                String type = null;
                for (int j = 0; j < ch.size(); j++) {
                    if (fromTabularReport) {
                        c = (ColumnData) col_details.get(ch.get(j));
                    } else {
                        c = (ColumnData) ch.get(j);
                    }
                    if (c != null) {
                        type = c.DATA_TYPE;
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        if ("java.lang.String".equals(type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                            width = textfield_size;
                            type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }
                        if (max.contains((max.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) || (!fromTabularReport && isColumnExists(max, c.COLUMN_INDEX))) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);

                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(type)) {
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_" + c.DISPLAY_NAME + "_max})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_" + c.DISPLAY_NAME + "_max}.longValue())");
                            } else if ("java.lang.Double".equals(type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_" + c.DISPLAY_NAME + "_max}", 0));
                            } else {
                                expression.setValueClassName(type);
                                expression.setText("$V{group_" + c.DISPLAY_NAME + "_max}");
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when any non-null ColumnData in cols has the given COLUMN_INDEX, and false for
     * a null list or no match. Each element must be a ColumnData, or the cast throws.
     */
    private boolean isColumnExists(ArrayList cols, int columnIndex) throws Exception {
        if (cols != null) {
            int size = cols.size();
            for (int i = 0; i < size; i++) {
                ColumnData c = (ColumnData) cols.get(i);
                if(c == null)
					continue;
                if (c.COLUMN_INDEX == columnIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Declares the group-level variables that the footer fields read, named group_<escaped display
     * name> with _cnt, _sum, _avg, _min or _max, each reset when the current group's value
     * changes. Value classes follow the fields from addFields: Time and Memory become Long, and
     * text-like types become String. A duplicate name throws JRException, which is logged at INFO
     * and skipped, so a later group over a column with the same display name reads the first
     * group's variable.
     */
    private void setGroupVariables(ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport) throws Exception {
        ColumnData c = null;
        JRDesignVariable variable = null;
        String data_type = null;

        if (cnt != null) {
            for (int i = 0; i < cnt.size(); i++) {
               JRDesignExpression expression = new JRDesignExpression();
                if (fromTabularReport) {
                    c = (ColumnData) col_details.get(cnt.get(i));
                } else {
                    c = (ColumnData) cnt.get(i);
                }
                if(c != null){
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                data_type = c.DATA_TYPE;

                if ("java.sql.Time".equals(data_type)) {
                    data_type = "java.lang.Long";
                    // Time values are cut to whole seconds before aggregating, because the
                    // division truncates; for example 90500 becomes 90000.
                    expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.String";
                } else if ("javax.lang.Memory".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.Long";
                } else {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                }
                variable = new JRDesignVariable();
                variable.setName("group_" + c.DISPLAY_NAME + "_cnt");
                variable.setValueClassName(data_type);
                variable.setResetType(ResetTypeEnum.GROUP);
                // Bound to the group field as it is now, so this must run before another group
                // replaces that field.
                variable.setResetGroup(group);
                variable.setCalculation(CalculationEnum.COUNT);
                // The expression's class must equal the variable's, which is why data_type is
                // rewritten above for Time, Memory and text-like types.
                expression.setValueClassName(data_type);
                variable.setExpression(expression);
                try {
                    jd.addVariable(variable);
                    if (customizedExcel) {
                        excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                    }
                } catch (net.sf.jasperreports.engine.JRException e) {
                    logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                }
            }
        }
    }
        if (sum != null) {
        for (int i = 0; i < sum.size(); i++) {
            if (fromTabularReport) {
                c = (ColumnData) col_details.get(sum.get(i));
            } else {
                c = (ColumnData) sum.get(i);
            }
            if (c != null) {
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                data_type = c.DATA_TYPE;

                JRDesignExpression expression = new JRDesignExpression();

                if ("java.sql.Time".equals(data_type)) {
                    data_type = "java.lang.Long";
                    expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.String";
                } else if ("javax.lang.Memory".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.Long";
                } else {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                }
                variable = new JRDesignVariable();
                variable.setName("group_" + c.DISPLAY_NAME + "_sum");
                variable.setValueClassName(data_type);
                variable.setResetType(ResetTypeEnum.GROUP);
                variable.setResetGroup(group);
                variable.setCalculation(CalculationEnum.SUM);
                expression.setValueClassName(data_type);
                variable.setExpression(expression);
                try {
                    jd.addVariable(variable);
                    if (customizedExcel) {
                        excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                    }
                } catch (net.sf.jasperreports.engine.JRException e) {
                    logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                }
            }
        }
    }
        if (avg != null) {
        for (int i = 0; i < avg.size(); i++) {
            if (fromTabularReport) {
                c = (ColumnData) col_details.get(avg.get(i));
            } else {
                c = (ColumnData) avg.get(i);
            }
            if (c != null) {
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                data_type = c.DATA_TYPE;
                JRDesignExpression expression = new JRDesignExpression();
                if ("java.sql.Time".equals(data_type)) {
                    data_type = "java.lang.Long";
                    expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.String";
                } else if ("javax.lang.Memory".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.Long";
                } else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && "java.lang.Long".equals(data_type)) {
                    expression.setText("new Double($F{" + c.DISPLAY_NAME + "}.doubleValue())");
                    data_type = "java.lang.Double";
                } else {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                }
                variable = new JRDesignVariable();
                variable.setName("group_" + c.DISPLAY_NAME + "_avg");
                variable.setValueClassName(data_type);
                variable.setResetType(ResetTypeEnum.GROUP);
                variable.setResetGroup(group);
                variable.setCalculation(CalculationEnum.AVERAGE);
                expression.setValueClassName(data_type);
                variable.setExpression(expression);
                try {
                    jd.addVariable(variable);
                    if (customizedExcel) {
                        excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                    }
                } catch (net.sf.jasperreports.engine.JRException e) {
                    logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                }
            }
        }
    }
        if (min != null) {
        for (int i = 0; i < min.size(); i++) {
            if (fromTabularReport) {
                c = (ColumnData) col_details.get(min.get(i));
            } else {
                c = (ColumnData) min.get(i);
            }
            if (c != null) {
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                data_type = c.DATA_TYPE;
                JRDesignExpression expression = new JRDesignExpression();

                if ("java.sql.Time".equals(data_type)) {
                    data_type = "java.lang.Long";
                    expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.String";
                } else if ("javax.lang.Memory".equals(data_type)) {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.Long";
                } else {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                }
                variable = new JRDesignVariable();
                variable.setName("group_" + c.DISPLAY_NAME + "_min");
                variable.setValueClassName(data_type);
                variable.setResetType(ResetTypeEnum.GROUP);
                variable.setResetGroup(group);
                // LOWEST and HIGHEST keep the smallest and largest value by the value class's
                // ordering, so String columns compare as text.
                variable.setCalculation(CalculationEnum.LOWEST);
                expression.setValueClassName(data_type);
                variable.setExpression(expression);
                try {
                    jd.addVariable(variable);
                    if (customizedExcel) {
                        excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                    }
                } catch (net.sf.jasperreports.engine.JRException e) {
                    logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                }
            }
        }
    }
        if (max != null) {
        for (int i = 0; i < max.size(); i++) {
            if (fromTabularReport) {
                c = (ColumnData) col_details.get(max.get(i));
            } else {
                c = (ColumnData) max.get(i);
            }
            if (c != null) {
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                data_type = c.DATA_TYPE;
                JRDesignExpression expression = new JRDesignExpression();
                if ("java.sql.Time".equals(data_type)) {
                    data_type = "java.lang.Long";
                    expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                  	expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.String";
                } else if ("javax.lang.Memory".equals(data_type)) {
                  	expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    data_type = "java.lang.Long";
                } else {
                    expression.setText("$F{" + c.DISPLAY_NAME + "}");
                }
                variable = new JRDesignVariable();
                variable.setName("group_" + c.DISPLAY_NAME + "_max");
                variable.setValueClassName(data_type);
                variable.setResetType(ResetTypeEnum.GROUP);
                variable.setResetGroup(group);
                variable.setCalculation(CalculationEnum.HIGHEST);
                expression.setValueClassName(data_type);
                variable.setExpression(expression);
                try {
                    jd.addVariable(variable);
                    if (customizedExcel) {
                        excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                    }
                } catch (net.sf.jasperreports.engine.JRException e) {
                    logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                }
            }
        }
    }
}

    /**
     * Builds the whole-report summary band for the column-id path: a shaded Report Summary bar, a
     * rule at y=19, then aggregate rows from y=28 laid out like the group footer. ch and the lists
     * hold col_details keys, and membership is decided by COLUMN_ID only. Example: with the count
     * and average lists non-empty the band is 2*20+45 = 85 high. Nothing is added when every list
     * is null or empty.
     */
    public void addReportFooter(ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max) throws Exception {
        int summary_count = 0, truncator = 41;
        summary_count = (((cnt != null) && (cnt.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((sum != null) && (sum.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((min != null) && (min.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((max != null) && (max.size() > 0)) ? ++summary_count : summary_count);
        summary_count = (((avg != null) && (avg.size() > 0)) ? ++summary_count : summary_count);


        if (summary_count > 0) {
            int startX = truncator, startY = 28;
            int width = 0;
            int height = 15;
            boolean reset = false;

            ColumnData c = null;

            JRDesignBand band = new JRDesignBand();
            band.setHeight((summary_count * 20) + 45);

            JRDesignLine line = new JRDesignLine();
            line.setX(1);
            line.setY(19);
            // The bar and rule span column_width, the full printable width, not only the printed
            // columns.
            line.setWidth(column_width);
            line.setHeight(1);
            band.addElement(line);

            JRDesignStaticText staticText = new JRDesignStaticText();
            staticText.setX(1);
            staticText.setY(3);
            staticText.setWidth(column_width);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setMode(ModeEnum.OPAQUE);
            staticText.setText(reportSummaryi18n);
            staticText.setBackcolor(new Color(222, 226, 246));
            staticText.setForecolor(new Color(0, 0, 0));
            band.addElement(staticText);

            if ((cnt != null) && (cnt.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(counti18n);
                band.addElement(staticText);

                JRDesignTextField textField = null;
                String data_type = null;

                for (int j = 0; j < ch.size(); j++) {
                    c = (ColumnData) col_details.get(ch.get(j));
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        data_type = c.DATA_TYPE;

                        if ("java.lang.String".equals(data_type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                            width = textfield_size;
                            data_type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(data_type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(data_type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(data_type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }

                        if (cnt.contains((cnt.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID)) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(data_type)) {
                                expression.setValueClassName("java.lang.Long");
                            } else if ("javax.lang.Memory".equals(data_type)) {
                                expression.setValueClassName("java.lang.Long");
                            } else {
                                expression.setValueClassName(data_type);
                            }
                            // report_ variables are declared without a reset type, so
                            // JasperReports aggregates them over the whole report.
                            expression.setText("$V{report_" + c.DISPLAY_NAME + "_cnt}");
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            if ((sum != null) && (sum.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(sumi18n);
                band.addElement(staticText);

                JRDesignTextField textField = null;
                String data_type = null;

                for (int j = 0; j < ch.size(); j++) {
                    c = (ColumnData) col_details.get(ch.get(j));
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        data_type = c.DATA_TYPE;

                        if ("java.lang.String".equals(data_type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                            width = textfield_size;
                            data_type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(data_type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(data_type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(data_type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }

                        if (sum.contains((sum.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID)) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(data_type)) {
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_sum})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_sum}.longValue())");
                            } else if ("java.lang.Double".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_sum}", 0));

                            } else {
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_sum}");
                                expression.setValueClassName(data_type);
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            if ((avg != null) && (avg.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(avgi18n);
                band.addElement(staticText);

                JRDesignTextField textField = null;
                String data_type = null;

                for (int j = 0; j < ch.size(); j++) {
                    c = (ColumnData) col_details.get(ch.get(j));

                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        data_type = c.DATA_TYPE;

                        if ("java.lang.String".equals(data_type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                            width = textfield_size;
                            data_type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(data_type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(data_type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(data_type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }
                        if (avg.contains((avg.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID)) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(data_type)) {
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_avg})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_avg}.longValue())");
                            } else if ("java.lang.Double".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_avg}", 0));
                            } else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && "java.lang.Long".equals(data_type)) {
                                expression.setValueClassName("java.lang.Double");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_avg}"));
                            } else {
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_avg}");
                                expression.setValueClassName(data_type);
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            if ((min != null) && (min.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(mini18n);
                band.addElement(staticText);

                JRDesignTextField textField = null;
                String data_type = null;

                for (int j = 0; j < ch.size(); j++) {
                    c = (ColumnData) col_details.get(ch.get(j));
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        data_type = c.DATA_TYPE;
                        if ("java.lang.String".equals(data_type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                            width = textfield_size;
                            data_type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(data_type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(data_type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(data_type)) {
                            width = timefield_size;
                        } else {
                            width = numberfield_size;
                        }
                        if (min.contains((min.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID)) {
                            textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(data_type)) {
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_min})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_min}.longValue())");
                            } else if ("java.lang.Double".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_min}", 0));
                            } else {
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_min}");
                                expression.setValueClassName(data_type);
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }
                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            if ((max != null) && (max.size() > 0)) {
                staticText = new JRDesignStaticText();
                staticText.setX(0);
                staticText.setY(startY);
                staticText.setWidth(40);
                staticText.setHeight(15);
                staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                staticText.setStyle(boldStyle);
                staticText.setText(maxi18n);
                band.addElement(staticText);

                JRDesignTextField textField = null;
                String data_type = null;

                for (int j = 0; j < ch.size(); j++) {
                    c = (ColumnData) col_details.get(ch.get(j));
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        data_type = c.DATA_TYPE;
                        if ("java.lang.String".equals(data_type)) {
                            width = stextfield_size;
                        } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                          	width = textfield_size;
                            data_type = "java.lang.String";
                        } else if ("javax.lang.Memory".equals(data_type)) {
                            width = numberfield_size;
                        } else if ("java.util.Date".equals(data_type)) {
                            width = datefield_size;
                        } else if ("java.sql.Time".equals(data_type)) {
                            width = timefield_size;
                        } else {
                          	width = numberfield_size;
                        }
                        if (max.contains((max.get(0) instanceof Long) ? Long.valueOf(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID)) {
                          	textField = new JRDesignTextField();
                            textField.setBlankWhenNull(true);
                            textField.setX(startX);
                            textField.setY(startY);
                            textField.setWidth(width);
                            textField.setHeight(height);
                            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                            textField.setStyle(boldStyle);

                            JRDesignExpression expression = new JRDesignExpression();
                            if ("java.sql.Time".equals(data_type)) {
                                expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + c.DISPLAY_NAME + "_max})");
                                expression.setValueClassName("java.lang.String");
                            } else if ("javax.lang.Memory".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + c.DISPLAY_NAME + "_max}.longValue())");
                            } else if ("java.lang.Double".equals(data_type)) {
                                expression.setValueClassName("java.lang.String");
                                expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + c.DISPLAY_NAME + "_max}", 0));
                            } else {
                                expression.setValueClassName(data_type);
                                expression.setText("$V{report_" + c.DISPLAY_NAME + "_max}");
                            }
                            textField.setExpression(expression);

                            band.addElement(textField);
                            reset = true;
                        }
                        startX += width;
                    }
                }

                if (reset) {
                    startY += 20;
                    startX = truncator;
                    reset = false;
                }
            }

            // setSummary replaces any earlier summary band, so only the last footer built is kept.
            jd.setSummary(band);
            if (customizedExcel) {
                excelJasperDesign.setSummary((JRBand) band.clone());
            }
            // The variables are declared after the band that names them; the design is compiled as
            // a whole, so this order is accepted.
            setReportVariables(cnt, sum, avg, min, max);
        }
    }

    /**
     * Builds the column header band for the ResultSetMetaData path: one bold, opaque cell per
     * column except groupColumn, labelled with its escaped JDBC column name. Widths and type
     * choices follow setMaxWidth, so header x positions equal the cell positions addDetails
     * computes. Numbers and times are right-aligned like their values, while text and dates stay
     * left.
     */
    public void addPageHeader(ResultSetMetaData rsm, ColumnData groupColumn, boolean needPageHeader) throws Exception {
        float border = 1f;
        int startX = 0, startY = 1;
        int width = 0, height = 0;
        startX += width;
        if (!summaryDisabled) {
            width = 40;
        } else {
            width = 0;
        }

        JRDesignBand band = new JRDesignBand();
        // The band is 2 high and its cells 0 high. Stretch-with-overflow grows each cell to its
        // text, and RELATIVE_TO_BAND_HEIGHT makes every cell match the tallest.
        band.setHeight(2);
        JRDesignTextField textField = null;
        JRDesignExpression expression = null;

        if (!summaryDisabled) {
            textField = new JRDesignTextField();
            textField.setStretchWithOverflow(true);
            textField.setPositionType(PositionTypeEnum.FLOAT);
            // Follows the global setting, which decides whether the header cell prints again when
            // a detail row overflows onto a new page.
            textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
            textField.getLineBox().setTopPadding(2);
            textField.getLineBox().setBottomPadding(2);
            textField.getLineBox().getBottomPen().setLineWidth(border);
            textField.getLineBox().getRightPen().setLineWidth(right_border);
            textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            textField.setBlankWhenNull(true);
            textField.setX(startX);
            textField.setY(startY);
            textField.setWidth(width);
            textField.setHeight(height);
            textField.setStyle(boldStyle);
            textField.setMode(ModeEnum.OPAQUE);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
            textField.setBackcolor(new Color(213, 222, 238));
            textField.setForecolor(new Color(0, 0, 0));
            textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

            expression = new JRDesignExpression();
            expression.setValueClassName("java.lang.String");
            expression.setText("\" \"");
            textField.setExpression(expression);
            band.addElement(textField);
        }

        int count = rsm.getColumnCount();
        String type = null;

        // The first cell starts at x=40 with the blank column, or at 0 without it, and each later
        // cell starts at the previous x plus the previous width.
        for (int i = 1; i <= count; i++) {
            if (groupColumn == null || i != groupColumn.COLUMN_INDEX) {
                HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.LEFT;
                type = rsm.getColumnClassName(i);
                startX += width;
                if ("java.lang.String".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                } else if ("java.math.BigDecimal".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
                } else if ("java.sql.Clob".equals(type) || "BLOB".equals(rsm.getColumnTypeName(i)) || "java.lang.Object".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
                } else if ("java.sql.Timestamp".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                } else if ("java.util.Date".equals(type)) {
                    alignment = HorizontalTextAlignEnum.LEFT;
                    width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
                } else if ("java.lang.Boolean".equals(type)) {
                    // Boolean headers use numberfield_size directly, not the customizer's width.
                    width = numberfield_size;
                    alignment = HorizontalTextAlignEnum.LEFT;
                } else if ("java.sql.Time".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("[B".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                } else {
                    if ((dateColIndex != null) && dateColIndex.contains(new Integer(i))) {
                        width = datefield_size;
                    } else {
                        width = numberfield_size;
                    }
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }

                textField = new JRDesignTextField();
                textField.setKey(ReportExporterConstants.getKey("ReportColumnHeader", rsm.getColumnName(i)));
                textField.setStretchWithOverflow(true);
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
                textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
                textField.getLineBox().getBottomPen().setLineWidth(border);
                textField.getLineBox().getRightPen().setLineWidth(right_border);
                textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
                textField.getLineBox().setRightPadding(customizeObj.getRightPadding());

                textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                textField.setBlankWhenNull(true);
                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setStyle(boldStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setHorizontalTextAlign(alignment);
                textField.setBackcolor(customizeObj.getColumnBackgroundColor());
                textField.setForecolor(new Color(0, 0, 0));
                textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

                expression = new JRDesignExpression();
                expression.setValueClassName("java.lang.String");
                // The name is escaped before it is placed inside a quoted literal in the
                // expression.
                expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(rsm.getColumnName(i)) + "\"");
                textField.setExpression(expression);

                band.addElement(textField);
            }
        }
        // setPageHeader replaces any earlier header band.
        jd.setPageHeader(band);

        if (customizedExcel) {
            excelJasperDesign.setPageHeader((JRBand) band.clone());
        }

    }

    /**
     * Column-id version of the header band. Labels come from DISPLAY_NAME and widths from the same
     * type rule as setMaxWidth for ids, with Timestamp sized like String. Ids missing from
     * col_details add neither a cell nor a width, matching the detail band.
     */
    public void addPageHeader(ArrayList ch, boolean needPageHeader) throws Exception {
        float border = 1f;
        int startX = 0, startY = 1;
        int width = 0, height = 0;
        startX += width;
        if (!summaryDisabled) {
            width = 40;
        } else {
            width = 0;
        }

        JRDesignBand band = new JRDesignBand();
        band.setHeight(5);
        JRDesignTextField textField = null;
        JRDesignExpression expression = null;

        if (!summaryDisabled) {
            textField = new JRDesignTextField();
            textField.setKey("HeaderSummary");
            textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
            textField.setPositionType(PositionTypeEnum.FLOAT);
            textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
            textField.getLineBox().setTopPadding(2);
            textField.getLineBox().setBottomPadding(2);
            textField.getLineBox().getBottomPen().setLineWidth(border);
            textField.getLineBox().getRightPen().setLineWidth(right_border);
            textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
            textField.setBlankWhenNull(true);
            textField.setX(startX);
            textField.setY(startY);
            textField.setWidth(width);
            textField.setHeight(height);
            textField.setStyle(boldStyle);
            textField.setMode(ModeEnum.OPAQUE);
            textField.setBackcolor(new Color(255, 255, 255));
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
            // This colour overrides the white set a few lines above, so only the blue-grey shows.
            textField.setBackcolor(new Color(213, 222, 238));
            textField.setForecolor(new Color(0, 0, 0));
            textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));


            expression = new JRDesignExpression();
            expression.setValueClassName("java.lang.String");
            expression.setText("\" \"");
            textField.setExpression(expression);
            band.addElement(textField);
        }

        ColumnData c = null;
        String type = null;

        for (int i = 0; i < ch.size(); i++) {
          	HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.LEFT;
            c = (ColumnData) col_details.get(ch.get(i));
            if (c != null) {
                c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                type = c.DATA_TYPE;
                startX += width;
                if ("java.lang.String".equals(type) || "java.sql.Timestamp".equals(type)) {
                    width = stextfield_size;
                } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                    width = textfield_size;
                } else if ("java.util.Date".equals(type)) {
                  	width = datefield_size;
                    alignment = HorizontalTextAlignEnum.LEFT;
                } else if ("java.sql.Time".equals(type)) {
                  	width = timefield_size;
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("java.lang.Boolean".equals(type)) {
                  	width = numberfield_size;
                  	alignment = HorizontalTextAlignEnum.LEFT;
                } else {
                	alignment = HorizontalTextAlignEnum.RIGHT;
                  	width = numberfield_size;
                }
                textField = new JRDesignTextField();
                textField.setKey(ReportExporterConstants.getKey("ReportColumnHeader", c.DISPLAY_NAME));
                textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                textField.getLineBox().setTopPadding(2);
                textField.getLineBox().setBottomPadding(2);
                textField.getLineBox().getBottomPen().setLineWidth(border);
                textField.getLineBox().getRightPen().setLineWidth(right_border);
                textField.getLineBox().setLeftPadding(2);
                textField.getLineBox().setRightPadding(2);
                textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                textField.setBlankWhenNull(true);
                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setStyle(boldStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setBackcolor(new Color(255, 255, 255));
                textField.setHorizontalTextAlign(alignment);
                textField.setBackcolor(new Color(213, 222, 238));
                textField.setForecolor(new Color(0, 0, 0));
                textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

                expression = new JRDesignExpression();
                expression.setValueClassName("java.lang.String");
                // The entities are turned back into < and > for display, and replaceVulnarableChar
                // is applied before the name is quoted as an expression literal.
                String displayName = c.DISPLAY_NAME.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                displayName = StringUtil.getInstance().replaceVulnarableChar(displayName);
                expression.setText("\"" + displayName + "\"");
                textField.setExpression(expression);

                band.addElement(textField);
            }
        }
        jd.setPageHeader(band);
        if (customizedExcel) {
            excelJasperDesign.setPageHeader((JRBand) band.clone());
        }
    }

    /**
     * Report-wide counterpart of setGroupVariables. Names carry the report_ prefix, the class
     * conversions are the same, and no reset type is set, so values build up over every row. The
     * lists hold col_details keys: unknown keys are skipped, and duplicate names are logged and
     * ignored.
     */
    private void setReportVariables(ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max) throws Exception {
        JRDesignVariable variable = null;
        ColumnData c = null;
        String data_type = null;

        if (cnt != null) {
            for (int i = 0; i < cnt.size(); i++) {
                c = (ColumnData) col_details.get(cnt.get(i));
                if (c != null) {
                    c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    data_type = c.DATA_TYPE;
                    JRDesignExpression expression = new JRDesignExpression();
                    if ("java.sql.Time".equals(data_type)) {
                        data_type = "java.lang.Long";
                        // Time values are cut to whole seconds by the truncating division before
                        // counting, just as in the group variables.
                        expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                    } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                        data_type = "java.lang.String";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else if ("javax.lang.Memory".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else {
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    }
                    variable = new JRDesignVariable();
                    variable.setName("report_" + c.DISPLAY_NAME + "_cnt");
                    variable.setValueClassName(data_type);
                    variable.setCalculation(CalculationEnum.COUNT);
                    expression.setValueClassName(data_type);
                    variable.setExpression(expression);

                    try {
                        jd.addVariable(variable);
                        if (customizedExcel) {
                            excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                        }
                    } catch (net.sf.jasperreports.engine.JRException e) {
                        logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                    }
                }
            }
        }

        if (sum != null) {
            for (int i = 0; i < sum.size(); i++) {
                c = (ColumnData) col_details.get(sum.get(i));
                if (c != null) {
                    c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    data_type = c.DATA_TYPE;

                    JRDesignExpression expression = new JRDesignExpression();

                    if ("java.sql.Time".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                    } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                        data_type = "java.lang.String";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else if ("javax.lang.Memory".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else {
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    }
                    variable = new JRDesignVariable();
                    variable.setName("report_" + c.DISPLAY_NAME + "_sum");
                    variable.setValueClassName(data_type);
                    variable.setCalculation(CalculationEnum.SUM);
                    expression.setValueClassName(data_type);
                    variable.setExpression(expression);

                    try {
                        jd.addVariable(variable);
                        if (customizedExcel) {
                            excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                        }
                    } catch (net.sf.jasperreports.engine.JRException e) {
                        logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                    }
                }
            }
        }

        if (avg != null) {
            for (int i = 0; i < avg.size(); i++) {
                c = (ColumnData) col_details.get(avg.get(i));
                if (c != null) {
                    c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    data_type = c.DATA_TYPE;
                    JRDesignExpression expression = new JRDesignExpression();
                    if ("java.sql.Time".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                    } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                        data_type = "java.lang.String";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else if ("javax.lang.Memory".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else if ((!ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) && "java.lang.Long".equals(data_type)) {
                        // Each Long becomes a Double before averaging, so the report footer's
                        // Double branch in addReportFooter applies.
                        expression.setText("new Double($F{" + c.DISPLAY_NAME + "}.doubleValue())");
                        data_type = "java.lang.Double";
                    } else {
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    }
                    variable = new JRDesignVariable();
                    variable.setName("report_" + c.DISPLAY_NAME + "_avg");
                    variable.setValueClassName(data_type);
                    variable.setCalculation(CalculationEnum.AVERAGE);
                    expression.setValueClassName(data_type);
                    variable.setExpression(expression);
                    try {
                        jd.addVariable(variable);
                        if (customizedExcel) {
                            excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                        }
                    } catch (net.sf.jasperreports.engine.JRException e) {
                        logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                    }
                }
            }
        }

        if (min != null) {
            for (int i = 0; i < min.size(); i++) {
                c = (ColumnData) col_details.get(min.get(i));
                if (c != null) {
                    c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    data_type = c.DATA_TYPE;
                    JRDesignExpression expression = new JRDesignExpression();
                    if ("java.sql.Time".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                    } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                        data_type = "java.lang.String";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else if ("javax.lang.Memory".equals(data_type)) {
                        data_type = "java.lang.Long";
                       	expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else {
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    }
                    variable = new JRDesignVariable();
                    variable.setName("report_" + c.DISPLAY_NAME + "_min");
                    variable.setValueClassName(data_type);
                    variable.setCalculation(CalculationEnum.LOWEST);
                    expression.setValueClassName(data_type);
                    variable.setExpression(expression);
                    try {
                        jd.addVariable(variable);
                        if (customizedExcel) {
                            excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                        }
                    } catch (net.sf.jasperreports.engine.JRException e) {
                        logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                    }
                }
            }
        }

        if (max != null) {
            for (int i = 0; i < max.size(); i++) {
                c = (ColumnData) col_details.get(max.get(i));
                if (c != null) {
                    c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    data_type = c.DATA_TYPE;
                    JRDesignExpression expression = new JRDesignExpression();
                    if ("java.sql.Time".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("new Long(Math.round($F{" + c.DISPLAY_NAME + "}.longValue()/1000l) * 1000l)");
                    } else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
                    	data_type = "java.lang.String";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else if ("javax.lang.Memory".equals(data_type)) {
                        data_type = "java.lang.Long";
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    } else {
                        expression.setText("$F{" + c.DISPLAY_NAME + "}");
                    }
                    variable = new JRDesignVariable();
                    variable.setName("report_" + c.DISPLAY_NAME + "_max");
                    variable.setValueClassName(data_type);
                    variable.setCalculation(CalculationEnum.HIGHEST);
                    expression.setValueClassName(data_type);
                    variable.setExpression(expression);
                    try {
                        jd.addVariable(variable);
                        if (customizedExcel) {
                            excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
                        }
                    } catch (net.sf.jasperreports.engine.JRException e) {
                        logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
                    }
                }
            }
        }
    }

    /**
     * A file path; addOrganization draws the logo only if that file exists when the title is
     * built.
     */
    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setDateFilterColumn(Object dateColumn) {
        this.dateColumn = dateColumn;
    }

    /**
     * Builds the title band: optional chart, logo, organisation name, report title, creation line,
     * total record count, optional date-range line and optional migration notice, closed off by
     * two rules. It needs the widths and styles from addFields, and its band is what addNoDataBand
     * clones. When attachGraph is set and the chart is wider than column_width, the text elements
     * and rules span chartWidth instead.
     */
    public void addOrganization(String orgname, String generationInfo, boolean attachGraph, Locale locale) throws Exception {

        ReportUtil reportUtil = ReportUtil.getInstance();
        int chartWidth = ((Integer) reportUtil.getReportSettingVariables().get("chartWidth")).intValue();
        int chartHeight = ((Integer) reportUtil.getReportSettingVariables().get("chartHeight")).intValue();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        JRDesignBand band = new JRDesignBand();
        if (attachGraph) {
            // Example: a 700-wide chart on a 615 page widens the page to 725.
            if (chartWidth > max_width) {
                jd.setPageWidth(chartWidth + 25);
                if (customizedExcel) {
                    excelJasperDesign.setPageWidth(chartWidth + 25);
                }
            }

            // The chart sits at y=153, below the text block, and chartHeight + 170 leaves 17 units
            // under it. Without a chart the band is 175 high.
            band.setHeight(chartHeight + 170);
            JRDesignImage chartImage = new JRDesignImage(new JasperDesign());
            if (column_width > chartWidth) {
                // Centres the chart in the printable width; for example, column_width 591 and
                // chartWidth 400 give x = 295 - 200 = 95 with integer division.
                chartImage.setX((column_width / 2) - (chartWidth / 2));
            } else {
                chartImage.setX(0);
            }

            chartImage.setY(153);
            chartImage.setWidth(chartWidth);
            chartImage.setHeight(chartHeight);
            chartImage.setLazy(false);
            chartImage.setHorizontalImageAlign(HorizontalImageAlignEnum.CENTER);
            chartImage.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
            chartImage.setOnErrorType(OnErrorTypeEnum.BLANK);
            chartImage.setScaleImage(ScaleImageEnum.CLIP);
            chartImage.setKey("chart");

            JRDesignExpression expression = new JRDesignExpression();
            expression.setValueClass(InputStream.class);
            // The graph parameter carries the chart as Base64 text, decoded to an image stream at
            // fill time. The print-when expression below hides the image when graph is null.
            expression.setText("new java.io.ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64($P{graph}.getBytes()))");
            chartImage.setExpression(expression);

            JRDesignExpression expression1 = new JRDesignExpression();
            expression1.setValueClass(java.lang.Boolean.class);
            expression1.setText("$P{graph} != null ? Boolean.TRUE : Boolean.FALSE");
            chartImage.setPrintWhenExpression(expression1);
            band.addElement(chartImage);
        } else {
            band.setHeight(175);
        }

        JRDesignExpression expression = new JRDesignExpression();

        // File.exists is checked now, on this machine. The image expression holds the escaped
        // path, so the file is read again when the report is filled.
        if (logo != null && new File(logo).exists()) {
            try {
                JRDesignImage logoImage = new JRDesignImage(new JasperDesign());
                logoImage.setX(logox);
                logoImage.setY(11);
                logoImage.setWidth(logo_width);
                logoImage.setHeight(40);
                logoImage.setHorizontalImageAlign(HorizontalImageAlignEnum.LEFT);
                logoImage.setLazy(false);
                logoImage.setOnErrorType(OnErrorTypeEnum.BLANK);
                logoImage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
                logoImage.setKey("OrgLogo");
                expression.setText("\"" + ReportUtil.escapeBackslash(logo) + "\"");
                logoImage.setExpression(expression);
                band.addElement(logoImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setKey("OrgName");
        // The name starts where the logo's reserved width ends and is right-aligned; for example,
        // logo_width 130 with column_width 591 gives a 461-wide field.
        textField.setX(logo_width);
        textField.setY(11);
        if (attachGraph && chartWidth > column_width) {
            textField.setWidth(chartWidth - logo_width);
        } else {
            textField.setWidth(column_width - logo_width);
        }
        textField.setHeight(50);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
        textField.setStyle(titleBoldStyle);

        expression = new JRDesignExpression();
        expression.setValueClass(java.lang.String.class);
        expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(orgname) + "\"");
        textField.setExpression(expression);
        band.addElement(textField);

        JRDesignLine line = new JRDesignLine();
        line.setX(0);
        line.setY(66);
        if (attachGraph && chartWidth > column_width) {
            line.setWidth(chartWidth);
        } else {
            line.setWidth(column_width);
        }
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setForecolor(new Color(115, 157, 213));
        band.addElement(line);

        int centerx = column_width / 2;
        textField = new JRDesignTextField();
        textField.setKey("ReportTitle");
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(68);
        if (attachGraph && chartWidth > column_width) {
            textField.setWidth(chartWidth);
        } else {
            textField.setWidth(column_width);
        }
        textField.setHeight(20);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setForecolor(new Color(41, 89, 148));
        textField.setStyle(titleBoldStyle);
        expression = new JRDesignExpression();

        expression.setValueClass(java.lang.String.class);
        expression.setText("$P{title}");
        textField.setExpression(expression);
        band.addElement(textField);

        textField = new JRDesignTextField();
        textField.setKey("ReportGeneratedBy");
        textField.setBlankWhenNull(true);
        textField.setX(0);
        textField.setY(90);
        if (attachGraph && chartWidth > column_width) {
            textField.setWidth(chartWidth);
        } else {
            textField.setWidth(column_width);
        }
        textField.setHeight(15);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setStyle(normalStyle);

        expression = new JRDesignExpression();
        expression.setValueClass(java.lang.String.class);
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        // The creation time is taken from new Date() at fill time and formatted with dformat, but
        // the user id is written into the expression text now, so this design is tied to the
        // current user.
        expression.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(generationInfo) + "  \" + \"" + createdOni18n + " : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(new java.util.Date().getTime(), \"" + dformat + "\",Long.valueOf(" + userID + ") )");
        textField.setExpression(expression);
        band.addElement(textField);

        textField = new JRDesignTextField();
        textField.setKey("ReportTotalRecords");
        textField.setBlankWhenNull(true);
        // REPORT evaluation delays this field until every row is read, so $V{REPORT_COUNT} shows
        // the final count rather than 0.
        textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
        textField.setX(0);
        textField.setY(107);
        if (attachGraph && chartWidth > column_width) {
            textField.setWidth(chartWidth);
        } else {
            textField.setWidth(column_width);
        }
        textField.setHeight(15);
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        textField.setStyle(normalStyle);
        textField.setForecolor(new Color(0, 0, 0));

        expression = new JRDesignExpression();
        expression.setValueClass(java.lang.String.class);
        expression.setText("\"" + totalRecordi18n + " : \" + $V{REPORT_COUNT}");
        textField.setExpression(expression);
        band.addElement(textField);

        ColumnData date_col = null;
        if (col_details != null) {
            // dateColumn must be the same key type col_details uses. With no match, the date-range
            // line is left out and the lines below move up 20 units.
            date_col = (ColumnData) ((dateColumn instanceof Long) ? col_details.get(dateColumn) : col_details.get(dateColumn));
        }
        if (date_col != null) {
            date_col.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(date_col.DISPLAY_NAME);
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
            textField.setX(0);
            textField.setY(124);
            if (attachGraph && chartWidth > column_width) {
                textField.setWidth(chartWidth);
            } else {
                textField.setWidth(column_width);
            }
            textField.setHeight(15);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            textField.setStyle(normalStyle);
            textField.setForecolor(new Color(0, 0, 0));
            expression = new JRDesignExpression();
            expression.setValueClass(java.lang.String.class);
            // The from and to dates come from the fromdate and todate parameters at fill time,
            // each formatted with dformat for the current user. The words between them come from
            // the resource bundle for locale.
            expression.setText("\"" + date_col.DISPLAY_NAME + " : " + bnd.getString("sdp.common.date.from") + " \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate}.longValue() ,\"" + dformat + "\",Long.valueOf(" + userID + ")) + \" " + bnd.getString("sdp.common.date.to") + " \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate}.longValue() ,\"" + dformat + "\",Long.valueOf(" + userID + "))");

            textField.setExpression(expression);
            band.addElement(textField);
        }
        
        
        String requestUDFMigrationInProgressMsg = null;
        JRDesignTextField udfMigrationMsgTxtField = null;
        String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        // The notice shows only while the migration setting reads "false" and the report's module
        // is unknown or one of the request modules.
        if (("false".equals(isRequestUDFMigrationCompleted)) && (moduleId == null || ReportUtil.getInstance().getRequestReportModuleIds().contains(moduleId))) {
            requestUDFMigrationInProgressMsg = bnd.getString("report.requestudfmigration.notcompleted.msg");
            udfMigrationMsgTxtField = new JRDesignTextField();
            udfMigrationMsgTxtField.setX(0);
            // The notice takes y=124, or y=144 when the date-range line already uses 124.
            if(date_col == null) {
                udfMigrationMsgTxtField.setY(124);
            } else {
                udfMigrationMsgTxtField.setY(144);
            }
            
            udfMigrationMsgTxtField.setWidth(max_width);
            udfMigrationMsgTxtField.setHeight(20);
            udfMigrationMsgTxtField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            JRDesignExpression udfMigrationMsgExpression = new JRDesignExpression();
            udfMigrationMsgExpression.setValueClass(java.lang.String.class);
            udfMigrationMsgExpression.setText("\"" + requestUDFMigrationInProgressMsg + "\"");
            udfMigrationMsgTxtField.setExpression(udfMigrationMsgExpression);
            band.addElement(udfMigrationMsgTxtField);
        } 

	 
        line = new JRDesignLine();
        line.setX(0);
        // The closing rule goes under the last text line: 124 with neither optional line, 144 with
        // one, 164 with both.
        if (date_col == null && requestUDFMigrationInProgressMsg == null) {
            line.setY(124);
        } else if (date_col != null && requestUDFMigrationInProgressMsg != null) {
            line.setY(164);
        } else {
            line.setY(144);
        }
        if (attachGraph && chartWidth > column_width) {
            line.setWidth(chartWidth);
        } else {
            line.setWidth(column_width);
        }
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setForecolor(new Color(115, 157, 213));
        band.addElement(line);
        jd.setTitle(band);
        if (customizedExcel) {
            excelJasperDesign.setTitle((JRBand) band.clone());
        }
    }

    /**
     * Builds the detail band for the column-id path and, alongside it, a band for the spreadsheet
     * design: one opaque grey cell per known column, placed by the same width rule as the header.
     * Each column's DATA_TYPE picks width, alignment and an expression, and null or blank values
     * print defaultNullValue in most branches. The two bands differ only for java.util.Date cells,
     * which stay real dates in the spreadsheet copy. A null list adds nothing.
     */
    public void addDetails(ArrayList cd) throws Exception {
        byte border = 1;
        if (cd == null) {
            return;
        }
        JRDesignBand band = new JRDesignBand();
        JRDesignBand excelBand = new JRDesignBand();
        // The band is 3 high and its cells 0 high. STRETCH_HEIGHT grows each cell to its text, and
        // CONTAINER_HEIGHT stretches every cell to the row's tallest, so the borders line up.
        band.setHeight(3);
        excelBand.setHeight(3);

        int startX = 0, startY = 1;
        int width = 0, height = 0;
        startX += width;
        if (!summaryDisabled) {
            width = 40;
        } else {
            width = 0;
        }

        JRDesignTextField textField = null;
        JRDesignTextField excelTextField = null;
        JRDesignExpression expression = null;
        JRDesignExpression excelExpression = null;

        if (!summaryDisabled) {
            textField = new JRDesignTextField();
            textField.setKey("SummaryTextField");
            textField.setBlankWhenNull(true);
            textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
            textField.setPositionType(PositionTypeEnum.FLOAT);

            textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
            textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
            textField.getLineBox().setTopPadding(2);
            textField.getLineBox().setBottomPadding(2);
            textField.getLineBox().getRightPen().setLineWidth(right_border);

            textField.setX(startX);
            textField.setY(startY);
            textField.setWidth(width);
            textField.setHeight(height);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
            textField.setStyle(normalStyle);
            textField.setMode(ModeEnum.OPAQUE);
            textField.setBackcolor(new Color(238, 238, 238));
            textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

            excelTextField = textField;
            expression = new JRDesignExpression();
            expression.setValueClass(java.lang.String.class);
            expression.setText("\" \"");
            excelExpression = (JRDesignExpression) expression.clone();
            // The spreadsheet cell is a separate clone with its own expression object, so later
            // changes to the main cell do not reach it.
            excelTextField = (JRDesignTextField) textField.clone();
            textField.setExpression(expression);
            excelTextField.setExpression(excelExpression);
            band.addElement(textField);
            excelBand.addElement(excelTextField);
        }

        String element = null;
        String type = null;
        String excelType = null;
        ColumnData c = null;
        HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;

        for (int i = 0; i < cd.size(); i++) {
                alignment = HorizontalTextAlignEnum.LEFT;
                // Ids may come as Long or as another type; Long ids are looked up as Long, and
                // other ids are looked up as they are.
                if (cd.get(i) instanceof Long) {
                    c = (ColumnData) col_details.get(Long.parseLong(cd.get(i).toString()));
                } else {
                    c = (ColumnData) col_details.get(cd.get(i));
                }
                if (c != null) {
                    String columnName = c.COLUMN_NAME;
                    String submoduleID = c.SMID;
                    c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                    expression = new JRDesignExpression();
                    excelExpression = new JRDesignExpression();
                    startX += width;
                    element = "$F{" + c.DISPLAY_NAME + "}";
                    type = c.DATA_TYPE;
                    ReportUtil rUtil = ReportUtil.getInstance();

                    boolean isExpressionSet = false;

                    if ("java.lang.Integer".equals(type)) {
                        width = numberfield_size;
                        expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
                        alignment = HorizontalTextAlignEnum.RIGHT;
                    } else if ("java.lang.Long".equals(type)) {
                        width = numberfield_size;
                        alignment = HorizontalTextAlignEnum.RIGHT;
                        // For these licence-count columns, -1 prints "Unlimited"; the value class
                        // becomes String to match the text result.
                        if ("PURCHASED".equals(c.COLUMN_NAME) || "TOTALSITELICENSES".equals(c.COLUMN_NAME) || "CALCOUNT".equals(c.COLUMN_NAME)) {
                            type = "java.lang.String";
                            expression.setText(element + ".longValue() != -1 ? " + element + ".toString() : \"Unlimited\"");
                        } else if ("ALLOWEDVMS".equals(c.COLUMN_NAME)) {
                            type = "java.lang.String";
                            expression.setText(element + " != null ? " + element + ".toString() : \"Not Assigned\"");
                        } else {
                            expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
                        }
                    } else if ("javax.lang.Memory".equals(type)) {
                        type = "java.lang.String";
                        width = numberfield_size;
                        alignment = HorizontalTextAlignEnum.RIGHT;
                        expression.setText(customizeObj.formatMemoryCell(element, defaultNullValue));
                    } else if ("java.lang.String".equals(type)) {
                        width = stextfield_size;
                        Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName, submoduleID);
                        // For the MODULE column of SMID 301, the stored keyword is replaced at
                        // fill time by its translated label from getTaskAssociationI18N.
                        if ("301".equals(c.SMID) && "MODULE".equals(c.COLUMN_NAME)) {
                            expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + element + "\" : com.adventnet.servicedesk.reports.utils.SetupReportPage.getTaskAssociationI18N(com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(" + element + ".toString()))");
                        } else if (isTextAreaColumn) {
                            // A limit of 0 means no trimming; otherwise the HTML-stripped text is
                            // cut to maxChars by getTrimmedString.
                            int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
                            if (maxChars != 0) {
                                expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString(" + element + ".toString(),-1,\"Reports\")))," + maxChars + ")");
                            } else {
                                expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString(" + element + ".toString(),-1,\"Reports\"))");
                            }
                        } else {
                            expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(" + element + ".toString())");
                        }
                    } else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
                        width = textfield_size;
                        type = "java.lang.String";
                        Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName, submoduleID);
                        // Text-like values are HTML-stripped only for text-area columns or columns
                        // whose client meta type is html; the rest pass through
                        // replaceVulnarableChar like plain strings.
                        if (!isTextAreaColumn && !"html".equals(c.client_meta_info_type)) {
                            expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(" + element + ".toString())");
                        } else {
                            int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
                            if (maxChars != 0) {
                                expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString(" + element + ".toString(),-1,\"Reports\")))," + maxChars + ")");
                            } else {
                                expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString(" + element + ".toString(),-1, \"Reports\"))");
                            }
                        }
                    } else if ("java.lang.Double".equals(type)) {
                        type = "java.lang.String";
                        String df = DefaultReportCustomizer.formatDoubleCell(element, 0);
                        width = numberfield_size;
                        // Cost columns get the default currency in front and show "-" for null or
                        // zero, so a value of 0 prints "-". Other doubles are formatted on their
                        // own.
                        if (c.COLUMN_NAME.equalsIgnoreCase("TOTALCOST") || c.COLUMN_NAME.equals("TOTAL_COST") || c.COLUMN_NAME.equals("OPERATIONALCOST") || c.COLUMN_NAME.equals("PURCHASECOST") || c.COLUMN_NAME.equals("CURRENTCOST")) {
                            String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
                            df = "\" " + ReportUtil.getInstance().escapeSpecialCharacters(currency) + "\" + " + df;
                            expression.setText(element + " != null && " + element + " != 0 ? ( " + df + ") : \"-\"");
                        } else {
                            expression.setText(df);
                        }
                        alignment = HorizontalTextAlignEnum.RIGHT;
                    } else if ("java.sql.Time".equals(type)) {
                        width = timefield_size;
                        expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format(" + element + ")");
                        type = "java.lang.String";
                        alignment = HorizontalTextAlignEnum.RIGHT;
                        // ESTIMATEDEFFORT in the tasks module prints the String field that
                        // addFields declared for it, instead of the formatted Time value.
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        String moduleName = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
                        if (c.COLUMN_NAME.equals("ESTIMATEDEFFORT") && moduleName.equals("sdp.reports.tasks")) {
                            expression.setText("$F{Estimated Effort Str}");
                        }
                    } else if ("java.util.Date".equals(type)) {
                        width = datefield_size;
                        expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, dformat));
                        type = "java.lang.String";
                        // Only with customizedExcel does the spreadsheet cell differ. Its
                        // expression turns the field into a Date through TimeFormat.getTime, and
                        // its value class is Date, matching the Date field that addFields declared
                        // in that design.
                        if (customizedExcel) {
                            excelExpression = (JRDesignExpression) expression.clone();
                            excelExpression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getTime(" + element + ".getTime())");
                            excelType = Date.class.getName();
                           
                            isExpressionSet = true;
                        }
                        alignment = HorizontalTextAlignEnum.LEFT;
                    } else if ("java.lang.Boolean".equals(type)) {
                        width = numberfield_size;
                        expression.setText(element);
                        alignment = HorizontalTextAlignEnum.LEFT;
                    } else if ("java.sql.Timestamp".equals(type)) {
                        width = stextfield_size;
                        // Tags are stripped with a non-greedy pattern, so "<b>open</b>" prints
                        // "open".
                        expression.setText(element + " == null || " + element + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : " + element + ".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
                        type = "java.lang.String";
                    }

                    textField = new JRDesignTextField();
                    textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails", c.DISPLAY_NAME));
                    textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
                    textField.setPositionType(PositionTypeEnum.FLOAT);

                    textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);

                    textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                    textField.getLineBox().setTopPadding(2);
                    textField.getLineBox().setBottomPadding(2);
                    textField.getLineBox().setLeftPadding(2);
                    textField.getLineBox().setRightPadding(2);
                    textField.setBlankWhenNull(true);
                    textField.getLineBox().getRightPen().setLineWidth(right_border);
                    textField.setX(startX);
                    textField.setY(startY);
                    textField.setWidth(width);
                    textField.setHeight(height);
                    textField.setHorizontalTextAlign(alignment);
                    textField.setStyle(normalStyle);
                    textField.setMode(ModeEnum.OPAQUE);
                    textField.setBackcolor(new Color(238, 238, 238));
                    textField.getLineBox().getRightPen().setLineColor(new Color(255, 255, 255));

                    // The value class is set after the branches, because several of them switch
                    // type to String.
                    expression.setValueClassName(type);
                    excelTextField = (JRDesignTextField) textField.clone();
                    // isExpressionSet is true only for a Date column with customizedExcel on;
                    // every other spreadsheet cell shares the main cell's expression object.
                    if (isExpressionSet) {
                        excelExpression.setValueClassName(excelType);

                        excelTextField.setExpression(excelExpression);
                    } else {
                        excelTextField.setExpression(expression);
                    }
                    textField.setExpression(expression);

                    // Links apply only to columns with a URL while disableLink is false. They are
                    // blue and open in a new window, and only the main cell gets them, because the
                    // spreadsheet clone was taken above.
                    if ((c.URL != null) && (!disableLink)) {
                        textField.setForecolor(new Color(0, 0, 255));
                        textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
                        textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);
                        JRDesignExpression exp = new JRDesignExpression();
                        exp.setValueClassName("java.lang.String");
                        // Long ids go through getURLString, which resolves each $F{id} placeholder
                        // through col_details.
                        if (cd.get(i) instanceof Long) {
                            exp.setText(getURLString(c.URL, null));
                        } else {
                            Long portalId = MDHThreadLocal.getHelpdesk();
                            if (portalId != null && portalId > 0) {
                                // With a positive portal id, the URL text is rewritten: PORTALID
                                // is inserted after every "?", each $F reference is wrapped in
                                // ReportUtil.replaceNullValue, and the server URL is put in front.
                                // The result is stored back into c.URL.
                                c.URL = "\"" + serverUrl + "\"" + "+" + "\"" + c.URL.replace("?", ("?PORTALID=" + portalId + "&")).replace("$F", "\"+com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F") + ")+" + "\"\"";
                                exp.setText(c.URL);
                            } else {
                                // Otherwise c.URL is used as the expression text just as it is, so
                                // it must already be a valid expression.
                                exp.setText(c.URL);
                            }
                        }

                        textField.setHyperlinkReferenceExpression(exp);
                    }
                    band.addElement(textField);
                    excelBand.addElement(excelTextField);
                }
        }
        ((JRDesignSection) jd.getDetailSection()).addBand(band);
         if (customizedExcel) {
            ((JRDesignSection) excelJasperDesign.getDetailSection()).addBand(excelBand);
        }
    }

    /**
     * Called from compiled report expressions at fill time. It maps a task's module keyword
     * (request, problem, change, project, milestone, general or release) to a resource key and
     * returns that text in the current user's locale. An unmapped value looks up the key "null",
     * which throws MissingResourceException unless the bundle defines that key.
     */
    public static String getTaskAssociationI18N(Object element) throws Exception {
        ResourcesUtil rsUtil = ResourcesUtil.getInstance();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));
        HashMap keys = new HashMap();
        keys.put("request", "sdp.report.task.module.request");
        keys.put("problem", "sdp.report.task.module.problem");
        keys.put("change", "sdp.report.task.module.change");
        keys.put("project", "sdp.report.task.module.project");
        keys.put("milestone", "sdp.report.task.module.milestone");
        keys.put("general", "sdp.report.task.module.general");
        keys.put("release", "sdp.report.task.module.release");
        String returnTo = bnd.getString("" + keys.get(element));
        return returnTo;
    }

    /**
     * Turns a link template into expression text that joins quoted pieces with field values. Each
     * $F{...} placeholder becomes ReportUtil.replaceNullValue($F{name}). With displayName null,
     * the braces hold a col_details id whose DISPLAY_NAME names the field; otherwise displayName
     * fills every placeholder. Example with serverUrl S and href /v?id=$F{7}: "S" + "/v?id=" +
     * ...replaceNullValue($F{Name}) + "". A template without placeholders becomes the single
     * literal "S/v".
     */
    private String getURLString(String href, String displayName) throws Exception {
        StringBuilder url = new StringBuilder(serverUrl == null ? "" : serverUrl);
        int indexs = href.indexOf("$F{");
        if (indexs < 0) {
            url = new StringBuilder("\"" + url + href + "\"");
        } else {
            url = new StringBuilder("\"" + url + "\"");

            int sindex = 0;
            while (indexs >= 0) {
                int indexe = href.indexOf("}", indexs);
                url.append(" + \"").append(href.substring(sindex, indexs)).append("\"");

                if (displayName == null) {
                    // The text between $F{ and } must parse as a Long id; anything else throws
                    // NumberFormatException.
                    Long id = new Long(href.substring(indexs + 3, indexe));
                    ColumnData c = (ColumnData) col_details.get(id);
                    if (c != null) {
                        c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
                        url.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(c.DISPLAY_NAME).append("})");
                    }
                } else {
                    displayName = ReportUtil.getInstance().escapeSpecialCharacters(displayName);
                    url.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(displayName).append("})");
                }

                indexs = href.indexOf("$F{", indexe);
                sindex = indexe + 1;
            }
            url.append(" + \"").append(href.substring(sindex)).append("\"");
        }

        Long portalId = MDHThreadLocal.getHelpdesk();
        if (portalId != null && portalId > 0) {
            // Only id-based templates get PORTALID inserted after each "?"; templates filled from
            // a display name are returned unchanged.
            return displayName == null ? StringUtils.replace(url.toString(), "?", ("?PORTALID=" + portalId + "&")) : url.toString();
        }

        return url.toString();
    }

    /**
     * Detail band for the ResultSetMetaData path: one cell per JDBC column except groupColumn,
     * with width, alignment and expression chosen by the column's class and mostly produced by
     * customizeObj. selectColumns maps a 1-based index to its source table and column name, which
     * are used to look up a link URL in the href maps. Colours, borders and paddings come from the
     * customizer, and the whole band is cloned into the spreadsheet design.
     */
    public void addDetails(ResultSetMetaData rsm, ColumnData groupColumn, HashMap<Integer, ArrayList<String>> selectColumns) throws Exception {
        HashMap<String, HashMap<String, Long>> hrefTableColumnMap = ReportUtil.getInstance().getHREFMap();
        HashMap<String, HashMap<String, Long>> apiModulehrefTableColumnMap = ReportDataUtil.getInstance().getApiFieldsHREFMap();
        JRDesignBand band = new JRDesignBand();
        band.setHeight(2);

        int startX = 0, startY = 1;
        int width = 0, height = 0;
        byte border = 1;

        startX += width;
        if (!summaryDisabled) {
            width = 40;
        } else {
            width = 0;
        }

        JRDesignTextField textField = null;
        JRDesignExpression expression = null;


        if (!summaryDisabled) {
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setStretchWithOverflow(true);
            textField.setPositionType(PositionTypeEnum.FLOAT);

            textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);

            textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());

            textField.getLineBox().setTopPadding(2);
            textField.getLineBox().setBottomPadding(2);

            textField.setX(startX);
            textField.setY(startY);
            textField.setWidth(width);
            textField.setHeight(height);
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
            textField.setStyle(normalStyle);
            textField.setMode(ModeEnum.OPAQUE);
            textField.setBackcolor(new Color(238, 238, 238));

            expression = new JRDesignExpression();
            expression.setValueClass(java.lang.String.class);
            expression.setText("\" \"");
            textField.setExpression(expression);
            band.addElement(textField);
        }

        String element = null;
        String type = null;
        int count = rsm.getColumnCount();
        HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;
        String custom_date_format = dformat;

        for (int i = 1; i <= count; i++) {
            if (groupColumn == null || i != groupColumn.COLUMN_INDEX) {
                alignment = HorizontalTextAlignEnum.LEFT;
                expression = new JRDesignExpression();
                boolean isHyperLinkSet = false;
                startX += width;
                element = "$F{" + rsm.getColumnName(i) + "}";
                type = rsm.getColumnClassName(i);
                textField = new JRDesignTextField();
                // A link needs the source table and column at positions 0 and 1 of the list. Both
                // are lowercased before lookup, so the maps must use lowercase keys.
                if ((selectColumns != null) && (selectColumns.get(i) != null)) {
                    String fieldTableName = selectColumns.get(i).get(0);
                    String fieldColumnName = selectColumns.get(i).get(1);
                    String fieldURL = null;
                    if ((hrefTableColumnMap != null) && (fieldTableName != null) && (fieldColumnName != null)) {
                        if ((hrefTableColumnMap.get(fieldTableName.toLowerCase()) != null)) {
                            Long hrefID = hrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase());
                            if (hrefID != null) {
                                fieldURL = ReportUtil.getInstance().getLinkURL(hrefID);
                            }
                        }
                    }
                    // When both maps know the column, the API map's URL wins because it is looked
                    // up second.
                    if ((apiModulehrefTableColumnMap != null) && (fieldTableName != null) && (fieldColumnName != null)) {
                        if ((apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()) != null)) {
                            Long hrefID = apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase());
                            if (hrefID != null) {
                                fieldURL = ReportDataUtil.getInstance().getApiColumnLinkURL(hrefID);
                            }
                        }
                    }

                    // Links are added only to Long columns, and every placeholder in the URL is
                    // filled from this column's label.
                    if ((fieldURL != null) && (!disableLink) && (Long.class.getName().equals(type))) {
                        textField.setForecolor(new Color(0, 0, 255));
                        textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
                        textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);

                        JRDesignExpression exp = new JRDesignExpression();
                        exp.setValueClassName(String.class.getName());
                        exp.setText(getURLString(fieldURL, rsm.getColumnLabel(i)));

                        textField.setHyperlinkReferenceExpression(exp);
                        isHyperLinkSet = true;
                    }
                }

                // Columns listed in dateColIndex are formatted as dates before any type test, so a
                // numeric column holding times prints as a date. A per-column format from
                // dateColformats takes precedence over dformat.
                if ((dateColIndex != null) && dateColIndex.contains(new Integer(i))) {
                    if (dateColformats != null) {
                        custom_date_format = dateColformats.get(new Integer(i)) == null ? dformat : (String) dateColformats.get(new Integer(i));
                    }
                    width = datefield_size;
                    expression.setText(customizeObj.formatDateCell(element, defaultNullValue, custom_date_format, i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("java.lang.Integer".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
                    expression.setText(customizeObj.formatIntegerCell(element, i));
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("java.lang.Long".equals(type)) {
                    type = "java.lang.String";
                    width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
                    // With a link, null or 0 prints defaultNullValue and any other id prints as
                    // plain text, bypassing formatLongCell.
                    if (isHyperLinkSet) {
                        expression.setText(element + " == null || " + element + " == 0 ? \"" + defaultNullValue + "\" : " + element + ".toString()");
                    } else {
                        expression.setText(customizeObj.formatLongCell(element, i));
                    }
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("java.lang.String".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                    expression.setText(customizeObj.formatStringCell(element, defaultNullValue, i));
                } else if ("java.lang.Double".equals(type)) {
                    type = "java.lang.String";
                    String df = "com.adventnet.servicedesk.reports.utils.DoubleFormat.format";
                    width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
                    expression.setText(DefaultReportCustomizer.formatDoubleCell(element, i));
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("java.sql.Time".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), timefield_size);
                    expression.setText(customizeObj.formatTimeCell(element, i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("java.math.BigDecimal".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
                    expression.setText(customizeObj.formatBigDecimalCell(element, i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;
                } else if ("java.util.Date".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), datefield_size);
                    expression.setText(customizeObj.formatDateCell(element, defaultNullValue, dformat, i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.LEFT;
                } else if ("java.lang.Boolean".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), numberfield_size);
                    expression.setText(customizeObj.formatBooleanCell(element, i));
                    alignment = HorizontalTextAlignEnum.LEFT;
                } else if ("java.sql.Clob".equals(type) || "BLOB".equals(rsm.getColumnTypeName(i)) || "java.lang.Object".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), textfield_size);
                    expression.setText(customizeObj.formatTextCell(element, defaultNullValue, i));
                    type = "java.lang.String";
                } else if ("java.sql.Timestamp".equals(type) || "java.sql.Date".equals(type)) {
                    // sql.Date columns use numberfield_size, as in setMaxWidth, where they reach
                    // the number width through its last branch unless their index is listed in
                    // dateColIndex.
                    width = "java.sql.Date".equals(type) ? numberfield_size : customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
                    expression.setText(customizeObj.formatOtherCell(element, i));
                    type = "java.lang.String";
                } else if ("[B".equals(type)) {
                    width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);

                }
                textField.setBlankWhenNull(true);
                textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails", rsm.getColumnLabel(i)));
                textField.setStretchWithOverflow(true);
                textField.setPositionType(PositionTypeEnum.FLOAT);

                textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);

                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
                textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
                textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
                textField.getLineBox().setRightPadding(customizeObj.getRightPadding());
                textField.getLineBox().getRightPen().setLineWidth(right_border);

                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setHorizontalTextAlign(alignment);
                textField.setStyle(normalStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setBackcolor(customizeObj.getCellBackgroundColor());
                // The box pen sets the default width for all four sides, and the right pen keeps
                // right_border because its own width was set above.
                textField.getLineBox().getPen().setLineWidth((float) customizeObj.getCellBorder());
                textField.getLineBox().getRightPen().setLineColor(customizeObj.getCellRightBorderColor());
                textField.getLineBox().getLeftPen().setLineColor(customizeObj.getCellLeftBorderColor());
                textField.getLineBox().getTopPen().setLineColor(customizeObj.getCellTopBorderColor());
                textField.getLineBox().getBottomPen().setLineColor(customizeObj.getCellBottomBorderColor());

                expression.setValueClassName(type);
                textField.setExpression(expression);
                band.addElement(textField);
            }
        }
        ((JRDesignSection) jd.getDetailSection()).addBand(band);
        if (customizedExcel) {
            ((JRDesignSection) excelJasperDesign.getDetailSection()).addBand((JRBand) band.clone());
        }
    }

    /**
     * Must be set before addFields; add methods that have already run are not replayed into the
     * spreadsheet design.
     */
    public void setCustomizedExcel(boolean customizedExcel) {
        this.customizedExcel = customizedExcel;
    }
}
