package com.calvodex.servicedesk.framework.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The base of the product's entity forms.
 */
public class SDPBaseForm extends ActionForm {
}
