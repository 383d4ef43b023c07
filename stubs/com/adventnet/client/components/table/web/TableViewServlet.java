// Stand-in for the maker's web client framework (com.adventnet.client): serves <view>.cc, a configured table view rendered as HTML by its column transformers.
package com.adventnet.client.components.table.web;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The view is named by the last path segment without ".cc". Its rows are those of the table in
 * ACTableViewConfig (sorted by SORTCOLUMN, an alias), with a value for each configured column that
 * has a COLUMNNAME; with a search handed on (request attribute forwardedFrom, as SearchNAction sets
 * it), only the rows where a shown text column contains it, in any case. Its visible ACTableColumns
 * are rendered in COLUMNINDEX order, each by a new instance of its column's TRANSFORMER; a column
 * the transformer cannot render is left out.
 */
public class TableViewServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(TableViewServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        String viewName = path.substring(path.lastIndexOf('/') + 1, path.length() - ".cc".length()); // No I18N
        String html;
        try {
            if (ClientDataObjectCache.getViewConfiguration(viewName) == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            html = render(ViewContext.getViewContext(viewName, viewName, request));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot render view " + viewName, e); // No I18N
            throw new ServletException(e);
        }
        response.setContentType("text/html;charset=UTF-8"); // No I18N
        response.getWriter().write(html);
    }

    private String render(ViewContext viewContext) throws Exception {
        TableViewModel model = viewContext.getModel();
        DataObject viewDO = model.getViewConfiguration();
        TableViewModel.updateTableWithColumns(viewDO);
        Row tableConfig = viewDO.getFirstRow("ACTableViewConfig"); // No I18N
        DataObject configDO = TableViewModel.getColumnConfigDO((Long) tableConfig.get("COLUMNCONFIGLIST"), viewDO); // No I18N
        TableTransformerContext context = model.getTableTransformerContext();

        // The values of each row: one per configured column with a COLUMNNAME, by alias.
        String table = (String) tableConfig.get("TABLENAME"); // No I18N
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        List<String> aliases = new ArrayList<>();
        Object search = viewContext.getRequest().getAttribute("forwardedFrom"); // No I18N
        Criteria searched = null;
        for (Iterator it = configDO.getRows("ACColumnConfiguration"); it.hasNext();) { // No I18N
            Row config = (Row) it.next();
            if (config.get("COLUMNNAME") != null) { // No I18N
                query.addSelectColumn(Column.getColumn(table, (String) config.get("COLUMNNAME"))); // No I18N
                aliases.add((String) config.get("COLUMNALIAS")); // No I18N
                if (config.get("COLUMNALIAS").equals(tableConfig.get("SORTCOLUMN"))) { // No I18N
                    query.addSortColumn(new SortColumn(Column.getColumn(table, (String) config.get("COLUMNNAME")), true)); // No I18N
                }
                if (search != null && "CHAR".equals(MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName((String) config.get("COLUMNNAME")).getDataType()) // No I18N
                        && Boolean.TRUE.equals(viewDO.getValue("ACTableColumns", "VISIBLE", new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), config.get("COLUMNALIAS"), QueryConstants.EQUAL)))) { // No I18N
                    Criteria contains = new Criteria(Column.getColumn(table, (String) config.get("COLUMNNAME")), "*" + search + "*", QueryConstants.LIKE, false); // No I18N
                    searched = searched == null ? contains : searched.or(contains);
                }
            }
        }
        if (search != null) {
            query.setCriteria(searched);
        }
        List<Object[]> rows = new ArrayList<>();
        if (!aliases.isEmpty()) {
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    DataSet ds = RelationalAPI.getInstance().executeQuery(query, con)) {
                while (ds.next()) {
                    Object[] values = new Object[aliases.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = ds.getValue(i + 1);
                    }
                    rows.add(values);
                }
            }
        }
        context.setAliases(aliases);
        context.setRowValues(null);

        // Headers, in column order; the columns that render are kept with their transformer.
        TreeMap<Integer, Row> ordered = new TreeMap<>();
        for (Iterator it = viewDO.getRows("ACTableColumns"); it.hasNext();) { // No I18N
            Row column = (Row) it.next();
            if (Boolean.TRUE.equals(column.get("VISIBLE"))) { // No I18N
                ordered.put((Integer) column.get("COLUMNINDEX"), column); // No I18N
            }
        }
        List<ColumnTransformer> transformers = new ArrayList<>();
        List<DataObject> configs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        StringBuilder html = new StringBuilder("<table class=\"tableView\" id=\"").append(DefaultTransformer.escape(model.getViewName())).append("\">\n<tr>"); // No I18N
        for (Row column : ordered.values()) {
            DataObject ccDO = configDO.getDataObject("ACColumnConfiguration", new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), column.get("COLUMNALIAS"), QueryConstants.EQUAL)); // No I18N
            if (!ccDO.containsTable("ACColumnConfiguration")) { // No I18N
                continue;
            }
            ColumnTransformer transformer = (ColumnTransformer) WebClientUtil.createInstance((String) ccDO.getFirstValue("ACColumnConfiguration", "TRANSFORMER")); // No I18N
            String displayName = column.get("DISPLAYNAME") != null ? (String) column.get("DISPLAYNAME") : (String) column.get("COLUMNALIAS"); // No I18N
            context.setColumnConfiguration(ccDO);
            context.setDisplayName(displayName);
            context.setColumnIndex(Integer.valueOf(-1));
            if (!transformer.canRenderColumn(context)) {
                continue;
            }
            context.getRenderedAttributes().clear();
            transformer.renderHeader(context);
            html.append("<th>").append(value(context.getRenderedAttributes())).append("</th>"); // No I18N
            transformer.initCellRendering(context);
            transformers.add(transformer);
            configs.add(ccDO);
            names.add(displayName);
        }
        html.append("</tr>\n"); // No I18N

        for (Object[] values : rows) {
            html.append("<tr>"); // No I18N
            context.setRowValues(values);
            for (int i = 0; i < transformers.size(); i++) {
                context.setColumnConfiguration(configs.get(i));
                context.setDisplayName(names.get(i));
                context.setColumnIndex(Integer.valueOf(i));
                context.getRenderedAttributes().clear();
                transformers.get(i).renderCell(context);
                Object cssClass = context.getRenderedAttributes().get("CSSCLASS"); // No I18N
                html.append(cssClass == null ? "<td>" : "<td class=\"" + DefaultTransformer.escape(cssClass.toString()) + "\">") // No I18N
                        .append(value(context.getRenderedAttributes())).append("</td>"); // No I18N
            }
            html.append("</tr>\n"); // No I18N
        }
        return html.append("</table>\n").toString(); // No I18N
    }

    private static String value(Map attributes) {
        Object value = attributes.get("VALUE"); // No I18N
        return value == null ? "" : value.toString();
    }
}
