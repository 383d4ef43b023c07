// Stand-in for the maker's record store (com.zoho.mickey.ds): records held in memory, with indexes on chosen columns.
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class RecordStore {

    private final List<Record> records = new ArrayList<>();

    /** column -> value key -> records holding that value, in insertion order. */
    private final Map<String, Map<Object, List<Record>>> indexes = new HashMap<>();

    RecordStore(List<Index> indexList) {
        for (Index index : indexList) {
            indexes.put(index.column, new HashMap<>());
        }
    }

    public synchronized void addAll(Supplier<Stream<Record>> source) {
        try (Stream<Record> stream = source.get()) {
            stream.forEach(this::add);
        }
    }

    private void add(Record record) {
        records.add(record);
        for (Map.Entry<String, Map<Object, List<Record>>> index : indexes.entrySet()) {
            index.getValue().computeIfAbsent(Filters.key(record.get(index.getKey())), k -> new ArrayList<>()).add(record);
        }
    }

    /** The first record the filter matches; an equality on an indexed column is looked up in its index. */
    public synchronized Optional<Record> findFirst(Filter filter) {
        List<Record> candidates = records;
        Filters.Equal equal = filter instanceof Filters.Equal ? (Filters.Equal) filter
                : filter instanceof Filters.Indexed ? ((Filters.Indexed) filter).first : null;
        if (equal != null && indexes.containsKey(equal.column)) {
            candidates = indexes.get(equal.column).getOrDefault(Filters.key(equal.value), new ArrayList<>());
        }
        for (Record record : candidates) {
            if (filter.matches(record)) {
                return Optional.of(record);
            }
        }
        return Optional.empty();
    }

    @Override
    public synchronized String toString() {
        return "RecordStore" + records; // No I18N
    }
}
