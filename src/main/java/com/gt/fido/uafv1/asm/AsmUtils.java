/*
 * Gives ASM code typed preference reads and writes, notifications and toasts, a persistent device
 * id, a timestamp and the cached registration DAO. Every helper reaches Android through
 * getContext, which copies AppContext's context into a static field the first time that context is
 * non-null. Values such as the device id and the finger-dialog texts live under fixed "PREF_"
 * keys. getRegistrationDao and closeRegistrationDao work as a pair: the static field holds at most
 * one DAO, which stays open until it is closed.
 */
package com.gt.fido.uafv1.asm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lorvalia.uafv1.client.R;
import com.gt.fido.uafv1.asm.db.AppRegistrationDao;
import com.gt.fido.uafv1.client.AppContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers sharing one lazily fetched context, one preferences file ("lorvalia_pref") and one
 * cached registration DAO.
 */
public class AsmUtils {

    /**
     * Notification ids. Posting again under the same id replaces that notification, and cancel
     * takes the same id.
     */
    public static final int NOTIF_ID_ERROR = 990;
    public static final int NOTIF_ID_NOT_FOUND = 991;
    public static final int NOTIF_ID_CAN_NOT_INIT = 992;

    public static final int NOTIF_ID_SCREEN_LOCK = 801;
    public static final int NOTIF_ID_FINGERPRINT = 802;

    private final static String tag = "g";
    private static Context context;

    /**
     * Returns defaultVal both when there is no context and when the key was never stored.
     */
    public static int getPrefInt(String key, int defaultVal) {
        if (getContext() == null) {
            Log.e(tag, "Application context is null");
            return defaultVal;
        }
        SharedPreferences prefs = getPrefs();
        return prefs.getInt(key, defaultVal);
    }

    /**
     * Null means either that there is no context or that the key is absent, for example after
     * setPref removed it.
     */
    public static String getPrefString(String key) {
        if (getContext() == null) {
            Log.e(tag, "Application context is null");
            return null;
        }
        SharedPreferences prefs = getPrefs();
        return prefs.getString(key, null);
    }

    /**
     * Cancels only the error and can't-init notifications; not-found, fingerprint and screen-lock
     * notifications stay posted.
     */
    public static void cancelNotifications() {
        int[] notifArr = {NOTIF_ID_ERROR, NOTIF_ID_CAN_NOT_INIT};
        for (int notifId : notifArr) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifId);
        }
    }

    public static void cancelNotification(int notifId) {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifId);
    }

    public static void showToastResource(int resIdMessage, int duration) {
        if (getContext() == null) return;
        // The resource lookup runs on the calling thread, while showToast posts the toast itself
        // to the main thread.
        String message = getContext().getString(resIdMessage);
        showToast(message, duration);
    }

    /**
     * The text is an id-specific prefix followed by message. The error and not-found ids, and
     * unknown ids, have an empty prefix, so their text is message alone.
     */
    public static void showNotification(int notifId, String message) {

        if (getContext() == null) {
            return;
        }

        String title = "";

        switch (notifId) {
            case NOTIF_ID_ERROR:
                title = "";
                break;
            case NOTIF_ID_CAN_NOT_INIT:
                // Reads the static field directly; the null check above went through getContext,
                // which has already filled it.
                title = context.getString(R.string.gtasm_notif_can_not_init_pkcs11);
                break;
            case NOTIF_ID_NOT_FOUND:
                title = "";
                break;
            case NOTIF_ID_FINGERPRINT:
                title = context.getString(R.string.gtasm_notif_fingerlogin_na);
                break;
            case NOTIF_ID_SCREEN_LOCK:
                title = context.getString(R.string.gtasm_notif_screen_lock_not_set);
                break;
        }

        // Example: for NOTIF_ID_SCREEN_LOCK the body is that resource string followed directly by
        // message, with no separator added.
        title += message;

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is always the app-name resource, and the id-specific text goes in the body,
        // which BigTextStyle shows in full.
        String contentTitle = context.getString(R.string.gtasm_name);
        String contentText = title;

        Notification.Builder notificationBuilder = new Notification.Builder(getContext())
                .setSmallIcon(R.drawable.fido_microsd)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(contentText));

        // Public visibility shows the whole text on the lock screen; the setter exists only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8+ requires a NotificationChannel
            String channelId = "Fido Authentication";
            // The channel id is also its user-visible name. Creating a channel that already exists
            // with the same values has no effect, so this runs on every call.
            String channelDesc = channelId;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelDesc, importance);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(notifId, notificationBuilder.build());
    }

    /**
     * A null value deletes the key. apply() writes to disk asynchronously, but later reads in this
     * process already see the change.
     */
    public static void setPref(String key, String value) {
        if (getContext() == null) {
            Log.e(tag, "Application context is null");
            return;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Removes both keys read by getFingerDialogTitle and getFingerDialogContent.
     */
    public static void clearFingerDialogPrefs() {
        setPref("PREF_FINGER_DIALOG_TITLE", null);
        setPref("PREF_FINGER_DIALOG_CONTENT", null);
    }

    public static void setPrefInt(String key, int value) {
        if (getContext() == null) {
            Log.e(tag, "Application context is null");
            return;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Does nothing when no DAO is open. The next getRegistrationDao opens a new database
     * connection.
     */
    public static void closeRegistrationDao() {
        if (registrationDao != null) {
            registrationDao.close();
            registrationDao = null;
        }
    }

    public static void showToast(final String message, final int duration) {
        if (getContext() == null) return;
        // Toast.makeText needs a Looper thread, so posting to the main looper lets callers on any
        // thread show a toast.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, duration).show();
            }
        });
    }

    /**
     * The id is the lowercase MAC with colons removed (random hex when the platform hides the MAC),
     * then "::", then Build.SERIAL. For example,
     * "00:1A:2B:3C:4D:5E" gives "001a2b3c4d5e::" followed by the serial. The result is also stored
     * for getDeviceId.
     */
    @SuppressLint("HardwareIds")
    public static String genDeviceId() {

        WifiManager wifiMan = (WifiManager) getContext().getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        String mac = wifiInfo.getMacAddress();
        if ("02:00:00:00:00:00".equals(mac)) {
            // A dashless UUID gives 32 random hex characters, so on such devices each generation
            // yields a different id.
            mac = UUID.randomUUID().toString().replace("-", "");
        }
        mac = mac.replace(":", "");
        mac = mac.toLowerCase();

        String deviceId = mac + "::" + Build.SERIAL;
        Log.d(tag, "genDeviceId() = " + deviceId);
        // Storing the id lets getDeviceId return this same value later instead of generating a new
        // one.
        setPref("PREF_DEVICE_ID", deviceId);
        return deviceId;
    }


    /**
     * Generates the id only when the preference is missing, so it stays fixed until the
     * preferences are cleared.
     */
    public static String getDeviceId() {
        String deviceId = getPrefString("PREF_DEVICE_ID");
        if (deviceId == null) {
            deviceId = genDeviceId();
        }
        return deviceId;
    }


    public static String getAppPackage() {
        return "com.lorvalia.uafv1.client";
    }

    public static String getVersion() {
        return "3.7.05c";
    }

    /**
     * If AppContext has no context yet, this returns null and retries the lookup on the next call.
     */
    public static Context getContext() {
        if (context == null) {
            context = AppContext.getContext();
        }
        return context;
    }

    /**
     * Opens the DAO lazily on first call and returns the same instance until closeRegistrationDao
     * releases it.
     */
    public static AppRegistrationDao getRegistrationDao() {
        if (registrationDao == null) registrationDao = new AppRegistrationDao(getContext());
        return registrationDao;
    }

    private static AppRegistrationDao registrationDao;

    /**
     * MODE_PRIVATE restricts the preferences file to this app.
     */
    public static SharedPreferences getPrefs() {
        return getContext().getSharedPreferences("lorvalia_pref", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new formatter on every call and formats the current time in the default time zone,
     * on a 24-hour clock, to the second.
     */
    public static String getCurrentTimestamp() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Returns null until the content is stored; clearFingerDialogPrefs removes it together with
     * the title.
     */
    public static String getFingerDialogContent() {
        return getPrefString("PREF_FINGER_DIALOG_CONTENT");
    }

    public static String getFingerDialogTitle() {
        return getPrefString("PREF_FINGER_DIALOG_TITLE");
    }
}
