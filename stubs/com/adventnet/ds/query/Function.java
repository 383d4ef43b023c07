// Stand-in for the maker's query API (com.adventnet.ds.query): a SQL function column, e.g. COUNT(T.C) or COALESCE(T.C, 'x').
package com.adventnet.ds.query;

public class Function extends Column {

    private final Object[] args;
    private final String functionName;

    /** The column name starts as the function name; a caller may set another, the function stays. */
    public Function(String name, Object[] args) {
        super(null, name);
        this.functionName = name;
        this.args = args;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getFunctionArguments() {
        return args;
    }

    /** Raw SQL text passed as a function argument as it is, e.g. a type name in CAST. */
    public static class ReservedParameter implements java.io.Serializable {
        private final String value;

        public ReservedParameter(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(functionName).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        return sb.append(')').toString();
    }
}
