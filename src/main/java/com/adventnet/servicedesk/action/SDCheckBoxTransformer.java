/*
 * Renders a selection column for table views. The header gets either a select-all checkbox or a
 * blank. Each cell gets a checkbox, a disabled checkbox, a radio button or a blank, chosen from
 * the request's FROM parameter, the configured column alias and the view name. initCellRendering
 * must run before any cell is rendered, because it stores the alias and its property index in
 * fields that renderCell and getPKValue read. checkIfColumnRendererable separately decides whether
 * the column appears at all, from print preview, user type, view and a permission check.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SDCheckBoxTransformer extends DefaultTransformer {

	/**
	 * Property index of the aliased column, set by initCellRendering; getPKValue reads each row's
	 * value at this index.
	 */
	protected Object colIndex;

	/**
	 * Column alias from the view configuration, set by initCellRendering; renderCell branches on
	 * it, so it is null until that call has run.
	 */
	private String alias = null;

	public void renderHeader(TransformerContext context) {
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName = context.getDisplayName();
		try {
			((DefaultTransformerContext) context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		} catch (Exception ex) {
			System.out.println("Error !!!. Table header value not found for key - " + dispName);
		}
		// The translated name goes into VALUE first so it survives if the branch below throws;
		// when no exception occurs, every branch replaces it with markup or a blank.
		context.getRenderedAttributes().put("VALUE", context.getDisplayName());

		Map headerProperties = context.getRenderedAttributes();
		try {
			// Filter and customFunction requests get single-choice radio cells in renderCell, so
			// their header has no select-all box.
			if (request.getParameter("FROM") != null && ("Filter".equals(request.getParameter("FROM")) || "customFunction".equals(request.getParameter("FROM")))) {
				headerProperties.put("VALUE", " ");
			}
			else if("projectChangeAssociation".equals(request.getParameter("FROM"))) {
				String viewName = context.getViewContext().getModel().getViewName();
				String inititedBy = request.getParameter("initiatedBy");
				// Mirrors renderCell: only a ChangesList view initiated from a project gets
				// multi-select checkboxes, and only then does it get a select-all header.
				if(viewName!=null && viewName.contains("ChangesList") && "project".equals(inititedBy)) {
					headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' nonce=\""+SecurityUtil.getInstance().getCSPNonce(request)+"\" data-event='change' data-handler=\"selectAll(this.form,'checkbox')\";>");
				}
				else {
					headerProperties.put("VALUE", " ");
				}
			}
			else {
				// The checkbox carries the request's CSP nonce and a data-handler that calls
				// selectAll on the form's checkbox inputs.
				headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' nonce=\""+SecurityUtil.getInstance().getCSPNonce(request)+"\" data-event='change' data-handler=\"selectAll(this.form,'checkbox')\";>");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void renderCell(TransformerContext context) throws Exception {
		HttpServletRequest request = context.getViewContext().getRequest();
		Map columnProperties = context.getRenderedAttributes();
        // Starts as the view context's string form, which the loan-view checks below use; the
        // projectChangeAssociation branch overwrites it with the model's view name.
        String viewName=context.getViewContext().toString();
		// This test comes before every alias check, so Filter and customFunction requests always
		// get radio buttons, whatever the alias.
		if (request.getParameter("FROM") != null && ("Filter".equals(request.getParameter("FROM")) || "customFunction".equals(request.getParameter("FROM")))) {
			columnProperties.put("VALUE", "<input type='radio' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
		} else if (alias.equals("WOID")) {
			// Work-order rows also expose the row's TemplateId property as a templateId attribute.
			columnProperties.put("VALUE",
					"<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "' templateId='" + context.getAssociatedPropertyValue("TemplateId") + "'>&nbsp;");
		}
		else if (alias.equals("HiddenProductTypeCheckBox")) {
			// The value comes from the ProductTypeCheckBox property instead of the primary-key
			// column.
			columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + context.getAssociatedPropertyValue("ProductTypeCheckBox") + "'>&nbsp;");
		}
		else if ("swLicenseTypeCheckBox".equals(alias)) {
			String createdBy = (String) context.getAssociatedPropertyValue("FIRST_NAME"); // Checkbox is disabled when the creating user no longer exists.
			if (createdBy == null) {
				columnProperties.put("VALUE", "<input type='checkbox' disabled name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			} else {
				columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			}
		}else if("CredentialCheckBox".equals(alias)){
			String credName=(String) context.getAssociatedPropertyValue("Name");
			String protoCol=(String) context.getAssociatedPropertyValue("Protocol");
			// Only when both name and protocol match is the box disabled; the same name with
			// another protocol stays selectable.
			if ("Cisco Phone Credential".equals(credName) && "HTTP".equals(protoCol)){
				columnProperties.put("VALUE", "<input type='checkbox' disabled name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			}else{
				columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			}
		}
		else if("projectChangeAssociation".equals(request.getParameter("FROM"))) {
			viewName = context.getViewContext().getModel().getViewName();
			String inititedBy = request.getParameter("initiatedBy");
			// The value is the same in both branches; only the input type changes, so other
			// change-association views allow a single selection.
			if(viewName!=null && viewName.contains("ChangesList") && "project".equals(inititedBy)) {
				columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			}
			else {
				columnProperties.put("VALUE", "<input type='radio' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			}
		}
		else if("viewId".equals(alias)){
			Long userId=(Long)context.getAssociatedPropertyValue("createdUser");
			// Only the view's creator or an SDAdmin gets a checkbox; for example, createdUser 5
			// viewed by user 7 without SDAdmin renders a blank cell.
			if(!ServiceDeskUtil.getInstance().getUserId().equals(userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				columnProperties.put("VALUE", "&nbsp;");
			}
			else {
				columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			}
		}
		else if(viewName!=null && viewName.contains("LoanExpiredAssetsListView"))
		{
			// Expired-loan rows submit their LOANID instead of the primary key.
			columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + context.getAssociatedPropertyValue("LOANID")+ "'>&nbsp;");
		}
		else if(viewName!=null && viewName.contains("LoanableAssetsListView"))
		{
			// Loanable-asset rows submit their RESOURCEID instead of the primary key.
			columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + context.getAssociatedPropertyValue("RESOURCEID")+ "'>&nbsp;");
		}
		else {
			columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
		}
		// Every cell path ends here, so each cell gets the same CSS class.
		columnProperties.put("CSSCLASS", "headercheckbox");
	}

	public void initCellRendering(TransformerContext context) throws Exception {
		// The ServiceDeskTableView configuration row supplies the COLUMNALIAS, which is then
		// resolved to a property index.
		Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
		alias = (String) r.get("COLUMNALIAS");
		colIndex = context.getPropertyIndex(alias);
	}

	public Object getPKValue(TransformerContext context) {
		return context.getAssociatedIndexedValue(colIndex);
	}
	
	/** 
	 * Decides whether the column is rendered; the CheckBox column is hidden in print preview,
	 * for non-technicians on changes and solutions views, and on associated purchase orders without permission.
	 * @param tableContext
	 * @return
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
		
		boolean isRenderable = false;
		String viewContext = tableContext.getViewContext().getUniqueId();
		// Entry 3 of the column configuration row holds the property name compared against
		// "CheckBox".
		String propName	= (String) tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		// A request attribute takes precedence; the request parameter is read only when the
		// attribute is absent.
		String isPrintPreview = (String) request.getAttribute("isPrintPreview");
		if (isPrintPreview == null) {
			isPrintPreview = request.getParameter("isPrintPreview");
		}
		
		try {
			// No checkbox column in print preview
			if(propName.equals("CheckBox")) {
				if(isPrintPreview != null && isPrintPreview.equals("true")) {
					isRenderable = false;
				} else {
					isRenderable = true;
				}
				
				// Non-technicians get no checkbox on the changes list unless it is opened from a project
				String referer = request.getHeader("referer");
				// The changes list is hidden for non-technicians unless a PROJECTID parameter is
				// present or the referer mentions FilteredChangesFromProject.
				if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && "Changeslist".equalsIgnoreCase(viewContext) && request.getParameter("PROJECTID") == null && (referer == null || !referer.contains("FilteredChangesFromProject"))) {
					isRenderable = false;
				}
				
				if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && viewContext != null && (viewContext.startsWith("SolutionsListView") || viewContext.startsWith("SDSolutionsListView"))){
					isRenderable = false;
				}
				
				
			}
			else{
				isRenderable = true;
			}
			String viewName = tableContext.getViewContext().getModel().getViewName();
			
			// This check applies to every column, not only the checkbox column, and replaces any
			// earlier decision with the ViewPurchaseOrder permission result.
			if ("WOAssociatedPOListView".equals(viewName)) {
				String operation = (String) request.getAttribute("operation");
				if ("view_associated_pos".equals(operation)) {
					isRenderable = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder");
				}
			}
		} catch(Exception e) {
			// If an exception occurs, the method returns whatever isRenderable held at that point,
			// which is false if it happens before the first assignment.
			e.printStackTrace();
			
		}
		
		return isRenderable;
	}

}
