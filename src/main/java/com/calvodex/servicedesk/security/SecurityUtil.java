/*
 * Security helpers on one lazily made instance. Its constructor creates a 2048-bit RSA key pair
 * and a 256-bit AES key once and holds them only in memory. The login page encrypts with the
 * public key from getPublicKey and the server reads the result with decryptDataWithRSA, while
 * encryptParamValues seals URL parameters with the AES key. Since new keys are made on each start,
 * nothing encrypted before a restart can be read after it. The helpers for client address, log
 * masking, file names and the cached attachment settings use none of this state.
 */
package com.calvodex.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The product's security helpers: client address, masking for logs, safe file names, the
 * password-encryption key pair of the login page, encrypted URL parameters and the attachment
 * settings.
 */
public class SecurityUtil {

    private static SecurityUtil instance = null;

    private final KeyPair rsaKeys;
    private final SecretKey paramKey;
    /**
     * Supplies the random 12-byte nonce for each parameter encryption.
     */
    private final SecureRandom random = new SecureRandom();

    private SecurityUtil() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); // No I18N
        generator.initialize(2048);
        rsaKeys = generator.generateKeyPair();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES"); // No I18N
        keyGenerator.init(256);
        paramKey = keyGenerator.generateKey();
    }

    public static synchronized SecurityUtil getInstance() {
        if (instance == null) {
            try {
                // If key generation fails the field stays null, so the next call tries again.
                instance = new SecurityUtil();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot create the server's keys", e); // No I18N
            }
        }
        return instance;
    }

    /** The address of the client that sent the request. */
    public static String getClientIP(HttpServletRequest request) {
        // The address of the direct peer as the servlet container reports it; a null request gives
        // null.
        return request == null ? null : request.getRemoteAddr();
    }

    /** The nonce of the request's content security policy. */
    public String getCSPNonce(HttpServletRequest request) {
        return com.adventnet.iam.security.SecurityUtil.getCSPNonce(request);
    }

    /** The text with all but its first and last characters masked, for logs. */
    public String getMaskedContent(String text) {
        // Null stays null, and texts of two characters or fewer become "**", so no character of a
        // short text shows. For example, "secret" gives "s****t".
        if (text == null || text.length() <= 2) {
            return text == null ? null : "**"; // No I18N
        }
        StringBuilder sb = new StringBuilder().append(text.charAt(0));
        for (int i = 1; i < text.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(text.charAt(text.length() - 1)).toString();
    }

    /** The name without the parts that could leave a folder: "..", "/" and "\". */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        String cleaned = name;
        String previous;
        // Repeats until nothing changes, because one removal can create a new pair. For example,
        // "./." loses its slash and becomes "..", which the second pass removes.
        do {
            previous = cleaned;
            cleaned = cleaned.replace("..", "").replace("/", "").replace("\\", ""); // No I18N
        } while (!cleaned.equals(previous));
        return cleaned;
    }

    /** The public key (X.509, Base64) the login page encrypts passwords with. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(rsaKeys.getPublic().getEncoded());
    }

    /** Decrypts text (Base64) encrypted with the public key. */
    public String decryptDataWithRSA(String encrypted) throws GeneralSecurityException {
        // With the 2048-bit key and PKCS#1 padding, the Base64 text must decode to 256 bytes, and
        // at most 245 bytes of plain text fit.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); // No I18N
        cipher.init(Cipher.DECRYPT_MODE, rsaKeys.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /**
     * The parameters (name=value&amp;...) encrypted with the server's key, as URL-safe Base64;
     * only this server can read them back.
     */
    public String encryptParamValues(Map params, String purpose) throws GeneralSecurityException {
        StringBuilder plain = new StringBuilder();
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Entries are joined in the map's iteration order as key=value, with "&" between them.
            plain.append(plain.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        byte[] iv = new byte[12];
        // A fresh nonce for every call, since GCM must not reuse a nonce with the same key.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
        cipher.init(Cipher.ENCRYPT_MODE, paramKey, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
        // The output is the nonce followed by the cipher text with its 128-bit tag, so a reader
        // takes the first 12 bytes as the nonce. URL-safe Base64 without padding keeps the result
        // usable in a query string.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    /** The attachment settings (AttachmentConfig: PARAMETER, PARAMVALUE), kept in the cache until the table changes. */
    public DataObject getAttachmentConfigCache() throws DataAccessException {
        List tables = new ArrayList();
        tables.add("AttachmentConfig"); // No I18N
        // Cached against the AttachmentConfig table list, so a change to that table drops the
        // cached object.
        DataObject config = (DataObject) CacheManager.getCacheRepository().getFromCache("ATTACHMENT_CONFIG", tables, true); // No I18N
        if (config == null) {
            // On a miss, all rows are read with no criteria and cached, and a clone is returned so
            // the caller's changes do not reach the cached copy.
            config = DataAccessUtil.getInstance().get("AttachmentConfig", (Criteria) null); // No I18N
            CacheManager.getCacheRepository().addToCache("ATTACHMENT_CONFIG", config, tables); // No I18N
            config = (DataObject) config.clone();
        }
        return config;
    }
}
