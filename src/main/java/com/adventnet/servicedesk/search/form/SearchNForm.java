/*
 * Form bean carrying the header search. selectName and searchText are plain properties that stay
 * null until their setters are called, and nothing here checks them.
 */
package com.adventnet.servicedesk.search.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The header search form: the module to search and the text typed.
 */
public class SearchNForm extends ActionForm
{
	private String selectName = null;
	private String searchText = null;

	public String getSelectName()
	{
		return selectName;
	}

	public void setSelectName(String selectName)
	{
		this.selectName = selectName;
	}

	public String getSearchText()
	{
		return searchText;
	}

	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}
}
