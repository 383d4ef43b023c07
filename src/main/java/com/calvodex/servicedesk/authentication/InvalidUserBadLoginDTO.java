/*
 * Holds the bad-login state kept for a login name with no account: a failure count, the time of
 * the last failure, and a captcha flag that the constructor leaves off. It is a plain Serializable
 * holder with no checks, so callers decide when to raise the count or turn the captcha on.
 */
package com.calvodex.servicedesk.authentication;

import java.io.Serializable;

/**
 * Failed logins of a login name that has no account: how many, when the last one was, and
 * whether a captcha is now asked for that name.
 */
public class InvalidUserBadLoginDTO implements Serializable
{
	private int failedLoginCount;
	private long lastFailedLoginTime;
	private boolean captchaAuthEnabled = false;

	public InvalidUserBadLoginDTO(int failedLoginCount, long lastFailedLoginTime)
	{
		this.failedLoginCount = failedLoginCount;
		this.lastFailedLoginTime = lastFailedLoginTime;
	}

	public int getFailedLoginCount()
	{
		return failedLoginCount;
	}

	public void setFailedLoginCount(int failedLoginCount)
	{
		this.failedLoginCount = failedLoginCount;
	}

	public long getLastFailedLoginTime()
	{
		return lastFailedLoginTime;
	}

	/**
	 * Writes lastFailedLoginTime, the value getLastFailedLoginTime returns; the count is left as
	 * it was.
	 */
	public void setFailedLoginTime(long lastFailedLoginTime)
	{
		this.lastFailedLoginTime = lastFailedLoginTime;
	}

	public boolean isCaptchaAuthEnabled()
	{
		return captchaAuthEnabled;
	}

	public void setCaptchaAuthEnabled(boolean captchaAuthEnabled)
	{
		this.captchaAuthEnabled = captchaAuthEnabled;
	}
}
