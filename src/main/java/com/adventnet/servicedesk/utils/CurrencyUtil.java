/*
 * Looks up the currency flagged as base in the Currency table and reads its symbol;
 * getBaseCurrencySymbol builds on getBaseCurrencyDO, and every call goes to the database through
 * DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

/**
 * The currencies costs are kept in (table Currency) and the base currency among them.
 */
public class CurrencyUtil {

    public CurrencyUtil() {
    }

    /**
     * The Currency row of the base currency (empty when none is marked as base).
     */
    public DataObject getBaseCurrencyDO() throws Exception {
        return DataAccessUtil.getInstance().get("Currency", new Criteria(Column.getColumn("Currency", "ISBASECURRENCY"), Boolean.TRUE, 0)); // No I18N
    }

    /**
     * The symbol of the base currency, or null without one.
     */
    public String getBaseCurrencySymbol() throws Exception {
        DataObject baseCurrencyDO = getBaseCurrencyDO();
        // containsTable is false when no row matched, so a missing base currency gives null rather
        // than a failure; when several rows are flagged, the first row's symbol is returned.
        return baseCurrencyDO.containsTable("Currency") ? (String) baseCurrencyDO.getFirstValue("Currency", "CURRENCYSYMBOL") : null; // No I18N
    }
}
