/*
 * Ties a browser to a user in three steps. getTokenRow finds the row the cookie names and checks
 * the token's hash, getValidRow also rejects expired rows, and the public checks compare that
 * row's USER_ID with the user of the login name and domain. addOrRemoveDetailsAfterSuccess is the
 * only writer of rows: it drops the row of the token the browser sent and, when asked, stores a
 * new one.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Remember-me logins. A browser that asked to be remembered gets a cookie holding the id of its
 * RememberMeDetails row and a random token; the row keeps only the token's hash, the user, the way
 * the user first logged in and when the token expires. The login module has no response to write
 * the cookie to, so the cookie to set (or clear) is left on the request under REMEMBER_ME_COOKIE
 * for the login entry to add to its response.
 */
public class RememberMeUtil
{
	private static Logger logger = Logger.getLogger(RememberMeUtil.class.getName());
	public static final String COOKIE_NAME = "sdp_remember_me";	// No I18N
	public static final String COOKIE_ATTRIBUTE = "REMEMBER_ME_COOKIE";	// No I18N
	/** Login form parameter asking to be remembered. */
	public static final String REMEMBER_ME_PARAM = "rememberMe";	// No I18N
	/**
	 * Fifteen days in milliseconds: 15 x 24 x 60 x 60 x 1000 = 1,296,000,000. The cookie's max age
	 * is this divided by 1000, which is 1,296,000 seconds and fits in an int.
	 */
	private static final long VALIDITY = 15L * 24 * 60 * 60 * 1000;
	/**
	 * One generator serves every call, and SecureRandom may be used by several threads at once.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public Long getUserId(String loginName, String domainName) throws Exception
	{
		if(loginName == null)
		{
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
		// A null domain is looked up as "-". The first matching login's USER_ID is returned, or
		// null when no login matches.
		criteria = criteria.and(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false);
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", criteria);
		return loginDO.containsTable("AaaLogin") ? (Long) loginDO.getFirstValue("AaaLogin", "USER_ID") : null;
	}

	/**
	 * True when the request carries an unexpired remember-me token that was given to this user.
	 */
	public boolean hasValidAuthTokenAndMatches(HttpServletRequest request, String loginName, String domainName) throws Exception
	{
		Row row = getValidRow(request);
		if(row == null)
		{
			return false;
		}
		Long userId = getUserId(loginName, domainName);
		// A valid token that was issued to another user still gives false.
		return userId != null && userId.equals(row.get("USER_ID"));
	}

	/**
	 * The RememberMeDetails row of the request's valid token, or null.
	 */
	public DataObject getRememberMeDetails(HttpServletRequest request) throws Exception
	{
		Row row = getValidRow(request);
		if(row == null)
		{
			return null;
		}
		DataObject details = DataAccessUtil.getInstance().constructDataObject();
		details.addRow(row);
		return details;
	}

	/**
	 * After a login with credentials: the request's old token is dropped, and a new one is made
	 * when the login form asked to be remembered; otherwise the cookie is cleared.
	 */
	public void addOrRemoveDetailsAfterSuccess(HttpServletRequest request, String loginName, String domainName, String authenticationType) throws Exception
	{
		Long userId = getUserId(loginName, domainName);
		if(userId == null)
		{
			return;
		}
		// A one-element array used as an out-parameter. It lets getTokenRow report the id the
		// cookie named even when it returns no row.
		Long[] cookieId = new Long[1];
		// The old row is deleted only when the cookie's token hashes to its TOKEN_HASH. A cookie
		// that names another browser's row with a wrong token deletes nothing.
		if(getTokenRow(request, cookieId) != null)
		{
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERME_ID"), cookieId[0], QueryConstants.EQUAL));
		}
		String remember = request.getParameter(REMEMBER_ME_PARAM);
		// Both "true" and "on" count as asking to be remembered; "on" is what an HTML checkbox
		// without a value attribute sends.
		if(!"true".equalsIgnoreCase(remember) && !"on".equalsIgnoreCase(remember))
		{
			if(cookieId[0] != null)
			{
				// The cookie is cleared whenever the request sent a well-formed one, valid or not.
				// An empty value with max age 0 tells the browser to drop it.
				request.setAttribute(COOKIE_ATTRIBUTE, newCookie(request, "", 0));
			}
			return;
		}
		byte[] random = new byte[32];
		RANDOM.nextBytes(random);
		// 32 random bytes become 43 URL-safe Base64 characters, none of them a dot. So the first
		// dot in the cookie value always separates the id from the token.
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
		long now = System.currentTimeMillis();
		DataObject details = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("RememberMeDetails");
		row.set("USER_ID", userId);
		// Only the SHA-256 hash is stored, so the plain token exists only in the cookie.
		row.set("TOKEN_HASH", hash(token));
		row.set("AUTHENTICATION_TYPE", authenticationType);
		row.set("USERAGENT", getUserAgent(request.getHeader("User-Agent")));
		row.set("CREATEDTIME", now);
		row.set("EXPIRYTIME", now + VALIDITY);
		details.addRow(row);
		DataAccessUtil.getInstance().add(details);
		// The cookie value is the row's REMEMBERME_ID, read after the add, then a dot, then the
		// token, such as 42.<token>.
		request.setAttribute(COOKIE_ATTRIBUTE, newCookie(request, row.get("REMEMBERME_ID") + "." + token, (int) (VALIDITY / 1000)));
	}

	/**
	 * Only an enabled user may log in: one whose AaaUserStatus row is present.
	 */
	public boolean isUserAllowedToLogin(HttpServletRequest request, String loginName, String domainName, DataObject accountDO) throws Exception
	{
		Long userId = getUserId(loginName, domainName);
		if(userId == null)
		{
			return false;
		}
		// Only the presence of an AaaUserStatus row counts; its STATUS value is not read.
		DataObject statusDO = DataAccessUtil.getInstance().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
		if(!statusDO.containsTable("AaaUserStatus"))
		{
			logger.log(Level.INFO, "Login of the disabled user {0} refused", userId);
			return false;
		}
		return true;
	}

	public void removeRememberMeDetails(Long userId) throws Exception
	{
		// Removes the tokens of every browser of the user at once.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	/**
	 * A short browser and system name from a User-Agent header, such as "Firefox on Linux".
	 */
	public String getUserAgent(String userAgent)
	{
		if(userAgent == null || userAgent.trim().isEmpty())
		{
			return "Unknown";	// No I18N
		}
		String browser = "Unknown browser";	// No I18N
		// The order matters because user agents name several browsers. Edge's contains Chrome/ and
		// Safari/, and Chrome's contains Safari/, so the more specific entries come first.
		String[][] browsers = {{"Edg/", "Edge"}, {"OPR/", "Opera"}, {"Firefox/", "Firefox"}, {"Chrome/", "Chrome"}, {"Safari/", "Safari"}, {"MSIE", "Internet Explorer"}, {"Trident/", "Internet Explorer"}};	// No I18N
		for(String[] b : browsers)
		{
			if(userAgent.contains(b[0]))
			{
				browser = b[1];
				break;
			}
		}
		String system = "unknown system";	// No I18N
		// In the same way, Android user agents contain Linux and iPhone ones contain Mac OS, so
		// those entries come before Mac OS and Linux. "(Linux; Android ...) Chrome/... Safari/..."
		// gives "Chrome on Android".
		String[][] systems = {{"Windows", "Windows"}, {"Android", "Android"}, {"iPhone", "iOS"}, {"iPad", "iOS"}, {"Mac OS", "Mac OS"}, {"Linux", "Linux"}};	// No I18N
		for(String[] s : systems)
		{
			if(userAgent.contains(s[0]))
			{
				system = s[1];
				break;
			}
		}
		return browser + " on " + system;
	}

	private Row getValidRow(HttpServletRequest request) throws Exception
	{
		Row row = getTokenRow(request, new Long[1]);
		// A row still counts at the exact millisecond of its EXPIRYTIME. Expired rows are rejected
		// but not deleted here.
		if(row == null || (Long) row.get("EXPIRYTIME") < System.currentTimeMillis())
		{
			return null;
		}
		return row;
	}

	/**
	 * The row whose id the cookie names and whose hash matches the cookie's token, or null. The
	 * id named by a well-formed cookie is passed back in cookieId either way.
	 */
	private Row getTokenRow(HttpServletRequest request, Long[] cookieId) throws Exception
	{
		String value = null;
		Cookie[] cookies = request.getCookies();
		// When several cookies carry the name, the last one wins.
		for(int i = 0; cookies != null && i < cookies.length; i++)
		{
			if(COOKIE_NAME.equals(cookies[i].getName()))
			{
				value = cookies[i].getValue();
			}
		}
		int dot = value == null ? -1 : value.indexOf('.');
		// Rejects a missing cookie, a value without a dot, and a value with an empty id part such
		// as ".abc".
		if(dot <= 0)
		{
			return null;
		}
		try
		{
			cookieId[0] = Long.valueOf(value.substring(0, dot));
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		DataObject details = DataAccessUtil.getInstance().get("RememberMeDetails", new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERME_ID"), cookieId[0], QueryConstants.EQUAL));
		if(!details.containsTable("RememberMeDetails"))
		{
			return null;
		}
		Row row = details.getFirstRow("RememberMeDetails");
		byte[] expected = ((String) row.get("TOKEN_HASH")).getBytes(StandardCharsets.UTF_8);
		byte[] given = hash(value.substring(dot + 1)).getBytes(StandardCharsets.UTF_8);
		// The hashes are compared with MessageDigest.isEqual, whose running time does not depend
		// on where the bytes first differ.
		return MessageDigest.isEqual(expected, given) ? row : null;
	}

	private static String hash(String token) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));	// No I18N
		return Base64.getEncoder().encodeToString(digest);
	}

	private static Cookie newCookie(HttpServletRequest request, String value, int maxAge)
	{
		Cookie cookie = new Cookie(COOKIE_NAME, value);
		// The root context path is empty, so in that case the cookie covers "/".
		cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
		cookie.setHttpOnly(true);
		// The Secure flag follows the request, so it is set only when the request came over a
		// secure channel such as HTTPS.
		cookie.setSecure(request.isSecure());
		cookie.setMaxAge(maxAge);
		return cookie;
	}
}
