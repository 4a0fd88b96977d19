/*
 * Holds Prefs, a thin reader over one private SharedPreferences file in which the default passed
 * in decides which type of value is read.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.SharedPreferences;

public class BaseUtil {
    /**
     * One SharedPreferences file, read by key.
     */
    public static class Prefs {
        private final SharedPreferences preferences;

        public Prefs(Context context, String name) {
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * The value of the key, read as the default's type (a long or a string), or the default
         * when it is absent.
         */
        public Object get(String key, Object defValue) {
            if (defValue instanceof Long) {
                return preferences.getLong(key, (Long) defValue);
            }
            // Any default that is not a Long, including null, takes the string path: get("k", 5L)
            // reads a long, while get("k", null) reads a string or returns null.
            return preferences.getString(key, (String) defValue);
        }
    }
}
