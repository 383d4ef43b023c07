/*
 * Loads conf/product-config.conf under the server root directory as Java properties and returns
 * them as a map. The file is read from disk on each call.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The settings behind the database's encrypted values and backups, from conf/product-config.conf:
 * ecTag (the key of pgp_sym_encrypt / pgp_sym_decrypt), cipher (its algorithm) and
 * defaultBackupPassword (the password backups get until an administrator sets one).
 */
public class BackUpRestorePasswordProvider
{
	public HashMap getProductConfig() throws IOException
	{
		Properties config = new Properties();
		// getRootDir is joined directly to "conf", so it must end with a separator. A missing file
		// throws FileNotFoundException.
		try(InputStream in = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "product-config.conf"))	// No I18N
		{
			config.load(in);
		}
		// Keys and values loaded by Properties.load are strings, so callers can cast the results
		// of get to String.
		return new HashMap(config);
	}
}
