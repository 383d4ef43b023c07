/*
 * Takes a plain socket the caller has already connected and wraps it in TLS, either to test
 * whether the host is trusted or to collect its certificates. The caller therefore decides how the
 * host was reached: directly, through a proxy, or after STARTTLS. handshake builds a factory from
 * a trust store through getSocketFactory and reduces any exception to a JSON result whose code
 * tells an untrusted chain from other failures. fetchCertificateChain does not judge the chain; it
 * records it and returns it. newTrustStore, fromBase64 and toBase64 create PKCS12 stores and
 * convert them to and from text for storage.
 */
package com.calvodex.servicedesk.ssl.util.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;

/**
 * TLS checks against a host: a handshake that tells a certificate path (PKIX) failure from other
 * failures, the certificate chain a host presents, and trust stores kept as Base64 text.
 */
public class PKIXPathUtil {

    /**
     * The numbers go into the "code" field of a failed handshake result, and callers compare that
     * field with getErrorCode().
     */
    public enum ErrorCode {
        PKIX_FAILED(1001),      // the host's certificate chain is not trusted
        HANDSHAKE_FAILED(1002); // no connection or another TLS failure

        private final int errorCode;

        ErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The same password protects every store this class creates, loads or stores, which is what
     * lets fromBase64 read back what toBase64 wrote.
     */
    private static final char[] STORE_PASSWORD = "changeit".toCharArray(); // No I18N

    /**
     * Runs a TLS handshake on the connected socket with the given trust store (the JDK's when
     * null). Returns {type: success} or {type: error, code, message}.
     */
    public static JSONObject handshake(Socket socket, String host, int port, KeyStore trustStore) {
        JSONObject result = new JSONObject();
        try {
            // The last argument, true, makes closing the SSL socket also close the underlying one.
            // The caller's socket is therefore closed after this call whatever the outcome.
            SSLSocket sslSocket = (SSLSocket) getSocketFactory(trustStore).createSocket(socket, host, port, true);
            try {
                // Only the handshake runs and no application data is exchanged. The finally block
                // closes the socket even when the handshake throws.
                sslSocket.startHandshake();
            } finally {
                sslSocket.close();
            }
            result.put("type", "success"); // No I18N
        } catch (Exception ex) {
            result.put("type", "error"); // No I18N
            // Any exception becomes an error result, including a failure to build the socket
            // factory. The cause chain decides the code: a handshake exception caused by a failure
            // to build the certificate path gives 1001, and a connection reset gives 1002.
            result.put("code", (isPKIXFailure(ex) ? ErrorCode.PKIX_FAILED : ErrorCode.HANDSHAKE_FAILED).getErrorCode()); // No I18N
            // String.valueOf keeps the key present, with the text "null", when the exception has
            // no message.
            result.put("message", String.valueOf(ex.getMessage())); // No I18N
        }
        return result;
    }

    // The certificate chain the host presents, read without checking it.
    public static X509Certificate[] fetchCertificateChain(Socket socket, String host, int port) throws Exception {
        // A one-element array lets the anonymous trust manager pass the chain back out, because a
        // local variable captured by an inner class must be effectively final.
        final X509Certificate[][] chain = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not checked"); // No I18N
            }

            // Stores the chain instead of checking it, so the handshake goes on and the chain
            // reaches the caller. If this is called more than once, the last chain is kept.
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                chain[0] = certs;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS"); // No I18N
        // Null key managers and a null random source leave the JSSE defaults in place, so only the
        // recorder takes part in the trust decision.
        context.init(null, new TrustManager[]{recorder}, null);
        try (SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true)) {
            sslSocket.startHandshake();
        }
        // If the handshake completes without the server check being called, the slot stays null.
        // That case is reported as an exception rather than returned as null.
        if (chain[0] == null) {
            throw new Exception("No certificate was presented by " + host + ":" + port); // No I18N
        }
        return chain[0];
    }

    public static SSLSocketFactory getSocketFactory(KeyStore trustStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the JDK's default trust store, which is how handshake
        // tests against the standard certificate authorities.
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS"); // No I18N
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public static KeyStore newTrustStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12"); // No I18N
        // Loading from a null stream creates an empty store, ready for setCertificateEntry.
        keyStore.load(null, STORE_PASSWORD);
        return keyStore;
    }

    public static KeyStore fromBase64(String text) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12"); // No I18N
        // Throws when the text is not valid Base64 or is not a PKCS12 store that STORE_PASSWORD
        // can open.
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(text)), STORE_PASSWORD);
        return keyStore;
    }

    public static String toBase64(KeyStore keyStore) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, STORE_PASSWORD);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Walks the whole cause chain, because the path failure usually arrives wrapped, for example
     * an SSLHandshakeException caused by a SunCertPathBuilderException. The class-name and "PKIX"
     * message tests catch JDK-internal classes without importing them. String.valueOf guards
     * against null messages.
     */
    private static boolean isPKIXFailure(Throwable ex) {
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertPathValidatorException || cause.getClass().getName().endsWith("SunCertPathBuilderException")
                    || String.valueOf(cause.getMessage()).contains("PKIX")) { // No I18N
                return true;
            }
        }
        return false;
    }
}
