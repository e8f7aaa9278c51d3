/*
 * Keeps one process-wide application Context in a static field, and builds a small
 * SharedPreferences store and a notification helper on top of it. setContext has to run before the
 * other methods do any useful work. Until then the pref getters return their defaults, the pref
 * setters only log, and showNotification returns without posting. Every pref helper opens the same
 * private file, so a value written through one helper is read back by the others.
 */
package com.gt.fido.uafv1.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.lorvalia.uafv1.client.R;

public class AppContext {
	public static final int NOTIFICATION_ID = 899;
	public static final int ERROR_NOTIFICATION_ID = 990;
	/**
	 * Works out to 995. It is the only id that showNotification handles on its own branch.
	 */
	public static final int TRIAL_EXPIRED_NOTIFICATION_ID = NOTIFICATION_ID + 96;

	public static final String PREF_FILE_NAME = "lorvalia_pref";

	public static final String REGISTERED_INFO_PREF_KEY = "gt.fido.FIDO_REGISTERED_INFO";

	/**
	 * Holds the application context rather than the caller's context, so an Activity passed to
	 * setContext is not kept alive by this field.
	 */
	private static Context appContext = null;
	private static final String TAG = "a";

	public static int getPrefInt(String key, int defaultValue) {
		if (appContext == null) {
			Log.e(TAG, "Application context is null");
			return defaultValue;
		}
		SharedPreferences prefs = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	public static Context getContext() {
		return appContext;
	}

	public static String getPrefString(String key) {
		if (appContext == null) {
			Log.e(TAG, "Application context is null");
			return null;
		}
		SharedPreferences prefs = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	/**
	 * Any id other than TRIAL_EXPIRED_NOTIFICATION_ID is mapped onto NOTIFICATION_ID, and that
	 * includes ERROR_NOTIFICATION_ID, so those notices replace each other in one slot. For the
	 * trial id, the expired string is placed in front of msg. For every other id the text is msg
	 * alone, and a null msg shows as "null" through string concatenation.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(int id, String msg) {
		if (appContext == null)
			return;

		String appName = "";
		String text = "";
		switch (id) {
		case TRIAL_EXPIRED_NOTIFICATION_ID:
			id = TRIAL_EXPIRED_NOTIFICATION_ID;
			appName = appContext.getString(R.string.trial_version_expired);
			break;
		default:
			id = NOTIFICATION_ID;
			break;
		}
		text = appName + msg;

		// appName is reused here as the title. Its earlier value only served as the prefix of the
		// text.
		appName = appContext.getString(R.string.sdk_name);

		Notification.Builder n = new Notification.Builder(appContext).setSmallIcon(R.mipmap.gt_fido).setContentTitle(appName)
				.setContentText(text).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_MAX)
				.setStyle(new Notification.BigTextStyle().bigText(text));

		// Lock-screen visibility exists only from API 21, so older devices skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			n = n.setVisibility(Notification.VISIBILITY_PUBLIC);

		}

		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// The id allows the notification to be updated later on.
		notificationManager.notify(id, n.build());
	}

	public static void setContext(Context context) {
		// Only the first call stores a context. Later calls are ignored, even when they pass a
		// different context.
		if (AppContext.appContext == null) {
			AppContext.appContext = context.getApplicationContext();
			Log.w(TAG, "AppContext.setContext(): new Context");
		}
	}

	public static void setPrefInt(String key, int value) {
		if (appContext == null) {
			Log.e(TAG, "Application context is null");
			return;
		}
		SharedPreferences prefs = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// apply() writes to disk asynchronously, but it updates the in-memory copy at once, so a
		// later getPrefInt in this process already sees the new value.
		prefs.edit().putInt(key, value).apply();
	}

	public static void setPrefString(String key, String value) {
		if (appContext == null) {
			Log.e(TAG, "Application context is null");
			return;
		}
		SharedPreferences prefs = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A null value removes the key, so getPrefString returns null afterwards, exactly as if
		// the key had never been set.
		if (value != null) {
			editor.putString(key, value).apply();
		} else {
			editor.remove(key).apply();
		}

	}

	public static SharedPreferences getPrefs() {
		return appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
}
