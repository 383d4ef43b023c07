package com.calvodex.servicedesk.action;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

/**
 * Keeps track of the logged-in sessions: a session counts from the moment a login module puts
 * "LoggedUserId" into it until the attribute or the session goes. Registered as a listener in
 * web.xml.
 */
public class AESessionUtil implements HttpSessionAttributeListener
{
	private static final String LOGGED_USER_ID = "LoggedUserId";	// No I18N
	/** session id -> user id */
	private static final Map<String, Long> LOGGED_IN_SESSIONS = new ConcurrentHashMap<String, Long>();
	private static AESessionUtil instance = null;

	public static synchronized AESessionUtil getInstance()
	{
		if(instance == null)
		{
			instance = new AESessionUtil();
		}
		return instance;
	}

	/**
	 * The number of distinct users with a logged-in session.
	 */
	public int getNoOfLoggedInUsers()
	{
		return new HashSet<Long>(LOGGED_IN_SESSIONS.values()).size();
	}

	public void attributeAdded(HttpSessionBindingEvent event)
	{
		attributeReplaced(event);
	}

	public void attributeReplaced(HttpSessionBindingEvent event)
	{
		if(LOGGED_USER_ID.equals(event.getName()))
		{
			Object userId = event.getSession().getAttribute(LOGGED_USER_ID);
			if(userId instanceof Long)
			{
				LOGGED_IN_SESSIONS.put(event.getSession().getId(), (Long) userId);
			}
		}
	}

	public void attributeRemoved(HttpSessionBindingEvent event)
	{
		if(LOGGED_USER_ID.equals(event.getName()))
		{
			LOGGED_IN_SESSIONS.remove(event.getSession().getId());
		}
	}
}
