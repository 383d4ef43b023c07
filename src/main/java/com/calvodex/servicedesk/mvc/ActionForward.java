/*
 * An unchangeable forward target; toString returns the bare path so it logs as that path.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where the dispatcher goes after an action: a context-relative path, which may carry a query.
 */
public class ActionForward
{
	private final String path;

	public ActionForward(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	public String toString()
	{
		return path;
	}
}
