// Stand-in for the maker's record store (com.zoho.mickey.ds): the filters the callers build.
package com.zoho.mickey.ds;

import java.util.Objects;

public class Filters {

    /** A column-equals-value filter; the store looks it up in an index on that column when there is one. */
    static class Equal extends Filter {
        final String column;
        final Object value;

        Equal(String column, Object value) {
            this.column = column;
            this.value = value;
        }

        public boolean matches(Record record) {
            return Objects.equals(key(record.get(column)), key(value));
        }

        @Override
        public Filter and(Filter other) {
            Filter combined = super.and(other);
            return new Indexed(this, combined);
        }
    }

    /** An and-combination that still starts with an equality, so an index can narrow it first. */
    static class Indexed extends Filter {
        final Equal first;
        final Filter whole;

        Indexed(Equal first, Filter whole) {
            this.first = first;
            this.whole = whole;
        }

        public boolean matches(Record record) {
            return whole.matches(record);
        }

        @Override
        public Filter and(Filter other) {
            return new Indexed(first, whole.and(other));
        }
    }

    public static Filter equal(String column, Object value) {
        return new Equal(column, value);
    }

    public static Filter notEqual(String column, Object value) {
        return new Filter() {
            public boolean matches(Record record) {
                return !Objects.equals(key(record.get(column)), key(value));
            }
        };
    }

    /** Whole numbers of any boxed type compare by value (an Integer -1 equals a Long -1). */
    static Object key(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return Long.valueOf(((Number) value).longValue());
        }
        return value;
    }
}
