/*
 * Static accessors that read and write flags in the app's private "Preferences" shared-preferences
 * file, namely welcome shown, paired, cloud-service MFA, foreground-service icon and log-to-file.
 * Every setter writes with apply, which updates the in-memory copy at once and writes to disk in
 * the background.
 */
package com.lorvalia.business;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String PREFS_PREFERENCES_NAME = "Preferences";
    private static final String PREF_WELCOME_SHOWN = "WelcomeShown";
    private static final String PREF_PAIRED = "Paired";
    private static final String PREF_CLOUD_SERVICE_MFA = "CloudServiceMfa";
    private static final String KEY_FOREGROUND_SERVICE_ICON = "KEY_FOREGROUND_SERVICE_ICON";
    private static final String KEY_LOG_TO_FILE_ENABLED = "KEY_LOG_TO_FILE_ENABLED";

    /**
     * The default is false, so a fresh install reports that the welcome has not been shown.
     */
    public static boolean isWelcomeShown(Context context) {
        return context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(PREF_WELCOME_SHOWN, false);
    }

    /**
     * Can only set the flag to true; this class has no method that clears it.
     */
    public static void setWelcomeShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_WELCOME_SHOWN, true);
        editor.apply();
    }

    /**
     * The default is false until setPaired runs, and setPaired can only set it to true.
     */
    public static boolean isPaired(Context context) {
        return context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(PREF_PAIRED, false);
    }

    public static void setPaired(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_PAIRED, true);
        editor.apply();
    }

    /**
     * Returns true without reading the file, so the value stored by enableCloudServiceMfa does not
     * affect the result.
     */
    public static boolean isEnableCloudServiceMfa(Context context) {
        return true;
    }

    public static void enableCloudServiceMfa(Context context, boolean useCloudServiceMfa) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_CLOUD_SERVICE_MFA, useCloudServiceMfa);
        editor.apply();
    }

    public static void setForegroundServiceEnable(Context context, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_FOREGROUND_SERVICE_ICON, enable).apply();
    }

    /**
     * The default is true, so the foreground-service icon counts as enabled until set otherwise.
     */
    public static boolean isForegroundServiceEnabled(Context context) {
        return context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FOREGROUND_SERVICE_ICON, true);
    }

    public static void setLogToFileEnabled(Context context, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LOG_TO_FILE_ENABLED, enable).apply();
    }

    public static boolean isLogToFileEnabled(Context context) {
        // The default is false, so logging to file is off until turned on.
        return context.getSharedPreferences(PREFS_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOG_TO_FILE_ENABLED, false);
    }
}
