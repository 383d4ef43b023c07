/*
 * Feeds a JDBC result set to JasperReports. next moves the cursor, getFieldValue finds the field's
 * column by label, and convert reshapes the value to the field's declared class. Column positions
 * are read from the metadata once, on the first field request, and reused for every row. SQL
 * errors are rethrown as JRException, and the result set is never closed here.
 */
package com.adventnet.servicedesk.reports.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The rows of a query report for Jasper. A field is the result column of the same name (label);
 * each value is handed over as the class the field declares: dates, timestamps, binary and long
 * text as text, numbers as the declared number class.
 */
public class CustomDataSource implements JRDataSource {

    protected ResultSet rs = null;
    /**
     * Maps each label to its 1-based column position; getValue builds it lazily.
     */
    private Map<String, Integer> columnIndexes = null;

    public CustomDataSource(ResultSet rs) {
        this.rs = rs;
    }

    @Override
    public boolean next() throws JRException {
        try {
            return rs.next();
        } catch (SQLException e) {
            throw new JRException(e);
        }
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        try {
            return convert(getValue(field.getName()), field.getValueClass());
        } catch (SQLException e) {
            throw new JRException(e);
        }
    }

    /**
     * The current row's value of the column with this name (case-insensitive when not exact).
     */
    protected Object getValue(String columnName) throws SQLException, JRException {
        if (columnIndexes == null) {
            columnIndexes = new HashMap<String, Integer>();
            ResultSetMetaData rsm = rs.getMetaData();
            // Walking from the last column down makes put leave each exact label on its first
            // column, so labels "ID" at 1 and 4 map to 1. The lower-case alias is added only where
            // no key with that text exists yet.
            for (int i = rsm.getColumnCount(); i >= 1; i--) {
                columnIndexes.put(rsm.getColumnLabel(i), i);
                columnIndexes.putIfAbsent(rsm.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
            }
        }
        Integer index = columnIndexes.get(columnName);
        // Exact match first, then the lower-cased name, so a field "Title" finds a column labelled
        // "TITLE" or "title".
        if (index == null) {
            index = columnIndexes.get(columnName.toLowerCase(Locale.ROOT));
        }
        if (index == null) {
            // An unknown field fails the report instead of giving null.
            throw new JRException("No column " + columnName + " in the report query"); //No I18N
        }
        return rs.getObject(index);
    }

    protected static Object convert(Object value, Class<?> type) throws SQLException {
        // Null, no declared class, or a value already of that class passes through untouched.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            if (value instanceof byte[]) {
                // Binary values are decoded as UTF-8 text; a Clob is read whole, with positions
                // starting at 1.
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                return clob.getSubString(1, (int) clob.length());
            }
            return value.toString();
        }
        // Numbers are converted to the declared number class. BigDecimal goes through toString, so
        // a Double 0.1 becomes 0.1 and not its binary expansion, and Boolean is true for any
        // non-zero int value.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class) {
                return number.longValue();
            } else if (type == Integer.class) {
                return number.intValue();
            } else if (type == Double.class) {
                return number.doubleValue();
            } else if (type == Float.class) {
                return number.floatValue();
            } else if (type == Short.class) {
                return number.shortValue();
            } else if (type == BigDecimal.class) {
                return new BigDecimal(number.toString());
            } else if (type == Boolean.class) {
                return number.intValue() != 0;
            }
        }
        // Any other pairing, such as text for a number field, is returned unchanged.
        return value;
    }
}
