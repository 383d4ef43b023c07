// Stand-in for the maker's table metadata (com.adventnet.db.persistence.metadata): the primary key columns of a table.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable {

    private final List<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumnList() {
        return columns;
    }
}
