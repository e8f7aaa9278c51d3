/*
 * Holds app-wide static state and helpers: shared observables and service references, request-type
 * bit constants, SharedPreferences read and write wrappers, hex and byte conversions, and the
 * notification path. The Mfa and Device notification methods first wake the screen for ten
 * seconds. Then they, like showNotification, get the NotificationManager (returning early if it is
 * absent), replace a null title or content with "", create the channel, post the notification
 * under the channel's numeric id, and vibrate. The preference helpers default to the "Settings"
 * file, which saveAppVersion and getAppVersions use to track the previous and current version
 * codes across launches.
 */
package com.lorvalia.business.model;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorvalia.business.AppExecutors;
import com.lorvalia.business.BuildConfig;
import com.lorvalia.business.R;
import com.lorvalia.business.db.AppDatabase;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.ui.ApprovalResultActivity;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.Mfa;

public class Globals {
    private static String TAG = "Globals";

    public final static String FLAVOR_HANA = "companyHana";
    public final static String FLAVOR_LORVALIA = "companyLorvaLia";

    /**
     * Returns a constant false; it reads no build flag or runtime setting.
     */
    public static boolean isDebugMode() {
        return false;
    }

    public final static String ACTION_AUTHENTICATION_RESULT = "com.lorvalia.business.intent.action.AUTHENTICATION_RESULT";
    public final static String ACTION_2FA_APPROVAL_RESULT = "com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT";
    public final static String ACTION_DEVICE_APPROVAL_RESULT = "com.lorvalia.business.intent.action.DEVICE_APPROVAL_RESULT";

    /**
     * Intent extra keys: the notification methods below put a NotificationChannels.mChannelId int
     * under EXTRA_TRIGGERED_NOTIFICATION_CHANNEL, and a boolean under EXTRA_2FA_APPROVAL_RESULT or
     * EXTRA_AUTHENTICATION_RESULT.
     */
    public final static String EXTRA_TRIGGERED_FROM_FSM = "EXTRA_TRIGGERED_FROM_FSM";
    public final static String EXTRA_TRIGGERED_FROM_NOTIFICATION = "EXTRA_TRIGGERED_FROM_NOTIFICATION";
    public final static String EXTRA_TRIGGERED_NOTIFICATION_CHANNEL = "EXTRA_TRIGGERED_NOTIFICATION_CHANNEL";
    public final static String EXTRA_AUTHENTICATION_RESULT = "EXTRA_AUTHENTICATION_RESULT";
    public final static String EXTRA_2FA_APPROVAL_RESULT = "EXTRA_2FA_APPROVAL_RESULT";
    public final static String EXTRA_BT_DEVICE_ADDR = "EXTRA_BT_DEVICE_ADDR";

    // Request types combine a transport bit with an operation bit
    public final static char REQUEST_REGISTRATION = 0x04;
    public final static char REQUEST_INTERNET_COMPUTER_UNLOCK = 0x21;   // TRANSPORT_INTERNET | OPERATION_COMPUTER_UNLOCK
    public final static char REQUEST_INTERNET_CLOUD_UNLOCK = 0x22;      // TRANSPORT_INTERNET | OPERATION_CLOUD_UNLOCK
    public final static char REQUEST_BLE_COMPUTER_UNLOCK = 0x11;        // TRANSPORT_BLE | OPERATION_COMPUTER_UNLOCK
    /**
     * REQUEST_FIDO (0x08), like REQUEST_REGISTRATION (0x04), has no transport bits set, and 0x08
     * matches none of the OPERATION_ constants below.
     */
    public final static char REQUEST_FIDO = 0x08;

    /**
     * A request type splits with these masks: 0x21 & OPERATION_MASK gives 0x01
     * (OPERATION_COMPUTER_UNLOCK), and 0x21 & TRANSPORT_MASK gives 0x20 (TRANSPORT_INTERNET).
     */
    public static char OPERATION_MASK = 0x0F;
    public static char OPERATION_REGISTRATION = 0x04;
    public static char OPERATION_CLOUD_UNLOCK = 0x02;
    public static char OPERATION_COMPUTER_UNLOCK = 0x01;

    public static char TRANSPORT_MASK = 0xF0;
    public static char TRANSPORT_BLE = 0x10;
    public static char TRANSPORT_INTERNET = 0x20;

    public static final String UTF_8 = "UTF-8";
    /**
     * Encodes with the URL-safe alphabet ('-' and '_' instead of '+' and '/'), without line breaks
     * and without trailing '=' padding, so a decoder must be given the same flags.
     */
    public static final int Base64Flag = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING;

    /**
     * These observables are created once when the class loads, and every caller in the process
     * shares the same instances.
     */
    public static NetworkBleStatusObservable statusObservable = new NetworkBleStatusObservable();
    public static BusyIndicatorObservable busyIndicatorObserver = new BusyIndicatorObservable();

    /**
     * btDeviceName and btAdvertisementIdentifier start as null, and isSupportedBLEAdvertisement
     * starts as false, until other code assigns them.
     */
    public static String btDeviceName;
    public static byte[] btAdvertisementIdentifier = null;
    public static boolean isSupportedBLEAdvertisement = false;

    public static RegistrationBleObservable regBleObservable = new RegistrationBleObservable();
    /**
     * These four references have no initializer, so they read as null until something outside this
     * class assigns them.
     */
    public static Mfa mMfa;
    public static AppExecutors mAppExecutors;

    public static AppDatabase mAppDatabase;
    public static DataRepository mDataRepository;

    public static boolean mIsInForeground = false;
    public static boolean mIsAcceptedRegistration = false;

    /**
     * queueWhenInAuth starts true and transactionId starts at 0; nothing in this class changes
     * either one.
     */
    public static boolean queueWhenInAuth = true;
    public static int transactionId = 0;

    /**
     * Returns false when there is no active network (getActiveNetworkInfo returns null). Otherwise
     * it returns true for a network that is connected or still connecting.
     */
    public static boolean isNetworkOn(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The single-file overloads all write to "Settings", the same name as
     * SharedPreferenceDefines.PREF_DEFAULT_FILE. apply() updates the in-memory values at once and
     * writes to disk in the background, so a read straight afterwards already sees the new value.
     */
    public static void savePreference(Context ctx, String key, boolean value){
        SharedPreferences prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void savePreference(Context ctx, String key, String value){
        SharedPreferences prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void savePreference(Context ctx, String key, int value){
        SharedPreferences prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Same as the String overload above, but it writes to the named preferences file fromFile
     * instead of "Settings".
     */
    public static void savePreference(Context ctx, String fromFile, String key, String value){
        SharedPreferences prefs = ctx.getSharedPreferences(fromFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns -1 when the key has never been stored. saveAppVersion and isNewLaunchAfterRemoveVSE
     * rely on -1 to mean "not set". A key stored under another type makes getInt throw
     * ClassCastException.
     */
    public static int getPreferenceInt(Context ctx, String key){
        SharedPreferences prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getInt(key, -1);
    }

    /**
     * Stores 1 under the key. Any stored value makes isNewLaunchAfterRemoveVSE return false from
     * then on.
     */
    public static void disableNewLaunchAfterVSE(Context context) {
        Globals.savePreference(context, "PREF_KEY_FIRST_LAUNCH_AFTER_REMOVE_VSE", 1);
    }

    /**
     * True only while the key is absent (read as -1); it stays true on every call until
     * disableNewLaunchAfterVSE runs.
     */
    public static boolean isNewLaunchAfterRemoveVSE(Context context) {
        int appFirstLaunch = Globals.getPreferenceInt(context, "PREF_KEY_FIRST_LAUNCH_AFTER_REMOVE_VSE");
        return (appFirstLaunch == -1);
    }

    /**
     * A missing key reads as false, so an unset flag and a stored false look the same.
     */
    public static boolean getPreferenceBoolean(Context ctx, String key){
        SharedPreferences prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * A missing key reads as "", so an unset value and a stored empty string look the same.
     */
    public static String getPreferenceString(Context ctx, String key){
        SharedPreferences prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Reads from the named file fromFile, pairing with the four-argument savePreference, with the
     * same "" default.
     */
    public static String getPreferenceString(Context ctx, String fromFile, String key){
        SharedPreferences prefs = ctx.getSharedPreferences(fromFile, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Concatenates first and then second into a new array, e.g. {1,2} and {3} give {1,2,3}. Both
     * inputs must be non-null.
     */
    public static byte[] combineByteArray(@NonNull byte[] first, @NonNull byte[] second) {
        byte[] combined = new byte[first.length + second.length];

        System.arraycopy(first, 0, combined, 0, first.length);
        System.arraycopy(second, 0, combined, first.length, second.length);

        return combined;
    }

    /**
     * Parses a hex string two digits per byte. An odd length gets a leading '0', so "ABC" becomes
     * "0ABC" and yields {0x0A, 0xBC}. value must be non-null.
     */
    public static byte[] convertToByteArray(String value) {
        byte[] bytes = null;
        if (value.length() % 2 > 0) {
            value = "0" + value;
        }
        int len = value.length();
        bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Convert each pair of hex digits into one byte
            bytes[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4)
                    + Character.digit(value.charAt(i+1), 16));
        }
        return bytes;
    }

    /**
     * acquire with a timeout releases the wake lock by itself after wakeScreenMillis.
     * ACQUIRE_CAUSES_WAKEUP turns the screen on instead of only keeping it on.
     */
    private static void wakeScreen(Context context, long wakeScreenMillis) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Logger.i(TAG, "wakeScreenMillis : " + wakeScreenMillis);
        int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(flags, "lorvalia:business:PUSH_AUTH");
        wakeLock.acquire(wakeScreenMillis);
    }

    /**
     * Returns uppercase hex with no separators, e.g. {0x0A, (byte)0xBC} gives "0ABC". A null array
     * gives "". The & 0xFF keeps negative bytes from sign-extending before the shift.
     */
    public static String convertToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns lowercase hex, each byte followed by a space, e.g. {0x0A, (byte)0xBC} gives "0a bc "
     * with a trailing space. A null array gives "". Formatter prints a negative Byte as its
     * unsigned two-digit value.
     */
    public static String convertToByteString(byte[] data) {
        if (data == null) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : data) {
            stringBuilder.append(String.format("%02x ", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Wakes the screen for 10 s, then posts on the MfaAuthentication channel through
     * showNotification.
     */
    public static void showMfaNotification(Context context, String title, String content) {
        Logger.i(TAG, "!! showMfaNotification: title=" + title + ", content=" + content);
        wakeScreen(context, 10 * 1000);
        showNotification(context, NotificationChannels.MfaAuthentication, title, content);
    }

    /**
     * True only when the lock screen is secured (for example by a PIN, pattern or password). A
     * missing KeyguardManager gives false.
     */
    public static boolean isSecureLockActivated(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    public static String getFidoLicense() {
        return "YOUR_FIDO_LICENSE_KEY";
    }

    /**
     * Posts an MFA notification with agree and reject actions. Both open ApprovalResultActivity,
     * carrying the channel id and EXTRA_2FA_APPROVAL_RESULT as true or false. Tapping the body
     * sends the agree intent.
     */
    public static void showMfaNotificationWithIntent(Context context, String title, String content) {
        Logger.i(TAG, "!! showMfaNotificationWithIntent: title=" + title + ", content=" + content);
        wakeScreen(context, 10 * 1000);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        title = title == null ? "" : title;
        content = content == null ? "" : content;

        NotificationChannels channel = NotificationChannels.MfaAuthentication;
        // The long is truncated to int. The reject intent uses requestCode and the agree intent
        // uses requestCode + 1. Their request codes differ, so FLAG_UPDATE_CURRENT does not merge
        // the two PendingIntents into one with a single boolean extra.
        int requestCode = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, ApprovalResultActivity.class);
        intent.putExtra(Globals.EXTRA_TRIGGERED_NOTIFICATION_CHANNEL, NotificationChannels.MfaAuthentication.mChannelId);
        intent.putExtra(Globals.EXTRA_2FA_APPROVAL_RESULT, false);
        PendingIntent rejectPendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent approveIntent = new Intent(context, ApprovalResultActivity.class);
        approveIntent.putExtra(Globals.EXTRA_TRIGGERED_NOTIFICATION_CHANNEL, NotificationChannels.MfaAuthentication.mChannelId);
        approveIntent.putExtra(Globals.EXTRA_2FA_APPROVAL_RESULT, true);
        PendingIntent primaryPendingIntent = PendingIntent.getActivity(context, requestCode + 1, approveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        createChannel(manager, context, channel);
        // The builder's channel id string must equal the one createChannel builds from the same
        // mChannelId, or the notification has no channel on API 26 and later.
        Notification notification = new NotificationCompat.Builder(context, Integer.toString(channel.mChannelId))
                .setSmallIcon(R.drawable.notification_ic)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .addAction(R.drawable.ic_add, context.getString(R.string.btn_agree), primaryPendingIntent)
                .addAction(R.drawable.ic_delete, context.getString(R.string.btn_reject),  rejectPendingIntent)
                .setContentIntent(primaryPendingIntent)
                .build();

        // The notification id is the channel id, so a newer MFA notification replaces the one
        // already shown, and cancelNotification(MfaAuthentication) removes it.
        manager.notify(channel.mChannelId, notification);
        vibrate(context);
    }

    /**
     * Wakes the screen for 10 s, then posts on the DeviceAuthentication channel through
     * showNotification.
     */
    public static void showDeviceNotification(Context context, String title, String content) {
        Logger.i(TAG, "!! showDeviceNotification: title=" + title + ", content=" + content);
        wakeScreen(context, 10 * 1000);
        showNotification(context, NotificationChannels.DeviceAuthentication, title, content);
    }

    /**
     * Posts a device notification whose tap opens MainActivity with the channel id and
     * EXTRA_AUTHENTICATION_RESULT set to true.
     */
    public static void showDeviceNotificationWithIntent(Context context, String title, String content) {
        Logger.i(TAG, "!! showDeviceNotificationWithIntent: title=" + title + ", content=" + content);
        wakeScreen(context, 10 * 1000);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        title = title == null ? "" : title;
        content = content == null ? "" : content;

        int requestCode = (int)System.currentTimeMillis();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(Globals.EXTRA_TRIGGERED_NOTIFICATION_CHANNEL, NotificationChannels.DeviceAuthentication.mChannelId);
        intent.putExtra(Globals.EXTRA_AUTHENTICATION_RESULT, true);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. FLAG_UPDATE_CURRENT replaces the
        // extras of a matching PendingIntent that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode + 1, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        createChannel(manager, context, NotificationChannels.DeviceAuthentication);
        Notification notification = new NotificationCompat.Builder(context, Integer.toString(NotificationChannels.DeviceAuthentication.mChannelId))
                .setSmallIcon(R.drawable.notification_ic)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pendingIntent)
                .build();

        manager.notify(NotificationChannels.DeviceAuthentication.mChannelId, notification);
        vibrate(context);
    }

    /**
     * Posts on the given channel without waking the screen; callers that want a wake-up call
     * wakeScreen first, as the Mfa and Device methods do.
     */
    public static void showNotification(Context context, final NotificationChannels channel, String title, String content) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        title = title == null ? "" : title;
        content = content == null ? "" : content;

        createChannel(manager, context, channel);
        Intent intent[] = new Intent[]{new Intent()};
        int requestCode = (int)System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivities(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, Integer.toString(channel.mChannelId))
                .setSmallIcon(R.drawable.notification_ic)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pendingIntent)
                .build();

        manager.notify(channel.mChannelId, notification);
        vibrate(context);
    }

    /**
     * Notification channels exist only on API 26 (O) and later, so earlier versions skip this. The
     * channel id is mChannelId written as text, and its visible name comes from the
     * mNotificationNameId string resource. Calling this again for an existing channel does not
     * create a second channel.
     */
    private static void createChannel(@NonNull NotificationManager manager, Context context,
                                 final NotificationChannels channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String name = Integer.toString(channel.mChannelId);
        String description = context.getString(channel.mNotificationNameId);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(name, description, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        manager.createNotificationChannel(mChannel);
    }

    /**
     * Vibrates once for 400 ms. If no Vibrator service exists, it does nothing.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        vibrator.vibrate(400);
    }

    /**
     * Cancels by mChannelId, the same id the show methods pass to notify, so it removes the
     * notification currently shown on that channel.
     */
    public static void cancelNotification(Context context, final NotificationChannels channel) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.cancel(channel.mChannelId);
    }

    /**
     * Records a version change. On a first install with VERSION_CODE 5, the stored -1 becomes 0,
     * so previous=0 and current=5 are saved. Later launches read 5, which equals 5, and return
     * early. An upgrade to 6 saves previous=5 and current=6.
     */
    public static void saveAppVersion(Context context) {
        int previousVersion = getPreferenceInt(context, "PREF_KEY_CURRENT_APP_VERSION");
        if (previousVersion == -1) {
            previousVersion = 0;
        }
        if (previousVersion == BuildConfig.VERSION_CODE) {
            return;
        }
        savePreference(context, "PREF_KEY_PREVIOUS_APP_VERSION",
                previousVersion);
        savePreference(context, "PREF_KEY_CURRENT_APP_VERSION",
                BuildConfig.VERSION_CODE);
        Logger.d(TAG, "previous version: " + previousVersion);
        Logger.d(TAG, "current  version: " + BuildConfig.VERSION_CODE);
    }


    /**
     * Runs saveAppVersion first, so both keys are set, and returns {previous, current}. After the
     * 5-to-6 upgrade it returns {5, 6}, and keeps returning that on each launch until the version
     * code changes again.
     */
    public static int[] getAppVersions(Context context) {
        saveAppVersion(context);
        int previousVersion = getPreferenceInt(context,
                "PREF_KEY_PREVIOUS_APP_VERSION");
        int currentVersion = getPreferenceInt(context,
                "PREF_KEY_CURRENT_APP_VERSION");
        int[] versions = new int[] {previousVersion, currentVersion};
        Logger.d(TAG, "get previous version = " + previousVersion
                + ", current version = " + currentVersion);
        return versions;
    }

    /**
     * Null until other code assigns a RegType.
     */
    public static RegType currentRegType = null;

    /**
     * Maps the four request constants to labels. Any other value, including REQUEST_FIDO (0x08),
     * returns "UNKNOWN_REQUEST_TYPE".
     */
    public static String displayRequestType(char requestType) {
        switch (requestType) {
        case REQUEST_REGISTRATION:
            return "REGISTRATION";
        case REQUEST_INTERNET_COMPUTER_UNLOCK:
            return "INTERNET_COMPUTER_UNLOCK";
        case REQUEST_INTERNET_CLOUD_UNLOCK:
            return "INTERNET_CLOUD_UNLOCK";
        case REQUEST_BLE_COMPUTER_UNLOCK:
            return "BLE_COMPUTER_UNLOCK";
        default:
            return "UNKNOWN_REQUEST_TYPE";
        }
    }

    /**
     * Key and file names for the preference helpers above; PREF_DEFAULT_FILE matches the
     * "Settings" file name they hard-code.
     */
    public class SharedPreferenceDefines {
        public static final String PREF_DEFAULT_FILE = "Settings";
        public static final String PREF_KEY_USER_ID = "UserId";
        public static final String PREF_KEY_USER_TYPE = "UserType";
        public static final String PREF_KEY_CUSTOM_BASE_URL = "CustomBaseUrl";
        public static final String PREF_KEY_PRELOAD_USER = "IsPreloadUser";
    }

    /**
     * Each constant supplies a numeric id, used both as the channel id string and as the
     * notification id, and a string resource id for the channel's visible name.
     */
    public enum NotificationChannels {
        ServiceRunning(55688, R.string.notification_category_service),
        DeviceAuthentication(55689, R.string.notification_category_device_auth),
        MfaAuthentication(123456, R.string.notification_category_mfa_auth)
        ;

        public final int mChannelId;
        public final int mNotificationNameId;

        NotificationChannels(int id, int nameId) {
            mChannelId = id;
            mNotificationNameId = nameId;
        }
    }

    public enum AuthenticationScenario {
        Registration,
        SignIn,
        Fido2,
        Unknown
    }

    public enum RegType {
        INTERNET_REG,
        BLE_REG,
        HYBRID_REG
    }

    /**
     * Each user type carries a fixed numeric id; Unknown uses 255.
     */
    public enum UserTypes {
        NormalUser(0),
        GTIDInternalUser(1),
        PreloadUser(2),
        CooperativeCustomer(3),
        Unknown(255);
        private final int id;
        UserTypes(int _id) { this.id = _id; }
        public int getId() { return this.id; }
        /**
         * Searches all constants in order for a matching id, e.g. fromId(2) gives PreloadUser. An
         * unmatched id such as 7 gives Unknown instead of null.
         */
        public static final UserTypes fromId(int id) {
            for (UserTypes type: UserTypes.values()) {
                if (id == type.getId()) {
                    return type;
                }
            }
            return UserTypes.Unknown;
        }
    }
}
