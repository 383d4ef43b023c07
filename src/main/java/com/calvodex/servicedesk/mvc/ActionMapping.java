/*
 * Holds one parsed action entry and resolves forward names for the action. The package-private
 * fields are read directly by ActionServlet.
 */
package com.calvodex.servicedesk.mvc;

import java.util.Map;

/**
 * One action path of the mapping file: the action class, its form and the named forwards. A name
 * not found among the action's own forwards is looked up in the global ones.
 */
public class ActionMapping
{
	final String path;
	final String type;
	final String formName;
	final String formType;
	final boolean sessionScope;
	private final Map<String, ActionForward> forwards;
	/**
	 * The same map instance is passed to every mapping from one mapping file, so all actions see
	 * the same global forwards.
	 */
	private final Map<String, ActionForward> globalForwards;

	ActionMapping(String path, String type, String formName, String formType, boolean sessionScope, Map<String, ActionForward> forwards, Map<String, ActionForward> globalForwards)
	{
		this.path = path;
		this.type = type;
		this.formName = formName;
		this.formType = formType;
		this.sessionScope = sessionScope;
		this.forwards = forwards;
		this.globalForwards = globalForwards;
	}

	/**
	 * Returns null for a null or unknown name.
	 */
	public ActionForward findForward(String name)
	{
		if(name == null)
		{
			return null;
		}
		ActionForward forward = forwards.get(name);
		// A forward of the action shadows a global forward of the same name.
		return forward != null ? forward : globalForwards.get(name);
	}

	public String toString()
	{
		return path;
	}
}
