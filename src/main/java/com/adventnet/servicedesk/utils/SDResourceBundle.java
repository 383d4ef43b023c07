/*
 * Wraps one ResourceBundle, resolved once at construction by ResourcesUtil for a locale that is
 * passed in directly or looked up from a request or a user id. Every later lookup goes straight to
 * that bundle, and the form taking arguments formats the looked-up pattern with MessageFormat.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.persistence.DataAccessException;

/**
 * The product's messages in one user's language.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(Locale locale) {
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    /** The messages in the language of the session's user (or of the browser). */
    public SDResourceBundle(HttpServletRequest request) throws DataAccessException {
        this(ResourcesUtil.getInstance().getLocale(request));
    }

    /** The messages in the user's language. */
    public SDResourceBundle(Long userId) throws DataAccessException {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    /**
     * The message of the key.
     * @throws MissingResourceException when the bundle has no such key
     */
    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The message of the key with its {n} placeholders filled from args. */
    public String getString(String key, Object[] args) {
        // A missing key throws before any formatting happens. With args {"Ann", 3} the pattern
        // "{0} has {1} tickets" gives "Ann has 3 tickets"; MessageFormat treats a single quote as
        // a quoting character.
        return MessageFormat.format(getString(key), args);
    }
}
