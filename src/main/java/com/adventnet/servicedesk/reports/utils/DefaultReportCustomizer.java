package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;

/**
 * Each format method returns the source text of an expression, not a formatted value. cellValue is
 * an expression spliced in as it stands, and most methods repeat it several times.
 */
public class DefaultReportCustomizer {

	private ResultSetMetaData metaData = null;

	private static final int MIN_PRECISION = 2;

	/**
	 * Returns the minimum number of decimal places used when formatting
	 * double values.
	 * 
	 * @return the minimum precision
	 */
	public static int getMinPrecision() {
		return MIN_PRECISION;
	}

	/**
	 * Method to set the ResultSetMetaData
	 * 
	 * @param metaData
	 * @throws Exception
	 */
	protected void setResultSetMetaData(ResultSetMetaData metaData)
			throws Exception {
		this.metaData = metaData;
	}

	/**
	 * Get the ResultSetMetaData
	 * 
	 * @return ResultSetMetaData
	 * @throws Exception
	 */
	public ResultSetMetaData getResultSetMetaData() throws Exception {
		return metaData;
	}

	public String formatDateCell(String cellValue, String defaultValue,
			String pattern, int columnIndex) throws Exception {
		return ReportUtil.getInstance().getExpressionTextTimeZoneBased(
				cellValue, defaultValue, pattern);
	}

	public String formatIntegerCell(String cellValue, int columnIndex)
			throws Exception {
		// For cellValue "x" this yields: x == null ? new Integer(0) : x
		return cellValue + " == null ? new Integer(0) : " + cellValue;
	}

	public String formatBigDecimalCell(String cellValue, int columnIndex)
			throws Exception {
		return cellValue + " == null ? \"0\" : (" + cellValue + ".toString() + \"\")";
	}

	public String formatLongCell(String cellValue, int columnIndex)
			throws Exception {
		return cellValue + " == null ? \"0\" : " + cellValue + ".toString()";
	}

	public String formatStringCell(String cellValue, String defaultValue,
			int columnIndex) throws Exception {
		// Each "\\\\" here becomes "\\" in the generated text, which that text's own string
		// literal reads as one regex backslash. defaultValue sits inside a quoted literal
		// unchanged, so a double quote in it would end the literal.
		return cellValue
				+ " == null || "
				+ cellValue
				+ ".trim().equals(\"\") ? \""
				+ defaultValue
				+ "\" : "
				+ cellValue
				+ ".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \").replaceAll(\"((?ims)<!--\\\\[if !mso)(.*?)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*?)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\")";
	}

	public String formatLongCell(String cellValue, String defaultValue) {
		return cellValue + " == null ? \"" + defaultValue + "\" : " + cellValue;
	}

	public String formatMemoryCell(String cellValue, String defaultValue) {
		// A null value gives defaultValue plus " b", e.g. "0 b". A non-null value must offer
		// longValue().
		return cellValue
				+ " == null ? \""
				+ defaultValue
				+ "\" + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("
				+ cellValue + ".longValue())";
	}

	/**
	 * Method to format the double datas.
	 * 
	 * @param methodName
	 * @param cellValue
	 * @return
	 * @throws Exception
	 */
	private static String getDoubleFormatString(String methodName,
			String cellValue) throws Exception {
		// With methodName "format", cellValue "x" and 3 allowed decimals, this yields
		// "...DoubleFormat.format(x,3, 2)". The allowed decimal count is read on each call, so a
		// later setting change affects only expressions built afterwards.
		return "com.adventnet.servicedesk.reports.utils.DoubleFormat."
				+ methodName + "(" + cellValue + ","
				+ ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed()
				+ ", " + getMinPrecision() + ")";
	}

	public static String formatDoubleCell(String cellValue, int columnIndex)
			throws Exception {
		return getDoubleFormatString("format", cellValue);
	}

	public static String formatDoubleCell(String cellValue) throws Exception {
		return getDoubleFormatString("formatD", cellValue);
	}

	public String formatTimeCell(String cellValue, int columnIndex)
			throws Exception {
		return "com.adventnet.servicedesk.reports.utils.TimeFormat.format("
				+ cellValue + ")";
	}
	
	public String formatOtherCell(String cellValue, int columnIndex)
	throws Exception {
		return cellValue + ".toString()";
	}
	
	public String formatBooleanCell(String cellValue, int columnIndex)
	throws Exception {
		return cellValue;
	}

	public String formatTextCell(String cellValue, String defaultValue, int columnIndex)
	throws Exception {
		
		// Tags are stripped before &gt; and &lt; are decoded, so decoded brackets are not removed
		// as tags. &amp; is decoded last, so "&amp;lt;" ends as "&lt;", not "<". <br /> becomes a
		// newline before the tag strip removes it.
		return cellValue
		+ " == null || "
		+ cellValue
		+ ".trim().equals(\"\") ? \""
		+ defaultValue
		+ "\" : "
		+ cellValue
		+ ".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*?)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*?)\\\\[endif\\\\]-->\", \" \").replaceAll(\"<div>\", \" \").replaceAll(\"<br />\", \"\\n\").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"\\\\<.*?\\\\>\",\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\").replaceAll(\"&gt;\",\">\").replaceAll(\"&lt;\",\"<\").replaceAll(\"&amp;\",\"&\")";
		
	}

	/**
	 * Method to define the cell width.
	 * 
	 * @param sqlColumnName
	 * @param width
	 * @return
	 * @throws Exception
	 */
	public int getWidth(String sqlColumnName, int width) throws Exception {
		// A configured width for the column replaces the passed width; otherwise the passed width
		// is returned unchanged.
		Integer val = ReportUtil.getInstance().getCustomSQLColumnWidth(
				sqlColumnName);
		if (val != null) {
			width = val.intValue();
		}
		return width;
	}

	/**
	 * Returns the cell background color.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Color getCellBackgroundColor() throws Exception {
		return new Color(238, 238, 238);
	}

	/**
	 * Returns the column background color.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Color getColumnBackgroundColor() throws Exception {
		return new Color(213, 222, 238);
	}

	/**
	 * Returns the cell top padding
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getTopPadding() throws Exception {
		return 2;
	}

	/**
	 * Returns the cell bottom padding
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getBottomPadding() throws Exception {
		return 2;
	}

	/**
	 * Returns the cell left padding
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getLeftPadding() throws Exception {
		return 2;
	}

	/**
	 * Returns the cell right padding
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getRightPadding() throws Exception {
		return 2;
	}

	/**
	 * Returns the cell border mode.
	 * 
	 * @return
	 * @throws Exception
	 */
	public byte getCellBorder() throws Exception {
		return 0;
	}

	/**
	 * Returns the color of the right border in cell.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Color getCellRightBorderColor() throws Exception {
		return new Color(255, 255, 255);
	}

	/**
	 * Returns the color of the left border in cell.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Color getCellLeftBorderColor() throws Exception {
		return new Color(255, 255, 255);
	}

	/**
	 * Returns the color of the top border in cell.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Color getCellTopBorderColor() throws Exception {
		return new Color(255, 255, 255);
	}

	/**
	 * Returns the color of the bottom border in cell.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Color getCellBottomBorderColor() throws Exception {
		return new Color(238, 238, 238);
	}
}
