// Stand-in for the maker's web client framework (com.adventnet.client): per-account preferences in ACUserPreference.
package com.adventnet.client.view;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class UserPersonalizationAPI {

    /** Stores the value of the account's preference, replacing the one it had. */
    public static void setUserPreference(String prefName, long accountId, String value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), Long.valueOf(accountId), QueryConstants.EQUAL) // No I18N
                .and(new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), prefName, QueryConstants.EQUAL)); // No I18N
        DataObject dobj = DataAccess.get("ACUserPreference", criteria); // No I18N
        if (dobj.containsTable("ACUserPreference")) { // No I18N
            Row row = dobj.getFirstRow("ACUserPreference"); // No I18N
            row.set("VALUE", value); // No I18N
            dobj.updateRow(row);
            DataAccess.update(dobj);
        } else {
            Row row = new Row("ACUserPreference"); // No I18N
            row.set("ACCOUNT_ID", Long.valueOf(accountId)); // No I18N
            row.set("PREFNAME", prefName); // No I18N
            row.set("VALUE", value); // No I18N
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
    }
}
