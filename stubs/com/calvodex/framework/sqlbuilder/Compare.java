// Stand-in for the maker's query builder (com.calvodex.framework.sqlbuilder): conditions on an entity's fields, joined with AND.
package com.calvodex.framework.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

public class Compare {

    /** Each term is {field, value, comparator}; the comparators are those of Criteria (0 equal, 8 in, ...). */
    final List<Object[]> terms = new ArrayList<>();

    public Compare(String field, Object value, int comparator) {
        terms.add(new Object[]{field, value, comparator});
    }

    private Compare(List<Object[]> terms) {
        this.terms.addAll(terms);
    }

    /** A new Compare: this one and the given condition. */
    public Compare and(String field, Object value, int comparator) {
        Compare compare = new Compare(terms);
        compare.terms.add(new Object[]{field, value, comparator});
        return compare;
    }
}
