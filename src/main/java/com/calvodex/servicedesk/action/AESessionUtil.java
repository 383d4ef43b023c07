/*
 * Counts logged-in users from the session attribute events, in a map of session id to user id.
 * Adding or replacing "LoggedUserId" with a Long records the session, and removing the attribute
 * drops it. The start and stop events of the web application record the start time and save the
 * recent items.
 */
package com.calvodex.servicedesk.action;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Keeps track of the logged-in sessions: a session counts from the moment a login module puts
 * "LoggedUserId" into it until the attribute or the session goes. Registered as a listener in
 * web.xml, it also records the server's start time when the web application starts and writes
 * the technicians' recent items, kept in memory, to the database when it stops.
 */
public class AESessionUtil implements HttpSessionAttributeListener, ServletContextListener
{
	private static final Logger logger = Logger.getLogger(AESessionUtil.class.getName());
	private static final String LOGGED_USER_ID = "LoggedUserId";	// No I18N
	/** session id -> user id */
	private static final Map<String, Long> LOGGED_IN_SESSIONS = new ConcurrentHashMap<String, Long>();
	/**
	 * The container builds its own listener instance; the session map is static, so it and the
	 * getInstance instance see the same sessions.
	 */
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
		// Two sessions of user 7 count as one user.
		return new HashSet<Long>(LOGGED_IN_SESSIONS.values()).size();
	}

	public void attributeAdded(HttpSessionBindingEvent event)
	{
		// A first set and a replacement are handled the same way: the session is recorded, or
		// updated, with the current user id.
		attributeReplaced(event);
	}

	public void attributeReplaced(HttpSessionBindingEvent event)
	{
		if(LOGGED_USER_ID.equals(event.getName()))
		{
			// The value is read from the session, not from the event, since on a replace the event
			// may hold the old value.
			Object userId = event.getSession().getAttribute(LOGGED_USER_ID);
			// A value that is not a Long is ignored; on a replace, that leaves the session's
			// earlier entry in place.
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
			// A session that is invalidated unbinds its attributes, so its entry is removed here
			// too.
			LOGGED_IN_SESSIONS.remove(event.getSession().getId());
		}
	}

	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			// Failures are only logged, so they never stop the application from starting.
			ServiceDeskUtil.getInstance().setServerStartTime(System.currentTimeMillis());
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while recording the server start time", e);	// No I18N
		}
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		try
		{
			// As at start, an error is logged and shutdown goes on.
			ServiceDeskUtil.getInstance().pushRecentItemsToDB();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while writing the recent items", e);	// No I18N
		}
	}
}
