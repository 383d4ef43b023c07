/*
 * Builds a JasperReports design step by step. The constructor fixes an A4 page and a title
 * parameter, the setters store options, and the add methods then append the query, fields, title
 * band and detail bands to the shared design field. Options are read when an add method runs, so
 * setters must come first. addFields must declare the parameter column, because each sub-report
 * receives its value through $F{...}. addDetails compiles every selected sub-report into its own
 * .jasper file under the user's report folder and links to it by path, and getDesign hands back
 * the assembled design.
 */
package com.adventnet.servicedesk.reports.utils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignSubreportParameter;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * The design of a summary report: one section per value of the module's parameter column (for
 * example one per requester) holding the header column's value, the main columns, and then each
 * chosen sub-report (SubReportMapping) listing its rows for that value. A sub-report's rows are
 * those whose MAP2 column ("alias.COLUMN" in its query) equals the parameter value.
 */
public class SummaryReport {

    /**
     * Usable width: the 595-point page minus the 20-point left and right margins, 595 - 40 = 555.
     */
    private static final int WIDTH = 555;

    protected Long moduleId;
    protected Locale locale;
    /**
     * Column details keyed by Long column id. column() converts any id through toString, so Long,
     * Integer and String ids all reach the same entry.
     */
    protected HashMap colDetails;
    protected Long userId;
    /**
     * Date pattern used both for the title's creation time and for every date cell.
     */
    protected String dateFormat = "dd MMM yyyy"; //No I18N
    protected String createdOnMessage = "Created on"; //No I18N
    protected String logo = null;
    protected String headerIcon = null;
    /**
     * Text printed for null cells and for dates at or below zero.
     */
    protected String nullValue = "-"; //No I18N
    protected String organization = null;
    protected String generatedBy = null;
    /**
     * A column id held as text. addDetails parses it with Long.valueOf, so a value that is not a
     * number fails there.
     */
    protected String paramColumn = null;
    protected Long[] subReportIds = null;
    /**
     * Sub-report SQL keyed by the Long sub-report id; ids with no entry are skipped.
     */
    protected Hashtable subReportQueries = null;
    /**
     * The design every add method writes into. getDesign hands out this same object, so later add
     * calls still change it.
     */
    protected JasperDesign design = null;

    public SummaryReport(Long moduleId, Locale locale, HashMap colDetails, Long userId) throws Exception {
        this.moduleId = moduleId;
        this.locale = locale;
        this.colDetails = colDetails;
        this.userId = userId;
        design = new JasperDesign();
        design.setName("SummaryReport"); //No I18N
        // A4 portrait in points; with the margins below, the column width comes to WIDTH.
        design.setPageWidth(595);
        design.setPageHeight(842);
        design.setLeftMargin(20);
        design.setRightMargin(20);
        design.setTopMargin(20);
        design.setBottomMargin(20);
        design.setColumnWidth(WIDTH);
        // An empty main query produces no pages rather than a blank page.
        design.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
        // Declared up front; the map passed to addTitle receives the value under this same name.
        addParameter(design, "title", String.class); //No I18N
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setCreatedOni18nMessage(String message) {
        this.createdOnMessage = message;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setSummaryHeaderIcon(String icon) {
        this.headerIcon = icon;
    }

    public void replaceNullValueAs(String value) {
        this.nullValue = value;
    }

    public void setParamColumn(String paramColumn) {
        this.paramColumn = paramColumn;
    }

    public void setSubReportIds(Long[] subReportIds) {
        this.subReportIds = subReportIds;
    }

    public void addSubReportQuery(Hashtable queries) {
        this.subReportQueries = queries;
    }

    public void addOrganization(String organization, String generatedBy) {
        this.organization = organization;
        this.generatedBy = generatedBy;
    }

    /**
     * Replaces any earlier query. The query's result columns must match the declared field names.
     */
    public void addMainQuery(String query) {
        JRDesignQuery designQuery = new JRDesignQuery();
        designQuery.setText(query);
        design.setQuery(designQuery);
    }

    /**
     * Declares the main query's columns (report column ids).
     */
    public void addFields(ArrayList columnIds) throws Exception {
        for (Object id : columnIds) {
            ColumnData cd = column(id);
            // Ids unknown to colDetails are skipped. A second column with a display name already
            // declared is skipped too, since fields are keyed by DISPLAY_NAME.
            if (cd != null && design.getFieldsMap().get(cd.DISPLAY_NAME) == null) {
                JRDesignField field = new JRDesignField();
                field.setName(cd.DISPLAY_NAME);
                // The field's class name comes from getFieldClass for the column's DATA_TYPE.
                field.setValueClassName(SetupAdvancedMatrixReportPage.getFieldClass(cd.DATA_TYPE));
                design.addField(field);
            }
        }
    }

    public void addTitle(String title) throws Exception {
        addTitle(title, null);
    }

    /**
     * The title band: logo, title, creation time and who generated the report. The parameter map
     * of a billing report, when given, gets the title.
     */
    public void addTitle(String title, HashMap map) throws Exception {
        // The map is filled before the band is built, so the caller's parameters carry the same
        // title text that the band prints.
        if (map != null) {
            map.put("title", title); //No I18N
        }
        JRDesignBand band = new JRDesignBand();
        int y = 0;
        // The logo is used only when the path names an existing file. The title then starts at 45,
        // below the 40-point logo and a 5-point gap.
        if (logo != null && new File(logo).isFile()) {
            band.addElement(image(logo, 0, 0, 120, 40));
            y = 45;
        }
        band.addElement(text(SetupAdvancedMatrixReportPage.literal(title), 0, y, WIDTH, 24, true));
        y += 26;
        // The creation time is an expression evaluated when the report fills, not now. It joins
        // the literal message with getDatePersonalized of the fill time, in this user's format.
        band.addElement(text(SetupAdvancedMatrixReportPage.literal(createdOnMessage + " ") + " + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(Long.valueOf(System.currentTimeMillis()), " + SetupAdvancedMatrixReportPage.literal(dateFormat) + ", Long.valueOf(" + userId + "L))", 0, y, WIDTH, 16, false)); //No I18N
        y += 18;
        if (organization != null || generatedBy != null) {
            band.addElement(text(SetupAdvancedMatrixReportPage.literal((organization == null ? "" : organization + "  ") + (generatedBy == null ? "" : generatedBy)), 0, y, WIDTH, 16, false)); //No I18N
            y += 18;
        }
        // Heights trace as follows. With a logo and an organization, the title sits at 45, the
        // date at 71, the organization line at 89, and the band is 107 + 4 = 111. With neither,
        // the date sits at 26 and the band is 48.
        band.setHeight(y + 4);
        design.setTitle(band);
    }

    public void addDetails(ArrayList columnIds, String headerColumnId) throws Exception {
        addDetails(columnIds, headerColumnId, null);
    }

    /**
     * The section of one parameter value: the header column's value (with the header icon), a
     * "name: value" line per main column, then the sub-reports.
     */
    public void addDetails(ArrayList columnIds, String headerColumnId, HashMap map) throws Exception {
        JRDesignBand band = new JRDesignBand();
        int y = 4;
        // headerColumnId is parsed with Long.valueOf; null gives no header line.
        ColumnData header = headerColumnId == null ? null : column(Long.valueOf(headerColumnId));
        int x = 0;
        // When the icon file exists, the header text shifts right by 22 to leave room for the
        // 18-point icon.
        if (headerIcon != null && new File(headerIcon).isFile()) {
            band.addElement(image(headerIcon, 0, y, 18, 18));
            x = 22;
        }
        if (header != null) {
            JRDesignTextField headerText = text(value(header), x, y, WIDTH - x, 18, true);
            // OPAQUE mode is needed for the background colour to be painted.
            headerText.setMode(ModeEnum.OPAQUE);
            headerText.setBackcolor(new Color(0xE8, 0xEE, 0xF4));
            band.addElement(headerText);
            y += 22;
        }
        for (Object id : columnIds) {
            ColumnData cd = column(id);
            // The header column is skipped by identity. This works because column() returns the
            // same ColumnData object from colDetails for both lookups.
            if (cd == null || cd == header) {
                continue;
            }
            // Each main column takes one 15-point line: a bold name 160 wide at x 10, and its
            // value from x 175 to the right edge.
            band.addElement(text(SetupAdvancedMatrixReportPage.literal(cd.DISPLAY_NAME + ":"), 10, y, 160, 14, true));
            JRDesignTextField valueText = text(value(cd), 175, y, WIDTH - 175, 14, false);
            band.addElement(valueText);
            y += 15;
        }
        ColumnData param = paramColumn == null ? null : column(Long.valueOf(paramColumn));
        // Sub-reports need all three: the ids, their queries and a parameter column. If any is
        // missing, the section ends after the main columns.
        if (subReportIds != null && subReportQueries != null && param != null) {
            for (Long subReportId : subReportIds) {
                String query = (String) subReportQueries.get(subReportId);
                Map<String, String> mapping = getSubReportMapping(subReportId);
                // A missing query or a missing MAP2 skips that sub-report. No SubReportMapping row
                // gives an empty mapping, so that case is skipped too.
                if (query == null || mapping.get("MAP2") == null) { //No I18N
                    continue;
                }
                String title = mapping.get("REPORT_TITLE"); //No I18N
                // The stored title is tried as a resource key; if the lookup throws, the stored
                // text is shown as it is.
                try {
                    title = new SDResourceBundle(locale).getString(title);
                } catch (Exception e) {
                    // a title of its own
                }
                // Each call compiles every selected sub-report again and rewrites its file, so
                // repeated addDetails calls reuse the same file names.
                String jasperFile = compileSubReport(subReportId, title, filterByParameter(query, mapping.get("MAP2")), param); //No I18N
                JRDesignSubreport subreport = new JRDesignSubreport(design);
                subreport.setX(10);
                subreport.setY(y + 4);
                subreport.setWidth(WIDTH - 10);
                subreport.setHeight(20);
                // FLOAT with a 20-point placeholder lets the sub-report grow with its rows and
                // pushes later elements down; each sub-report adds 28 to y.
                subreport.setPositionType(PositionTypeEnum.FLOAT);
                // The sub-report runs on the main report's connection.
                subreport.setConnectionExpression(new JRDesignExpression("$P{REPORT_CONNECTION}")); //No I18N
                subreport.setExpression(new JRDesignExpression(SetupAdvancedMatrixReportPage.literal(jasperFile)));
                JRDesignSubreportParameter value = new JRDesignSubreportParameter();
                value.setName("PARAM_VALUE"); //No I18N
                // PARAM_VALUE carries this record's parameter column value, the value that
                // filterByParameter's condition compares against.
                value.setExpression(new JRDesignExpression("$F{" + param.DISPLAY_NAME + "}")); //No I18N
                subreport.addParameter(value);
                band.addElement(subreport);
                y += 28;
            }
        }
        // Example: a header, three other columns and one sub-report give y = 4 + 22 + 3 * 15 + 28
        // = 99, and a band height of 105.
        band.setHeight(y + 6);
        ((JRDesignSection) design.getDetailSection()).addBand(band);
    }

    public JasperDesign getDesign() {
        return design;
    }

    /**
     * The sub-report's row of SubReportMapping: REPORT_TITLE, ICON_FILE and MAP2.
     */
    private Map<String, String> getSubReportMapping(Long subReportId) throws Exception {
        Map<String, String> mapping = new HashMap<>();
        // Fetches the SubReportMapping rows for the id; only the first row is read.
        DataObject dObject = DataAccessUtil.getInstance().get("SubReportMapping", new Criteria(Column.getColumn("SubReportMapping", "SUBREPORT_ID"), subReportId, 0)); //No I18N
        // No table in the result means no row. The empty map returned then makes addDetails skip
        // the sub-report.
        if (dObject.containsTable("SubReportMapping")) { //No I18N
            Row row = dObject.getFirstRow("SubReportMapping"); //No I18N
            for (String column : new String[]{"REPORT_TITLE", "ICON_FILE", "MAP2"}) { //No I18N
                // Null columns stay null rather than becoming the text "null".
                mapping.put(column, row.get(column) == null ? null : row.get(column).toString());
            }
        }
        return mapping;
    }

    /**
     * The sub-report query limited to the rows whose column (alias.COLUMN) equals the report
     * parameter PARAM_VALUE.
     */
    private static String filterByParameter(String query, String column) throws Exception {
        // The query must be a single plain SELECT. Anything else, such as a UNION, fails this cast
        // with ClassCastException, and a parse error is thrown to the caller.
        PlainSelect select = (PlainSelect) CCJSqlParserUtil.parse(query);
        EqualsTo equals = new EqualsTo(CCJSqlParserUtil.parseExpression(column), new JdbcNamedParameter("PARAM_VALUE")); //No I18N
        // The new condition is ANDed onto any existing WHERE, so earlier filters keep applying.
        // For example, WHERE a.X = 1 with the column a.Y becomes WHERE a.X = 1 AND a.Y =
        // :PARAM_VALUE.
        select.setWhere(select.getWhere() == null ? equals : new AndExpression(select.getWhere(), equals));
        // The JDBC named parameter is rewritten into JasperReports' $P{} syntax, so that the fill
        // binds PARAM_VALUE as a query parameter.
        return select.toString().replace(":PARAM_VALUE", "$P{PARAM_VALUE}"); //No I18N
    }

    /**
     * Compiles the sub-report's design (its title, then one row per record) into the user's report
     * folder and returns the file.
     */
    private String compileSubReport(Long subReportId, String title, String query, ColumnData param) throws Exception {
        JasperDesign sub = new JasperDesign();
        sub.setName("SubReport_" + subReportId); //No I18N
        sub.setPageWidth(WIDTH - 10);
        sub.setColumnWidth(WIDTH - 10);
        sub.setLeftMargin(0);
        sub.setRightMargin(0);
        sub.setTopMargin(0);
        sub.setBottomMargin(0);
        // ALL_SECTIONS_NO_DETAIL keeps the title and the column headings when the value has no
        // rows.
        sub.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
        // PARAM_VALUE gets the parameter column's class, so it matches the $F value passed in from
        // the main report.
        addParameter(sub, "PARAM_VALUE", Class.forName(SetupAdvancedMatrixReportPage.getFieldClass(param.DATA_TYPE))); //No I18N
        JRDesignQuery designQuery = new JRDesignQuery();
        designQuery.setText(query);
        sub.setQuery(designQuery);

        ArrayList columns = new ArrayList();
        for (Object id : ReportUtil.getInstance().getSubReportColumnIds(subReportId)) {
            ColumnData cd = column(id);
            // Columns follow the order of getSubReportColumnIds. Unknown ids and repeated display
            // names are skipped, and only accepted columns get a cell.
            if (cd != null && sub.getFieldsMap().get(cd.DISPLAY_NAME) == null) {
                JRDesignField field = new JRDesignField();
                field.setName(cd.DISPLAY_NAME);
                field.setValueClassName(SetupAdvancedMatrixReportPage.getFieldClass(cd.DATA_TYPE));
                sub.addField(field);
                columns.add(cd);
            }
        }
        // Widths are equal by integer division: 4 columns give 545 / 4 = 136 each, leaving 1 point
        // unused. With no columns, the division is avoided.
        int columnWidth = columns.isEmpty() ? WIDTH - 10 : (WIDTH - 10) / columns.size();
        JRDesignBand titleBand = new JRDesignBand();
        // The title line is 16 high. The headings sit below it at 17 and are 14 high, which fills
        // the 32-point band with 1 to spare.
        titleBand.addElement(text(SetupAdvancedMatrixReportPage.literal(title == null ? "" : title), 0, 0, WIDTH - 10, 16, true)); //No I18N
        for (int i = 0; i < columns.size(); i++) {
            JRDesignTextField head = text(SetupAdvancedMatrixReportPage.literal(((ColumnData) columns.get(i)).DISPLAY_NAME), i * columnWidth, 17, columnWidth, 14, true);
            head.setMode(ModeEnum.OPAQUE);
            head.setBackcolor(new Color(0xF2, 0xF2, 0xF2));
            titleBand.addElement(head);
        }
        titleBand.setHeight(32);
        sub.setTitle(titleBand);
        JRDesignBand row = new JRDesignBand();
        for (int i = 0; i < columns.size(); i++) {
            row.addElement(text(value((ColumnData) columns.get(i)), i * columnWidth, 0, columnWidth, 14, false));
        }
        row.setHeight(15);
        ((JRDesignSection) sub.getDetailSection()).addBand(row);

        String folder = SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userId; //No I18N
        new File(folder).mkdirs();
        // The file is the root folder's reports/userId/summary_sub_id.jasper. mkdirs creates the
        // folders when needed, and compiling overwrites an existing file of that name.
        String file = folder + File.separator + "summary_sub_" + subReportId + ".jasper"; //No I18N
        JasperCompileManager.compileReportToFile(sub, file);
        // The full path is returned because the main design refers to the sub-report by this file
        // name.
        return file;
    }

    private ColumnData column(Object id) {
        // Ids are matched by their numeric value; an id that is not a number throws
        // NumberFormatException.
        return id == null ? null : (ColumnData) colDetails.get(Long.valueOf(id.toString()));
    }

    /**
     * The text of a column's value: dates (epoch milliseconds) in the user's time zone, no value
     * as the report's null text.
     */
    private String value(ColumnData cd) {
        String field = "$F{" + cd.DISPLAY_NAME + "}"; //No I18N
        String nullText = SetupAdvancedMatrixReportPage.literal(nullValue);
        // Dates are read as Long epoch milliseconds, so values at or below zero print as the null
        // text instead of a date.
        if ("java.util.Date".equals(cd.DATA_TYPE)) { //No I18N
            return "(" + field + " == null || " + field + ".longValue() <= 0) ? " + nullText + " : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(" + field + ", " + SetupAdvancedMatrixReportPage.literal(dateFormat) + ", Long.valueOf(" + userId + "L))"; //No I18N
        }
        // Other types print through String.valueOf, or as the null text when the value is null.
        return field + " == null ? " + nullText + " : String.valueOf(" + field + ")"; //No I18N
    }

    private static void addParameter(JasperDesign jd, String name, Class<?> type) throws Exception {
        JRDesignParameter parameter = new JRDesignParameter();
        parameter.setName(name);
        parameter.setValueClass(type);
        jd.addParameter(parameter);
    }

    private static JRDesignImage image(String path, int x, int y, int width, int height) {
        JRDesignImage image = new JRDesignImage(null);
        image.setX(x);
        image.setY(y);
        image.setWidth(width);
        image.setHeight(height);
        // RETAIN_SHAPE scales the image to fit its box without stretching its proportions.
        image.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
        image.setExpression(new JRDesignExpression(SetupAdvancedMatrixReportPage.literal(path)));
        return image;
    }

    private static JRDesignTextField text(String expression, int x, int y, int width, int height, boolean bold) {
        JRDesignTextField field = new JRDesignTextField();
        field.setX(x);
        field.setY(y);
        field.setWidth(width);
        field.setHeight(height);
        // Blank-when-null hides any null an expression lets through. FLOAT moves each field down
        // when an element above it stretches.
        field.setBlankWhenNull(true);
        field.setBold(bold);
        field.setFontSize(9f);
        field.setPositionType(PositionTypeEnum.FLOAT);
        field.setExpression(new JRDesignExpression(expression));
        return field;
    }
}
