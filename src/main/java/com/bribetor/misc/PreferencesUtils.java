/*
 * Both helpers open the same private preferences file named by Constants.PREFERENCES, so
 * loadPreference returns what savePreference last stored under that key.
 */
package com.bribetor.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.bribetor.commonutils.Constants;

/**
 * Reads and writes boolean settings in the app's shared preferences file.
 */
public class PreferencesUtils {

    public static void savePreference(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static boolean loadPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        // defaultValue comes back only when the key has never been saved.
        return prefs.getBoolean(key, defaultValue);
    }
}
