package ca.dalviro.android.data;

import android.content.SharedPreferences;

/**
 * A single int value kept under one key of the given SharedPreferences.
 */
public class IntegerPreference {

    private final SharedPreferences preferences;
    private final String key;

    public IntegerPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public int get() {
        return preferences.getInt(key, 0);
    }

    public boolean isSet() {
        return preferences.contains(key);
    }

    public void set(int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
