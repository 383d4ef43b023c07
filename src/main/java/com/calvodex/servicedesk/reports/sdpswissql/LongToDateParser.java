/*
 * Scans the result columns of a parsed query for LONGTODATE calls, recording their 1-based
 * positions and any literal date pattern. It also edits the shared statement in place, cutting
 * every such call down to its first argument. Callers read the positions and patterns through the
 * getters, and the statement they passed in is modified.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Finds the result columns a query report wraps in LONGTODATE(column [, 'date pattern']): those
 * columns hold epoch milliseconds and are shown as dates. The pattern argument is taken out of the
 * statement, so that once the function name is stripped the column stays plain SQL.
 */
public class LongToDateParser {

    public SelectQueryStatement statement;
    /**
     * Positions start at 1; the third select item is recorded as 3.
     */
    private Vector<Integer> dateColumnIndex = new Vector<Integer>();
    private Hashtable<Integer, String> dateColumnFormat = new Hashtable<Integer, String>();

    public LongToDateParser(SelectQueryStatement statement) {
        this.statement = statement;
        List<PlainSelect> selects = SelectWalker.outerSelects(statement.getSelect());
        // A statement that is not a plain select or UNION yields no date columns.
        if (selects.isEmpty()) {
            return;
        }
        // The first part of a UNION names the result columns.
        List<SelectItem<?>> items = selects.get(0).getSelectItems();
        for (int i = 0; i < items.size(); i++) {
            Expression expression = items.get(i).getExpression();
            // The function name is matched regardless of case.
            if (expression instanceof Function && "LONGTODATE".equalsIgnoreCase(((Function) expression).getName())) { //No I18N
                Function function = (Function) expression;
                dateColumnIndex.add(i + 1);
                ExpressionList<?> parameters = function.getParameters();
                // For example, LONGTODATE(wo.CREATEDTIME, 'dd-MM-yyyy') at item 2 records 2 ->
                // dd-MM-yyyy and leaves LONGTODATE(wo.CREATEDTIME).
                if (parameters != null && parameters.size() > 1) {
                    // A second argument that is not a string literal records no pattern, yet is
                    // still removed below.
                    if (parameters.get(1) instanceof StringValue) {
                        dateColumnFormat.put(i + 1, ((StringValue) parameters.get(1)).getValue());
                    }
                    // Every argument after the first is dropped, whatever its kind.
                    function.setParameters(parameters.get(0));
                }
            }
        }
        // The other parts of a UNION lose the pattern argument the same way.
        for (int s = 1; s < selects.size(); s++) {
            // Positions here are not recorded, since they must line up with the first part; only
            // the extra arguments are removed, so all parts keep the same shape.
            for (SelectItem<?> item : selects.get(s).getSelectItems()) {
                Expression expression = item.getExpression();
                if (expression instanceof Function && "LONGTODATE".equalsIgnoreCase(((Function) expression).getName())) { //No I18N
                    ExpressionList<?> parameters = ((Function) expression).getParameters();
                    if (parameters != null && parameters.size() > 1) {
                        ((Function) expression).setParameters(parameters.get(0));
                    }
                }
            }
        }
    }

    /**
     * The 1-based positions of the LONGTODATE columns.
     */
    public Vector getDateColumnIndex() {
        // Returns the live vector, not a copy.
        return dateColumnIndex;
    }

    /**
     * Position -> date pattern, for the LONGTODATE columns that name one.
     */
    public Hashtable getDateColumnFormat() {
        return dateColumnFormat;
    }
}
