// Stand-in for the maker's table metadata (com.adventnet.db.persistence.metadata): a foreign key from one table to another.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable {

    private final String masterTableName;
    private final List<String> columns = new ArrayList<>();
    private final List<String> masterColumns = new ArrayList<>();

    public ForeignKeyDefinition(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    /** The referenced table, as the database names it (lower case). */
    public String getMasterTableName() {
        return masterTableName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<String> getMasterColumns() {
        return masterColumns;
    }
}
