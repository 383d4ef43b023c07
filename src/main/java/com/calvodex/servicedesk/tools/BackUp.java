/*
 * Gives one lazily created shared instance, which reads the default backup password from
 * product-config.conf on each call.
 */
package com.calvodex.servicedesk.tools;

import java.io.IOException;

/**
 * Database backups.
 */
public class BackUp
{
	private static BackUp instance = null;

	public static synchronized BackUp getInstance()
	{
		if(instance == null)
		{
			instance = new BackUp();
		}
		return instance;
	}

	/**
	 * The password a scheduled backup gets until an administrator sets another.
	 */
	public String getDefaultBackupPassword() throws IOException
	{
		// The file is read again on every call. Returns null when defaultBackupPassword is not in
		// it.
		return (String) new BackUpRestorePasswordProvider().getProductConfig().get("defaultBackupPassword");	// No I18N
	}
}
