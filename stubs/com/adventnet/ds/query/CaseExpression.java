// Stand-in for the maker's query API (com.adventnet.ds.query): CASE WHEN criteria THEN value ... ELSE value END as a column.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    private final List<Object[]> whens = new ArrayList<>();
    private Object elseValue;

    public CaseExpression(String columnAlias) {
        super(null, "CASE", columnAlias);
    }

    public void addWhen(Criteria when, Object then) {
        whens.add(new Object[]{when, then});
    }

    public void elseVal(Object value) {
        elseValue = value;
    }

    public List<Object[]> getWhens() {
        return whens;
    }

    public Object getElseValue() {
        return elseValue;
    }

    @Override
    public String toString() {
        return "CASE" + whens.size() + getColumnAlias();
    }
}
