/*
 * Wraps a private SharedPreferences file named geekbench.prefs with typed getters and setters,
 * keyed by the constant names below. SettingsFragment points its preference screen at the same
 * file, so values written there and here are shared. Plain setters commit synchronously on the
 * calling thread. The InBackground variants apply the change in memory at once and write it to
 * disk asynchronously.
 */
package com.seldenix.geekbench;

import android.content.Context;
import android.content.SharedPreferences;

// Basic preferences stuff
public class Preferences {
    public static final String PREFERENCES_FILE_NAME = "geekbench.prefs";

    public static final String CLAIM_URL = "battery_claim_url";

    public static final String DURATION_FOR_BATTERY_TEST = "battery_duration";

    public static final String BATTERY_BENCHMARK_TYPE = "battery_benchmark_type";

    public static final String BATTERY_BENCHMARK_DIM_SCREEN = "battery_benchmark_dim_screen";

    public static final String NEW_BATTERY_DOCUMENT_AVAILABLE = "new_battery_document";

    private SharedPreferences preferences_ = null;

    /**
     * The constructor is package-private, so instances can only be created from within this
     * package; the file handle is fetched once and reused by every accessor.
     */
    Preferences(Context context) {
        preferences_ = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Getters return the supplied default when the key is absent.
     */
    public boolean getBoolean(String field_name, boolean default_value) {
        return preferences_.getBoolean(field_name, default_value);
    }

    public void setBoolean(String field_name, boolean value) {
        // commit blocks until the write finishes and returns whether it succeeded, but that result
        // is discarded here.
        preferences_.edit().putBoolean(field_name, value).commit();
    }

    public void setBooleanInBackground(String field_name, boolean value) {
        preferences_.edit().putBoolean(field_name, value).apply();
    }

    public String getString(String field_name, String default_value) {
        return preferences_.getString(field_name, default_value);
    }

    public void setString(String field_name, String Value) {
        preferences_.edit().putString(field_name, Value).commit();
    }

    public void setStringInBackground(String field_name, String Value) {
        preferences_.edit().putString(field_name, Value).apply();
    }

    public int getInt(String field_name, int default_value) {
        return preferences_.getInt(field_name, default_value);
    }

    public void setInt(String field_name, int Value) {
        preferences_.edit().putInt(field_name, Value).commit();
    }

    public void remove(String field_name) {
        preferences_.edit().remove(field_name).commit();
    }

    public void removeInBackground(String field_name) {
        preferences_.edit().remove(field_name).apply();
    }
}
