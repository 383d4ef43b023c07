/*
 * Parses a query report with JSqlParser, walks the select lists that become result columns and
 * defuses leading formula characters in their text constants. The rewritten SQL is returned only
 * when a constant was actually changed.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Keeps a query report from producing spreadsheet formulas: a text constant in the select list
 * that starts with =, +, - or @ is prefixed with a single quote, so an exported sheet shows it as
 * text. A query that cannot be parsed is returned unchanged (it fails later with its own error).
 */
public class FormulaEncoder {

    public static String encode(String query) {
        if (query == null) {
            return null;
        }
        try {
            Statement statement = CCJSqlParserUtil.parse(query);
            // Statements other than SELECT are passed through untouched.
            if (!(statement instanceof Select)) {
                return query;
            }
            boolean changed = false;
            // Only the outer select lists are checked, since constants inside sub-queries or WHERE
            // clauses never reach a result column.
            for (PlainSelect select : SelectWalker.outerSelects((Select) statement)) {
                for (SelectItem<?> item : select.getSelectItems()) {
                    Expression expression = item.getExpression();
                    if (expression instanceof StringValue) {
                        String value = ((StringValue) expression).getValue();
                        // Empty constants are skipped. For example, '=SUM(A1)' or '-5' match, but
                        // 'A=1' does not. Two quote characters are added because the value is
                        // printed back inside the literal, where a doubled quote reads as one.
                        if (!value.isEmpty() && "=+-@".indexOf(value.charAt(0)) >= 0) { //No I18N
                            ((StringValue) expression).setValue("''" + value);
                            changed = true;
                        }
                    }
                }
            }
            // Regenerating the SQL can alter its formatting, so an unchanged query keeps its
            // original text.
            return changed ? statement.toString() : query;
        } catch (Exception e) {
            return query;
        }
    }
}
