/*
 * Holds the root search expression of a rule; a rule can only be made through its Builder.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A search rule over an entity's records.
 */
public class Rule
{
    private final Operation expression;

    private Rule(Operation expression)
    {
        this.expression = expression;
    }

    public Operation getExpression()
    {
        return expression;
    }

    public static class Builder
    {
        private Operation expression;

        public Builder withExpression(Operation expression)
        {
            this.expression = expression;
            return this;
        }

        /**
         * If withExpression was never called, the rule is built with a null expression.
         */
        public Rule build()
        {
            return new Rule(expression);
        }
    }
}
