// Stand-in for the maker's web client framework (com.adventnet.client): one rendering of a configured view for a request.
package com.adventnet.client.view.web;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final String uniqueId;
    private HttpServletRequest request;
    private TableViewModel model;

    private ViewContext(String uniqueId, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.request = request;
    }

    /** The context of the configured view of that name; an unknown view is an error. */
    public static ViewContext getViewContext(String uniqueId, String viewName, HttpServletRequest request) throws Exception {
        DataObject configuration = ClientDataObjectCache.getViewConfiguration(viewName);
        if (configuration == null) {
            throw new Exception("No view named " + viewName); // No I18N
        }
        ViewContext context = new ViewContext(uniqueId, request);
        context.model = new TableViewModel(context, viewName, configuration);
        return context;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public TableViewModel getModel() {
        return model;
    }

    /** The view's component model, a TableViewModel. */
    public Object getViewModel() {
        return model;
    }

    @Override
    public String toString() {
        return uniqueId;
    }
}
