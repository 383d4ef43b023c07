/*
 * A Jasper data source over a JDBC ResultSet. For each field it either defers to CustomDataSource
 * or passes the raw column value through the Function registered under the field's name. The
 * inherited convert then turns the result into the field's value class.
 */
package com.adventnet.servicedesk.reports.utils;

import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The rows of a list-view export: like CustomDataSource, but a column that has a transformer in
 * the map (column name -> Function of the raw value) is shown as the transformer makes it.
 */
public class SDCustomDataSource extends CustomDataSource {

    private Map transformers = null;

    public SDCustomDataSource(java.sql.ResultSet rs, Map transformers) {
        super(rs);
        this.transformers = transformers;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        // A null map, a missing entry or an entry that is not a Function all fall back to the
        // plain CustomDataSource value.
        Object transformer = transformers == null ? null : transformers.get(field.getName());
        if (!(transformer instanceof Function)) {
            return super.getFieldValue(field);
        }
        try {
            // The raw value is read by field name, so the transformer sees it before any
            // conversion. A SQLException is wrapped because getFieldValue may throw only
            // JRException.
            return convert(((Function<Object, Object>) transformer).apply(getValue(field.getName())), field.getValueClass());
        } catch (SQLException e) {
            throw new JRException(e);
        }
    }
}
