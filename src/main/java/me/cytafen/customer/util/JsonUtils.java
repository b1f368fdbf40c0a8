/*
 * Each call parses the full text into a new JSONObject to read a single key, so reading several
 * keys parses the text several times.
 */
package me.cytafen.customer.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one value from a JSON object text; the default on a missing key or bad JSON.
 */
public class JsonUtils {

    public static String optStringFromString(String json, String key, String defaultValue) {
        try {
            JSONObject object = new JSONObject(json);
            // isNull is true both for a missing key and for a JSON null, which optString would
            // otherwise turn into the text "null". A number value comes back as its text.
            return object.isNull(key) ? defaultValue : object.optString(key, defaultValue);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static int optInt(String json, String key, int defaultValue) {
        try {
            return new JSONObject(json).optInt(key, defaultValue);
        } catch (JSONException e) {
            return defaultValue;
        }
    }
}
