// Stand-in for the maker's persistence framework (com.adventnet.persistence): evaluates a Criteria in memory, as the SQL would.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

class Matcher {

    private final Function<Column, List<Object>> resolver;

    /** The resolver gives the values a column takes for the row being tested (several for a joined table). */
    Matcher(Function<Column, List<Object>> resolver) {
        this.resolver = resolver;
    }

    boolean matches(Criteria c) throws DataAccessException {
        if (c.getOperator() != null) {
            boolean left = matches(c.getLeftCriteria());
            return c.getOperator().trim().equalsIgnoreCase("AND") ? left && matches(c.getRightCriteria()) : left || matches(c.getRightCriteria()); // No I18N
        }
        Object expected = c.getValue();
        List<Object> candidates = expected instanceof Column && !(expected instanceof DerivedColumn) ? resolver.apply((Column) expected) : Arrays.asList(expected);
        for (Object v : resolver.apply(c.getColumn())) {
            for (Object e : candidates) {
                if (test(v, e, c.getComparator(), c.isCaseSensitive())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean test(Object v, Object e, int op, boolean caseSensitive) throws DataAccessException {
        if (e instanceof DerivedColumn || e instanceof Object[] || e instanceof Collection) {
            List<Object> list = e instanceof DerivedColumn ? subSelect((DerivedColumn) e) : e instanceof Object[] ? Arrays.asList((Object[]) e) : new ArrayList<>((Collection<?>) e);
            boolean in = false;
            for (Object o : list) {
                in |= equal(v, o, caseSensitive);
            }
            boolean negate = op == QueryConstants.NOT_IN || op == QueryConstants.NOT_EQUAL || op == QueryConstants.NOT_LIKE;
            return negate ? v != null && !in : in;
        }
        switch (op) {
            case QueryConstants.EQUAL:
                return equal(v, e, caseSensitive);
            case QueryConstants.NOT_EQUAL:
                return e == null ? v != null : v != null && !equal(v, e, caseSensitive);
            case QueryConstants.LIKE:
                return e == null ? v == null : v != null && like(v, e, caseSensitive);
            case QueryConstants.NOT_LIKE:
                return e == null ? v != null : v != null && !like(v, e, caseSensitive);
            case QueryConstants.IN:
                return equal(v, e, caseSensitive);
            case QueryConstants.NOT_IN:
                return v != null && !equal(v, e, caseSensitive);
            default:
                Integer c = v == null || e == null ? null : compare(v, e);
                if (c == null) {
                    return false;
                }
                return op == QueryConstants.GREATER_EQUAL ? c >= 0 : op == QueryConstants.GREATER_THAN ? c > 0 : op == QueryConstants.LESS_EQUAL ? c <= 0 : c < 0;
        }
    }

    private static boolean equal(Object v, Object e, boolean caseSensitive) {
        if (v == null || e == null) {
            return v == e;
        }
        if (!caseSensitive && v instanceof String && e instanceof String) {
            return ((String) v).equalsIgnoreCase((String) e);
        }
        return Integer.valueOf(0).equals(compare(v, e));
    }

    private static boolean like(Object v, Object e, boolean caseSensitive) {
        String p = e.toString();
        if (p.indexOf('*') < 0) {
            return equal(v, e, caseSensitive);
        }
        String[] parts = p.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(), caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(v.toString()).matches();
    }

    /** Compares numbers, booleans, dates and text across their Java types; null when they cannot be compared. */
    static Integer compare(Object a, Object b) {
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(bool(a), bool(b));
            }
            if (a instanceof java.util.Date || b instanceof java.util.Date) {
                return Long.compare(millis(a), millis(b));
            }
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            }
            return a.toString().compareTo(b.toString());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static boolean bool(Object o) {
        String s = o.toString();
        if (o instanceof Boolean || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) { // No I18N
            return Boolean.parseBoolean(s);
        }
        return new BigDecimal(s.trim()).signum() != 0;
    }

    private static long millis(Object o) {
        return o instanceof java.util.Date ? ((java.util.Date) o).getTime() : new BigDecimal(o.toString().trim()).longValue();
    }

    /** The first column's values of a sub-select. */
    private static List<Object> subSelect(DerivedColumn dc) throws DataAccessException {
        List<Object> values = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(dc.getSubQuery(), con)) {
            while (ds.next()) {
                values.add(ds.getValue(1));
            }
        } catch (Exception ex) {
            throw new DataAccessException("Cannot run the sub-select " + dc.getColumnName(), ex); // No I18N
        }
        return values;
    }
}
