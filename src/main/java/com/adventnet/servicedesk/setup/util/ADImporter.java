package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Imports users of an Active Directory domain as product users: for each user, its name, title and
 * contact details from the directory, an enabled help-desk user, and a login in that domain with an
 * account of the help-desk service. Users who log in through the directory never use the local
 * password, so the account gets a random one.
 */
public class ADImporter
{
	private static Logger logger = Logger.getLogger(ADImporter.class.getName());
	private static final String SERVICE_NAME = "AdventNetServiceDesk";	// No I18N
	private static final String[] ATTRIBUTES = {"sAMAccountName", "givenName", "sn", "displayName", "mail", "telephoneNumber", "mobile", "title"};	// No I18N

	/**
	 * Imports the comma-separated sAMAccountNames of the domain. A user who already has a login in
	 * the domain is left as it is. The site and session are not used by this import; a login-time
	 * import (dynamicUserAddition) fails when the user is not in the directory.
	 *
	 * @return the sAMAccountName of the last user found, as the directory spells it
	 */
	public String importSelectedUsers(String domainName, Long siteId, String selectedUsers, HttpSession session, boolean dynamicUserAddition) throws Exception
	{
		String domain = domainName.toUpperCase(Locale.ROOT);
		JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domain);
		String samAccountName = null;
		for(String user : selectedUsers.split(","))
		{
			user = user.trim();
			if(user.isEmpty())
			{
				continue;
			}
			String filter = "(&(objectClass=user)(sAMAccountName=" + escape(user) + "))";	// No I18N
			ArrayList entries = ADSNativeHandler.executeADQuery(domain, ATTRIBUTES, filter, domainDetails.getString("DEFAULT_NAMING_CONTEXT"));
			if(entries.isEmpty())
			{
				logger.log(Level.INFO, "{0} is not a user of the domain {1}", new Object[]{user, domain});
				if(dynamicUserAddition)
				{
					throw new Exception("No user " + user + " in the domain " + domain);
				}
				continue;
			}
			Properties entry = (Properties) entries.get(0);
			samAccountName = value(entry, "sAMAccountName");
			Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccountName, QueryConstants.EQUAL, false);
			loginCrit = loginCrit.and(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.EQUAL, false);
			if(DataAccessUtil.getInstance().get("AaaLogin", loginCrit).containsTable("AaaLogin"))
			{
				logger.log(Level.INFO, "{0} of {1} is already a user", new Object[]{samAccountName, domain});
				continue;
			}
			addUser(entry, samAccountName, domain);
			logger.log(Level.INFO, "{0} of {1} imported", new Object[]{samAccountName, domain});
		}
		return samAccountName;
	}

	private void addUser(Properties entry, String samAccountName, String domain) throws Exception
	{
		long now = System.currentTimeMillis();
		DataObject userDO = DataAccessUtil.getInstance().constructDataObject();

		Row user = new Row("AaaUser");
		String name = value(entry, "displayName");
		if(name == null)
		{
			name = ((value(entry, "givenName") == null ? "" : value(entry, "givenName")) + " " + (value(entry, "sn") == null ? "" : value(entry, "sn"))).trim();
		}
		user.set("FIRST_NAME", name.isEmpty() ? samAccountName : name);
		user.set("CREATEDTIME", now);
		userDO.addRow(user);
		Object userId = user.get("USER_ID");

		Row status = new Row("AaaUserStatus");
		status.set("USER_ID", userId);
		status.set("STATUS", "ACTIVE");
		status.set("UPDATEDTIME", now);
		userDO.addRow(status);

		Row sdUser = new Row("SDUser");
		sdUser.set("USERID", userId);
		sdUser.set("STATUS", "ACTIVE");
		sdUser.set("JOBTITLE", value(entry, "title"));
		userDO.addRow(sdUser);

		Row contact = new Row("AaaContactInfo");
		contact.set("EMAILID", value(entry, "mail"));
		contact.set("LANDLINE", value(entry, "telephoneNumber"));
		contact.set("MOBILE", value(entry, "mobile"));
		userDO.addRow(contact);
		Row userContact = new Row("AaaUserContactInfo");
		userContact.set("USER_ID", userId);
		userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
		userDO.addRow(userContact);

		Row login = new Row("AaaLogin");
		login.set("USER_ID", userId);
		login.set("NAME", samAccountName);
		login.set("DOMAINNAME", domain);
		userDO.addRow(login);

		DataObject serviceDO = DataAccessUtil.getInstance().get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), SERVICE_NAME, QueryConstants.EQUAL));
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		account.set("SERVICE_ID", serviceDO.getFirstValue("AaaService", "SERVICE_ID"));
		account.set("ACCOUNTPROFILE_ID", 2L);
		userDO.addRow(account);

		byte[] random = new byte[24];
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextBytes(random);
		String salt = HexFormat.of().formatHex(random, 0, 8);
		Row password = new Row("AaaPassword");
		password.set("ALGORITHM", PasswordValidator.ALGORITHM);
		password.set("SALT", salt);
		password.set("PASSWORD", PasswordValidator.hash(PasswordValidator.ALGORITHM, HexFormat.of().formatHex(random, 8, 24), salt));
		password.set("PASSWDPROFILE_ID", 2L);
		password.set("CREATEDTIME", now);
		userDO.addRow(password);
		Row accPassword = new Row("AaaAccPassword");
		accPassword.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
		accPassword.set("PASSWORD_ID", password.get("PASSWORD_ID"));
		userDO.addRow(accPassword);
		Row passwordStatus = new Row("AaaPasswordStatus");
		passwordStatus.set("PASSWORD_ID", password.get("PASSWORD_ID"));
		passwordStatus.set("STATUS", "ACTIVE");
		userDO.addRow(passwordStatus);

		DataAccessUtil.getInstance().add(userDO);
	}

	private static String value(Properties entry, String attribute)
	{
		List values = (List) entry.get(attribute);
		return values == null || values.isEmpty() ? null : (String) values.get(0);
	}

	// Escapes the characters with special meaning in an LDAP search filter value (RFC 4515)
	private static String escape(String value)
	{
		StringBuilder escaped = new StringBuilder(value.length());
		for(char ch : value.toCharArray())
		{
			switch(ch)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\u0000': escaped.append("\\00"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}
}
