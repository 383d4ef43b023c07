// Stand-in for the maker's record store (com.zoho.mickey.ds): builds indexed in-memory stores.
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordStores {

    public static Builder indexedStoreBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Index> indexes = new ArrayList<>();

        public Builder addIndex(Index... added) {
            indexes.addAll(Arrays.asList(added));
            return this;
        }

        public RecordStore asIndexStore() {
            return new RecordStore(indexes);
        }
    }
}
