// Stand-in for the maker's authentication framework (com.adventnet.authentication.lm): the login module that checks a password against the account's stored hash.
package com.adventnet.authentication.lm;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * AaaPassword keeps PASSWORD (hex), SALT and ALGORITHM: PBKDF2 algorithms hash the password with the
 * salt, any other name is a MessageDigest over salt followed by password. New hashes use ALGORITHM.
 * A matching password whose AaaPasswordStatus is EXPIRED fails with "Password expired".
 */
public class PasswordValidator implements LoginModule {

    private static final Logger LOGGER = Logger.getLogger(PasswordValidator.class.getName());
    public static final String ALGORITHM = "PBKDF2WithHmacSHA256"; // No I18N

    private CallbackHandler callbackHandler;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.callbackHandler = callbackHandler;
    }

    public boolean login() throws LoginException {
        NameCallback nc = new NameCallback("Enter the name : "); // No I18N
        PasswordCallback pc = new PasswordCallback("Enter the password : ", false); // No I18N
        ServiceCallback sc = new ServiceCallback();
        DomainCallback dc = new DomainCallback();
        try {
            callbackHandler.handle(new Callback[]{nc, pc, sc, dc});
        } catch (Exception e) {
            LoginException le = new LoginException("Exception while handling callbacks"); // No I18N
            le.initCause(e);
            throw le;
        }
        String password = pc.getPassword() == null ? null : new String(pc.getPassword());
        pc.clearPassword();
        try {
            DataObject accountDO = AuthDBUtil.getAccountDO(nc.getName(), sc.getServiceName(), dc.getDomainName());
            if (!accountDO.containsTable("AaaPassword")) {
                throw new FailedLoginException("No password configured for the account"); // No I18N
            }
            if (!matches(password, accountDO.getFirstRow("AaaPassword"))) {
                throw new FailedLoginException("Invalid password"); // No I18N
            }
            if ("EXPIRED".equals(accountDO.getFirstValue("AaaPasswordStatus", "STATUS"))) { // No I18N
                throw new LoginException("Password expired"); // No I18N
            }
            return true;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the account's password", e); // No I18N
            LoginException le = new LoginException("Cannot read the account's password"); // No I18N
            le.initCause(e);
            throw le;
        }
    }

    public boolean commit() {
        return true;
    }

    public boolean abort() {
        return true;
    }

    public boolean logout() {
        return true;
    }

    /** Whether the password gives the hash kept in the AaaPassword row. */
    public static boolean matches(String password, Row passwordRow) throws Exception {
        String stored = (String) passwordRow.get("PASSWORD");
        if (password == null || stored == null) {
            return false;
        }
        String hash = hash((String) passwordRow.get("ALGORITHM"), password, (String) passwordRow.get("SALT"));
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    public static String hash(String algorithm, String password, String salt) throws Exception {
        String saltText = salt == null ? "" : salt;
        if (algorithm.startsWith("PBKDF2")) { // No I18N
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltText.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return HexFormat.of().formatHex(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
        }
        MessageDigest md = MessageDigest.getInstance(algorithm);
        return HexFormat.of().formatHex(md.digest((saltText + password).getBytes(StandardCharsets.UTF_8)));
    }
}
