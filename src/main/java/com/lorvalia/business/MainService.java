/*
 * Runs a long-lived Android service that accepts Bluetooth connections over RFCOMM and BLE and
 * speaks a CTAP-style command protocol with each connected computer. A transport reports a
 * connection to ConnectedCallback, which puts a DeviceSession and a new ConnectedThread into the
 * shared deviceList under sLock. The thread reads frames, parses them and hands them to the
 * registration, sign-in or FIDO handlers, which reply over the same transport. When the user must
 * confirm, a handler opens the authentication screen through the state machine and waits on the
 * session lock until AuthenticationReceiver stores the result and notifies it.
 * BluetoothStateReceiver starts or stops listening as the adapter turns on or off and interrupts
 * sessions when the link drops.
 */
package com.lorvalia.business;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorvalia.bluetooth.CTAPCommandConstants;
import com.lorvalia.bluetooth.CTAPCommandParser;
import com.lorvalia.bluetooth.CTAPFrameConstants;
import com.lorvalia.bluetooth.CTAPFrameParser;
import com.lorvalia.bluetooth.CTAPKeepAlive;
import com.lorvalia.bluetooth.CTAPModule;
import com.lorvalia.bluetooth.CTAPPing;
import com.lorvalia.bluetooth.CTAPRegisterCDFAndCPSecureInitV2;
import com.lorvalia.bluetooth.CTAPRegisterCredentialSecureFinal;
import com.lorvalia.bluetooth.CTAPRegisterCredentialSecureInit;
import com.lorvalia.bluetooth.CTAPRegisterHybridInit;
import com.lorvalia.bluetooth.CTAPRequestCPSecure;
import com.lorvalia.bluetooth.CTAPRequestCredentialSecure;
import com.lorvalia.bluetooth.CTAPRequestCDFV2;
import com.lorvalia.bluetooth.CTAPRequestCredentialSecureV2;
import com.lorvalia.bluetooth.CTAPResponseStatus;
import com.lorvalia.bluetooth.GTBluetooth;
import com.lorvalia.bluetooth.GTBluetoothException;
import com.lorvalia.bluetooth.GTBluetoothLE;
import com.lorvalia.bluetooth.GTBluetoothRfcomm;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.dao.Fido2HistoryDao;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.Fido2HistoryEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;
import com.lorvalia.business.model.ConnectedDeviceInfo;
import com.lorvalia.business.model.FiniteStateMachine;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.SupportedDeviceModel;
import com.lorvalia.business.model.UnlockMode;
import com.lorvalia.business.model.UserScheme;
import com.lorvalia.business.ui.DevicePairingActivity;
import com.lorvalia.business.ui.MainActivity;
import com.lorvalia.business.ui.SettingFragment;
import com.lorvalia.business.viewmodel.Fido2HistoryViewModel;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;
import com.gt.fido.u2f.FidoResult;
import com.gt.fido.u2f.U2FProcessor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainService extends Service {

    /**
     * Set in onCreate and cleared at the end of releaseService. isRunning and getService read it,
     * and the inner classes use it as their Context, so that work only succeeds between those two
     * points.
     */
    private static MainService sInstance = null;
    private final String TAG = MainService.class.getSimpleName();
    /**
     * onBind returns this same binder for every intent; MyBinder.getService gives in-process
     * clients this service instance.
     */
    private MyBinder binder = new MyBinder();

    private MainApplication application;
    /**
     * One queue shared by all ConnectedThreads to run their delayed idle checks. onDestroy closes
     * it and sets it to null before releaseService interrupts the sessions.
     */
    private DispatchQueue dispatchQueue = new DispatchQueue(TAG);

    /**
     * Shared by both transports from onStartCommand. BluetoothStateReceiver passes new
     * ConnectedCallback instances when Bluetooth comes back on; those behave the same because the
     * callback only reads the outer service's fields.
     */
    private ConnectedCallback connectedCallback;

    // Members for CTAP protocol
    private GTToken token;
    /**
     * Holds one DeviceSession per remote address. Every add, lookup and remove goes through sLock,
     * and onConnected skips an address that already has a session.
     */
    private DeviceList deviceList = new DeviceList();

    private GTBluetoothRfcomm bluetoothRfcomm;
    private GTBluetoothLE bluetoothLE;
    private NotificationHelper notificationHelper;
    private CTAPModule ctapModule;
    /**
     * Process-wide state machine that shows and cancels the authentication screen and reports
     * whether one is open. Handlers ask it first and reply ProcessingCommand instead of opening a
     * second screen.
     */
    private FiniteStateMachine stateMachine = null;

    /**
     * Static monitor that guards deviceList. Java intrinsic locks are reentrant, so
     * ConnectedThread.interrupt can take it again while interruptSessions already holds it.
     */
    private static final Object sLock = new Object();

    /**
     * Of these switches, the code here reads only USE_RFCOMM and USE_BLE, which pick the
     * transports that listen, and USE_KEEPALIVE, which turns on the keep-alive sender and the idle
     * checks for each connection.
     */
    public static final boolean USE_BLE = true;
    public static final boolean USE_BLE_NOTIFY = true;
    public static final boolean USE_BLE_PAIRED = false;
    public static final boolean USE_RFCOMM = true;
    public static final boolean USE_KEEPALIVE = true;

    /**
     * The only route by which a waiting session gets its authStatus from the UI and is woken. It
     * is registered in onCreate and unregistered in releaseService.
     */
    private final AuthenticationReceiver authReceiver = new AuthenticationReceiver();
    private final BluetoothStateReceiver btStateReceiver = new BluetoothStateReceiver();

    /**
     * Both are in milliseconds. If a canceled registration confirmation took 40000 ms or more, it
     * is reported as a timeout. After a registration the user confirmed, the 0x93 watchdog waits
     * 60000 ms for the result.
     */
    public static final long LOGIN_TIME_OUT = 40000;
    public static final long LOGIN_TIME_OUT_WINDOWS_PIN = 60000;

    /**
     * Tracks protocol progress for one connection. The final registration commands require
     * CDFInitCommandSent or MacInitCommandSent. The 20-second idle check reads NotInitialized as
     * "no Msg or Fido2 command handled yet".
     */
    private enum CommandState {
        NotInitialized,
        AppNeedToUpdate,
        FirstCommandReceived,
        CDFInitCommandReceived,
        CDFInitCommandSent,
        CDFFinalCommandReceived,
        CDFFinalCommandSent,
        MacInitCommandReceived,
        MacInitCommandSent,
        MacFinalCommandReceived,
        MacFinalCommandSent,
        HybridInitCommandReceived,
        HybridInitCommandSent,
        RequestCommandReceived,
        RequestCommandSent,
        ResponseCommandReceived,
        ResponseCommandSent
    }

    /**
     * True from onCreate until releaseService runs, because those are the only places that set and
     * clear sInstance.
     */
    public static boolean isRunning() {
        return sInstance != null;
    }

    @Deprecated
    public static MainService getService() {
        return sInstance;
    }

    // Start the BLE MainService
    public static void startService(Context context) {
        // Starts the service only when Globals.mIsInForeground is true; otherwise the call does
        // nothing. An exception from startService is logged and not passed back to the caller.
        Logger.d("MainService", "starting service ... while isRunning() = " + MainService.isRunning() + ", isForeground = " + Globals.mIsInForeground);
        Intent intent = new Intent(context, MainService.class);
        try {
            if (Globals.mIsInForeground) {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.t("MainService", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not start the Bluetooth listeners. They start only in onStartCommand.
        Logger.d(TAG, "onBind()... service running = " + isRunning());
        return binder;
    }

    @Override
    public void onCreate() {
        // Order matters here. sInstance is set before GTToken.getInstance reads sInstance's
        // application context. The helpers, callback and transports exist before the receivers are
        // registered, because a Bluetooth broadcast handled by BluetoothStateReceiver uses them at
        // once.
        super.onCreate();
        Logger.i(TAG, "onCreate()...");
        application = (MainApplication) getApplication();
        sInstance = this;

        this.notificationHelper = new NotificationHelper(this);
        this.token = GTToken.getInstance(sInstance.getApplicationContext());
        this.ctapModule = new CTAPModule(getApplicationContext());
        this.stateMachine = FiniteStateMachine.getInstance(getApplicationContext());
        this.connectedCallback = new ConnectedCallback();

        this.bluetoothRfcomm = GTBluetoothRfcomm.getInstance(this);
        this.bluetoothLE = GTBluetoothLE.getInstance(this);

        this.btStateReceiver.register(this);
        this.authReceiver.register(this);

        // Download fido2 list
        new Fido2HistoryViewModel(getApplication()).downloadServiceList(null);
    }

    @Override
    public void onDestroy() {
        // The shared dispatch queue is closed first. releaseService then stops the listeners,
        // interrupts every session and unregisters the receivers.
        if (dispatchQueue != null) {
            dispatchQueue.close();
            dispatchQueue = null;
        }

        Logger.w(TAG, "onDestroy()...");
        releaseService();
        super.onDestroy();
    }

    // sends a state update to the @DevicePairingActivity, to inform the user about registration progress.
    // The pairing progress activity will parse the intent and update the view.
    private void sendPairingState(DevicePairingActivity.PairingState state, int progress) {
        // Registration handlers call this with Pairing after GetDeviceInfo, and with Completing or
        // CompletingPin after a final reply. The progress constants come from
        // DevicePairingActivity and tell it which step was reached.
        Logger.log(Logger.LogLevel.Debug, TAG, "updatePairingState()... state: " + state + ", progress: " + progress);

        Intent intent = new Intent("com.lorvalia.business.intent.action.PAIRING_STATE");
        intent.putExtra("EXTRA_PAIRING_STATE", state.getId());
        intent.putExtra("EXTRA_PAIRING_PROGRESS", progress);
        sendBroadcast(intent);
    }

    /**
     * Reports a registration outcome by starting DevicePairingActivity. On success it also turns
     * on the foreground switch through SettingFragment and calls setServiceForeground(null), which
     * posts the default running text if foreground mode is enabled. On failure opStatus is the
     * error code, for example the Timeout id from the watchdog or from an ACL disconnect.
     */
    private void onRegistrationResult(boolean isSuccess, int opStatus) {
        if (isSuccess) {
            Logger.d(TAG, "Max::Registration success");

            Intent intent = new Intent(this, DevicePairingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_PAIRING_STATE", DevicePairingActivity.PairingState.Succeed.getId());
            intent.putExtra("EXTRA_REGISTRATION_RESULT", true);
            this.startActivity(intent);

            SettingFragment.setForegroundSwitch(sInstance, true);
            this.setServiceForeground(null);

            Logger.w(TAG, Globals.currentRegType +
                    " success, turn foreground service ON!");
        } else {
            Intent intent = new Intent(this, DevicePairingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_REGISTRATION_RESULT", false);
            intent.putExtra("EXTRA_REGISTRATION_UNKNOWN_ERROR", opStatus);
            this.startActivity(intent);
        }
    }

    private void releaseService() {
        // CTAP
        this.bluetoothRfcomm.stopListeningRfcommService();
        this.bluetoothLE.stopBLEAdvertising();

        interruptSessions();

        this.btStateReceiver.unregister(this);
        this.authReceiver.unregister(this);

        bluetoothRfcomm.release();
        application = null;

        sInstance = null;
        Logger.w(TAG, "service released!");
    }

    private void interruptSessions() {
        // Walks the list backwards because each ConnectedThread.interrupt removes its own session,
        // and the lower indices stay valid. With three sessions, index 2 goes first, then 1, then
        // 0. The final clear also drops sessions whose thread was already null.
        synchronized (sLock) {
            // Interrupt the threads of connected devices if any.
            DeviceSession session;
            for (int i = deviceList.size() - 1; i >= 0; i--) {
                session = deviceList.get(i);
                if(session != null){
                    if(session.thread != null){
                        session.thread.interrupt();
                        // A null thread tells the ACL-disconnect handler that this session was
                        // already torn down, so it does not interrupt it again.
                        session.thread = null;
                    }
                }
            }

            // Clear the list.
            deviceList.clear();
        }
    }

    private void notifyAppTooOld() {
        // Called for unsupported commands and for parameter or length errors. It shows the
        // app-too-old notification and broadcasts FINISH_PAIRING_PAGE so an open pairing page
        // closes.
        Globals.showNotification(
                sInstance,
                Globals.NotificationChannels.DeviceAuthentication,
                this.getString(R.string.notification_txt_app_too_old_title),
                this.getString(R.string.notification_txt_app_too_old_description)
        );

        Intent intent = new Intent("com.lorvalia.business.intent.action.FINISH_PAIRING_PAGE");
        this.sendBroadcast(intent);
    }

    public class MyBinder extends Binder {
        /**
         * This is an in-process binder only; the service object itself is returned to the client.
         */
        public MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request. With Bluetooth off it shows the disabled text and tears
        // down listeners and sessions. With Bluetooth on it caches the local name and advertising
        // data in Globals and starts both transports with the shared callback. Returning
        // START_STICKY lets the system recreate the service, possibly with a null intent, which
        // this method never reads.
        Logger.i(TAG, String.format("onStartCommand()... flags=%08X, startId=%d", flags, startId));

        super.onStartCommand(intent, flags, startId);

        // Check whether Bluetooth is turned on.
        if (!this.bluetoothLE.isBluetoothEnabled()) {
            // With Bluetooth off, listening and advertising stop and all sessions are interrupted
            // and forgotten. BluetoothStateReceiver restarts them on STATE_ON.
            this.setServiceForeground(this.getString(R.string.notification_txt_bt_disabled));

            this.bluetoothRfcomm.stopListeningRfcommService();
            this.bluetoothLE.stopBLEAdvertising();

            interruptSessions();
        } else {
            // Store the BT name and advertisement ID.
            Globals.btDeviceName = GTBluetooth.getLocalDeviceName();

            // Cached in Globals before advertising starts. processFido2Command reads the
            // identifier from bluetoothLE again each time rather than from this cache.
            Globals.isSupportedBLEAdvertisement = bluetoothLE.isSupportedBLEAdvertisement();
            Globals.btAdvertisementIdentifier = bluetoothLE.getBleAdvertisementIdentifier();

            // Start Advertising/Listening Bluetooth data
            if (USE_RFCOMM) this.bluetoothRfcomm.startListeningRfcommService(connectedCallback);
            if (USE_BLE) this.bluetoothLE.startBLEAdvertising(connectedCallback);

            this.setServiceForeground(this.getString(R.string.notification_txt_app_running));
        }

        // Keep the service running until it is explicitly stopped.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind()...");
        return super.onUnbind(intent);
    }

    /**
     * Create a notification to start auth service in the foreground. To maintain the service running when it goes to background.
     *
     * @param text New content text. If not set, will show the default.
     */
    public void setServiceForeground(String text) {

        // The preference picks the mode. When it is enabled, the given text, or the default
        // running text when null, is posted as the foreground notification. When disabled,
        // startForeground is still called once with the default text, and stopForeground(true)
        // removes the notification right away.
        boolean isForegroundService = Preferences.isForegroundServiceEnabled(this);
        Logger.d(TAG, "setServiceForeground: " + isForegroundService);

        if (isForegroundService) {
            String strNotification = (text != null) ? text :
                    this.getString(R.string.notification_txt_app_running);

            Notification notification = this.notificationHelper.buildNotification(strNotification);
            // The channel id doubles as the notification id, so each call replaces the earlier
            // service notification instead of adding one.
            this.startForeground(Globals.NotificationChannels.ServiceRunning.mChannelId, notification);
        } else {
            // Started with startForegroundService, the service must call startForeground once before demoting itself.
            this.startForeground(Globals.NotificationChannels.ServiceRunning.mChannelId,
                    this.notificationHelper.buildNotification(this.getString(R.string.notification_txt_app_running)));
            this.stopForeground(true);
        }
    }

    /**
     * Stores the session of a connected device. The lock is used to wait for the authentication result.
     */
    private class DeviceSession {
        /**
         * Remote Bluetooth address; it is the only key DeviceList.get matches on.
         */
        final String address;
        /**
         * Set to null by interruptSessions and the ACL-disconnect handler after they interrupt it,
         * so a later disconnect event does not interrupt it a second time.
         */
        ConnectedThread thread;
        /**
         * Holds what the remote computer reported plus tmpData, the temporary registration keys
         * kept between an init command and its ResponseStatus. ConnectedThread.interrupt clears
         * tmpData.
         */
        ConnectedDeviceInfo deviceInfo;
        /**
         * Starts as Error, so if a waiter wakes before any result is stored, the outcome switches
         * take the Error branch. AuthenticationReceiver overwrites it before it notifies.
         */
        MainService.AuthenticationStatus authStatus;
        /**
         * Monitor a handler waits on after opening the auth screen. AuthenticationReceiver calls
         * notify on it after storing authStatus.
         */
        final Object lock = new Object();

        DeviceSession(String address, ConnectedThread thread) {
            this.deviceInfo = new ConnectedDeviceInfo();
            this.authStatus = MainService.AuthenticationStatus.Error;
            this.address = address;
            this.thread = thread;
        }
    }

    /**
     * AuthenticationReceiver parses these names with valueOf from a string extra, so the sender
     * must use exactly these spellings. Any other value makes valueOf throw
     * IllegalArgumentException, and a missing extra makes it throw NullPointerException.
     */
    public enum AuthenticationStatus {
        Success,
        Timeout,
        Canceled,
        Error
    }

    /**
     * Keeps all the concurrently handled Bluetooth devices. Modifications are guarded by sLock.
     */
    private class DeviceList extends ArrayList<DeviceSession> {
        // Find the session with the btDevice address.
        public DeviceSession get(@NonNull String address) {
            // Linear scan that returns the first session with an equal address, or null. Callers
            // hold sLock. This overload takes a String, so get(i) with an int index still uses
            // ArrayList's positional get, as interruptSessions relies on.
            for (DeviceSession session : this) {
                if (address.equals(session.address)) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Handle the connection callback.
     */
    private class ConnectedCallback implements GTBluetooth.IConnectedCallback {
        @Override
        public void onConnected(GTBluetooth sender, BluetoothDevice btDevice) {
            Logger.d(TAG, "BtConnectedCallback.onConnected ... " + btDevice.getAddress());

            // Start a new task, process CTAP.
            String address = btDevice.getAddress();
            // The check and the add happen under one lock, so two connect callbacks for the same
            // address create only one session. The thread starts after its session is in the list
            // because run() finds the session by address.
            synchronized (sLock) {
                if (deviceList.get(address) == null) {
                    ConnectedThread newThread = new ConnectedThread(sender, address);
                    deviceList.add(new DeviceSession(address, newThread));

                    newThread.start();
                }
            }
        }

        @Override
        public void onDisconnected(GTBluetooth sender, BluetoothDevice btDevice) {
            Logger.d(TAG, "BtConnectedCallback.onDisconnected ... " + btDevice.getAddress());

            // Interrupt the thread of the disconnected device.
            DeviceSession session;
            // Only the lookup holds sLock. interrupt() takes the lock again itself to remove the
            // session, so the session leaves the list here too.
            synchronized (sLock) {
                session = deviceList.get(btDevice.getAddress());
            }
            if (session != null) {
                if (session.thread != null) {
                    session.thread.interrupt();
                }
            }
        }
    }

    /**
     * Runs the CTAP protocol for an established Bluetooth connection. Each connection is processed on its own thread.
     * <p>
     * The thread gets interrupted when Bluetooth is turned off or the connection gets closed.
     * </p>
     */
    private class ConnectedThread extends Thread {
        /**
         * The transport that accepted this connection. Every read, send and disconnect for this
         * address goes through it.
         */
        private GTBluetooth bluetooth;
        private String address;
        private DeviceSession session;
        /**
         * Advanced by the handlers and read by the final-command checks and the idle check. It is
         * written both by this reader thread and by AuthResultRunnable.
         */
        private CommandState commandState = CommandState.NotInitialized;
        /**
         * Sends keep-alive frames every 400 ms while the link is up; stopKeepAlive interrupts it.
         */
        private Thread keepAliveThread;
        /**
         * Runs sign-in requests in AuthResultRunnable, so the reader loop keeps receiving frames,
         * such as ResponseStatus, while the user decides.
         */
        private Thread authResultThread;
        /**
         * The 0x93 registration watchdog. The ResponseStatus handler interrupts it when the
         * registration result arrives.
         */
        private Thread timeoutThread = null;

        /**
         * These flags make the start methods no-ops while their thread exists and the stop methods
         * no-ops when none does. processFido2Command also sets authResultRunning for the time it
         * waits.
         */
        private boolean keepAliveRunning = false;
        private boolean authResultRunning = false;
        /**
         * Volatile because run() writes it on this thread while the delayed idle checks read it on
         * the dispatch queue's thread. Once it is true, those checks do nothing.
         */
        private volatile boolean connectionEnded = false;
        /**
         * True while an auth screen is open for this connection. When the link drops, the
         * keep-alive runnable reads it to cancel the screen.
         */
        public boolean inAuthSession = false;
        /**
         * Set after an init registration reply. It is cleared when a registration result, a
         * canceled confirmation or a watchdog timeout is reported, and the ACL-disconnect handler
         * reads it to report a timeout.
         */
        public boolean awaitingRegistrationResult = false;

        ConnectedThread(GTBluetooth bluetooth, String address) {
            this.bluetooth = bluetooth;
            this.address = address;
        }

        @Override
        public void interrupt() {
            Logger.log(Logger.LogLevel.Info, TAG, "ConnectedThread interrupt()... " + address);
            stopAuthResultProcessing();
            stopKeepAlive();
            session.deviceInfo.tmpData = null; // Clear obsolete keys.

            // sLock is reentrant, so this also works when called from interruptSessions, which
            // already holds it.
            synchronized (sLock) {
                deviceList.remove(session);
            }

            // The base interrupt comes last so the cleanup above has finished before the thread
            // can react to the flag.
            super.interrupt();
        }

        @Override
        public void run() {
            synchronized (sLock) {
                // Finds the session that onConnected added before calling start(); every later
                // step reads session.address and session.deviceInfo from it.
                session = deviceList.get(address);
            }
            Logger.d(TAG, "ConnectedThread run()... " + address);

            if (USE_KEEPALIVE) {
                // Try to check if there is any message coming in 20 seconds. If not received, disconnect.
                dispatchQueue.postDelay(20000, () -> {
                    // connectionEnded makes checks that fire after run() finished do nothing, so
                    // they never disconnect an address that a newer connection may now be using.
                    if (connectionEnded) return;
                    if (commandState == CommandState.NotInitialized) {
                        Logger.log(Logger.LogLevel.Debug, TAG, "Check if there is any message received... it's a DEAD thread, STOP!!!");
                        bluetooth.disconnect(address);
                    } else {
                        Logger.log(Logger.LogLevel.Debug, TAG, "Check if there is any message received... It's in Processing state!");
                        Logger.log(Logger.LogLevel.Debug, TAG, "Check if there is any message received... Continue for another 25 seconds before disconnect!");
                        dispatchQueue.postDelay(25000, () -> {
                            if (connectionEnded) return;
                            Logger.log(Logger.LogLevel.Debug, TAG, "Total 45 seconds TIMEOUT!");
                            bluetooth.disconnect(address);
                        });
                    }
                });

                // Keep-alive starts only when USE_KEEPALIVE is on, so it runs alongside the idle
                // checks and stops in the cleanup below.
                startKeepAlive();
            }

            try {
                // Polls until the transport reports the address disconnected or a blocking call
                // throws InterruptedException. Null or empty reads are skipped and the loop reads
                // again.
                while (session != null && bluetooth.isConnected(session.address)) {
                    byte[] data_in = bluetooth.readData(session.address);
                    if (data_in != null && data_in.length > 0) {
                        // Frames are handled one at a time on this thread. A handler that waits
                        // for the user blocks reading on this connection, except for sign-in
                        // requests, which run on AuthResultRunnable.
                        processRequest(session.address, data_in);
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // Make sure everything is released.
            Logger.w(TAG, "End of the BT ConnectedThread...");

            // Pending delayed checks of this connection are turned off before the disconnect so
            // they do nothing after this connection is gone.
            connectionEnded = true;
            // Helpers stop before the disconnect, so the keep-alive sender does not keep writing
            // to a link being closed.
            stopAuthResultProcessing();

            if (USE_KEEPALIVE) {
                stopKeepAlive();
            }

            // Disconnect is called even when the loop ended because the link was already gone, so
            // the transport always gets a final disconnect for this address.
            bluetooth.disconnect(this.address);
        }

        /**
         * Handles one CTAP frame received from the device.
         */
        private void processRequest(String address, byte[] data) throws InterruptedException {
            // Handle different CTAP frame commands.
            try {
                // A new parser per frame. Ping is echoed back, Msg and Fido2 go to their handlers,
                // and any other frame command gets an Error frame with InvalidCommand.
                // InterruptedException from a handler is not caught here; it reaches run() and
                // ends the loop.
                CTAPFrameParser frameParser = new CTAPFrameParser();
                CTAPFrameParser.CTAPFrame frame = frameParser.parseFrame(data);
                Logger.log(Logger.LogLevel.Debug, TAG, "processRequest()... " + frame.frameCommand + ": " + Globals.convertToByteString(frame.data));

                switch (frame.frameCommand) {
                    case Ping: {
                        CTAPPing ping = new CTAPPing(frame.data);
                        byte[] response = ping.makeResponse();
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Ping, response);
                    }
                    break;
                    case Msg: {
                        this.processMsgCommand(address, frame.data);
                    }
                    break;
                    case Fido2: {
                        this.processFido2Command(address, frame.data);
                    }
                    break;
                    default: {
                        byte[] response = new byte[]{CTAPFrameConstants.ResponseFrameErrorStatus.InvalidCommand.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Error, response);
                    }
                    break;
                }
            } catch (GTBluetoothException btEx) {
                btEx.printStackTrace();
                Logger.log(Logger.LogLevel.Error, TAG, "processRequest()... " + btEx.toString());

                // Maps a GTBluetoothException raised while parsing or handling a frame to a
                // one-byte Error frame: ParameterError becomes InvalidParameters,
                // InvalidRequestLength becomes InvalidLength, and anything else becomes
                // UnknownError.
                switch (btEx.getErrorCode()) {
                    case ParameterError: {
                        byte[] response = new byte[]{CTAPFrameConstants.ResponseFrameErrorStatus.InvalidParameters.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Error, response);
                    }
                    break;
                    case InvalidRequestLength: {
                        byte[] response = new byte[]{CTAPFrameConstants.ResponseFrameErrorStatus.InvalidLength.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Error, response);
                    }
                    break;
                    default: {
                        byte[] response = new byte[]{CTAPFrameConstants.ResponseFrameErrorStatus.UnknownError.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Error, response);
                    }
                }
            }
        }

        private void processMsgCommand(String address, byte[] data) throws InterruptedException {
            // Taken on entry to this handler. The Canceled branches compare the elapsed time
            // against LOGIN_TIME_OUT: a cancel after 41000 ms counts as a timeout, one after 30000
            // ms as a failure.
            long startAuthTime = SystemClock.elapsedRealtime(); // to detect timeouts, or user cancellations

            try {
                CTAPCommandParser parser = new CTAPCommandParser();
                CTAPCommandParser.CTAPCommand command = parser.parseCommand(data);
                // prevState is only used for the log line below.
                CommandState prevState = commandState;

                // The first Msg command moves the connection out of NotInitialized, so the
                // 20-second idle check gives it another 25 seconds instead of disconnecting.
                if (commandState == CommandState.NotInitialized) {
                    commandState = CommandState.FirstCommandReceived;
                }

                // Switch command sequence
                Logger.e(TAG, "PREV commandState:" + prevState + ", NEXT commandState:" + commandState + " ===> COMMAND:" + command.command);
                // Globals.currentRegType is process-wide, so when several connections register at
                // once, the last of these commands sets it. onRegistrationResult logs it on
                // success.
                if (command.command == CTAPCommandConstants.Command.RegisterCDFAndCPSecureFinalV3_0x93 ||
                        command.command == CTAPCommandConstants.Command.RegisterCredentialSecureFinalV2_0x94) {
                    Globals.currentRegType = Globals.RegType.BLE_REG;
                }
                if (command.command == CTAPCommandConstants.Command.RegisterHybridInit_0x96) {
                    Globals.currentRegType = Globals.RegType.HYBRID_REG;
                }

                switch (command.command) {
                    case GetDeviceInfo: {
                        // The reply is built from the parsed command and this session's
                        // deviceInfo. Progress COMMAND_INFO tells the pairing page that the first
                        // step was reached.
                        byte[] response = ctapModule.generateDeviceInfo(command, this.session.deviceInfo);
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                        // Notify the pairing activity about the state change.
                        sendPairingState(DevicePairingActivity.PairingState.Pairing, DevicePairingActivity.DEVICE_PAIRING_PROGRESS_COMMAND_INFO);
                    }
                    break;
                    // All four sign-in requests go to AuthResultRunnable with the raw Msg bytes,
                    // which it parses again. If one is already running, the new request is dropped
                    // with a warning and gets no reply.
                    case RequestCPSecure:
                    case RequestCredentialSecure:
                    case RequestCDFV2:
                    case RequestCredentialSecureV2:
                        startAuthResultProcessing(address, data);
                        break;
                    case RegisterCredentialSecureInit: {
                        // When the application is not accepting registrations, the reply is
                        // UnableToAcceptRegistration. The break inside the if leaves the switch,
                        // so no state changes.
                        if(!application.isAcceptedRegistration()) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnableToAcceptRegistration.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                            break;
                        }

                        // The state moves to MacInitCommandSent only after the reply is sent. The
                        // matching final command checks for that state.
                        commandState = CommandState.MacInitCommandReceived;

                        CTAPRegisterCredentialSecureInit ctap = new CTAPRegisterCredentialSecureInit();
                        CTAPRegisterCredentialSecureInit.Request request = ctap.parseRequest(command.data);

                        // Initialize the response.
                        CTAPRegisterCredentialSecureInit.Response responseData = ctapModule.getRegisterCredentialSecureInitResponse(ctap, request, this.session.deviceInfo);
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, ctap.makeResponse(responseData));
                        commandState = CommandState.MacInitCommandSent;

                        // Start the pairing activity.
                        Intent intent = new Intent(sInstance, DevicePairingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("EXTRA_PAIRING_STATE", DevicePairingActivity.PairingState.Pairing.getId());
                        intent.putExtra("EXTRA_PAIRING_PROGRESS", DevicePairingActivity.DEVICE_PAIRING_PROGRESS_COMMAND_INIT);
                        // Started with FLAG_ACTIVITY_NEW_TASK because a Service context has no
                        // activity task. It opens the pairing page at INIT progress.
                        MainService.this.startActivity(intent);

                        // The registration result is expected.
                        this.awaitingRegistrationResult = true;
                    }
                    break;
                    case RegisterCredentialSecureFinal: {
                        if(!application.isAcceptedRegistration()) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnableToAcceptRegistration.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                            break;
                        }

                        // The final command is accepted only right after this connection sent a
                        // Mac init reply; otherwise the reply is OperationNotInitialized. The
                        // check is per connection, so an init sent on another connection does not
                        // count.
                        if (commandState != CommandState.MacInitCommandSent) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.OperationNotInitialized.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                            break;
                        }

                        commandState = CommandState.MacInitCommandReceived;

                        CTAPRegisterCredentialSecureFinal ctap = new CTAPRegisterCredentialSecureFinal();
                        CTAPRegisterCredentialSecureFinal.Request request = ctap.parseRequest(command.data);

                        // Build the final response and save the registration.
                        CTAPRegisterCredentialSecureFinal.Response responseData = ctapModule.getAndSaveRegisterCredentialSecureFinalResponse(ctap, request, this.session.deviceInfo);
                        bluetooth.sendData(this.address, CTAPFrameConstants.Command.Msg, ctap.makeResponse(responseData));
                        commandState = CommandState.MacFinalCommandSent;

                        // Notify the pairing activity about the state change.
                        sendPairingState(DevicePairingActivity.PairingState.Completing, DevicePairingActivity.DEVICE_PAIRING_PROGRESS_COMMAND_FINAL);
                    }
                    break;
                    case ResponseStatus: {
                        // The remote reports the outcome of an earlier operation. Whatever the
                        // outcome, a Success acknowledgement is sent and this thread interrupts
                        // itself, so the connection ends after every ResponseStatus.
                        commandState = CommandState.ResponseCommandReceived;

                        CTAPResponseStatus ctap = new CTAPResponseStatus();
                        CTAPResponseStatus.Request request = ctap.parseRequest(command.data);

                        if (request.operation == CTAPCommandConstants.Operation.Register) {
                            // RegisterResult
                            onRegistrationResult(request.operationStatus == CTAPCommandConstants.OperationStatus.Success, request.operationStatus.getId());
                            // The flag is cleared before the watchdog is interrupted. When the
                            // watchdog wakes, it sees false and does not report a second, timeout
                            // result.
                            awaitingRegistrationResult = false;

                            // Stop ... monitor BLE registration timeout
                            if (timeoutThread != null) {
                                Logger.d(TAG, "Stop ... monitor BLE registration timeout");
                                timeoutThread.interrupt();
                            }

                            // With tmpData null, nothing is stored even on success. That happens,
                            // for example, after interrupt() cleared the keys.
                            if (request.operationStatus == CTAPCommandConstants.OperationStatus.Success
                                    && this.session.deviceInfo.tmpData != null) {
                                // Add the device to the database.
                                String userId = Globals.getPreferenceString(sInstance, "UserId");
                                String osVersion = android.os.Build.VERSION.RELEASE;
                                Date now = Calendar.getInstance().getTime();

                                ComputerDeviceEntity device;
                                // The type of tmpData picks both the token save call and the
                                // entity fields. The Mac forms use machineId for both the computer
                                // and hardware IDs, with an empty account name in the first form.
                                // The Windows forms use hardwareId and accountName. Every form
                                // stores TrustMode as the unlock mode.
                                if (this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterCredentialSecureData) {
                                    CTAPModule.RegisterCredentialSecureData saved = ((CTAPModule.RegisterCredentialSecureData) this.session.deviceInfo.tmpData);
                                    token.saveMacRegistrationData(session.deviceInfo.platform, saved.id, saved.password, saved.deviceKey);
                                    device = new ComputerDeviceEntity(
                                            Globals.convertToHexString(this.session.deviceInfo.machineId),           // computerID
                                            Globals.convertToHexString(this.session.deviceInfo.machineId),           // hardwareID
                                            this.session.deviceInfo.domainName,                                               // computerName
                                            "",                                                               // accountName
                                            this.session.deviceInfo.userName,                                                 // userName
                                            this.session.deviceInfo.manufacturer,                                             // computerManufacturer
                                            this.session.deviceInfo.modelName,                                                // computerModel
                                            UnlockMode.TrustMode.getId(),                                              // unlockMode
                                            this.session.deviceInfo.platform.getId(),                                        // platform
                                            now,
                                            0
                                    );
                                    application.getRepository().insertComputerDevice(device);
                                } else if (this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterCDFAndCPSecureData) {
                                    CTAPModule.RegisterCDFAndCPSecureData saved = ((CTAPModule.RegisterCDFAndCPSecureData) this.session.deviceInfo.tmpData);
                                    token.saveWinRegistrationData(session.deviceInfo.platform, saved.id, saved.deviceKey, saved.authKey, saved.password);
                                    device = new ComputerDeviceEntity(
                                            Globals.convertToHexString(this.session.deviceInfo.machineId),           // computerID
                                            Globals.convertToHexString(this.session.deviceInfo.hardwareId),          // hardwareID
                                            this.session.deviceInfo.domainName,                                               // computerName
                                            this.session.deviceInfo.accountName,                                              // accountName
                                            this.session.deviceInfo.userName,                                                 // userName
                                            this.session.deviceInfo.manufacturer,                                             // computerManufacturer
                                            this.session.deviceInfo.modelName,                                                // computerModel
                                            UnlockMode.TrustMode.getId(),                                              // unlockMode
                                            this.session.deviceInfo.platform.getId(),                                        // platform
                                            now,
                                            0
                                    );
                                    application.getRepository().insertComputerDevice(device);

                                    // A supported device model marks this user as a preload user,
                                    // both in preferences and in the application's user scheme.
                                    // The sign-in success path below does the same.
                                    if (SupportedDeviceModel.isSupportedDeviceModel(session.deviceInfo.modelName)) {
                                        Globals.savePreference(sInstance, "IsPreloadUser", true);
                                        application.updateUserScheme(UserScheme.PreloadUser);
                                    }

                                } else if (this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterWinCDFAndCPSecureV3Data) {
                                    Logger.i(TAG, "MainService::addPairedDevice > RegisterWinCDFAndCPSecureV3Data");
                                    CTAPModule.RegisterWinCDFAndCPSecureV3Data saved = ((CTAPModule.RegisterWinCDFAndCPSecureV3Data) this.session.deviceInfo.tmpData);
                                    token.saveWinRegistrationV3Data(session.deviceInfo.platform, saved.id, saved.deviceKey, saved.authKey, saved.privateKey);
                                    device = new ComputerDeviceEntity(
                                            Globals.convertToHexString(this.session.deviceInfo.machineId),           // computerID
                                            Globals.convertToHexString(this.session.deviceInfo.hardwareId),          // hardwareID
                                            this.session.deviceInfo.domainName,                                               // computerName
                                            this.session.deviceInfo.accountName,                                              // accountName
                                            this.session.deviceInfo.userName,                                                 // userName
                                            this.session.deviceInfo.manufacturer,                                             // computerManufacturer
                                            this.session.deviceInfo.modelName,                                                // computerModel
                                            UnlockMode.TrustMode.getId(),                                              // unlockMode
                                            this.session.deviceInfo.platform.getId(),                                        // platform
                                            new Date(),
                                            0
                                    );
                                    application.getRepository().insertComputerDevice(device);
                                } else if (this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterWinCDFAndCPSecureV2Data) {
                                    Logger.i(TAG, "MainService::addPairedDevice > RegisterWinCDFAndCPSecureV2Data");
                                    CTAPModule.RegisterWinCDFAndCPSecureV2Data saved = ((CTAPModule.RegisterWinCDFAndCPSecureV2Data) this.session.deviceInfo.tmpData);
                                    token.saveWinRegistrationV2Data(session.deviceInfo.platform, saved.id, saved.deviceKey, saved.authKey, saved.password);
                                    device = new ComputerDeviceEntity(
                                            Globals.convertToHexString(this.session.deviceInfo.machineId),           // computerID
                                            Globals.convertToHexString(this.session.deviceInfo.hardwareId),          // hardwareID
                                            this.session.deviceInfo.domainName,                                               // computerName
                                            this.session.deviceInfo.accountName,                                              // accountName
                                            this.session.deviceInfo.userName,                                                 // userName
                                            this.session.deviceInfo.manufacturer,                                             // computerManufacturer
                                            this.session.deviceInfo.modelName,                                                // computerModel
                                            UnlockMode.TrustMode.getId(),                                              // unlockMode
                                            this.session.deviceInfo.platform.getId(),                                        // platform
                                            new Date(),
                                            0
                                    );
                                    application.getRepository().insertComputerDevice(device);
                                } else if (this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterCredentialSecureV2Data) {
                                    Logger.i(TAG, "MainService::addPairedDevice > RegisterCredentialSecureV2Data");
                                    CTAPModule.RegisterCredentialSecureV2Data saved = ((CTAPModule.RegisterCredentialSecureV2Data) this.session.deviceInfo.tmpData);
                                    token.saveMacRegistrationData(session.deviceInfo.platform, saved.id, saved.privateKey);
                                    device = new ComputerDeviceEntity(
                                            Globals.convertToHexString(this.session.deviceInfo.machineId),           // computerID
                                            Globals.convertToHexString(this.session.deviceInfo.machineId),          // hardwareID
                                            this.session.deviceInfo.domainName,                                               // computerName
                                            this.session.deviceInfo.accountName,                                              // accountName
                                            this.session.deviceInfo.userName,                                                 // userName
                                            this.session.deviceInfo.manufacturer,                                             // computerManufacturer
                                            this.session.deviceInfo.modelName,                                                // computerModel
                                            UnlockMode.TrustMode.getId(),                                              // unlockMode
                                            this.session.deviceInfo.platform.getId(),                                        // platform
                                            new Date(),
                                            0
                                    );
                                    application.getRepository().insertComputerDevice(device);
                                }
                            }
                        } else if (request.operation == CTAPCommandConstants.Operation.Request) {
                            // For sign-in results the user gets a success or failure notification
                            // naming the domain and user reported for this session.
                            if (request.operationStatus == CTAPCommandConstants.OperationStatus.Success) {
                                showNotification(R.string.notification_txt_sign_in_successfully,
                                        this.session.deviceInfo);

                                if (SupportedDeviceModel.isSupportedDeviceModel(session.deviceInfo.modelName)) {
                                    Globals.savePreference(sInstance, "IsPreloadUser", true);
                                    application.updateUserScheme(UserScheme.PreloadUser);
                                }
                            } else {
                                showNotification(R.string.notification_txt_sign_in_failed,
                                        this.session.deviceInfo);
                            }

                            // Record the unlock result if the device is paired.
                            ComputerDeviceEntity device = application.getRepository().loadComputerDeviceSync(
                                    Globals.convertToHexString(this.session.deviceInfo.machineId)
                            );

                            // History is written only for machines already paired, looked up by
                            // the hex form of machineId.
                            if (device != null) {
                                // Any status other than Success, Failed and OtherError is recorded
                                // as "Unknown".
                                String result = "Unknown";
                                if (request.operationStatus == CTAPCommandConstants.OperationStatus.Success) {
                                    result = "Success";
                                } else if (request.operationStatus == CTAPCommandConstants.OperationStatus.Failed) {
                                    result = "Failed";
                                } else if (request.operationStatus == CTAPCommandConstants.OperationStatus.OtherError) {
                                    result = "OtherError";
                                }

                                UnlockHistoryEntity unlockHistoryEntity = new UnlockHistoryEntity(
                                        Globals.convertToHexString(this.session.deviceInfo.machineId),
                                        "", result, Calendar.getInstance().getTime());
                                application.getRepository().insertUnlockHistory(unlockHistoryEntity);
                            }

                            // Stops a sign-in thread still waiting for the user, since the remote
                            // has already reported the outcome.
                            stopAuthResultProcessing();
                        }

                        CTAPResponseStatus.Response responseData = ctap.new Response(CTAPCommandConstants.ResponseStatus.Success);
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, ctap.makeResponse(responseData));
                        commandState = CommandState.ResponseCommandSent;

                        // Runs on this thread itself. It removes the session and stops the
                        // helpers, and the flag it sets ends the read loop at its next blocking
                        // call.
                        this.interrupt();
                    }
                    break;
                    case RegisterCDFAndCPSecureInitV2: {
                        // Unlike the other registration cases, this rejection uses return. Nothing
                        // follows the switch inside the try, so the effect is the same.
                        if (!application.isAcceptedRegistration()) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnableToAcceptRegistration.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                            return;
                        }

                        commandState = CommandState.CDFInitCommandReceived;

                        // Without the secure lock, MainActivity opens and SecureLockNotActivated
                        // is sent. The state still becomes CDFInitCommandSent, so a following
                        // final command gets past the state check and is stopped only by the
                        // tmpData type check.
                        if (!Globals.isSecureLockActivated(sInstance)) {
                            this.startAuthActivity();
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.SecureLockNotActivated.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                            commandState = CommandState.CDFInitCommandSent;

                        } else {
                            CTAPRegisterCDFAndCPSecureInitV2 ctap = new CTAPRegisterCDFAndCPSecureInitV2();
                            CTAPRegisterCDFAndCPSecureInitV2.Request request = ctap.parseRequest(command.data);

                            // The final V2, 0x93 and 0x94 commands expect tmpData to be
                            // RegisterCDFAndCPSecureInitData and take its sessionKey. Any other
                            // content makes them throw OperationNotInitialized, which the catch
                            // below turns into that reply.
                            CTAPRegisterCDFAndCPSecureInitV2.Response responseData =
                                    ctapModule.getRegisterCDFAndCPSecureInitV2Response(ctap, request, this.session.deviceInfo);
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, ctap.makeResponse(responseData));

                            commandState = CommandState.CDFInitCommandSent;

                            // Notify the PairingActivity UI
                            Intent intent = new Intent(sInstance, DevicePairingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("EXTRA_PAIRING_STATE", DevicePairingActivity.PairingState.Pairing.getId());
                            intent.putExtra("EXTRA_PAIRING_PROGRESS", DevicePairingActivity.DEVICE_PAIRING_PROGRESS_COMMAND_INIT);
                            MainService.this.startActivity(intent);

                            // The registration result is expected.
                            this.awaitingRegistrationResult = true;
                        }

                    }
                    break;
                    case RegisterCDFAndCPSecureFinalV2: {
                        if(!application.isAcceptedRegistration()) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnableToAcceptRegistration.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                        } else {
                            // The final command must follow an init reply on this same connection;
                            // otherwise the reply is OperationNotInitialized. This version sends
                            // its reply without asking the user to confirm.
                            if (commandState != CommandState.CDFInitCommandSent) {
                                byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.OperationNotInitialized.getId()};
                                bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                            } else {
                                commandState = CommandState.CDFFinalCommandReceived;

                                // This throw is caught at the bottom of this method, which replies
                                // OperationNotInitialized. The state stays at
                                // CDFFinalCommandReceived.
                                if (this.session.deviceInfo.tmpData == null || !(this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterCDFAndCPSecureInitData)) {
                                    throw new GTBluetoothException("Can not find secure registration keys.", GTBluetoothException.GTBR.OperationNotInitialized);
                                }

                                CTAPModule.RegisterCDFAndCPSecureInitData tmpData = (CTAPModule.RegisterCDFAndCPSecureInitData) this.session.deviceInfo.tmpData;

                                // Generate and send the response.
                                byte[] responseData = ctapModule.genCPSecureAndCDFV2RegResponse(tmpData.sessionKey, command, this.session.deviceInfo);
                                bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, responseData);

                                commandState = CommandState.CDFFinalCommandSent;

                                // Notify the pairing activity about the state change.
                                sendPairingState(DevicePairingActivity.PairingState.Completing, DevicePairingActivity.DEVICE_PAIRING_PROGRESS_COMMAND_FINAL);
                            }
                        }
                    }
                    break;
                    // Same gating and key checks as the V2 final, but the reply is built before
                    // asking anything. Premium users must confirm on the auth screen; other users
                    // are treated as approved.
                    case RegisterCDFAndCPSecureFinalV3_0x93: {
                        if(!application.isAcceptedRegistration()) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnableToAcceptRegistration.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                        } else {
                            if (commandState != CommandState.CDFInitCommandSent) {
                                byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.OperationNotInitialized.getId()};
                                bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                            } else {
                                commandState = CommandState.CDFFinalCommandReceived;

                                if (this.session.deviceInfo.tmpData == null || !(this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterCDFAndCPSecureInitData)) {
                                    throw new GTBluetoothException("Can not find secure registration keys.", GTBluetoothException.GTBR.OperationNotInitialized);
                                }

                                CTAPModule.RegisterCDFAndCPSecureInitData tmpData = (CTAPModule.RegisterCDFAndCPSecureInitData) this.session.deviceInfo.tmpData;

                                // Generate and send the response.
                                byte[] responseData = ctapModule.genCPSecureAndCDFV3RegResponse(tmpData.sessionKey, command, this.session.deviceInfo);
                                if (application.isPremiumUser()) {
                                    // If a screen is already open, the reply is ProcessingCommand
                                    // and the state becomes RequestCommandSent. The remote must
                                    // then send a new init before any final command is accepted
                                    // again.
                                    if (stateMachine.inAuthScreen(null)) {
                                        Logger.e(TAG, "!!0x93!! FSM already in AUTH screen !!");
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.ProcessingCommand.getId()};
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, cmd);

                                        commandState = CommandState.RequestCommandSent;
                                        return;
                                    }
                                    // showAuthScreen returns true, so inAuthSession stays true
                                    // while waiting. The screen receives the whole Msg payload,
                                    // with the session's domain and user names as labels.
                                    inAuthSession = showAuthScreen(address, data, session.deviceInfo.domainName,
                                            session.deviceInfo.userName,
                                            Globals.AuthenticationScenario.Registration);
                                    Logger.i(TAG, "==0x93== set inAuthSession=" + inAuthSession);
                                    // The reader thread blocks here with no time limit until
                                    // AuthenticationReceiver notifies this lock. An interrupt
                                    // instead throws InterruptedException, which leaves
                                    // processMsgCommand and ends run().
                                    synchronized (session.lock) {
                                        session.lock.wait();
                                        inAuthSession = false;
                                        Logger.i(TAG, "==0x93== set inAuthSession=" + inAuthSession);
                                    }

                                    // Only a confirmed registration starts the watchdog, which
                                    // waits LOGIN_TIME_OUT_WINDOWS_PIN for the ResponseStatus with
                                    // the registration result.
                                    if (MainService.AuthenticationStatus.Success == session.authStatus) {
                                        // Disconnect if the registration result does not arrive within 60 seconds.
                                        timeoutThread = new Thread(new Runnable() {
                                            // No code notifies this private monitor, so the wait
                                            // ends after 60000 ms or when timeoutThread.interrupt
                                            // is called. The awaitingRegistrationResult check
                                            // afterwards decides whether a timeout is reported.
                                            Object monitor = new Object();

                                            @Override
                                            public void run() {
                                                Logger.e(TAG, "Start ... monitor BLE registration timeout");
                                                synchronized (monitor) {
                                                    try {
                                                        monitor.wait(LOGIN_TIME_OUT_WINDOWS_PIN);
                                                    } catch (InterruptedException ex) {
                                                        Logger.e(TAG, ex.toString());
                                                    }
                                                }

                                                // No registration result received, close now
                                                if (awaitingRegistrationResult) {
                                                    // The result is still missing: the link is dropped,
                                                    // a Timeout failure goes to the pairing page, and
                                                    // the flag is cleared so no later path reports the
                                                    // result again.
                                                    bluetooth.disconnect(ConnectedThread.this.address);

                                                    onRegistrationResult(false, CTAPCommandConstants.OperationStatus.Timeout.getId());
                                                    awaitingRegistrationResult = false;

                                                    Logger.e(TAG, "BLE registration timeout.");
                                                }
                                            }
                                        });
                                        timeoutThread.start();
                                    } else {
                                        timeoutThread = null;
                                    }
                                } else {
                                    // Non-premium users skip confirmation, so the Success branch
                                    // below sends the prepared reply at once.
                                    session.authStatus = MainService.AuthenticationStatus.Success;
                                }

                                // Success sends the prepared reply with CompletingPin progress.
                                // Timeout sends UserAuthenticationTimeout. Canceled sends
                                // CanceledByUsers and reports a failure if a registration result
                                // was expected. Error, including the case where no result was
                                // stored, sends UserNotRegistered.
                                switch (session.authStatus) {
                                    case Success: {
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, responseData);

                                        commandState = CommandState.CDFFinalCommandSent;

                                        // Notify the pairing activity about the state change.
                                        sendPairingState(DevicePairingActivity.PairingState.CompletingPin, DevicePairingActivity.DEVICE_PAIRING_PROGRESS_COMMAND_FINAL);
                                    }
                                    break;
                                    case Timeout: {
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserAuthenticationTimeout.getId()};
                                        bluetooth.sendData(this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_txt_verification_timeout,
                                                this.session.deviceInfo);
                                    }
                                    break;
                                    case Canceled: {
                                        // Timed from entry to this handler, including the wait.
                                        // With LOGIN_TIME_OUT at 40000 ms, a cancel after 45000 ms
                                        // shows the registration-timeout title and reports
                                        // Timeout; one after 10000 ms shows the pairing-failed
                                        // title and reports Failed.
                                        long duration = SystemClock.elapsedRealtime() - startAuthTime;
                                        boolean isTimeout = (duration >= LOGIN_TIME_OUT);

                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.CanceledByUsers.getId()};
                                        bluetooth.sendData(this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification((isTimeout ? R.string.title_registration_timeout : R.string.pairing_failed_title),
                                                session.deviceInfo);

                                        if (this.awaitingRegistrationResult) {
                                            int statusId = (isTimeout ? CTAPCommandConstants.OperationStatus.Timeout : CTAPCommandConstants.OperationStatus.Failed).getId();
                                            onRegistrationResult(false, statusId);

                                            this.awaitingRegistrationResult = false;
                                        }
                                    }
                                    break;
                                    case Error: {
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserNotRegistered.getId()};
                                        bluetooth.sendData(this.address, CTAPFrameConstants.Command.Msg, cmd);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                    // Same flow as 0x93, including the init-state check and the premium
                    // confirmation, but no watchdog starts, and success reports Completing rather
                    // than CompletingPin progress.
                    case RegisterCredentialSecureFinalV2_0x94: {
                        if(!application.isAcceptedRegistration()) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnableToAcceptRegistration.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                        } else {
                            if (commandState != CommandState.CDFInitCommandSent) {
                                byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.OperationNotInitialized.getId()};
                                bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                            } else {
                                commandState = CommandState.CDFFinalCommandReceived;

                                if (this.session.deviceInfo.tmpData == null || !(this.session.deviceInfo.tmpData instanceof CTAPModule.RegisterCDFAndCPSecureInitData)) {
                                    throw new GTBluetoothException("Can not find secure registration keys.", GTBluetoothException.GTBR.OperationNotInitialized);
                                }

                                CTAPModule.RegisterCDFAndCPSecureInitData tmpData = (CTAPModule.RegisterCDFAndCPSecureInitData) this.session.deviceInfo.tmpData;

                                // Generate and send the response.
                                byte[] responseData = ctapModule.genCredentialSecureV2RegResponse(tmpData.sessionKey, command, this.session.deviceInfo);
                                // The busy check and the wait work as in 0x93. An interrupt during
                                // the wait ends the connection without any reply.
                                if (application.isPremiumUser()) {
                                    if (stateMachine.inAuthScreen(null)) {
                                        Logger.e(TAG, "!!0x94!! FSM already in AUTH screen !!");
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.ProcessingCommand.getId()};
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, cmd);

                                        commandState = CommandState.RequestCommandSent;
                                        return;
                                    }
                                    inAuthSession = showAuthScreen(address, data, session.deviceInfo.domainName,
                                            session.deviceInfo.userName,
                                            Globals.AuthenticationScenario.Registration);
                                    Logger.i(TAG, "==0x94== set inAuthSession=" + inAuthSession);
                                    synchronized (session.lock) {
                                        session.lock.wait();
                                        inAuthSession = false;
                                        Logger.i(TAG, "==0x94== set inAuthSession=" + inAuthSession);
                                    }
                                } else {
                                    session.authStatus = MainService.AuthenticationStatus.Success;
                                }

                                switch(session.authStatus) {
                                    case Success: {
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, responseData);

                                        commandState = CommandState.CDFFinalCommandSent;

                                        // Notify the pairing activity about the state change.
                                        sendPairingState(DevicePairingActivity.PairingState.Completing, DevicePairingActivity.DEVICE_PAIRING_PROGRESS_COMMAND_FINAL);
                                    }
                                    break;
                                    case Canceled: {
                                        long duration = SystemClock.elapsedRealtime() - startAuthTime;
                                        boolean isTimeout = (duration >= LOGIN_TIME_OUT);

                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.CanceledByUsers.getId()};
                                        bluetooth.sendData(this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification((isTimeout ? R.string.title_registration_timeout : R.string.pairing_failed_title),
                                                session.deviceInfo);

                                        if (this.awaitingRegistrationResult) {
                                            int statusId = (isTimeout ? CTAPCommandConstants.OperationStatus.Timeout : CTAPCommandConstants.OperationStatus.Failed).getId();
                                            onRegistrationResult(false, statusId);

                                            this.awaitingRegistrationResult = false;
                                        }
                                    }
                                    break;
                                    case Timeout: {
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserAuthenticationTimeout.getId()};
                                        bluetooth.sendData(this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_txt_verification_timeout,
                                                session.deviceInfo);
                                    }
                                    break;
                                    case Error: {
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserNotRegistered.getId()};
                                        bluetooth.sendData(this.address, CTAPFrameConstants.Command.Msg, cmd);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                    // Hybrid registration init does not depend on the earlier command state. It
                    // needs registrations to be accepted and the secure lock to be active.
                    case RegisterHybridInit_0x96: {
                        if(!application.isAcceptedRegistration()) {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnableToAcceptRegistration.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                        } else {
                            commandState = CommandState.HybridInitCommandReceived;

                            if(!Globals.isSecureLockActivated(sInstance)) {
                                byte[] cmd = new byte[] { CTAPCommandConstants.ResponseStatus.SecureLockNotActivated.getId() };
                                bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, cmd);
                            } else {
                                // When Globals.queueWhenInAuth is true, the busy check is skipped
                                // and the request goes on even if the state machine is in its auth
                                // state. This case asks fsmInAuthState, not inAuthScreen.
                                if (!Globals.queueWhenInAuth && stateMachine.fsmInAuthState()) {
                                    Logger.e(TAG, "!!0x96!! FSM already in AUTH screen !!");
                                    byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.ProcessingCommand.getId()};
                                    bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, cmd);

                                    commandState = CommandState.RequestCommandSent;
                                    // This break leaves the outer command switch, so no init reply
                                    // is sent.
                                    break;
                                }

                                CTAPRegisterHybridInit ctap = new CTAPRegisterHybridInit();
                                CTAPRegisterHybridInit.Request request = ctap.parseRequest(command.data);

                                // Initialize the response.
                                CTAPRegisterHybridInit.Response responseData = ctapModule.getRegisterHybridInitResponse(ctap, request);
                                bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, ctap.makeResponse(responseData));
                                commandState = CommandState.HybridInitCommandSent;

                                // Only a successful init opens MainActivity, in a new task,
                                // passing along the hybrid payload from the request.
                                if(responseData.processStatus == CTAPCommandConstants.ProcessStatus.Success){
                                    Intent intent = new Intent(sInstance, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("EXTRA_HYBRID_DEVICE_REG", true);
                                    intent.putExtra("EXTRA_RECEIVED_MFA_PAYLOAD", request.payload);
                                    MainService.this.startActivity(intent);
                                }
                            }
                        }
                    }
                    break;
                    default: {
                        // Any command without a case here marks the connection AppNeedToUpdate,
                        // shows the app-too-old notice and replies UnsupportedCommand.
                        commandState = CommandState.AppNeedToUpdate;
                        notifyAppTooOld();

                        byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnsupportedCommand.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                    }
                    break;
                }
            } catch (GTBluetoothException btEx) {
                btEx.printStackTrace();
                Logger.log(Logger.LogLevel.Error, TAG, "processMsgCommandRequest()... " + btEx.toString());

                // Parse or length errors reply ParameterError and also show the app-too-old
                // notice. UserIsNotExist and OperationNotInitialized map to their own statuses,
                // and anything else maps to UnknownError. InterruptedException is not caught here.
                switch (btEx.getErrorCode()) {
                    case ParameterError:
                    case InvalidRequestLength: {
                        byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.ParameterError.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                        commandState = CommandState.AppNeedToUpdate;
                        notifyAppTooOld();
                    }
                    break;
                    case UserIsNotExist: {
                        byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UserNotRegistered.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                    }
                    break;
                    case OperationNotInitialized: {
                        byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.OperationNotInitialized.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                    }
                    break;
                    default: {
                        byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnknownError.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                    }
                }
            }
        }

        private void processFido2Command(String address, byte[] data) {
            try {
                // The FIDO2 history count and the premium check decide isFido2RegLimitExceed. When
                // it is set, registration requests (fidoCmd 1) get the negative user-presence
                // reply without a screen.
                int fido2RegCount = application.getRepository().getFido2HistoryDao().getCount();
                boolean isFido2RegLimitExceed = false;

                if (!application.isPremiumUser()) {
                    if (fido2RegCount >= 0)
                        isFido2RegLimitExceed = true;
                }

                // A first byte of 0 sends the request through U2FProcessor; any other value gets
                // UnsupportedCommand in a Fido2 frame. An empty array fails this index access, and
                // the generic catch replies with an UnknownError frame.
                if (data[0] == (byte) 0) {
                    U2FProcessor processor = new U2FProcessor(sInstance, MainService.this.bluetoothLE.getBleAdvertisementIdentifier());
                    FidoResult fidoResult = processor.processU2FRequest(data);

                    // A registration over the limit is refused; a request that needs user presence
                    // asks the user; any other request gets the positive reply at once.
                    if (fidoResult.fidoCmd == 1 && isFido2RegLimitExceed) {
                        Logger.log(Logger.LogLevel.Debug, TAG, "Standard user Fido2 registration count exceed");
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Fido2, fidoResult.UPNegResp); // send User presence request neg response
                    } else if (fidoResult.isUPRequired ) {
                        // With a screen already open, the request is refused with the negative
                        // user-presence reply and the handler returns, leaving the command state
                        // unchanged.
                        if (stateMachine.inAuthScreen(null)) {
                            Logger.e(TAG, "!!FIDO request!! FSM already in AUTH screen !!");
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Fido2, fidoResult.UPNegResp); // send User presence request neg response
                            return;
                        }
                        authResultRunning = true;

                        String title;
                        if (fidoResult.fidoCmd == 1) {
                            title = "FIDO " + MainService.this.getString(R.string.title_registration);
                        } else {
                            title = "FIDO " + MainService.this.getString(R.string.title_authentication);
                        }
                        // For FIDO the relying party's appId fills the domain slot of the screen,
                        // and the title ("FIDO" plus registration or authentication) fills the
                        // user-name slot.
                        inAuthSession = showAuthScreen(address, data, fidoResult.appId, title, Globals.AuthenticationScenario.Fido2);

                        // Blocks this reader thread like the registration handlers do.
                        // Interruption lands in the catch below instead of propagating.
                        synchronized (session.lock) {
                            session.lock.wait();
                            inAuthSession = false;
                        }
                        authResultRunning = false;

                        // Only an approved registration is saved to history; an approved
                        // authentication just sends the positive reply.
                        if (session.authStatus == AuthenticationStatus.Success) {
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Fido2, fidoResult.UPPosResp); // send User presence request pos response
                            if (fidoResult.fidoCmd == 1) {
                                saveFido2Registration(fidoResult);
                            }
                        } else {
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Fido2, fidoResult.UPNegResp); // send User presence request neg response
                        }
                    } else {
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Fido2, fidoResult.UPPosResp); // send User presence request pos response
                    }
                } else {
                    Logger.log(Logger.LogLevel.Error, TAG, "Fido2 command not supported yet!");
                    byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnsupportedCommand.getId()};
                    bluetooth.sendData(address, CTAPFrameConstants.Command.Fido2, response);
                }

                // Any Fido2 command handled without an exception moves the connection out of
                // NotInitialized, so the 20-second idle check does not disconnect it.
                commandState = CommandState.RequestCommandSent;
            } catch (Exception e) {
                e.printStackTrace();
                // The catch swallowed the interruption, so the flag is set again. The read loop in
                // run() can then still see that the connection was interrupted.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                } else {
                    // Sending the error frame can fail itself, for example after the link has
                    // dropped. That second failure is printed and ignored.
                    try {
                        byte[] response = new byte[]{CTAPFrameConstants.ResponseFrameErrorStatus.UnknownError.getId()};
                        bluetooth.sendData(address, CTAPFrameConstants.Command.Error, response);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        private void startKeepAlive() {
            // Idempotent: a second call while the keep-alive thread runs does nothing.
            if (this.keepAliveRunning) return;

            Logger.log(Logger.LogLevel.Debug, TAG, "ConnectedThread startKeepAlive()... " + this.address);
            this.keepAliveThread = new Thread(new KeepAliveRunnable());
            this.keepAliveThread.start();
            this.keepAliveRunning = true;
        }

        private void startAuthResultProcessing(String address, byte[] data) {
            // Only one sign-in request runs per connection at a time. Later ones are ignored
            // without any reply until stopAuthResultProcessing clears the flag.
            if (this.authResultRunning) {
                Logger.log(Logger.LogLevel.Warning, TAG, "ConnectedThread startProcessingAuthResult()... is started, ignore it.");
                return;
            }

            Logger.log(Logger.LogLevel.Debug, TAG, "ConnectedThread startProcessingAuthResult()... " + this.address);
            this.authResultThread = new Thread(new AuthResultRunnable(address, data));
            this.authResultThread.start();
            this.authResultRunning = true;
        }

        private void stopKeepAlive() {
            // The flag and the reference are reset even when the thread has already ended, so
            // startKeepAlive can start a fresh one.
            if (!this.keepAliveRunning) return;

            Logger.log(Logger.LogLevel.Debug, TAG, "ConnectedThread stopKeepAlive()... " + this.address);
            if (this.keepAliveThread != null && this.keepAliveThread.isAlive())
                this.keepAliveThread.interrupt();
            this.keepAliveThread = null;
            this.keepAliveRunning = false;
        }

        private boolean showAuthScreen(String address, byte[] data, String domainName, String userName, Globals.AuthenticationScenario scenario) {
            // The raw command bytes travel as a URL-safe Base64 string without padding or line
            // breaks, so they pass through the state machine as text. The method returns true,
            // which callers store in inAuthSession.
            String btDeviceCommandData = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            stateMachine.showBleAuthenticationScreen(address, btDeviceCommandData, domainName, userName, scenario);

            return true;
        }

        private boolean cancelAuthScreen(ConnectedDeviceInfo deviceInfo) {
            // Returns false so the caller can clear inAuthSession in the same assignment. With
            // null deviceInfo nothing is cancelled.
            if (deviceInfo != null) {
                stateMachine.cancelBleAuthenticationScreen(deviceInfo.machineId, deviceInfo.domainName, deviceInfo.userName);
            }
            return false;
        }

        private void stopAuthResultProcessing() {
            // Interrupting a waiting AuthResultRunnable raises InterruptedException in it; its
            // catch only logs, so nothing is sent to the remote.
            if (!this.authResultRunning) return;

            Logger.log(Logger.LogLevel.Debug, TAG, "ConnectedThread stopProcessingAuthResult()... " + this.address);
            if (this.authResultThread != null && this.authResultThread.isAlive())
                this.authResultThread.interrupt();
            this.authResultThread = null;
            this.authResultRunning = false;
        }

        private void showNotification(int messageTitleId, ConnectedDeviceInfo deviceInfo) {
            String message = MainService.this.getString(messageTitleId);
            String operation = deviceInfo.domainName + "\\" + deviceInfo.userName;

            Globals.showDeviceNotification(sInstance, message, operation);
        }

        private void saveFido2Registration(FidoResult result) {
            // Registrations with this one fixed appId value are not written to history.
            if (result.appId.equals("QUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUE")) {
                Logger.log(Logger.LogLevel.Debug, TAG, "Unnecessary record, don't add to DB: " + result.appId);
                return;
            }

            // A new row stores keyId and appId with the current time as registration time and no
            // authentication time.
            Fido2HistoryDao fido2HistoryDao = application.getRepository().getFido2HistoryDao();
            Fido2HistoryEntity fido2HistoryEntity = new Fido2HistoryEntity();

            fido2HistoryEntity.setKeyId(result.keyId);
            fido2HistoryEntity.setAppId(result.appId);
            fido2HistoryEntity.setTs_reg(new Date());
            fido2HistoryEntity.setTs_auth(null);

            try {
                Logger.log(Logger.LogLevel.Debug, TAG, "HistDB insert: " + result.appId);
                fido2HistoryDao.insert(fido2HistoryEntity);

                // The registered flag is set only after the insert succeeds. An SQLiteException is
                // printed and leaves the flag unchanged.
                Fido2HistoryViewModel.setFido2Registered(sInstance, true);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        private void startAuthActivity() {
            // Needs FLAG_ACTIVITY_NEW_TASK because it starts from a Service context. Callers use
            // it to send the user to the app when the secure lock is not active.
            Intent intent = new Intent(sInstance, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainService.this.startActivity(intent);
        }

        private class KeepAliveRunnable implements Runnable {
            /**
             * Built once per runnable because the keep-alive payload does not depend on the
             * connection.
             */
            private byte[] keepAliveMsg = new CTAPKeepAlive().makeResponse(); // It is constant.

            @Override
            public void run() {
                Logger.log(Logger.LogLevel.Debug, TAG, "KeepAliveMsgRunnable run()... " + session.address);

                // Sends one keep-alive every 400 ms while the address is connected. count holds
                // the elapsed milliseconds for the log, so after five sends it is 2000. An
                // interrupt during the sleep ends the loop.
                int count = 0;
                while (bluetooth.isConnected(session.address)) {
                    try {
                        Thread.sleep(400);
                        count += 400;
                        Logger.log(Logger.LogLevel.Error, TAG, "KEEPALIVE..." + count);
                        bluetooth.sendData(session.address, CTAPFrameConstants.Command.KeepAlive, keepAliveMsg);
                    } catch (InterruptedException ex) {
                        Logger.w(TAG, "The keeping alive thread is interrupted.");
                        break;
                    }
                }

                Logger.w(TAG, "End of BT Keep Alive Thread, inAuthSession=" + inAuthSession);
                // Reached when the link drops or the sender is interrupted. If an auth screen is
                // still open for this connection, it is cancelled, and inAuthSession becomes false
                // from the return value.
                if (inAuthSession) {
                    // Cancel activity
                    inAuthSession = cancelAuthScreen(session.deviceInfo);
                }
            }
        }

        private class AuthResultRunnable implements Runnable {
            /**
             * Holds the raw Msg bytes. Inside run(), local variables named data shadow this field,
             * so this.data is used where the raw bytes are meant.
             */
            private final String address;
            private final byte[] data;

            AuthResultRunnable(String address, byte[] data) {
                this.address = address;
                this.data = data;
            }

            @Override
            public void run() {
                try {
                    // Premium status is read once when the thread starts and decides whether
                    // TrustMode sign-ins need the user to confirm.
                    boolean platformCompliant = application.isPremiumUser();

                    CTAPCommandParser parser = new CTAPCommandParser();
                    CTAPCommandParser.CTAPCommand command = parser.parseCommand(data);

                    String unlockStatus = "Error";

                    switch (command.command) {
                        // The first-generation requests record the computer identity in deviceInfo
                        // and reply at once with token-derived data, without confirmation or
                        // serial checks.
                        case RequestCPSecure: {
                            CTAPRequestCPSecure ctap = new CTAPRequestCPSecure();
                            CTAPRequestCPSecure.Request data = ctap.parseRequest(command.data);
                            session.deviceInfo.machineId = data.computerID;
                            session.deviceInfo.domainName = data.domainName;
                            session.deviceInfo.userName = data.userName;
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, ctap.makeResponse(ctapModule.getRequestCPSecureResponse(
                                    ctap, token.getCDFAuthenticationInfo(data.computerID, data.publicKey))));
                            unlockStatus = "Success";
                        }
                        break;
                        case RequestCredentialSecure: {
                            CTAPRequestCredentialSecure ctap = new CTAPRequestCredentialSecure();
                            CTAPRequestCredentialSecure.Request data = ctap.parseRequest(command.data);
                            session.deviceInfo.machineId = data.computerID;
                            session.deviceInfo.domainName = data.domainName;
                            session.deviceInfo.userName = data.userName;
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, ctap.makeResponse(ctapModule.getRequestCredentialSecureResponse(
                                    ctap, token.getMacAuthenticationInfo(data.computerID, data.desktopNonce))));
                            unlockStatus = "Success";
                        }
                        break;
                        case RequestCDFV2: {
                            // RequestCDFV2 needs a paired machine, looked up by the hex form of
                            // the computerID. An unknown machine throws UserIsNotExist, which the
                            // catch below turns into UserNotRegistered.
                            commandState = CommandState.RequestCommandReceived;
                            DataRepository repository = application.getRepository();

                            CTAPRequestCDFV2 ctapRequestCDF = new CTAPRequestCDFV2();
                            CTAPRequestCDFV2.Request data = ctapRequestCDF.parseRequest(command.data);

                            String userName = data.userName;
                            ComputerDeviceEntity deviceEntity = repository.loadComputerDeviceSync(
                                    Globals.convertToHexString(data.computerID)
                            );

                            if (deviceEntity != null) {
                                if (data.authRequestNo != null) {
                                    Logger.w(TAG, "RequestCDFV2>> ComputerId=" + deviceEntity.getMachineId() +
                                            "\ndevice.requestSerialNo=" + deviceEntity.getRequestSerialNo() +
                                            ". data.authRequestNo=" + data.authRequestNo.getValue().intValue());

                                    // Replay guard: the request number must be strictly greater
                                    // than the stored serial. If the stored serial is 7, request 8
                                    // is accepted and 8 is set on the loaded entity; request 7 or
                                    // lower gets InvalidSerialNumber and no history entry.
                                    if (data.authRequestNo.getValue().intValue() > deviceEntity.getRequestSerialNo()) {
                                        deviceEntity.setRequestSerialNo(data.authRequestNo.getValue().intValue());
                                    } else {
                                        Logger.e(TAG, "RequestCDFV2>> InvalidSerialNumber");
                                        byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.InvalidSerialNumber.getId()};
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                                        commandState = CommandState.RequestCommandSent;
                                        return;
                                    }
                                }

                                // Without the secure lock, MainActivity opens and the reply is
                                // AuthenticatorUnprotected. The handler returns before any reply
                                // is built.
                                if (!Globals.isSecureLockActivated(sInstance)) {
                                    startAuthActivity();

                                    byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.AuthenticatorUnprotected.getId()};
                                    bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                                    commandState = CommandState.RequestCommandSent;
                                    return;
                                }

                                // The reply is built before confirmation. The loaded entity and
                                // the repository are passed in, but the reply is sent only in the
                                // Success branch.
                                byte[] response = ctapModule.genAuthResponseCDFV2Bytes(repository,
                                        deviceEntity, ctapRequestCDF, data, ConnectedThread.this.session.deviceInfo);

                                // Only premium users with a TrustMode machine are asked to
                                // confirm. Everyone else is treated as approved.
                                if (platformCompliant && deviceEntity.getUnlockMode() == UnlockMode.TrustMode.getId()) {
                                    // The busy check is keyed by this computerID rather than null,
                                    // unlike the registration handlers.
                                    if (stateMachine.inAuthScreen(data.computerID)) {
                                        Logger.e(TAG, "!!0x92!! FSM already in AUTH screen !!");
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.ProcessingCommand.getId()};
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, cmd);

                                        commandState = CommandState.RequestCommandSent;
                                        return;
                                    }
                                    // this.data is the raw message field, because the local data
                                    // variable here holds the parsed request.
                                    ConnectedThread.this.inAuthSession = showAuthScreen(address, this.data, session.deviceInfo.domainName,
                                            session.deviceInfo.userName,
                                            Globals.AuthenticationScenario.SignIn);
                                    Logger.i(TAG, "==0x92== set inAuthSession=" + ConnectedThread.this.inAuthSession);
                                    // Blocks this helper thread, not the reader, so ResponseStatus
                                    // frames are still read meanwhile. An interrupt ends up in the
                                    // InterruptedException catch, which only logs.
                                    synchronized (session.lock) {
                                        session.lock.wait();
                                        ConnectedThread.this.inAuthSession = false;
                                        Logger.i(TAG, "==0x92== set inAuthSession=" + ConnectedThread.this.inAuthSession);
                                    }
                                } else {
                                    ConnectedThread.this.session.authStatus = AuthenticationStatus.Success;
                                }

                                // unlockStatus follows the outcome for history. Error keeps the
                                // default "Error" and replies UserAuthenticationFailure; Canceled
                                // and Timeout send their own statuses plus a notification.
                                switch (session.authStatus) {
                                    case Success: {
                                        unlockStatus = "Success";
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                                    }
                                    break;
                                    case Canceled: {
                                        unlockStatus = "Canceled";
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.CanceledByUsers.getId()};
                                        bluetooth.sendData(ConnectedThread.this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_title_unlock_canceled,
                                                ConnectedThread.this.session.deviceInfo);
                                    }
                                    break;
                                    case Timeout: {
                                        unlockStatus = "Timeout";
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserAuthenticationTimeout.getId()};
                                        bluetooth.sendData(ConnectedThread.this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_title_unlock_failed,
                                                ConnectedThread.this.session.deviceInfo);
                                    }
                                    break;
                                    case Error: {
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserAuthenticationFailure.getId()};
                                        bluetooth.sendData(ConnectedThread.this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_title_unlock_failed,
                                                ConnectedThread.this.session.deviceInfo);
                                    }
                                    break;
                                }

                                commandState = CommandState.RequestCommandSent;
                            } else {
                                throw new GTBluetoothException("Can not find this account.", GTBluetoothException.GTBR.UserIsNotExist);
                            }
                        }
                        break;
                        case RequestCredentialSecureV2: {
                            // Same flow as RequestCDFV2, but the request is parsed and the reply
                            // built with the CredentialSecureV2 classes.
                            commandState = CommandState.RequestCommandReceived;
                            DataRepository repository = application.getRepository();

                            CTAPRequestCredentialSecureV2 ctapRequestCredential = new CTAPRequestCredentialSecureV2();
                            CTAPRequestCredentialSecureV2.Request data = ctapRequestCredential.parseRequest(command.data);

                            String userName = data.userName;
                            ComputerDeviceEntity deviceEntity = repository.loadComputerDeviceSync(
                                    Globals.convertToHexString(data.computerID)
                            );

                            if (deviceEntity != null) {
                                if (data.authRequestNo != null) {
                                    Logger.w(TAG, "RequestCredentialSecureV2>> ComputerId=" + deviceEntity.getMachineId() +
                                            "\ndevice.requestSerialNo=" + deviceEntity.getRequestSerialNo() +
                                            ". data.authRequestNo=" + data.authRequestNo.getValue().intValue());

                                    if (data.authRequestNo.getValue().intValue() > deviceEntity.getRequestSerialNo()) {
                                        deviceEntity.setRequestSerialNo(data.authRequestNo.getValue().intValue());
                                    } else {
                                        Logger.e(TAG, "RequestCredentialSecureV2>> InvalidSerialNumber");
                                        byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.InvalidSerialNumber.getId()};
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                                        commandState = CommandState.RequestCommandSent;
                                        return;
                                    }
                                }

                                if (!Globals.isSecureLockActivated(sInstance)) {
                                    startAuthActivity();

                                    byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.AuthenticatorUnprotected.getId()};
                                    bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                                    commandState = CommandState.RequestCommandSent;
                                    return;
                                }

                                byte[] response = ctapModule.genAuthResponseCredentialSecureV2Bytes(repository,
                                        deviceEntity, ctapRequestCredential, data, ConnectedThread.this.session.deviceInfo);

                                if (platformCompliant && deviceEntity.getUnlockMode() == UnlockMode.TrustMode.getId()) {
                                    if (stateMachine.inAuthScreen(data.computerID)) {
                                        Logger.e(TAG, "!!0x95!! FSM already in AUTH screen !!");
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.ProcessingCommand.getId()};
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, cmd);

                                        commandState = CommandState.RequestCommandSent;
                                        return;
                                    }
                                    ConnectedThread.this.inAuthSession = showAuthScreen(address, this.data, session.deviceInfo.domainName,
                                            session.deviceInfo.userName,
                                            Globals.AuthenticationScenario.SignIn);
                                    Logger.i(TAG, "==0x95== set inAuthSession=" + ConnectedThread.this.inAuthSession);
                                    synchronized (session.lock) {
                                        session.lock.wait();
                                        ConnectedThread.this.inAuthSession = false;
                                        Logger.i(TAG, "==0x95== set inAuthSession=" + ConnectedThread.this.inAuthSession);
                                    }
                                } else {
                                    ConnectedThread.this.session.authStatus = AuthenticationStatus.Success;
                                }

                                switch (session.authStatus) {
                                    case Success: {
                                        unlockStatus = "Success";
                                        bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                                    }
                                    break;
                                    case Canceled: {
                                        unlockStatus = "Canceled";
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.CanceledByUsers.getId()};
                                        bluetooth.sendData(ConnectedThread.this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_title_unlock_canceled,
                                                ConnectedThread.this.session.deviceInfo);
                                    }
                                    break;
                                    case Timeout: {
                                        unlockStatus = "Timeout";
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserAuthenticationTimeout.getId()};
                                        bluetooth.sendData(ConnectedThread.this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_title_unlock_failed,
                                                ConnectedThread.this.session.deviceInfo);
                                    }
                                    break;
                                    case Error: {
                                        byte[] cmd = new byte[]{CTAPCommandConstants.ResponseStatus.UserAuthenticationFailure.getId()};
                                        bluetooth.sendData(ConnectedThread.this.address, CTAPFrameConstants.Command.Msg, cmd);

                                        showNotification(R.string.notification_title_unlock_failed,
                                                ConnectedThread.this.session.deviceInfo);
                                    }
                                    break;
                                }

                                commandState = CommandState.RequestCommandSent;
                            } else {
                                throw new GTBluetoothException("Can not find this account.", GTBluetoothException.GTBR.UserIsNotExist);
                            }
                        }
                        break;
                    }

                    // History is written for every outcome that reaches this point with a known
                    // machineId. Early returns and exceptions skip it.
                    if (session.deviceInfo != null && session.deviceInfo.machineId != null) {
                        UnlockHistoryEntity unlockHistoryEntity = new UnlockHistoryEntity(Globals.convertToHexString(session.deviceInfo.machineId),
                                "", unlockStatus, Calendar.getInstance().getTime());
                        application.getRepository().insertUnlockHistory(unlockHistoryEntity);
                    } else {
                        Logger.e(TAG, "No machineId to update Unlock Hoistory!!");
                    }

                } catch (GTBluetoothException btEx) {
                    // Same error mapping as in processMsgCommand, but the reply is sent on this
                    // runnable's address.
                    btEx.printStackTrace();
                    Logger.log(Logger.LogLevel.Error, TAG, "processMsgCommandRequest()... " + btEx.toString());

                    switch (btEx.getErrorCode()) {
                        case ParameterError:
                        case InvalidRequestLength: {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.ParameterError.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);

                            commandState = CommandState.AppNeedToUpdate;
                            notifyAppTooOld();
                        }
                        break;
                        case UserIsNotExist: {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UserNotRegistered.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                        }
                        break;
                        case OperationNotInitialized: {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.OperationNotInitialized.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                        }
                        break;
                        default: {
                            byte[] response = new byte[]{CTAPCommandConstants.ResponseStatus.UnknownError.getId()};
                            bluetooth.sendData(address, CTAPFrameConstants.Command.Msg, response);
                        }
                    }
                } catch (InterruptedException ex) {
                    // Interrupted while waiting for the user: no reply is sent and no history is
                    // written.
                    ex.printStackTrace();
                    Logger.log(Logger.LogLevel.Error, TAG,
                            "The response auth result thread is interrupted.");
                }
            }
        }
    }

    private class NotificationHelper {

        private Context context;
        private NotificationManager notificationManager;

        NotificationHelper(Context context) {
            this.context = context;
            // The manager comes from the service itself; the given context is used only for
            // intents and the builder.
            this.notificationManager = (NotificationManager) MainService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        public Notification buildNotification(String notificationText) {
            Globals.NotificationChannels channel = Globals.NotificationChannels.ServiceRunning;

            // On API 26 and later a channel must exist before posting. It is created on each build
            // with minimum importance and no badge; creating an existing channel again does not
            // reset user-changed importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(Integer.toString(channel.mChannelId),
                                MainService.this.getString(channel.mNotificationNameId),
                                NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setShowBadge(false);
                this.notificationManager.createNotificationChannel(notificationChannel);
            }

            Intent intent = new Intent(this.context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity.
            // FLAG_IMMUTABLE stops the receiver from changing the wrapped intent.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, Integer.toString(channel.mChannelId))
                    .setSmallIcon(R.drawable.notification_ic)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentTitle(MainService.this.getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            return builder.build();
        }
    }

    /**
     * Receives the authentication result and wakes up the waiting device session.
     */
    private class AuthenticationReceiver extends BroadcastReceiver {
        private IntentFilter filter;
        /**
         * Tracks registration so register and unregister each act once. A second unregister would
         * otherwise make unregisterReceiver throw IllegalArgumentException.
         */
        private boolean registered;

        public AuthenticationReceiver() {
            this.filter = new IntentFilter();
            this.registered = false;

            // The single action the service handles here; handlers waiting on a session lock are
            // woken through it.
            this.filter.addAction("com.lorvalia.business.intent.action.AUTHENTICATION_RESULT");
        }

        public void register(Context context){
            if(context != null && !this.registered) {
                // Registered as not exported, so only broadcasts sent from within this app reach
                // it.
                ContextCompat.registerReceiver(context, this, this.filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                this.registered = true;
            }
        }

        public void unregister(Context context){
            if(context != null && this.registered) {
                context.unregisterReceiver(this);
                this.registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(Logger.LogLevel.Debug, TAG, "AuthenticationStateReceiver onReceive()..." + action);
            if (action == null) return;

            switch (action) {
                case "com.lorvalia.business.intent.action.AUTHENTICATION_RESULT": {
                    // The address chooses which session to wake. A missing address is logged, and
                    // an address with no session is ignored.
                    String deviceAddr = intent.getStringExtra("EXTRA_BT_DEVICE_ADDR");
                    if(deviceAddr == null){
                        Logger.log(Logger.LogLevel.Error, TAG, "AuthenticationStateReceiver onReceive()...NO btDeviceAddr!!!!");
                    }else {
                        Logger.log(Logger.LogLevel.Debug, TAG, "AuthenticationStateReceiver onReceive()...btDeviceAddr=" + deviceAddr);

                        DeviceSession session;
                        synchronized (sLock) {
                            session = deviceList.get(deviceAddr);
                        }
                        if (session != null) {
                            // Written before the synchronized block, so the waiting thread, which
                            // must take the same monitor again after notify, sees the new status.
                            // notify wakes one thread waiting on that lock.
                            session.authStatus = AuthenticationStatus.valueOf(
                                    intent.getStringExtra("EXTRA_AUTHENTICATION_RESULT"));
                            Logger.log(Logger.LogLevel.Debug, TAG, "AuthenticationStateReceiver deviceInfo.authenticationStatus=" + session.authStatus.name());
                            synchronized (session.lock) {
                                session.lock.notify();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Registers for Bluetooth changes and terminate the BLE connection thread
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        private IntentFilter filter;

        /**
         * To prevent register/unregister without a previous registration
         */
        private boolean registered;

        /**
         * Listens for adapter state, ACL, bond, power and connectivity broadcasts. Only adapter
         * state and ACL disconnects change service state; the rest log or show debug toasts.
         */
        public BluetoothStateReceiver() {
            this.filter = new IntentFilter();
            this.registered = false;

            this.filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            this.filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            this.filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            this.filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            this.filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            this.filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            this.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        public void register(Context context) {
            if(context != null && !this.registered) {
                // These are system broadcasts, so it is registered directly with the context and
                // no export flag.
                context.registerReceiver(this, this.filter);
                this.registered = true;
            }
        }

        public void unregister(Context context){
            if(context != null && this.registered) {
                context.unregisterReceiver(this);
                this.registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(Logger.LogLevel.Debug, TAG, "BluetoothConnectionChangedReceiver onReceive()... " + action);
            if (action == null) return;

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // The default 0 matches neither STATE_ON nor STATE_OFF, so a missing extra
                    // does nothing. Turning-on and turning-off states are also ignored.
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (btState) {
                        // Matches the Bluetooth-on branch of onStartCommand, but does not refresh
                        // the name and advertising data cached in Globals.
                        case BluetoothAdapter.STATE_ON: {
                            setServiceForeground(MainService.this.getString(R.string.notification_txt_app_running));
                            if (USE_RFCOMM) {
                                bluetoothRfcomm.startListeningRfcommService(new ConnectedCallback());
                            }
                            if (USE_BLE) {
                                bluetoothLE.startBLEAdvertising(new ConnectedCallback());
                            }

                            if(Globals.isDebugMode()) {
                                Toast.makeText(context, R.string.debug_toast_bluetooth_on, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                        // Matches the Bluetooth-off branch of onStartCommand, but does not change
                        // the notification text.
                        case BluetoothAdapter.STATE_OFF: {
                            if (USE_RFCOMM) bluetoothRfcomm.stopListeningRfcommService();
                            if (USE_BLE) bluetoothLE.stopBLEAdvertising();

                            if(Globals.isDebugMode())
                                Toast.makeText(context, R.string.debug_toast_bluetooth_off, Toast.LENGTH_SHORT).show();

                            interruptSessions();
                        }
                        break;
                    }
                }
                break;
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    if (Globals.isDebugMode()) {
                        Toast.makeText(context, action, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    // On an ACL disconnect, the pairing page gets a Timeout failure if a
                    // registration result was still expected. Then the session's thread is
                    // interrupted and forgotten.
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    DeviceSession deviceSession;
                    synchronized (sLock) {
                        deviceSession = deviceList.get(btDevice.getAddress());
                    }
                    if(deviceSession != null && deviceSession.thread != null) {
                        Logger.i(TAG, "!! ACTION_ACL_DISCONNECTED:: btDevice ["+deviceSession.address+"] inPairingActivity="+deviceSession.thread.awaitingRegistrationResult);
                        // To inform the page that the BLE connection was lost and this may lead to registration timeout.
                        if (deviceSession.thread.awaitingRegistrationResult) {
                            onRegistrationResult(false, CTAPCommandConstants.OperationStatus.Timeout.getId());
                        }

                        deviceSession.thread.interrupt();
                        deviceSession.thread = null;
                    }
                    if (Globals.isDebugMode()) {
                        Toast.makeText(context, action, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    // Bond changes are only logged, together with BOND_BONDED's value for
                    // comparison.
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int old = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                    String msg = String.format("ACTION_BOND_STATE_CHANGED(%s)(bonded=%d) >> old=%d, new=%d",
                            btDevice.getAddress(), BluetoothDevice.BOND_BONDED, old, state);
                    Logger.d(TAG, msg);
                    break;
                }
                case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED: {
                    if (Globals.isDebugMode()) {
                        Toast.makeText(context, action, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    // The extra is read and discarded, so connectivity changes have no effect.
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                }
                break;
                default:
                    break;
            }
        }
    }
}
