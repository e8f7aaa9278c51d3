/*
 * Sets up process-wide state when the app starts and then tracks activities to drive Bluetooth
 * discoverability and the registration flag. onCreate calls initialize, which sets up logging, the
 * token, Firebase crash reporting, the Mfa SDK, the shared executors, database and repository in
 * Globals, and the user scheme. It then registers the broadcast receivers and lifecycle callbacks
 * and starts MainService. Each created activity gets an ActivatedActivity entry; resume and stop
 * callbacks update its foreground flag, copy the foreground entry's registration flag into
 * Globals.mIsAcceptedRegistration, and start DiscoverableController or schedule its stop.
 * Bluetooth and connectivity broadcasts are forwarded to Globals.statusObservable, and a scheme
 * change rewrites the stored devices' unlock modes on the disk executor.
 */
package com.lorvalia.business;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvalia.bluetooth.GTBluetooth;
import com.lorvalia.bluetooth.GTBluetoothLE;
import com.lorvalia.bluetooth.GTBluetoothRfcomm;
import com.lorvalia.business.db.AppDatabase;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.UnlockMode;
import com.lorvalia.business.model.UserScheme;
import com.lorvalia.business.ui.CloudAuthenticationActivity;
import com.lorvalia.business.ui.DevicePairingActivity;
import com.lorvalia.business.ui.ExitActivity;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.Mfa;
import com.gt.fido.uafv1.authenticator.TokenLoginActivity;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private final String TAG = MainApplication.class.getSimpleName();

    /**
     * initialize sets this synchronously and updateUserScheme later posts to it, so getValue, and
     * isPremiumUser(), can briefly return the old scheme after an update.
     */
    private final MutableLiveData<UserScheme> userScheme = new MutableLiveData<>();

    // Controls Discoverable state
    private DiscoverableController discoverableController;

    /**
     * Holds one entry per activity, from onActivityCreated until onActivityDestroyed, in creation
     * order. It is only touched from activity lifecycle callbacks, which the platform delivers on
     * the main thread.
     */
    private final List<ActivatedActivity> activatedActivities = new ArrayList<>();
    private final BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver();
    /**
     * It is registered with a filter that holds both the Bluetooth state and connectivity actions,
     * but its onReceive acts only on the connectivity action.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Matches by reference, so an activity with no entry changes nothing. When removing the entry
     * empties the list and the destroyed activity was a TokenLoginActivity or
     * CloudAuthenticationActivity, the app exits through ExitActivity.exitWithoutRecents.
     */
    private void removeActivatedActivity(Activity activity) {
        Logger.i(TAG, "mActivatedActivityList.size()=" + activatedActivities.size() + ", activity=" + activity.getLocalClassName());
        ActivatedActivity aa = null;
        for (ActivatedActivity a : activatedActivities) {
            if (a.activity == activity) {
                aa = a;
                break;
            }
        }
        if (aa != null) {
            activatedActivities.remove(aa);
            int count = activatedActivities.size();
            Logger.i(TAG, "mActivatedActivityList.size()=" + count);
            if (count > 0) {
                Logger.i(TAG, "mActivatedActivityList[" + (count - 1) + "]=" + activatedActivities.get(count - 1).activity.getLocalClassName());
            }
            if (activatedActivities.size() == 0) {
                if (activity instanceof TokenLoginActivity
                    || activity instanceof CloudAuthenticationActivity) {
                    ExitActivity.exitWithoutRecents(this);
                }
            }
        }
    }

    /**
     * Only the first entry with the same reference is updated. The global registration flag is
     * recomputed even when no entry matched.
     */
    private void setActivityForeground(Activity activity, boolean foreground) {
        for (ActivatedActivity a : activatedActivities) {
            if (a.activity == activity) {
                a.inForeground = foreground;
                break;
            }
        }
        refreshAcceptedRegistration();
    }

    /**
     * Unlike BluetoothStateReceiver, this keeps no registered flag, so calls must alternate. The
     * platform throws IllegalArgumentException when a receiver that was never registered is
     * unregistered.
     */
    private void registerStateReceivers(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        } else {
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * acceptedRegistration starts from the value chosen in onActivityCreated and can be changed
     * later by updateActivatedActivityPairingState. inForeground is true between resume and stop.
     */
    private class ActivatedActivity {
        boolean inForeground = false;
        boolean acceptedRegistration = false;
        Activity activity;

        ActivatedActivity(Activity activity, boolean registration) {
            this.activity = activity;
            acceptedRegistration = registration;
        }
    }

    /**
     * Because this returns false, initialize always takes the translateToUserScheme branch, and
     * updateUserScheme never drops a scheme.
     */
    private boolean isPreloadMode() {
        return false;
    }

    /**
     * Runs once from onCreate. FirebaseApp must be initialized before the Crashlytics instance is
     * used, and the repository block must run before anything that calls updateUnlockModes or
     * getRepository.
     */
    private void initialize() {
        long s = System.currentTimeMillis();
        Logger.setContext(this);

        Logger.i(TAG, ">> initialize:: GTToken.getInstance()");
        GTToken token = GTToken.getInstance(getApplicationContext());
        // A failed token setup is only logged, and the rest of initialization still runs.
        if (token == null) {
            Logger.i(TAG, "GTToken initialize : Failed!");
        }

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Logger.i(TAG, "initMfa");
        Globals.mMfa = new Mfa(getApplicationContext());
        Globals.mMfa.mfaSetLicenseCode(Globals.getFidoLicense());
        // The executors, database and repository are created together only when no repository
        // exists yet, so mAppExecutors, which updateUnlockModes needs, is set whenever the
        // repository is.
        if (Globals.mDataRepository == null) {

            Globals.mAppExecutors = new AppExecutors();
            Globals.mAppDatabase = AppDatabase.getInstance(getApplicationContext(), Globals.mAppExecutors);
            Globals.mDataRepository = DataRepository.getInstance(Globals.mAppDatabase);

            Logger.i(TAG, "Globals.mDataRepository=" + Globals.mDataRepository);
        }
        // The type is fixed here: fromId(getId()) gives CooperativeCustomer back,
        // translateToUserScheme maps it to UserScheme.CooperativeCustomer, and isPremiumUser
        // counts that scheme as premium.
        int userType = Globals.UserTypes.CooperativeCustomer.getId();
        userScheme.setValue(isPreloadMode()
                ? UserScheme.PreloadUser
                : translateToUserScheme(Globals.UserTypes.fromId(userType)));
        // This must be created before the receivers and lifecycle callbacks are registered,
        // because both call it. Its constructor also seeds statusObservable with the current
        // network and Bluetooth state.
        discoverableController = this.new DiscoverableController(this);

        bluetoothStateReceiver.register(this);
        registerStateReceivers(true);

        registerActivityLifecycleCallbacks(this);

        try {
            // From API 26 a background app has to use startForegroundService. Any exception from
            // starting the service is only logged, and the elapsed time is still reported.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
            } else {
                Intent serviceIntent = new Intent(this, MainService.class);
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        Logger.d(TAG, "initialize > elapsed time = " + (System.currentTimeMillis() - s));
    }

    /**
     * Runs on the disk executor, loads every stored device synchronously and writes the whole list
     * back, changed or not. For a premium scheme, only devices set to Disable become FastMode.
     * Otherwise every device that is not Disable becomes Disable. For example, modes [Disable,
     * FastMode] stay [FastMode, FastMode] under premium and become [Disable, Disable] under
     * Standard.
     */
    private void updateUnlockModes(UserScheme userScheme) {
        Globals.mAppExecutors.diskIO().execute(() -> {
            boolean isPremiumUser = isPremiumUser(userScheme);
            Logger.log(Logger.LogLevel.Debug, TAG, "updateUnlockModes()... is premium: " + isPremiumUser);
            List<ComputerDeviceEntity> list = Globals.mDataRepository.loadComputerDevicesSync();
            for (ComputerDeviceEntity entity : list) {
                if (isPremiumUser && entity.getUnlockMode() == UnlockMode.Disable.getId()) {
                    Logger.log(Logger.LogLevel.Debug, TAG, "Change to premium plan and update unlock modes: " + entity.getUserName());
                    entity.setUnlockMode(UnlockMode.FastMode.getId());
                } else if (!isPremiumUser && entity.getUnlockMode() != UnlockMode.Disable.getId()) {
                    Logger.log(Logger.LogLevel.Debug, TAG, "Change to standard plan and update unlock modes: " + entity.getUserName());
                    entity.setUnlockMode(UnlockMode.Disable.getId());
                }
            }
            Globals.mDataRepository.updateComputerDevices(list);
        });
    }

    // Handles keeping Bluetooth device discoverable
    private class DiscoverableController {
        /**
         * Uses the looper of the thread that builds the controller, which is the main thread
         * because initialize runs from onCreate. All posts and removals therefore run there.
         */
        private Handler handler = new Handler();
        private GTBluetooth bluetooth;
        /**
         * True from startDiscoverable until stopRunnable runs. It keeps a second keep-alive loop
         * from being posted.
         */
        private boolean discoverable = false;
        /**
         * Reposts itself every 305000 ms (305 s, or 5 min 5 s) to renew the discoverable timeout.
         * The loop ends only when stopRunnable removes it.
         */
        private Runnable keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                bluetooth.setDiscoverableTimeout();
                handler.postDelayed(keepAliveRunnable, 305000);     // about 5 minutes keep alive
            }
        };
        /**
         * Either stopDiscoverable runs this directly, or scheduleStop posts it to run after a
         * minute.
         */
        private Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "stopBTDiscoverable()...");
                if (handler != null) {
                    handler.removeCallbacks(keepAliveRunnable);
                }
                if (bluetooth != null) {
                    bluetooth.stopDiscoverable();
                }
                discoverable = false;
            }
        };

        /**
         * bluetooth ends up holding the GTBluetoothLE instance, and every later call uses that
         * instance.
         */
        DiscoverableController(Context context) {
            bluetooth = GTBluetoothRfcomm.getInstance(context);
            bluetooth = GTBluetoothLE.getInstance(context);
            Globals.statusObservable.setStatus(Globals.isNetworkOn(context), bluetooth.isBluetoothEnabled());
        }

        // 開始設備發現
        public void startDiscoverable() {
            // This removes a pending stop even when already discoverable. For example, a stop at
            // t=0 schedules stopRunnable for t=60 s; a resume at t=30 s cancels it, then returns
            // because discoverable is still true, so the keep-alive continues.
            handler.removeCallbacks(stopRunnable);
            // With Bluetooth off nothing starts. BluetoothStateReceiver calls this again on
            // STATE_ON if the app is in the foreground.
            if (discoverable || !bluetooth.isBluetoothEnabled()) {
                return;
            }
            Logger.d(TAG, "startBTDiscoverable()...");

            discoverable = true;
            handler.post(keepAliveRunnable);
        }

        // 停止設備發現
        public void stopDiscoverable() {
            // When already stopped this returns early, and a stopRunnable posted earlier stays
            // queued.
            if (!discoverable) {
                return;
            }
            stopRunnable.run();
        }

        /**
         * Each call posts its own stopRunnable. startDiscoverable removes all pending ones.
         */
        public void scheduleStop() {
            handler.postDelayed(stopRunnable, 60 * 1000);       // 1 minute
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        private IntentFilter filter = new IntentFilter();
        /**
         * Tracks registration so that repeated register or unregister calls are no-ops.
         */
        private boolean registered = false;

        public BluetoothStateReceiver() {
            this.filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        public void register(Context context) {
            if (context == null || registered) {
                return;
            }
            context.registerReceiver(this, filter);
            registered = true;
        }

        public void unregister(Context context) {
            if (context == null || !registered) {
                return;
            }
            context.unregisterReceiver(this);
            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(Logger.LogLevel.Debug, TAG, "BluetoothConnectionChangedReceiver onReceive()... " + action);
            if (action == null) {
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Defaults to 0 when the extra is missing, which matches none of the state
                    // cases, so nothing happens.
                    final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    switch (bluetoothState) {
                        // Stops at once rather than through the one-minute scheduleStop delay.
                        case BluetoothAdapter.STATE_OFF:
                            Globals.statusObservable.setBleStatus(false);
                            discoverableController.stopDiscoverable();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Globals.statusObservable.setBleStatus(true);
                            // Globals.mIsInForeground is kept by AppLifecycleListener, so turning
                            // Bluetooth on while the app is in the background does not make the
                            // device discoverable.
                            if (Globals.mIsInForeground) {
                                discoverableController.startDiscoverable();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Observes ProcessLifecycleOwner, so its events are for the whole process rather than for any
     * single activity.
     */
    public class AppLifecycleListener implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            Globals.mIsInForeground = false;
            Logger.i(TAG, "Move To Background");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            Globals.mIsInForeground = true;
            Logger.i(TAG, "Move To Foreground");

            // Starts MainService again each time the process returns to the foreground.
            MainService.startService(getApplicationContext());
        }
    }

    /**
     * Takes the flag of the first foreground entry in creation order, or false if none is in the
     * foreground. For example, with MainActivity (true, background) and another activity (false,
     * foreground), the result is false.
     */
    private void refreshAcceptedRegistration() {
        boolean value = false;
        for (ActivatedActivity a : activatedActivities) {
            if (a.inForeground) {
                value = a.acceptedRegistration;
                break;
            }
        }
        Globals.mIsAcceptedRegistration = value;
    }

    /**
     * Sets the global flag at once, even when the matching activity is not in the foreground. An
     * activity that is not tracked changes nothing.
     */
    public void updateActivatedActivityPairingState(Activity activity, boolean pairingState) {
        for (ActivatedActivity a : activatedActivities) {
            if (a.activity == activity) {
                a.acceptedRegistration = pairingState;
                Globals.mIsAcceptedRegistration = pairingState;
                break;
            }
        }
    }

    public final boolean isAcceptedRegistration() {
        return Globals.mIsAcceptedRegistration;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The extra defaults to false, so a broadcast without it counts as connected.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
                Globals.statusObservable.setNetworkStatus(!noConnectivity);
            }
        }
    }

    public DataRepository getRepository() {
        return Globals.mDataRepository;
    }

    public boolean isPremiumUser() {
        return isPremiumUser(userScheme.getValue());
    }

    /**
     * Four schemes count as premium; every other scheme, such as Standard, does not.
     */
    public boolean isPremiumUser(UserScheme userScheme) {
        boolean result;
        switch (userScheme) {
            case Premium:
            case PreloadUser:
            case GTIDInternalUser:
            case CooperativeCustomer:
                result = true;
                Logger.log(Logger.LogLevel.Debug, TAG, "Is Premium user: " + userScheme);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public boolean isPhoneLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

        // Returns true while the keyguard is showing or input is restricted.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setContext(this);
        Logger.i(TAG, "onCreate");

        // Added before initialize so that foreground and background events set
        // Globals.mIsInForeground from the start.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());

        initialize();

        // Installed after initialize, so exceptions thrown during initialize are not caught by it.
        // Each uncaught exception is logged, written to the crash file and recorded in
        // Crashlytics, then passed on to the handler that was installed before.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Handler uncaught exception
            Logger.log(Logger.LogLevel.Error, TAG, "Occurs uncaught exception:\n" + e.toString());
            Logger.logCrashToFile(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        });
    }

    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated processes, never on production devices,
        // so this cleanup does not run there.
        super.onTerminate();

        bluetoothStateReceiver.unregister(this);
        registerStateReceivers(false);

        unregisterActivityLifecycleCallbacks(this);
    }

    public UserScheme translateToUserScheme(Globals.UserTypes userTypes) {
        UserScheme userScheme;
        // Any type not listed below maps to Standard.
        switch (userTypes) {
            case GTIDInternalUser:
                userScheme = UserScheme.GTIDInternalUser;
                break;
            case PreloadUser:
                userScheme = UserScheme.PreloadUser;
                break;
            case CooperativeCustomer:
                userScheme = UserScheme.CooperativeCustomer;
                break;
            default:
                userScheme = UserScheme.Standard;
                break;
        }
        return userScheme;
    }

    public void updateUserScheme(@NonNull UserScheme userScheme) {
        // In preload mode only PreloadUser gets through. postValue can be called from any thread
        // but updates the value later on the main thread, so updateUnlockModes takes the new
        // scheme directly.
        if (isPreloadMode() && (userScheme != UserScheme.PreloadUser)) {
            return;
        }

        this.userScheme.postValue(userScheme);

        updateUnlockModes(userScheme);
    }

    /**
     * MainActivity and DevicePairingActivity start with acceptedRegistration true and all other
     * activities with false. Every entry starts outside the foreground until it is resumed.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.log(Logger.LogLevel.Debug, TAG, "onActivityCreated()... " + activity.getLocalClassName());
        if (activity instanceof MainActivity) {
            activatedActivities.add(new ActivatedActivity(activity, true));
        } else if (activity instanceof DevicePairingActivity) {
            activatedActivities.add(new ActivatedActivity(activity, true));
        } else {
            activatedActivities.add(new ActivatedActivity(activity, false));
        }
        Logger.log(Logger.LogLevel.Debug, TAG, "onActivityCreated()..."
                + "mActivatedActivityList.size=" + activatedActivities.size());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.log(Logger.LogLevel.Debug, TAG, "onActivityResumed()... " + activity.getLocalClassName());
        // Marks the activity as foreground and updates the global flag before discoverability is
        // started.
        setActivityForeground(activity, true);
        discoverableController.startDiscoverable();     // Keep discoverable while an activity is active
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.log(Logger.LogLevel.Debug, TAG, "onActivityPaused()... " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.log(Logger.LogLevel.Debug, TAG, "onActivityStopped()... "+ activity.getLocalClassName());
        // The entry is marked background first, so the loop below sees whether any other tracked
        // activity is still in the foreground.
        setActivityForeground(activity, false);
        // The delayed stop is scheduled only once no tracked activity is in the foreground.
        for (ActivatedActivity a : activatedActivities) {
            if (a.inForeground) {
                return;
            }
        }
        discoverableController.scheduleStop();          // Schedule stop when the app is in background
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.log(Logger.LogLevel.Debug, TAG, "onActivityDestroyed()... " + activity.getLocalClassName());
        // Runs after the stop callback, so the entry has already been marked background when it is
        // removed.
        removeActivatedActivity(activity);
    }

}
