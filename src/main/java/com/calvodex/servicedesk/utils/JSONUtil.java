/*
 * Tests whether text is a JSON object by trying to build an org.json JSONObject from it; null and
 * any parse failure both give false.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers.
 */
public class JSONUtil {

    /** True when the text is a JSON object. */
    public static boolean isJSONObjectString(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
