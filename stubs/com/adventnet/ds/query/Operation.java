// Stand-in for the maker's query API (com.adventnet.ds.query): an arithmetic operation between two columns or values.
package com.adventnet.ds.query;

public class Operation extends Column {

    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        private final String sign;

        operationType(String sign) {
            this.sign = sign;
        }

        public String getSign() {
            return sign;
        }
    }

    private final operationType op;
    private final Object left;
    private final Object right;

    public Operation(operationType op, Object left, Object right) {
        super(null, op.name());
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public operationType getOperation() {
        return op;
    }

    public Object getLeftOperand() {
        return left;
    }

    public Object getRightOperand() {
        return right;
    }

    @Override
    public String toString() {
        return "(" + left + " " + op.getSign() + " " + right + ")";
    }
}
