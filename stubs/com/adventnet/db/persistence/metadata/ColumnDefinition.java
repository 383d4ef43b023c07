// Stand-in for the maker's table metadata (com.adventnet.db.persistence.metadata): a column as the database describes it.
package com.adventnet.db.persistence.metadata;

import java.math.BigDecimal;

public class ColumnDefinition implements java.io.Serializable {

    private final String columnName;
    private final String dataType;
    private final String sequence;

    public ColumnDefinition(String columnName, String udtName, String defaultValue) {
        this.columnName = columnName;
        this.dataType = typeOf(udtName);
        String seq = null;
        if (defaultValue != null && defaultValue.startsWith("nextval('")) { // No I18N
            seq = defaultValue.substring(9, defaultValue.indexOf('\'', 9));
        }
        this.sequence = seq;
    }

    private static String typeOf(String udt) {
        switch (udt) {
            case "int2": case "int4": return "INTEGER"; // No I18N
            case "int8": return "BIGINT"; // No I18N
            case "bool": return "BOOLEAN"; // No I18N
            case "float4": case "float8": return "DOUBLE"; // No I18N
            case "numeric": return "DECIMAL"; // No I18N
            case "timestamp": case "timestamptz": return "TIMESTAMP"; // No I18N
            case "date": return "DATE"; // No I18N
            case "bytea": return "BLOB"; // No I18N
            default: return "CHAR"; // No I18N
        }
    }

    public String getColumnName() {
        return columnName;
    }

    /** CHAR, INTEGER, BIGINT, BOOLEAN, DOUBLE, DECIMAL, TIMESTAMP, DATE or BLOB. */
    public String getDataType() {
        return dataType;
    }

    /** The sequence that generates this column's values, or null. */
    public String getSequence() {
        return sequence;
    }

    /** The value as this column's Java type: Integer for int4, Long for int8, and so on. */
    public Object convert(Object v) {
        if (v == null || v instanceof Object[]) {
            return v;
        }
        String s = v instanceof String ? ((String) v).trim() : null;
        switch (dataType) {
            case "INTEGER":
                return v instanceof Integer ? v : v instanceof Number ? Integer.valueOf(((Number) v).intValue())
                        : v instanceof Boolean ? Integer.valueOf((Boolean) v ? 1 : 0) : s.isEmpty() ? null : Integer.valueOf(s);
            case "BIGINT":
                return v instanceof Long ? v : v instanceof Number ? Long.valueOf(((Number) v).longValue())
                        : v instanceof java.util.Date ? Long.valueOf(((java.util.Date) v).getTime()) : s.isEmpty() ? null : Long.valueOf(s);
            case "BOOLEAN":
                return v instanceof Boolean ? v : v instanceof Number ? Boolean.valueOf(((Number) v).intValue() != 0)
                        : Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s)); // No I18N
            case "DOUBLE":
                return v instanceof Double ? v : v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : s.isEmpty() ? null : Double.valueOf(s);
            case "DECIMAL":
                return v instanceof BigDecimal ? v : s != null ? (s.isEmpty() ? null : new BigDecimal(s)) : new BigDecimal(v.toString());
            case "TIMESTAMP":
                return v instanceof java.sql.Timestamp ? v : v instanceof Number ? new java.sql.Timestamp(((Number) v).longValue())
                        : v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : java.sql.Timestamp.valueOf(s);
            case "DATE":
                return v instanceof java.sql.Date ? v : v instanceof java.util.Date ? new java.sql.Date(((java.util.Date) v).getTime())
                        : v instanceof Number ? new java.sql.Date(((Number) v).longValue()) : java.sql.Date.valueOf(s);
            case "CHAR":
                return v instanceof String ? v : v.toString();
            default:
                return v;
        }
    }
}
