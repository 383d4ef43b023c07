// Stand-in for the maker's record store (com.zoho.mickey.ds): a condition on a record, combinable with and/or.
package com.zoho.mickey.ds;

public abstract class Filter {

    public abstract boolean matches(Record record);

    public Filter and(Filter other) {
        Filter self = this;
        return new Filter() {
            public boolean matches(Record record) {
                return self.matches(record) && other.matches(record);
            }
        };
    }

    public Filter or(Filter other) {
        Filter self = this;
        return new Filter() {
            public boolean matches(Record record) {
                return self.matches(record) || other.matches(record);
            }
        };
    }
}
