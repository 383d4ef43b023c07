// Stand-in for the maker's crypto utility (com.zoho.framework.utils.crypto): AES-GCM with a key derived from a pass phrase, by default the one in conf/crypto.key.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A value is encrypted as Base64 of salt (16 bytes), IV (12 bytes) and the AES-GCM cipher text; the
 * AES key is derived from the pass phrase and the salt with PBKDF2. The default pass phrase is kept
 * in conf/crypto.key under server.home and is made, at random, the first time it is needed.
 * A null or empty value stays as it is.
 */
public class CryptoUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static String defaultKey = null;

    public static String encrypt(String plainText) throws Exception {
        return encrypt(plainText, getDefaultKey());
    }

    public static String encrypt(String plainText, String key) throws Exception {
        if (plainText == null || plainText.isEmpty()) {
            return plainText;
        }
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(28 + sealed.length).put(salt).put(iv).put(sealed).array());
    }

    public static String decrypt(String cipherText) throws Exception {
        return decrypt(cipherText, getDefaultKey());
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText;
        }
        ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(cipherText.trim()));
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        in.get(salt).get(iv);
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec deriveKey(String key, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 10000, 256);
        byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); // No I18N
        return new SecretKeySpec(raw, "AES"); // No I18N
    }

    private static synchronized String getDefaultKey() throws Exception {
        if (defaultKey == null) {
            File keyFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + "crypto.key"); // No I18N
            if (!keyFile.exists()) {
                byte[] raw = new byte[32];
                RANDOM.nextBytes(raw);
                keyFile.getParentFile().mkdirs();
                Files.write(keyFile.toPath(), Base64.getEncoder().encode(raw));
            }
            defaultKey = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim();
        }
        return defaultKey;
    }
}
