// Stand-in for the maker's authentication framework (com.adventnet.authentication.util): the request thread's credential, audit records, password hash upgrades.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());
    /** The session attribute holding the logged-in user's Credential. */
    public static final String CREDENTIAL_ATTRIBUTE = "com.adventnet.authentication.Credential"; // No I18N
    private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

    /** The credential of the user the current thread works for (set by the security filter), or null. */
    public static Credential getUserCredential() {
        return CURRENT.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(credential);
        }
    }

    public static Credential transform(WritableCredential credential) {
        return new Credential(credential);
    }

    public static byte[] convertToByteArray(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost"; // No I18N
        }
    }

    /** An audit row (AaaAuditRecord) of the operation; the request under "request" adds its user agent. */
    public static DataObject constructAuditRecordDO(String loginName, String serviceName, String hostName, String status, String operation, Properties conditions) throws DataAccessException {
        Row row = new Row("AaaAuditRecord");
        row.set("LOGIN_NAME", loginName);
        row.set("SERVICE_NAME", serviceName);
        row.set("HOST", hostName);
        row.set("STATUS", status);
        row.set("OPERATION", operation);
        row.set("AUDITTIME", System.currentTimeMillis());
        Object request = conditions == null ? null : conditions.get("request");
        if (request instanceof HttpServletRequest) {
            row.set("USER_AGENT", ((HttpServletRequest) request).getHeader("User-Agent"));
        }
        DataObject auditDO = DataAccess.constructDataObject();
        auditDO.addRow(row);
        return auditDO;
    }

    /** Writes the audit record; the second argument is not used here. */
    public static void createAuditRecord(DataObject auditRecord, Object unused) throws DataAccessException {
        DataAccess.add(auditRecord);
    }

    /**
     * Hashes the account's password again with the current algorithm when it is kept under an older
     * one; only when the given password matches the stored one.
     */
    public static void updatePasswordAlgorithm(String loginName, String password, String serviceName, String domainName) throws Exception {
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        if (!accountDO.containsTable("AaaPassword")) {
            return;
        }
        Row passwordRow = accountDO.getFirstRow("AaaPassword");
        if (PasswordValidator.ALGORITHM.equals(passwordRow.get("ALGORITHM")) || !PasswordValidator.matches(password, passwordRow)) {
            return;
        }
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = HexFormat.of().formatHex(saltBytes);
        passwordRow.set("SALT", salt);
        passwordRow.set("PASSWORD", PasswordValidator.hash(PasswordValidator.ALGORITHM, password, salt));
        passwordRow.set("ALGORITHM", PasswordValidator.ALGORITHM);
        accountDO.updateRow(passwordRow);
        DataAccess.update(accountDO);
        LOGGER.log(Level.INFO, "Password of login {0} now hashed with {1}", new Object[]{loginName, PasswordValidator.ALGORITHM}); // No I18N
    }

    public static String encryptString(String text) throws Exception {
        return CryptoUtil.encrypt(text);
    }

    public static String decryptString(String text) throws Exception {
        return CryptoUtil.decrypt(text);
    }
}
