/*
 * Builds localized ServiceDeskExceptions and records API failures. getMessage picks the resource
 * bundle the request left on the thread, or else builds one for the thread's user, and falls back
 * to the key itself. constructSDException wraps that text, and handleServiceDeskException writes a
 * failure into an API form's messages.
 */
package com.calvodex.servicedesk.framework.util;

import java.util.MissingResourceException;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * Builds the product's errors from message keys, in the language of the request being served.
 */
public class MessageUtil {

    private static MessageUtil instance = null;

    /**
     * The class holds no state, so an instance made directly behaves the same as the shared one
     * from getInstance.
     */
    public MessageUtil() {
    }

    public static synchronized MessageUtil getInstance() {
        if (instance == null) {
            instance = new MessageUtil();
        }
        return instance;
    }

    /**
     * The message of the key in the thread's language: the bundle the request put on the thread
     * (MDHThreadLocal "SDResourceBundle"), else the user's. An unknown key is its own message.
     */
    private String getMessage(String key) throws Exception {
        Object bundle = MDHThreadLocal.getAdditionalInfo("SDResourceBundle"); // No I18N
        // instanceof is also false for null, so when the request left no bundle on the thread, a
        // bundle is built for the thread's user.
        SDResourceBundle resources = bundle instanceof SDResourceBundle ? (SDResourceBundle) bundle : new SDResourceBundle(MDHThreadLocal.getUserId());
        try {
            return resources.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** Records the failure of an API call in its messages (the error code of the product's errors, else 4000). */
    public void handleServiceDeskException(SDPAPIForm apiForm, Exception exception) {
        // Only a ServiceDeskException with a positive error code adds that code and its message;
        // any other exception goes to addFailure(exception).
        if (exception instanceof ServiceDeskException && ((ServiceDeskException) exception).getErrorCode() > 0) {
            apiForm.getMessages().addFailure(((ServiceDeskException) exception).getErrorCode(), exception.getMessage());
        } else {
            apiForm.getMessages().addFailure(exception);
        }
    }

    /** An error whose message is that of the key. */
    public ServiceDeskException constructSDException(String key) throws Exception {
        // The text is resolved now, in the language of the thread that builds the exception.
        return new ServiceDeskException(getMessage(key));
    }
}
