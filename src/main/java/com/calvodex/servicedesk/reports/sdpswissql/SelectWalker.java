/*
 * Flattens a parsed select into the plain SELECTs whose lists name the result columns, recursing
 * through UNION parts and parentheses.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * The plain SELECTs of a parsed query whose select lists give the result columns: the query
 * itself, or every part of a UNION.
 */
class SelectWalker {

    /**
     * Parts are kept in query order: (A UNION B) UNION C gives [A, B, C]. Any other Select kind,
     * such as VALUES, adds nothing, so the list can be empty.
     */
    static List<PlainSelect> outerSelects(Select select) {
        List<PlainSelect> selects = new ArrayList<>();
        if (select instanceof PlainSelect) {
            selects.add((PlainSelect) select);
        } else if (select instanceof SetOperationList) {
            for (Select part : ((SetOperationList) select).getSelects()) {
                selects.addAll(outerSelects(part));
            }
        } else if (select instanceof ParenthesedSelect) {
            // Parentheses around a select or a UNION part are unwrapped and walked.
            selects.addAll(outerSelects(((ParenthesedSelect) select).getSelect()));
        }
        return selects;
    }
}
