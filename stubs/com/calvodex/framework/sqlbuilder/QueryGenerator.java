// Stand-in for the maker's query builder (com.calvodex.framework.sqlbuilder): a query over an entity defined in sqlbuilder/<entity>.properties.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The definition names the entity's base table, its joined tables by alias
 * ("join.ALIAS=TABLE FROM_ALIAS FROM_COLUMN COLUMN") and its fields ("field.NAME=ALIAS COLUMN").
 * The query selects every column of the base table and of each alias that a field or a condition
 * uses, left-joined, so the DataObject holds those rows under their aliases.
 */
public class QueryGenerator {

    private final Properties definition = new Properties();
    private final List<String> fields = new ArrayList<>();
    private final List<Compare> criteria = new ArrayList<>();

    public QueryGenerator(String entity) throws Exception {
        try (InputStream in = QueryGenerator.class.getResourceAsStream("/sqlbuilder/" + entity + ".properties")) { // No I18N
            if (in == null) {
                throw new Exception("No entity named " + entity); // No I18N
            }
            definition.load(in);
        }
    }

    public void addFields(String[] names) {
        fields.addAll(Arrays.asList(names));
    }

    public void addCriteria(Compare compare) {
        criteria.add(compare);
    }

    private String[] field(String name) throws Exception {
        String spec = definition.getProperty("field." + name); // No I18N
        if (spec == null) {
            throw new Exception("No field named " + name); // No I18N
        }
        return spec.trim().split("\\s+");
    }

    /** Adds the alias after the aliases it is joined from. */
    private void need(String alias, Set<String> aliases) {
        String spec = definition.getProperty("join." + alias); // No I18N
        if (spec != null && !aliases.contains(alias)) {
            need(spec.trim().split("\\s+")[1], aliases);
        }
        aliases.add(alias);
    }

    SelectQuery toSelectQuery() throws Exception {
        String base = definition.getProperty("table"); // No I18N
        Set<String> aliases = new LinkedHashSet<>();
        aliases.add(base);
        for (String name : fields) {
            need(field(name)[0], aliases);
        }
        Criteria where = null;
        for (Compare compare : criteria) {
            for (Object[] term : compare.terms) {
                String[] f = field((String) term[0]);
                need(f[0], aliases);
                Criteria c = new Criteria(Column.getColumn(f[0], f[1]), term[1], (Integer) term[2]);
                where = where == null ? c : where.and(c);
            }
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        for (String alias : aliases) {
            query.addSelectColumn(Column.getColumn(alias, "*")); // No I18N
            String spec = definition.getProperty("join." + alias); // No I18N
            if (spec != null) {
                String[] j = spec.trim().split("\\s+");
                String fromTable = definition.getProperty("join." + j[1]) == null ? j[1] : definition.getProperty("join." + j[1]).trim().split("\\s+")[0]; // No I18N
                query.addJoin(new Join(fromTable, j[0], new String[]{j[2]}, new String[]{j[3]}, j[1], alias, Join.LEFT_JOIN));
            }
        }
        query.setCriteria(where);
        return query;
    }
}
