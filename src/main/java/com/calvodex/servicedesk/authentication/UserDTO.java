/*
 * Counts, per user id, how many sessions hold this user's context and records the client IP of the
 * most recent binding. The servlet container's binding callbacks are the only writers: valueBound
 * counts a session in and valueUnbound counts it out, dropping the IP once no session is left. The
 * static getters hand the shared maps to readers elsewhere.
 */
package com.calvodex.servicedesk.authentication;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The logged-in user of a session, kept in the session as "UserContext". Binding it to a session
 * registers the user and client IP in the maps the concurrent-login check reads; the user leaves
 * them when the last of its sessions ends.
 */
public class UserDTO implements HttpSessionBindingListener, Serializable
{
	/** user id -> number of live sessions holding a UserDTO of that user */
	private static final Map<Long, Integer> LOGGED_IN_USER_SESSIONS = Collections.synchronizedMap(new HashMap<Long, Integer>());
	/** user id -> client IP of the user's latest login */
	private static final Map<Long, String> LOGGED_IN_USER_IPS = Collections.synchronizedMap(new HashMap<Long, String>());

	private final Long userId;
	private final String ipAddress;

	public UserDTO(Long userId, String ipAddress)
	{
		this.userId = userId;
		this.ipAddress = ipAddress;
	}

	public void valueBound(HttpSessionBindingEvent event)
	{
		// Both maps change under one lock, so a reader that locks this map sees the count and the
		// IP agree; a synchronizedMap locks on itself, so this is also the lock its own calls use.
		synchronized(LOGGED_IN_USER_SESSIONS)
		{
			// Starts the count at 1 for a first session, or adds one, so a second session of the
			// same user makes it 2.
			LOGGED_IN_USER_SESSIONS.merge(userId, 1, Integer::sum);
			LOGGED_IN_USER_IPS.put(userId, ipAddress);
		}
	}

	public void valueUnbound(HttpSessionBindingEvent event)
	{
		synchronized(LOGGED_IN_USER_SESSIONS)
		{
			// computeIfPresent drops the entry when the mapping returns null, so a count of 2
			// becomes 1 and keeps the IP, while a count of 1 removes the entry and the null result
			// then removes the IP too; an absent user also gives null.
			if(LOGGED_IN_USER_SESSIONS.computeIfPresent(userId, (id, count) -> count > 1 ? count - 1 : null) == null)
			{
				LOGGED_IN_USER_IPS.remove(userId);
			}
		}
	}

	/**
	 * Returns the live shared map rather than a copy; code that iterates it must hold the map's
	 * lock.
	 */
	public static Map<Long, Integer> getLoggedInUserSessionDetails()
	{
		return LOGGED_IN_USER_SESSIONS;
	}

	public static Map<Long, String> getLoggedInUserIPDetails()
	{
		return LOGGED_IN_USER_IPS;
	}
}
