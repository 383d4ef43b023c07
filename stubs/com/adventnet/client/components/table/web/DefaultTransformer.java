// Stand-in for the maker's web client framework (com.adventnet.client): renders a column as its escaped text.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;

public class DefaultTransformer implements ColumnTransformer {

    public boolean canRenderColumn(TransformerContext context) {
        return checkIfColumnRendererable(context);
    }

    protected boolean checkIfColumnRendererable(TransformerContext context) {
        return true;
    }

    public void renderHeader(TransformerContext context) {
        context.getRenderedAttributes().put("VALUE", escape(context.getDisplayName())); // No I18N
    }

    public void initCellRendering(TransformerContext context) throws Exception {
    }

    /** The value of the column's alias, or the column's DEFAULTTEXT when it is null; its CSSCLASS. */
    public void renderCell(TransformerContext context) throws Exception {
        Row config = context.getColumnConfigRow();
        Object value = context.getAssociatedPropertyValue((String) config.get("COLUMNALIAS")); // No I18N
        context.getRenderedAttributes().put("VALUE", escape(value == null ? (String) config.get("DEFAULTTEXT") : value.toString())); // No I18N
        if (config.get("CSSCLASS") != null) { // No I18N
            context.getRenderedAttributes().put("CSSCLASS", config.get("CSSCLASS")); // No I18N
        }
    }

    protected static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
