/*
 * Wraps the "sp_utils" preferences file with untyped put and get. put picks the setter from the
 * value's runtime type, and get picks the getter from the default's type, so a key must be read
 * with a default of the type it was written with. Writes use apply.
 */
package me.cytafen.customer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain values in one preferences file, typed like the value or the default given.
 */
public class SpUtils {

    private static final String PREFS_NAME = "sp_utils";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores a String, Integer, Boolean, Float or Long; anything else as its String form. */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Doubles, other objects and null take this branch: 2.5d is stored as "2.5", and null
            // as the text "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /** The stored value of the default's type, or the default when none is stored. */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        // SharedPreferences throws ClassCastException when a key is read as a different type than
        // it was stored, for example an int read with a String default.
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }
}
