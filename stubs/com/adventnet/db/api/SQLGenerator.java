// Stand-in for the maker's SQL generation (com.adventnet.db.api): PostgreSQL text of queries, every value a ? parameter
// (or a literal when the caller wants the text). Names are written as spelled, unquoted, so PostgreSQL folds them to lower
// case as the schema's; only reserved words are quoted (in lower case).
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SQLGenerator {

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("all analyse analyze and any array as asc asymmetric "
            + "authorization binary both case cast check collate collation column concurrently constraint create cross current_catalog "
            + "current_date current_role current_schema current_time current_timestamp current_user default deferrable desc distinct do "
            + "else end except false fetch for foreign freeze from full grant group having ilike in initially inner intersect into is "
            + "isnull join lateral leading left like limit localtime localtimestamp natural not notnull null offset on only or order outer "
            + "overlaps placing primary references returning right select session_user similar some symmetric table tablesample then to "
            + "trailing true union unique user using variadic verbose when where window with").split(" "))); // No I18N

    /** Lower-case alias -> table name, for the column types. */
    private final Map<String, String> aliases = new HashMap<>();
    /** The ? values of the conditions in order, or null to write them in as literals. */
    private final List<Object> values;

    private SQLGenerator(List<Object> values) {
        this.values = values;
    }

    /** A name as PostgreSQL should read it: unquoted, or quoted in lower case when it is a reserved word. */
    public static String name(String identifier) {
        String lower = identifier.toLowerCase(Locale.ROOT);
        return RESERVED.contains(lower) || !identifier.matches("[A-Za-z_][A-Za-z0-9_$]*") ? '"' + lower.replace("\"", "\"\"") + '"' : identifier;
    }

    /** The SELECT text; values go to the list as ? parameters, or are written in as literals when the list is null. */
    public static String getSelectSQL(SelectQuery query, List<Object> values) throws QueryConstructionException {
        return getSelectSQL(query, values, null);
    }

    /**
     * As getSelectSQL; "*" columns are written out one by one, and when selected is given, each result column's
     * Column (table alias and name) is put there in order.
     */
    public static String getSelectSQL(SelectQuery query, List<Object> values, List<Column> selected) throws QueryConstructionException {
        return new SQLGenerator(values).select(query, selected);
    }

    /** The WHERE condition of a single-table UPDATE or DELETE. */
    public static String getConditionSQL(String tableName, Criteria criteria, List<Object> values) throws QueryConstructionException {
        SQLGenerator g = new SQLGenerator(values);
        g.aliases.put(tableName.toLowerCase(Locale.ROOT), tableName);
        StringBuilder sb = new StringBuilder();
        g.criteria(sb, criteria);
        return sb.toString();
    }

    public static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
    }

    private String select(SelectQuery q, List<Column> selected) throws QueryConstructionException {
        for (Object t : q.getTableList()) {
            aliases.put(((Table) t).getTableAlias().toLowerCase(Locale.ROOT), ((Table) t).getTableName());
        }
        List<Column> columns = new ArrayList<>();
        for (Object o : q.getSelectColumns()) {
            Column c = (Column) o;
            if ("*".equals(c.getColumnName()) && c.getClass() == Column.class) {
                TableDefinition td = definition(c.getTableAlias());
                if (td == null) {
                    throw new QueryConstructionException("Unknown table of " + c); // No I18N
                }
                for (String name : td.getColumnNames()) {
                    columns.add(Column.getColumn(c.getTableAlias(), name));
                }
            } else {
                columns.add(c);
            }
        }
        if (selected != null) {
            selected.addAll(columns);
        }
        StringBuilder sb = new StringBuilder("SELECT "); // No I18N
        if (q.isDistinct()) {
            sb.append("DISTINCT "); // No I18N
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sb.append(i > 0 ? ", " : "");
            expression(sb, c);
            if (c.getColumnAlias() != null) {
                sb.append(" AS \"").append(c.getColumnAlias().replace("\"", "\"\"")).append('"');
            }
        }
        if (columns.isEmpty()) {
            sb.append('*');
        }
        Table base = (Table) q.getTableList().get(0);
        sb.append(" FROM "); // No I18N
        table(sb, base.getTableName(), base.getTableAlias());
        for (Object o : q.getJoins()) {
            Join j = (Join) o;
            sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN "); // No I18N
            table(sb, j.getReferencedTableName(), j.getReferencedTableAlias());
            sb.append(" ON "); // No I18N
            if (j.getCriteria() != null) {
                criteria(sb, j.getCriteria());
            } else {
                for (int i = 0; i < j.getBaseColumns().length; i++) {
                    sb.append(i > 0 ? " AND " : "").append(name(j.getBaseTableAlias())).append('.').append(name(j.getBaseColumns()[i])) // No I18N
                            .append(" = ").append(name(j.getReferencedTableAlias())).append('.').append(name(j.getReferencedColumns()[i]));
                }
            }
        }
        if (q.getCriteria() != null) {
            sb.append(" WHERE "); // No I18N
            criteria(sb, q.getCriteria());
        }
        List groups = q.getGroupByColumns();
        if (!groups.isEmpty()) {
            sb.append(" GROUP BY "); // No I18N
            for (int i = 0; i < groups.size(); i++) {
                sb.append(i > 0 ? ", " : "");
                expression(sb, (Column) groups.get(i));
            }
        }
        List sorts = q.getSortColumns();
        if (!sorts.isEmpty()) {
            sb.append(" ORDER BY "); // No I18N
            for (int i = 0; i < sorts.size(); i++) {
                SortColumn sc = (SortColumn) sorts.get(i);
                sb.append(i > 0 ? ", " : "");
                if (sc.getTableAlias() == null && sc.getColumn().getClass() == Column.class) {
                    sb.append('"').append(sc.getColumnName().replace("\"", "\"\"")).append('"');
                } else {
                    expression(sb, sc.getColumn());
                }
                sb.append(sc.isAscending() ? " ASC" : " DESC"); // No I18N
            }
        }
        Range r = q.getRange();
        if (r != null) {
            if (r.getNumberOfObjects() > 0) {
                sb.append(" LIMIT ").append(r.getNumberOfObjects()); // No I18N
            }
            if (r.getStartIndex() > 1) {
                sb.append(" OFFSET ").append(r.getStartIndex() - 1); // No I18N
            }
        }
        return sb.toString();
    }

    private void table(StringBuilder sb, String name, String alias) {
        sb.append(name(name));
        if (alias != null && !alias.equalsIgnoreCase(name)) {
            sb.append(' ').append(name(alias));
        } else if (alias != null && !alias.equals(name)) {
            aliases.put(alias.toLowerCase(Locale.ROOT), name);
        }
    }

    private TableDefinition definition(String alias) {
        if (alias == null) {
            return null;
        }
        String table = aliases.get(alias.toLowerCase(Locale.ROOT));
        return MetaDataUtil.getTableDefinitionByName(table == null ? alias : table);
    }

    private ColumnDefinition columnDefinition(Column c) {
        if (c.getClass() != Column.class) {
            return null;
        }
        TableDefinition td = definition(c.getTableAlias());
        return td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
    }

    private void expression(StringBuilder sb, Object o) throws QueryConstructionException {
        if (o instanceof DerivedColumn) {
            SQLGenerator sub = new SQLGenerator(values);
            sub.aliases.putAll(aliases);
            sb.append('(').append(sub.select(((DerivedColumn) o).getSubQuery(), null)).append(')');
        } else if (o instanceof Function) {
            Function f = (Function) o;
            Object[] args = f.getFunctionArguments();
            String fn = f.getFunctionName();
            if (fn.equalsIgnoreCase("DISTINCT")) { // No I18N
                sb.append("DISTINCT "); // No I18N
                expression(sb, args[0]);
                return;
            }
            sb.append(fn).append('(');
            for (int i = 0; i < args.length; i++) {
                sb.append(i == 0 ? "" : fn.equalsIgnoreCase("CAST") ? " AS " : ", "); // No I18N
                expression(sb, args[i]);
            }
            sb.append(')');
        } else if (o instanceof Operation) {
            Operation op = (Operation) o;
            sb.append('(');
            expression(sb, op.getLeftOperand());
            sb.append(' ').append(op.getOperation().getSign()).append(' ');
            expression(sb, op.getRightOperand());
            sb.append(')');
        } else if (o instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) o;
            sb.append("CASE"); // No I18N
            for (Object[] when : ce.getWhens()) {
                sb.append(" WHEN "); // No I18N
                criteria(sb, (Criteria) when[0]);
                sb.append(" THEN "); // No I18N
                expression(sb, when[1]);
            }
            if (ce.getElseValue() != null) {
                sb.append(" ELSE "); // No I18N
                expression(sb, ce.getElseValue());
            }
            sb.append(" END"); // No I18N
        } else if (o instanceof Column) {
            Column c = (Column) o;
            if (c.getTableAlias() != null) {
                sb.append(name(c.getTableAlias())).append('.');
            }
            sb.append("*".equals(c.getColumnName()) ? "*" : name(c.getColumnName()));
        } else if (o instanceof Function.ReservedParameter) {
            sb.append(o);
        } else {
            // a constant of a selected, grouped or sorted expression is written in, so equal expressions read the same
            literal(sb, o);
        }
    }

    private void value(StringBuilder sb, Object v) {
        if (values != null) {
            sb.append('?');
            values.add(v);
        } else {
            literal(sb, v);
        }
    }

    private static void literal(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("NULL"); // No I18N
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof java.sql.Date) {
            sb.append('\'').append(v).append("'::date"); // No I18N
        } else if (v instanceof java.util.Date) {
            sb.append('\'').append(new java.sql.Timestamp(((java.util.Date) v).getTime())).append("'::timestamp"); // No I18N
        } else {
            sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
        }
    }

    private void criteria(StringBuilder sb, Criteria c) throws QueryConstructionException {
        if (c.getOperator() != null) {
            sb.append('(');
            criteria(sb, c.getLeftCriteria());
            sb.append(c.getOperator().trim().equalsIgnoreCase("AND") ? " AND " : " OR "); // No I18N
            criteria(sb, c.getRightCriteria());
            sb.append(')');
            return;
        }
        Column col = c.getColumn();
        Object v = c.getValue();
        int op = c.getComparator();
        ColumnDefinition cd = columnDefinition(col);
        sb.append('(');
        if (v == null) {
            expression(sb, col);
            boolean not = op == QueryConstants.NOT_EQUAL || op == QueryConstants.NOT_LIKE || op == QueryConstants.NOT_IN;
            sb.append(not ? " IS NOT NULL" : " IS NULL"); // No I18N
        } else if (v instanceof DerivedColumn) {
            expression(sb, col);
            sb.append(op == QueryConstants.NOT_IN || op == QueryConstants.NOT_EQUAL ? " NOT IN " : " IN "); // No I18N
            expression(sb, v);
        } else if (v instanceof Column) {
            expression(sb, col);
            sb.append(' ').append(sign(op)).append(' ');
            expression(sb, v);
        } else if (v instanceof Object[] || v instanceof Collection) {
            in(sb, col, cd, v instanceof Object[] ? new ArrayList<>(Arrays.asList((Object[]) v)) : new ArrayList<>((Collection<?>) v),
                    op == QueryConstants.NOT_IN || op == QueryConstants.NOT_EQUAL || op == QueryConstants.NOT_LIKE);
        } else if (op == QueryConstants.STARTS_WITH || (op == QueryConstants.LIKE || op == QueryConstants.NOT_LIKE) && v.toString().indexOf('*') >= 0) {
            if (cd == null || "CHAR".equals(cd.getDataType())) {
                expression(sb, col);
            } else {
                sb.append("CAST(");
                expression(sb, col);
                sb.append(" AS TEXT)"); // No I18N
            }
            sb.append(op == QueryConstants.NOT_LIKE ? " NOT" : "").append(c.isCaseSensitive() ? " LIKE " : " ILIKE "); // No I18N
            String text = op == QueryConstants.STARTS_WITH ? v.toString().replaceAll("\\\\(.)", "$1") : v.toString();
            text = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            value(sb, op == QueryConstants.STARTS_WITH ? text + "%" : text.replace('*', '%'));
        } else {
            int cmp = op == QueryConstants.LIKE || op == QueryConstants.IN ? QueryConstants.EQUAL
                    : op == QueryConstants.NOT_LIKE || op == QueryConstants.NOT_IN ? QueryConstants.NOT_EQUAL : op;
            Object typed = typed(cd, v);
            typed = typed == null ? v : typed;
            boolean text = cd != null && !"CHAR".equals(cd.getDataType()) && typed instanceof String;
            boolean lower = !c.isCaseSensitive() && typed instanceof String;
            sb.append(lower ? "lower(" : "").append(text ? "CAST(" : ""); // No I18N
            expression(sb, col);
            sb.append(text ? " AS TEXT)" : "").append(lower ? ")" : ""); // No I18N
            sb.append(' ').append(sign(cmp)).append(' ');
            value(sb, lower ? ((String) typed).toLowerCase(Locale.ROOT) : typed);
        }
        sb.append(')');
    }

    /** The value as the column's type, the text itself when it does not convert, null when there is no column type. */
    private static Object typed(ColumnDefinition cd, Object v) {
        if (cd == null) {
            return v;
        }
        try {
            return cd.convert(v);
        } catch (RuntimeException e) {
            return v.toString();
        }
    }

    private void in(StringBuilder sb, Column col, ColumnDefinition cd, List<Object> list, boolean not) throws QueryConstructionException {
        boolean hasNull = list.remove(null);
        while (list.remove(null)) {
            hasNull = true;
        }
        if (list.isEmpty()) {
            if (hasNull) {
                expression(sb, col);
                sb.append(not ? " IS NOT NULL" : " IS NULL"); // No I18N
            } else {
                sb.append(not ? "TRUE" : "FALSE"); // No I18N
            }
            return;
        }
        expression(sb, col);
        sb.append(not ? " NOT IN (" : " IN ("); // No I18N
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? ", " : "");
            Object typed = typed(cd, list.get(i));
            value(sb, typed);
        }
        sb.append(')');
        if (hasNull) {
            sb.append(not ? " AND " : " OR "); // No I18N
            expression(sb, col);
            sb.append(not ? " IS NOT NULL" : " IS NULL"); // No I18N
        }
    }

    private static String sign(int op) throws QueryConstructionException {
        switch (op) {
            case QueryConstants.EQUAL: case QueryConstants.LIKE: case QueryConstants.IN: return "=";
            case QueryConstants.NOT_EQUAL: case QueryConstants.NOT_LIKE: case QueryConstants.NOT_IN: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            default: throw new QueryConstructionException("Unknown comparator " + op); // No I18N
        }
    }
}
