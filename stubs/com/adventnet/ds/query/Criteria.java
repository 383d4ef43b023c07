// Stand-in for the maker's query API (com.adventnet.ds.query): an immutable condition tree (column, value, comparator; AND/OR).
package com.adventnet.ds.query;

public class Criteria implements Cloneable, java.io.Serializable {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    /** Parses one condition written as text, e.g. "(Alias.COLUMN = 5)" or "Alias.COLUMN IN (1,2)". */
    public Criteria(String text) {
        String s = text.trim();
        while (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^([\\w\"]+)\\.([\\w\"]+)\\s*(<>|!=|>=|<=|=|>|<|NOT\\s+LIKE|LIKE|NOT\\s+IN|IN)\\s*(.*)$").matcher(s); // No I18N
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported criteria text: " + text); // No I18N
        }
        this.column = Column.getColumn(m.group(1).replace("\"", ""), m.group(2).replace("\"", ""));
        String op = m.group(3).toUpperCase().replaceAll("\\s+", " ");
        String[] ops = {"=", "!=", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN"}; // No I18N
        this.comparator = "<>".equals(op) ? QueryConstants.NOT_EQUAL : java.util.Arrays.asList(ops).indexOf(op);
        String v = m.group(4).trim();
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            String[] parts = v.replaceAll("^\\(|\\)$", "").split(",");
            Object[] vals = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                vals[i] = literal(parts[i].trim());
            }
            this.value = vals;
        } else {
            this.value = literal(v);
        }
    }

    private static Object literal(String v) {
        if (v.equalsIgnoreCase("null")) { // No I18N
            return null;
        }
        if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) {
            return v.substring(1, v.length() - 1).replace("''", "'");
        }
        return v;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    /** A new Criteria: this AND other (other may be null). */
    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, " AND ", other); // No I18N
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, " OR ", other); // No I18N
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** " AND " or " OR " for a compound criteria, null for a single condition. */
    public String getOperator() {
        return operator;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + operator + right + ")";
        }
        Object v = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
        return "(" + column + " " + comparator + " " + v + ")";
    }
}
