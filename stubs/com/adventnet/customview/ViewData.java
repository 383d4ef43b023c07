// Stand-in for the maker's custom view framework (com.adventnet.customview): the data a custom view request gave.
package com.adventnet.customview;

public class ViewData {

    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    /** The table model of the rows (a CVTableModel). */
    public Object getModel() {
        return model;
    }
}
