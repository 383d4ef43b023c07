/*
 * Models one node of a search tree: a field, a condition and a value, plus whether the node is
 * joined to the one before it by OR rather than AND. Further nodes hang below it in the children
 * list, which RuleParser fills through getChildren. The Conditions enum turns the API's condition
 * words, or their symbols, into constants.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a search expression: "field condition value", joined to the nodes before it by a
 * logical operator, with optional child nodes grouped under it.
 */
public class Operation
{
    public enum Conditions
    {
        /**
         * Conditions whose symbol is null can only be named by their key.
         */
        IS("is", "="), IS_NOT("is not", "!="), IN("in", null), NOTIN("not in", null), LT("lesser than", "<"), LTE("lesser or equal", "<="),// No I18N
        GT("greater than", ">"), GTE("greater or equal", ">="), BETWEEN("between", null), LIKE("contains", null),// No I18N
        NOTLIKE("not contains", null), SW("starts with", null), EW("ends with", null);// No I18N

        private final String key;
        private final String symbol;

        Conditions(String key, String symbol)
        {
            this.key = key;
            this.symbol = symbol;
        }

        public String getKey()
        {
            return key;
        }

        /**
         * The condition named by its key or its symbol ("=", "!=", "<", ...), in any case.
         */
        public static Conditions fromKey(String text)
        {
            for (Conditions condition : values()) {
                // Keys are matched in any case ("IS NOT" gives IS_NOT); symbols must match exactly
                // ("<=" gives LTE).
                if (condition.key.equalsIgnoreCase(text) || text.equals(condition.symbol)) {
                    return condition;
                }
            }
            throw new IllegalArgumentException("Unknown search condition: " + text);// No I18N
        }
    }

    private final String field;
    private final Conditions condition;
    private final Object value;
    /**
     * false means the node is ANDed with the previous one.
     */
    private final boolean orWithPrevious;
    private final List<Operation> children = new ArrayList<>();

    public Operation(String field, Conditions condition, Object value, boolean orWithPrevious)
    {
        this.field = field;
        this.condition = condition;
        this.value = value;
        this.orWithPrevious = orWithPrevious;
    }

    public String getField()
    {
        return field;
    }

    public Conditions getCondition()
    {
        return condition;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isOrWithPrevious()
    {
        return orWithPrevious;
    }

    public List<Operation> getChildren()
    {
        // This is the live list, so adding to it changes the node itself; RuleParser builds the
        // tree this way.
        return children;
    }
}
