// Stand-in for the maker's custom view framework (com.adventnet.customview): runs a request's query into a table model.
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.model.table.CVTableModel;

import java.sql.Connection;

public class CustomViewManager {

    public ViewData getData(CustomViewRequest request) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                DataSet ds = RelationalAPI.getInstance().executeQuery(request.getSelectQuery(), con)) {
            return new ViewData(new CVTableModel(request.getSelectQuery().getSelectColumns(), ds));
        }
    }
}
