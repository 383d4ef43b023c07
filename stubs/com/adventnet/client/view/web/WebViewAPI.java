// Stand-in for the maker's web client framework (com.adventnet.client): view names by id.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

public class WebViewAPI {

    /** The VIEWNAME of the ViewConfiguration row with that VIEWNAME_NO, or null. */
    public static String getViewName(Long viewId) throws Exception {
        return (String) DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), viewId, QueryConstants.EQUAL)).getFirstValue("ViewConfiguration", "VIEWNAME"); // No I18N
    }
}
