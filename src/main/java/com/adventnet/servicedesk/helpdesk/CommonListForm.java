/*
 * Holds one id and one display name, both null until set and stored as given, with no trimming or
 * checks.
 */
package com.adventnet.servicedesk.helpdesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * One option of a select list: the id posted and the name shown.
 */
public class CommonListForm extends ActionForm
{
	private String id = null;
	private String name = null;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
