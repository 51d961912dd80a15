package ca.dalviro.android.utils.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the initial sync is running, kept in SharedPreferences. init must be called once, from
 * the Application, before any other member.
 */
public enum SyncPref {
    INSTANCE;

    private static final String PREF_NAME = "SyncPref";
    private static final String KEY_SYNC_IN_PROGRESS = "syncInProgress";

    private SharedPreferences preferences;

    /**
     * A new process has no sync running yet, so a flag left by a process that ended mid-sync is
     * cleared; otherwise books could never be opened again.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        setSyncCompleted();
    }

    public boolean isSyncInProgress() {
        return preferences.getBoolean(KEY_SYNC_IN_PROGRESS, false);
    }

    public void setSyncInProgress() {
        preferences.edit().putBoolean(KEY_SYNC_IN_PROGRESS, true).apply();
    }

    public void setSyncCompleted() {
        preferences.edit().putBoolean(KEY_SYNC_IN_PROGRESS, false).apply();
    }
}
