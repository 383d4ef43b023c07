/*
 * Builds a Jasper design from settings in a Hashtable: one crosstab over the rows of the given
 * SQL, placed in the summary band. It also supplies the static helpers that the generated
 * expressions call back into while the report is filled. getJasperDesign reads the group columns,
 * declares one field per distinct column, adds an optional title band, then the row groups, column
 * groups, a single measure and its cell. Texts, date patterns and the current user id are written
 * into expression source through literal, so the setters must run before getJasperDesign to have
 * any effect.
 */
package com.adventnet.servicedesk.reports.utils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import net.sf.jasperreports.crosstabs.design.JRDesignCellContents;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabBucket;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabCell;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabColumnGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabDataset;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabRowGroup;
import net.sf.jasperreports.crosstabs.type.CrosstabTotalPositionEnum;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

/**
 * The design of a matrix report: a cross table of the report query's rows, grouped down by up to
 * five row columns ("group-1".."group-5") and across by up to five column columns
 * ("column-group-1".."column-group-5"), each cell summarising "count_column" by "summary_type"
 * (Count, Sum, Average, Maximum, Minimum), with totals. Date columns (epoch milliseconds) across
 * are grouped by "column_groupby-n", a comma separated list of Year, Quarter, Month, Week, Day.
 */
public class SetupAdvancedMatrixReportPage {

    /**
     * Defaults used while the design is built; they are read only inside getJasperDesign and its
     * helpers, so a later change does not touch a design already built.
     */
    protected String createdOnMessage = "Created on"; //No I18N
    protected String totalMessage = "Total"; //No I18N
    /**
     * Passed as nullText to bucket: rows with no value, an empty text or a date of 0 or less share
     * one group shown under this text.
     */
    protected String nullValue = "-"; //No I18N
    /**
     * Also drives the page width; row headers are 20 wider than data cells.
     */
    protected int cellWidth = 80;
    protected int cellHeight = 20;
    /**
     * Pattern of the creation time in the title band; groupDateFormat is the pattern dayLabel
     * applies to day groups.
     */
    protected String dateFormat = "dd MMM yyyy, HH:mm"; //No I18N
    protected String groupDateFormat = "dd MMM yyyy"; //No I18N
    /**
     * A path to an image; the title shows it only when the path names an existing file.
     */
    protected String logo = null;
    /**
     * Only its DISPLAY_NAME is used, printed as a line of the title band.
     */
    protected ColumnData dateFilterColumn = null;
    protected String organization = null;
    protected String generatedBy = null;

    public void setCreatedOni18nMessage(String message) {
        this.createdOnMessage = message;
    }

    public void setTotali18nMessage(String message) {
        this.totalMessage = message;
    }

    public void replaceNullValueAs(String value) {
        this.nullValue = value;
    }

    public void setCellWidth(int width) {
        this.cellWidth = width;
    }

    public void setCellHeight(int height) {
        this.cellHeight = height;
    }

    public void setDateFormat(String format) {
        this.dateFormat = format;
    }

    public void setGroupDateFormat(String format) {
        this.groupDateFormat = format;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setDateFilterColumn(ColumnData column) {
        this.dateFilterColumn = column;
    }

    public void addOrganization(String organization, String generatedBy) {
        this.organization = organization;
        this.generatedBy = generatedBy;
    }

    /**
     * Reads group-n and column-group-n (ColumnData), column_groupby-n (String), count_column and
     * summary_type from hash. Fields are declared under each column's DISPLAY_NAME, so the SQL has
     * to return its columns under those names.
     */
    public JasperDesign getJasperDesign(Hashtable hash, String sql, Locale locale, boolean isWidget) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        List<ColumnData> rows = new ArrayList<>();
        List<ColumnData> columns = new ArrayList<>();
        List<String> columnGroupBy = new ArrayList<>();
        // Slots 1 to 5 are scanned in order and gaps are allowed: group-1 and group-3 alone make
        // two row groups. columnGroupBy is filled together with columns, so index i of both lists
        // refers to one column; the grouping is null when none is set.
        for (int i = 1; i <= 5; i++) {
            if (hash.get("group-" + i) != null) { //No I18N
                rows.add((ColumnData) hash.get("group-" + i)); //No I18N
            }
            if (hash.get("column-group-" + i) != null) { //No I18N
                columns.add((ColumnData) hash.get("column-group-" + i)); //No I18N
                columnGroupBy.add((String) hash.get("column_groupby-" + i)); //No I18N
            }
        }
        ColumnData summary = (ColumnData) hash.get("count_column"); //No I18N
        String summaryType = hash.get("summary_type") == null ? "Count" : hash.get("summary_type").toString(); //No I18N

        JasperDesign jd = new JasperDesign();
        jd.setName("MatrixReport"); //No I18N
        jd.setOrientation(OrientationEnum.LANDSCAPE);
        // Example: cellWidth 80 and two row groups give 40 + 80*2*6 = 1000; with no row groups 40
        // + 640 = 680, so the minimum of 842 applies.
        int pageWidth = Math.max(842, 40 + cellWidth * 2 * (rows.size() + 4));
        jd.setPageWidth(pageWidth);
        jd.setPageHeight(595);
        jd.setLeftMargin(20);
        jd.setRightMargin(20);
        jd.setTopMargin(20);
        jd.setBottomMargin(20);
        // The margins of 20 on each side leave pageWidth - 40 for content; the title band and the
        // crosstab use that same width.
        jd.setColumnWidth(pageWidth - 40);
        // An empty query result yields no pages at all.
        jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);

        // The caller supplies the title text as this parameter when filling; the title band prints
        // $P{title}.
        JRDesignParameter title = new JRDesignParameter();
        title.setName("title"); //No I18N
        title.setValueClass(String.class);
        jd.addParameter(title);

        JRDesignQuery query = new JRDesignQuery();
        query.setText(sql);
        jd.setQuery(query);

        // One field per distinct column, named as the query names it.
        Map<String, ColumnData> fields = new LinkedHashMap<>();
        // Because the map is keyed by DISPLAY_NAME, a column used both as a group and as the
        // summary gets one field. A later put keeps the first position, but its DATA_TYPE sets the
        // field class.
        for (ColumnData cd : rows) {
            fields.put(cd.DISPLAY_NAME, cd);
        }
        for (ColumnData cd : columns) {
            fields.put(cd.DISPLAY_NAME, cd);
        }
        if (summary != null) {
            fields.put(summary.DISPLAY_NAME, summary);
        }
        for (ColumnData cd : fields.values()) {
            JRDesignField field = new JRDesignField();
            field.setName(cd.DISPLAY_NAME);
            field.setValueClassName(getFieldClass(cd.DATA_TYPE));
            jd.addField(field);
        }

        int width = pageWidth - 40;
        // Widgets get no title band: no logo, title, creation time or filter line.
        if (!isWidget) {
            jd.setTitle(getTitleBand(width));
        }

        JRDesignCrosstab crosstab = new JRDesignCrosstab();
        crosstab.setX(0);
        crosstab.setY(0);
        crosstab.setWidth(width);
        crosstab.setHeight(cellHeight * 2 + 10);
        crosstab.setRepeatColumnHeaders(true);
        crosstab.setRepeatRowHeaders(true);
        JRDesignCrosstabDataset dataset = new JRDesignCrosstabDataset();
        // The data is not marked pre-sorted, so the crosstab groups the rows itself and the order
        // of the SQL rows does not matter.
        dataset.setDataPreSorted(false);
        crosstab.setDataset(dataset);

        for (int i = 0; i < rows.size(); i++) {
            ColumnData cd = rows.get(i);
            JRDesignCrosstabRowGroup group = new JRDesignCrosstabRowGroup();
            group.setName("row" + i); //No I18N
            group.setWidth(cellWidth + 20);
            // Only the outermost group (index 0) gets a total, placed after its last bucket; inner
            // groups show no subtotals. The column groups below follow the same rule.
            group.setTotalPosition(i == 0 ? CrosstabTotalPositionEnum.END : CrosstabTotalPositionEnum.NONE);
            // A null grouping is fine here: for a date column bucket falls back to Day, and other
            // columns group by the value's text.
            group.setBucket(bucket(cd, null, userId));
            // Date row headers show the yyyy-MM-dd key through dayLabel, while the bucket value
            // stays the sortable key.
            group.setHeader(cell("$V{row" + i + "}", cellWidth + 20, cellHeight, true, false, isDate(cd) ? labelExpression("$V{row" + i + "}") : null)); //No I18N
            group.setTotalHeader(cell(literal(totalMessage), cellWidth + 20, cellHeight, true, true, null));
            crosstab.addRowGroup(group);
        }
        for (int i = 0; i < columns.size(); i++) {
            ColumnData cd = columns.get(i);
            // column_groupby applies only to date columns. A non-date column groups by its text
            // whatever the setting, and a date column with no setting groups by Day.
            String groupBy = isDate(cd) ? columnGroupBy.get(i) : null;
            JRDesignCrosstabColumnGroup group = new JRDesignCrosstabColumnGroup();
            group.setName("column" + i); //No I18N
            group.setHeight(cellHeight);
            group.setTotalPosition(i == 0 ? CrosstabTotalPositionEnum.END : CrosstabTotalPositionEnum.NONE);
            group.setBucket(bucket(cd, isDate(cd) ? (groupBy == null ? "Day" : groupBy) : null, userId)); //No I18N
            // Only Day keys are reformatted with groupDateFormat; keys such as 2024-03 or 2024-Q1
            // are shown as they are.
            group.setHeader(cell("$V{column" + i + "}", cellWidth, cellHeight, true, false, isDate(cd) && (groupBy == null || "Day".equalsIgnoreCase(groupBy)) ? labelExpression("$V{column" + i + "}") : null)); //No I18N
            group.setTotalHeader(cell(literal(totalMessage), cellWidth, cellHeight, true, true, null));
            crosstab.addColumnGroup(group);
        }
        if (columns.isEmpty()) {
            // Without a column across, one column holds every row's summary.
            JRDesignCrosstabColumnGroup group = new JRDesignCrosstabColumnGroup();
            group.setName("column0"); //No I18N
            group.setHeight(cellHeight);
            group.setTotalPosition(CrosstabTotalPositionEnum.NONE);
            JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
            bucket.setValueClassName("java.lang.String"); //No I18N
            // The expression is a constant, so every row lands in this single bucket. Its header
            // shows the summary column's name, or the total text when there is none, and no total
            // is added.
            bucket.setExpression(new JRDesignExpression(literal(summary == null ? totalMessage : summary.DISPLAY_NAME)));
            group.setBucket(bucket);
            group.setHeader(cell("$V{column0}", cellWidth, cellHeight, true, false, null)); //No I18N
            crosstab.addColumnGroup(group);
        }

        JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
        measure.setName("measure"); //No I18N
        // With no count_column there is no field to read, so the measure counts rows.
        String field = summary == null ? null : "$F{" + summary.DISPLAY_NAME + "}"; //No I18N
        String type = summaryType.trim().toLowerCase();
        // Any summary_type starting with count gives a count. Each row contributes 1 (or 1 only
        // when its summary field is not null) and the cell SUMs these. Example: three rows, one
        // with a null summary value, count 2.
        if (field == null || type.startsWith("count")) { //No I18N
            // The number of records of the cell.
            measure.setValueClassName("java.lang.Integer"); //No I18N
            measure.setValueExpression(new JRDesignExpression(field == null ? "Integer.valueOf(1)" : "(" + field + " != null ? Integer.valueOf(1) : Integer.valueOf(0))")); //No I18N
            measure.setCalculation(CalculationEnum.SUM);
        } else {
            measure.setValueClassName("java.lang.Double"); //No I18N
            // Other types read the summary field as a Number and convert it to Double, with null
            // kept as null. The summary column's field class therefore has to be numeric, or the
            // cast fails at fill time.
            measure.setValueExpression(new JRDesignExpression("(" + field + " == null ? null : Double.valueOf(((Number) " + field + ").doubleValue()))")); //No I18N
            // Types are matched by prefix after trimming and lower-casing: sum, av,
            // max/high/large. Minimum and anything unrecognised, such as Median, fall through to
            // LOWEST.
            if (type.startsWith("sum")) { //No I18N
                measure.setCalculation(CalculationEnum.SUM);
            } else if (type.startsWith("av")) { //No I18N
                measure.setCalculation(CalculationEnum.AVERAGE);
            } else if (type.startsWith("max") || type.startsWith("high") || type.startsWith("large")) { //No I18N
                measure.setCalculation(CalculationEnum.HIGHEST);
            } else {
                measure.setCalculation(CalculationEnum.LOWEST);
            }
        }
        crosstab.addMeasure(measure);

        JRDesignCrosstabCell data = new JRDesignCrosstabCell();
        data.setWidth(cellWidth);
        data.setHeight(cellHeight);
        // Double results go through DoubleFormat.format with at most two decimals and no forced
        // zeros (12.5 shows 12.5, 12.0 shows 12); Integer counts show the plain measure.
        data.setContents(cell("$V{measure}", cellWidth, cellHeight, false, false, //No I18N
            "java.lang.Double".equals(measure.getValueClassName()) ? "$V{measure} == null ? \"\" : com.adventnet.servicedesk.reports.utils.DoubleFormat.format($V{measure}, 2, 0)" : null)); //No I18N
        crosstab.addCell(data);

        JRDesignBand summaryBand = new JRDesignBand();
        // The crosstab sits in the summary band, which is printed once after all rows are read, so
        // it covers the whole result.
        summaryBand.setHeight(cellHeight * 2 + 10);
        summaryBand.addElement(crosstab);
        jd.setSummary(summaryBand);
        return jd;
    }

    /**
     * y tracks the next free vertical position as elements stack down. Each text line advances it
     * by its height plus 2, and the band ends 4 below the last element.
     */
    private JRDesignBand getTitleBand(int width) throws Exception {
        JRDesignBand band = new JRDesignBand();
        int y = 0;
        // The image is 40 high, so the title starts 45 down when a logo is shown.
        if (logo != null && new File(logo).isFile()) {
            JRDesignImage image = new JRDesignImage(null);
            image.setX(0);
            image.setY(0);
            image.setWidth(120);
            image.setHeight(40);
            image.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
            image.setExpression(new JRDesignExpression(literal(logo)));
            band.addElement(image);
            y = 45;
        }
        band.addElement(text("$P{title}", 0, y, width, 24, true)); //No I18N
        y += 26;
        // The current time is read when the report is filled, not when the design is built. It is
        // formatted with dateFormat through TimeZoneUtil for the user whose id is read now and
        // written into the expression.
        String createdOn = literal(createdOnMessage + " ") + " + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(Long.valueOf(System.currentTimeMillis()), " + literal(dateFormat) + ", Long.valueOf(" + ServiceDeskUtil.getInstance().getUserId() + "L))"; //No I18N
        band.addElement(text(createdOn, 0, y, width, 16, false));
        y += 18;
        if (generatedBy != null || organization != null) {
            // Organization and generated-by text are joined by two spaces; the line is left out
            // when both are null.
            band.addElement(text(literal((organization == null ? "" : organization + "  ") + (generatedBy == null ? "" : generatedBy)), 0, y, width, 16, false)); //No I18N
            y += 18;
        }
        if (dateFilterColumn != null) {
            band.addElement(text(literal(dateFilterColumn.DISPLAY_NAME), 0, y, width, 16, false));
            y += 18;
        }
        band.setHeight(y + 4);
        return band;
    }

    /**
     * Builds a String bucket whose expression calls the static bucket below for each row at fill
     * time, with the user id and nullValue written in as literals. Date columns get their grouping
     * (default Day); other columns get a null grouping, so they group by their text.
     */
    private JRDesignCrosstabBucket bucket(ColumnData cd, String dateGroupBy, Long userId) {
        JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
        bucket.setValueClassName("java.lang.String"); //No I18N
        String groupBy = isDate(cd) ? literal(dateGroupBy == null ? "Day" : dateGroupBy) : "null"; //No I18N
        bucket.setExpression(new JRDesignExpression("com.adventnet.servicedesk.reports.utils.SetupAdvancedMatrixReportPage.bucket($F{" + cd.DISPLAY_NAME + "}, " + groupBy + ", Long.valueOf(" + userId + "L), " + literal(nullValue) + ")")); //No I18N
        return bucket;
    }

    /**
     * The pattern is written into the expression now, so a later setGroupDateFormat does not reach
     * this design.
     */
    private String labelExpression(String variable) {
        return "com.adventnet.servicedesk.reports.utils.SetupAdvancedMatrixReportPage.dayLabel(" + variable + ", " + literal(groupDateFormat) + ")"; //No I18N
    }

    /**
     * Group headers are left aligned on a tinted background and data cells right aligned on white.
     * A non-null shownExpression replaces expression for display only; the bucket or measure value
     * behind it is unchanged.
     */
    private JRDesignCellContents cell(String expression, int width, int height, boolean header, boolean bold, String shownExpression) {
        JRDesignCellContents contents = new JRDesignCellContents();
        contents.setMode(ModeEnum.OPAQUE);
        contents.setBackcolor(header ? new Color(0xE8, 0xEE, 0xF4) : Color.WHITE);
        JRDesignTextField field = text(shownExpression != null ? shownExpression : expression, 0, 0, width, height, bold);
        field.setHorizontalTextAlign(header ? HorizontalTextAlignEnum.LEFT : HorizontalTextAlignEnum.RIGHT);
        field.getLineBox().getPen().setLineWidth(0.5f);
        field.getLineBox().setLeftPadding(2);
        field.getLineBox().setRightPadding(2);
        contents.addElement(field);
        return contents;
    }

    /**
     * Set blank when null, so a null measure or group shows nothing; bold texts use 10 point and
     * others 9.
     */
    private static JRDesignTextField text(String expression, int x, int y, int width, int height, boolean bold) {
        JRDesignTextField field = new JRDesignTextField();
        field.setX(x);
        field.setY(y);
        field.setWidth(width);
        field.setHeight(height);
        field.setBlankWhenNull(true);
        field.setBold(bold);
        field.setFontSize(bold ? 10f : 9f);
        field.setExpression(new JRDesignExpression(expression));
        return field;
    }

    /**
     * Only columns whose DATA_TYPE is exactly java.util.Date get date grouping and day labels.
     */
    private static boolean isDate(ColumnData cd) {
        return "java.util.Date".equals(cd.DATA_TYPE); //No I18N
    }

    /**
     * The class of a field in the query rows: dates and sizes are epoch milliseconds and bytes
     * (Long), times are milliseconds (Long), long texts and timestamps are text.
     */
    static String getFieldClass(String type) {
        if ("java.util.Date".equals(type) || "javax.lang.Memory".equals(type) || "java.sql.Time".equals(type)) { //No I18N
            return "java.lang.Long"; //No I18N
        } else if (type == null || "javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type) || "java.sql.Timestamp".equals(type)) { //No I18N
            return "java.lang.String"; //No I18N
        }
        return type;
    }

    /**
     * A Java string literal of the text.
     */
    static String literal(String text) {
        if (text == null) {
            return "null"; //No I18N
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n"); //No I18N
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c)); //No I18N
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * The group a value falls in, as sortable text: for a date column (dateGroupBy given, the value
     * in epoch milliseconds) the period in the user's time zone, for example "2024-03" for
     * "Year,Month", "2024-Q1" for "Year,Quarter", "2024-03-15" for "Day"; otherwise the value's
     * text. No value (or a date of 0) is nullText. Called from the report expressions.
     */
    public static String bucket(Object value, String dateGroupBy, Long userId, String nullText) {
        // With a date grouping, a missing value, a non-Number or a time of 0 or less all give
        // nullText; a non-date value is only checked for null here.
        if (value == null || (dateGroupBy != null && (!(value instanceof Number) || ((Number) value).longValue() <= 0))) {
            return nullText;
        }
        if (dateGroupBy == null) {
            String text = value.toString();
            // An empty text joins the same group as a missing value.
            return text.isEmpty() ? nullText : text;
        }
        // The calendar is in the user's time zone, so a time near midnight falls on the user's
        // day, not the server's.
        Calendar calendar = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        calendar.setTimeInMillis(((Number) value).longValue());
        StringBuilder key = new StringBuilder();
        // Parts are joined with '-' in the order given, and unknown parts are skipped. For 15 Mar
        // 2024, Year,Month gives 2024-03 and Year,Quarter gives 2024-Q1 (month index 2 / 3 + 1 =
        // 1).
        for (String part : dateGroupBy.split(",")) {
            String p = part.trim().toLowerCase();
            String piece;
            if (p.startsWith("year")) { //No I18N
                // When a Week part appears anywhere in the list, the year is the week-based year
                // where the calendar supports it. A late-December day counted in week 1 of the
                // next year then gives 2025-W01, not a 2024-W01 that would merge with early
                // January 2024.
                piece = String.format("%04d", dateGroupBy.toLowerCase().contains("week") && calendar.isWeekDateSupported() ? calendar.getWeekYear() : calendar.get(Calendar.YEAR)); //No I18N
            } else if (p.startsWith("quarter")) { //No I18N
                piece = "Q" + (calendar.get(Calendar.MONTH) / 3 + 1); //No I18N
            } else if (p.startsWith("month")) { //No I18N
                piece = String.format("%02d", calendar.get(Calendar.MONTH) + 1); //No I18N
            } else if (p.startsWith("week")) { //No I18N
                piece = "W" + String.format("%02d", calendar.get(Calendar.WEEK_OF_YEAR)); //No I18N
            } else if (p.startsWith("day")) { //No I18N
                // Day already includes year and month, so Day alone gives a complete yyyy-MM-dd
                // key.
                piece = String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)); //No I18N
            } else {
                continue;
            }
            if (key.length() > 0) {
                key.append('-');
            }
            key.append(piece);
        }
        // A grouping with no recognised part gives nullText, which puts every row in one group.
        return key.length() == 0 ? nullText : key.toString();
    }

    /**
     * A day group ("yyyy-MM-dd") shown with the user's date pattern; other text as it is. Called
     * from the report expressions.
     */
    public static String dayLabel(String group, String pattern) {
        // Only text shaped like yyyy-MM-dd is parsed; null and any other text come back unchanged,
        // as does a parse or pattern failure below.
        if (group == null || !group.matches("\\d{4}-\\d{2}-\\d{2}")) { //No I18N
            return group;
        }
        try {
            // New formatters are made on each call, so none is shared between threads
            // (SimpleDateFormat keeps mutable state). Both use the default time zone, so parsing
            // and formatting give back the same day.
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd"); //No I18N
            return new java.text.SimpleDateFormat(pattern).format(in.parse(group));
        } catch (Exception e) {
            return group;
        }
    }
}
