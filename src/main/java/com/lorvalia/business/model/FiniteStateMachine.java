/*
 * Serializes authentication requests from internet pushes and Bluetooth links into one FIFO queue
 * and runs them one at a time through the MFA SDK's biometric prompt, as a process-wide singleton.
 * The entry points processInternetPush, showBleAuthenticationScreen and startRegistration validate
 * and de-duplicate a request, wrap it in a QueueElement, and post processFifoQueue to the dispatch
 * queue. processFifoQueue starts the head element only while the state is IDLE and the phone is
 * unlocked; otherwise it shows a notification. A started element waits for an approval broadcast
 * (WAITING_ACCEPT) or goes straight to IN_AUTH, and is later finished or cancelled. Most outcomes
 * end in resetFSM, which clears currentElement, returns to IDLE and posts processFifoQueue again
 * to take the next request. state, currentElement, fifoQueue and lastProviderId are shared by the
 * broadcast receiver, the SDK callbacks, the expiry timers and the dispatch queue.
 */
package com.lorvalia.business.model;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.gt.rpclientsdk.RPCode;
import com.lorvalia.bluetooth.CTAPCommandParser;
import com.lorvalia.bluetooth.CTAPModule;
import com.lorvalia.bluetooth.CTAPRequestCDFV2;
import com.lorvalia.bluetooth.CTAPRequestCredentialSecureV2;
import com.lorvalia.business.AppExecutors;
import com.lorvalia.business.MainService;
import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.lorvalia.business.db.AppDatabase;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.Mfa;
import com.talrelio.mfasdk.MfaCommand;
import com.talrelio.mfasdk.MfaResultCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through getInstance, so the first caller's Context is the one the instance keeps and
 * uses for strings, notifications and broadcasts.
 */
public class FiniteStateMachine {

    private static final String TAG = "FSM";

    // request types
    private static final char REQUEST_BLE_REGISTRATION = 0x04;
    /**
     * These request type codes are stored in QueueElement.requestType and switched on in
     * startAuth, cancelAuthAndPrompt and cancelNotificationForType, so each code must stay
     * distinct for those switches to compile.
     */
    private static final char REQUEST_FIDO2 = 0x08;
    private static final char REQUEST_BLE_COMPUTER_UNLOCK = 0x11;
    private static final char REQUEST_INTERNET_COMPUTER_UNLOCK = 0x21;
    private static final char REQUEST_INTERNET_CLOUD_UNLOCK = 0x22;

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still produce
     * a single machine.
     */
    private static FiniteStateMachine instance;

    /**
     * IN_REG is entered only by startRegistration; fsmInAuthState reports both IN_AUTH and IN_REG
     * as busy, while WAITING_ACCEPT and CANCELING count as not busy there.
     */
    private enum FsmState {
        IDLE, WAITING_ACCEPT, IN_REG, IN_AUTH, CANCELING
    }

    /**
     * Only IDLE lets processFifoQueue take a new element; every other value makes it return after
     * at most a forced expiry cancel.
     */
    private FsmState state = FsmState.IDLE;
    private Context context;
    /**
     * The element being handled, already removed from fifoQueue when it was taken; null while
     * idle. startRegistration sets it directly without ever queueing it.
     */
    private QueueElement currentElement;
    private CTAPModule ctapModule;

    /**
     * Holds deferred work: queue processing, internet device authentication, unlock history
     * writes, serial number updates and the delayed cancels and notification clears.
     */
    private DispatchQueue dispatchQueue = null;
    /**
     * A concurrent deque whose iterators are weakly consistent, so the delete helpers can remove
     * through an iterator while other threads offer or poll without a
     * ConcurrentModificationException.
     */
    private ConcurrentLinkedDeque<QueueElement> fifoQueue = new ConcurrentLinkedDeque<>();

    /**
     * Provider id of the most recently started element, recorded in processFifoQueue; putFifoQueue
     * compares new cloud unlock requests against it.
     */
    private String lastProviderId = "";

    private final FsmReceiver fsmReceiver = new FsmReceiver();

    /**
     * Private so that only getInstance constructs the machine.
     */
    private FiniteStateMachine(Context aContext) {
        Logger.w(TAG, "newFiniteStateMachine(" + aContext + ")");
        Logger.w(TAG, "App is in foreground=" + Globals.mIsInForeground);

        context = aContext;

        dispatchQueue = new DispatchQueue(TAG);

        // Builds the shared executors, database and repository only when no repository exists yet;
        // preCheckAuthRequestNo and updateAuthRequestNo read from Globals.mDataRepository and
        // depend on it.
        if (Globals.mDataRepository == null) {
            Globals.mAppExecutors = new AppExecutors();
            Globals.mAppDatabase = AppDatabase.getInstance(context, Globals.mAppExecutors);
            Globals.mDataRepository = DataRepository.getInstance(Globals.mAppDatabase);
        }

        ctapModule = new CTAPModule(context);

        // The receiver is registered only once per instance. Its app actions are not exported on
        // any API level, so other apps cannot send it these actions; system broadcasts such as
        // screen on still arrive.
        fsmReceiver.registerReceiver(context);
    }

    // delete expired QueueElements
    private int deleteExpiredElements(long now) {
        // Removes queued elements whose expiredTime is strictly below now, both in milliseconds,
        // and returns how many went. For example, with now = 1001 an element expiring at 1000 is
        // dropped, while one expiring at 1001 stays.
        Logger.i(TAG, ">> deleteFifoQueue: currentTime=" + now);
        Iterator<QueueElement> iter = fifoQueue.iterator();
        int deleted = 0;
        while (iter.hasNext()) {
            QueueElement element = iter.next();
            long expiredTime = element.payload.expiredTime;
            if (expiredTime < now) {
                iter.remove();
                deleted++;
            }
        }
        Logger.i(TAG, "<< deleteFifoQueue: EXPIRED element deleted=" + deleted);
        return deleted;
    }

    // add MfaPushPayload to Queue
    private QueueElement putFifoQueue(char requestType, MfaCommand command, MfaPushPayload payload) {
        // Returns the new element appended at the tail, or null when the request is a duplicate;
        // callers treat null as "nothing queued".
        Logger.i(TAG, ">> putFifoQueue: requestType=" + Globals.displayRequestType(requestType) + ", cmd=" + command.name() + ", username=" + payload.username);
        boolean bOK = true;
        QueueElement element = null;
        Logger.i(TAG, ">> putFifoQueue: providerId: current=" + payload.providerId + ", last=" + lastProviderId);
        long now = System.currentTimeMillis();
        // Expired entries are purged first, so the duplicate checks below never match a stale
        // request.
        deleteExpiredElements(now);

        // do not queue duplicated MFA requests from Server
        if(requestType == REQUEST_INTERNET_CLOUD_UNLOCK) {
            // Cloud unlock requests are checked only against the provider id of the last started
            // element, not against elements still waiting in the queue.
            String providerId = payload.providerId;
            if (providerId != null && providerId != null && providerId.equals(lastProviderId)) {
                bOK = false;
                Logger.w(TAG, "<< putFifoQueue: bOK=" + bOK + "!! Same MFA request already InAuth: " + payload.username + ", " + payload.providerId);
                return null;
            }
        }

        // reject requests already in auth or already in queue

        if (requestType == REQUEST_INTERNET_COMPUTER_UNLOCK || requestType == REQUEST_BLE_COMPUTER_UNLOCK) {
            // A computer unlock counts as a duplicate when both computer_id and requestSerial
            // equal those of the current element or of any queued element. For example, computer
            // "AB" with serial 7 already queued rejects another "AB" with serial 7, but "AB" with
            // serial 8 is accepted.
            if (payload.computer_id != null) {
                if (currentElement != null && payload.computer_id.equals(currentElement.payload.computer_id) && payload.requestSerial == currentElement.payload.requestSerial) {
                    bOK = false;
                    Logger.w(TAG, "<< putFifoQueue: bOK=" + bOK + "!! Same request already InAuth: " + Globals.displayRequestType(currentElement.requestType) + ", serial: " + currentElement.payload.requestSerial);
                    return null;
                }

                for (QueueElement storedElement : fifoQueue) {
                    if (payload.computer_id.equals(storedElement.payload.computer_id) && payload.requestSerial == storedElement.payload.requestSerial) {
                        bOK = false;
                        Logger.w(TAG, "<< putFifoQueue: bOK=" + bOK + "!! Same request already in queue: " + Globals.displayRequestType(storedElement.requestType) + ", serial: " + storedElement.payload.requestSerial);
                        return null;
                    }
                }
            }
        }

        if (bOK) {
            element = new QueueElement(requestType, command, payload);
            fifoQueue.offer(element);
            Logger.i(TAG, "<< putFifoQueue: bOK=" + bOK + ", fifoQ=" + fifoQueue.size());
        }
        return element;
    }

    // Put BLE or Internet request in Queue
    private QueueElement checkAuthTypeAndPutInQueue(MfaPushPayload payload, Globals.AuthenticationScenario bleScenario) {
        // Queues a request as a BLE type when bleScenario is non-null and as an internet type
        // otherwise. Returns the queued element or null; callers only kick processFifoQueue when
        // it is non-null.
        Logger.i(TAG, ">> checkAuthTypeAndPutInQueue BEGIN, bleScenario=" + bleScenario);
        QueueElement element = null;
        long expiredTime = payload.expiredTime;
        long now = System.currentTimeMillis();
        // The payload's own expiry is checked before any parsing or queueing, so an already
        // expired push does nothing here, not even the ignore notice sent to the cloud below.
        if(expiredTime < now) {
            Logger.w(TAG, "<< checkAuthTypeAndPutInQueue > expired payload...IGNORE: " + payload.expireTimeString);
            return null;
        }

        if(bleScenario != null) {
            // BLE case
            switch(bleScenario) {
                case Registration:
                    element = putFifoQueue(REQUEST_BLE_REGISTRATION, MfaCommand.UNKNOWN, payload);
                    break;

                case SignIn:
                    // The return value is not used: for BLE, preCheckAuthRequestNo never returns
                    // true. The call fills payload.computer_id and requestSerial from the auth
                    // command, and the duplicate check in putFifoQueue compares those two fields.
                    preCheckAuthRequestNo(payload, true);
                    element = putFifoQueue(REQUEST_BLE_COMPUTER_UNLOCK, MfaCommand.AUTH, payload);
                    if (element == null) {
                        Logger.w(TAG, "<< checkAuthTypeAndPutInQueue: BLE_COMPUTER_UNLOCK: not_put_in_queue");
                    }
                    break;

                case Fido2:
                    element = putFifoQueue(REQUEST_FIDO2, MfaCommand.UNKNOWN, payload);
                    break;

                // Any other scenario, including Unknown, is not queued and yields null.
                default:
                    element = null;
                    break;
            }
        } else {
            // Internet case
            deleteFifoQueueByUser(payload.username, payload.expired);

            // Before this point, queued elements of the same user with a smaller expired value
            // were dropped. A payload with a gtid is treated as a computer unlock; one without it
            // as a cloud unlock.
            if (payload.gtid != null) {
                // False when auth_cmd is missing, the computer is unknown, the serial is not
                // greater than the stored one, the extra data could not be built, or parsing
                // throws; in each of these cases the request is dropped.
                boolean bOK = preCheckAuthRequestNo(payload, false);
                if (bOK) {
                    element = putFifoQueue(REQUEST_INTERNET_COMPUTER_UNLOCK, MfaCommand.AUTH, payload);
                    if (element != null) {
                        element.title = context.getString(R.string.unlock_activity_title);
                        // Concatenating with "" turns a null body into the text "null" and not a
                        // null reference. A leading "TalreLio Business" line is stripped.
                        element.body = ("" + payload.body).replace("TalreLio Business\n", "");
                        // The request serial doubles as the notification id for computer unlocks.
                        element.notificationId = payload.requestSerial;
                    } else {
                        Logger.w(TAG, "<< checkAuthTypeAndPutInQueue: REQUEST_INTERNET_COMPUTER_UNLOCK: not_put_in_queue");
                    }
                } else {
                    Logger.w(TAG, "<< checkAuthTypeAndPutInQueue: INTERNET_COMPUTER_UNLOCK preCheck failed, ignore silently, not_put_in_queue");
                }

                // Each FCM computer unlock that ends up not queued, whether it failed the
                // pre-check or was a duplicate, is reported to the cloud as ignored. This runs on
                // a new thread so the caller does not wait for the SDK call.
                if (payload.fromFcm && element == null) {
                    // tell the cloud that this request is ignored
                    new Thread ()
                    {
                        @Override
                        public void run ()
                        {
                            // background job here, run on separate thread
                            Logger.d(TAG, "call mfaIgnoreAuthentication() for user=" + payload.username);
                            int code = Globals.mMfa.mfaIgnoreAuthentication(payload.getPayloadString());
                            Logger.d(TAG, "call mfaIgnoreAuthentication() ==  " + code);

                            return;
                        }
                    }.start();
                }
            } else {
                // Cloud unlock requests skip the serial number pre-check; only the provider id
                // duplicate check in putFifoQueue applies.
                element = putFifoQueue(REQUEST_INTERNET_CLOUD_UNLOCK, MfaCommand.AUTH, payload);
                if (element != null) {
                    element.title = context.getString(R.string.notification_txt_cloud_verification_request);
                    element.body = ("" + payload.body).replace("TalreLio Business\n", "");
                    // The cast keeps only the low 32 bits of the current time in milliseconds, so
                    // the id is not ordered like the time itself and can be negative.
                    element.notificationId = (int)System.currentTimeMillis();
                } else {
                    Logger.w(TAG, "<< checkAuthTypeAndPutInQueue: REQUEST_INTERNET_CLOUD_UNLOCK: not_put_in_queue");
                }
            }
        }

        return element;
    }

    /**
     * Returns the same payload object, filled with the company name and logo of the matching
     * account, or null when no registered account has exactly this username. payload.username must
     * be non-null for contentEquals.
     */
    private MfaPushPayload isPayloadForMe(int groupId, MfaPushPayload payload) {
        ArrayList<CloudAccount> accounts = getRegisteredAccounts(groupId);
        // getRegisteredAccounts already reversed the list, so the two reversals cancel. Accounts
        // are scanned in the order mfaGetRegisteredAccounts returns them, and the first exact
        // username match supplies the company name and logo.
        Collections.reverse(accounts);
        Logger.i(TAG, "isMfaPushPayloadForMe > pushPayload.userName = " + payload.username);
        for(CloudAccount savedAccount : accounts) {
            Logger.i(TAG, "isMfaPushPayloadForMe > account.userName     = " + savedAccount.userName);
            if(payload.username.contentEquals(savedAccount.userName)) {
                payload.companyName = savedAccount.companyName;
                Logger.i(TAG, "isMfaPushPayloadForMe > account.companyName = " + savedAccount.companyName);
                payload.companyLogo = savedAccount.companyLogo;
                return payload;
            }
        }
        return null;
    }

    /**
     * Returns an empty list when the SDK is not set or reports no accounts. Entries whose JSON
     * fails to parse are skipped, so the result can be shorter than the SDK's list.
     */
    private ArrayList<CloudAccount> getRegisteredAccounts(int groupId) {
        ArrayList<CloudAccount> accounts = new ArrayList<>();
        if(Globals.mMfa == null) return accounts;

        ArrayList<JSONObject> registeredAccounts = Globals.mMfa.mfaGetRegisteredAccounts(groupId);
        if (registeredAccounts == null || registeredAccounts.isEmpty()) {
            Logger.log(Logger.LogLevel.Debug, TAG, "getRegisteredAccounts(" + groupId + ") > there is no registered account");
            return accounts;
        }

        Logger.i(TAG, "getMfaRegisteredAccounts(" + groupId + ") > found: " + registeredAccounts.size());
        for(JSONObject jsonAccount : registeredAccounts) {
            try {
                CloudAccount account = new CloudAccount(jsonAccount);
                accounts.add(account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.reverse(accounts);
        return accounts;
    }

    /**
     * Returns the extra JSON that the internet device authentication needs, built from the auth
     * command and the stored device data, or null when it cannot be built. Exceptions are caught
     * and logged, so callers see only null.
     */
    private JSONObject prepareInternetDeviceAuthExtra(MfaPushPayload payload) {
        Logger.i(TAG, ">> prepareInternetDeviceAuthExtra");
        JSONObject extra = null;

        try {
            ConnectedDeviceInfo deviceInfo = new ConnectedDeviceInfo();
            extra = ctapModule.genExtraJsonObjectForAuth(payload.auth_cmd, Globals.mDataRepository, deviceInfo);
            if(extra == null) {
                Logger.e(TAG, ">> prepareInternetDeviceAuthExtra: extra info null!!");
            }
        } catch (Exception e) {
            Logger.w(TAG, ">> prepareInternetDeviceAuthExtra: InvalidSerialNumber");
            e.printStackTrace();
        }

        Logger.i(TAG, "<< processInternetDeviceAuth");
        return extra;
    }

    /**
     * Transitions are not checked here; each caller is responsible for picking a sensible next
     * state.
     */
    private void changeState(FsmState state) {
        this.state = state;
        Logger.i(TAG, ">> changeState: mState=" + this.state + ", Q=" + fifoQueue.size() + ", mElementInAuth=" + currentElement);
    }

    /**
     * Tears down the request according to its type. Registration resets at once; a BLE unlock
     * broadcasts Canceled, which resets; internet requests ask the SDK to cancel, and
     * cancelAuthCallback resets when that finishes. FIDO2 has no branch, so nothing here returns
     * it to IDLE.
     */
    private void cancelAuthAndPrompt(QueueElement element) {
        Logger.i(TAG, ">> cancelAuthAndPrompt [" + Globals.displayRequestType(element.requestType) + "]: mState=" + state);
        // cancelAuth sets CANCELING before calling this method, so on that path the IDLE branch is
        // not taken.
        if (state != FsmState.IDLE) {
            // The biometric prompt is dismissed before any notification or broadcast for every
            // non-idle type.
            Globals.mMfa.mfaCancelBioPrompt();

            switch (element.requestType) {
                case REQUEST_BLE_REGISTRATION:
                    resetFSM();
                    break;

                case REQUEST_BLE_COMPUTER_UNLOCK:
                    Globals.showDeviceNotification(context, context.getString(R.string.notification_title_unlock_canceled), element.body);
                    broadcastAuthResult(element.btDeviceAddr, MainService.AuthenticationStatus.Canceled);
                    break;

                case REQUEST_INTERNET_COMPUTER_UNLOCK:
                    Globals.showDeviceNotification(context, context.getString(R.string.notification_title_unlock_canceled), element.body);
                    Globals.mMfa.mfaCancelAuthentication(element.payload.getPayloadString(), cancelAuthCallback);
                    break;

                case REQUEST_INTERNET_CLOUD_UNLOCK:
                    Globals.showMfaNotification(context, context.getString(R.string.notification_txt_verification_canceled), element.body);
                    Globals.mMfa.mfaCancelAuthentication(element.payload.getPayloadString(), cancelAuthCallback);
                    break;

                default:
                    break;
            }
        } else {
            Logger.i(TAG, "## cancelAuthAndPrompt Not IN AUTH...IGNORED");
        }
        Logger.i(TAG, "<< cancelAuthAndPrompt");
    }

    /**
     * resetFSM runs right away and again when cancelAuthCallback fires; the second call finds
     * currentElement null and returns early.
     */
    private void cancelInternetAuth(String pushPayload) {
        Globals.mMfa.mfaCancelAuthentication(pushPayload, cancelAuthCallback);
        showBusyIndicator(false);
        resetFSM();
    }

    /**
     * The SDK's cancel result is only logged; the machine resets whether the cancel succeeded or
     * failed.
     */
    public final ISdkCallback cancelAuthCallback = new ISdkCallback() {
        @Override
        public void onResult(int privateLibraryResult, int mfaResultCode, Object userObject) {
            Logger.i(TAG, privateLibraryResult == 0 ? "!! cancelAuthSilentCallback [callback] successful"
                    : "!! cancelAuthSilentCallback [callback] failed. Error [" + privateLibraryResult + "] [" + mfaResultCode + "]");
            resetFSM();
        }
    };

    /**
     * Removes queued elements of the same user whose expired value is strictly smaller than
     * myExpired. For example, with a new push expiring at 200, a queued one at 100 goes and one at
     * 200 stays. processInternetCancelAuth passes Long.MAX_VALUE so that the user's queued
     * elements are removed.
     */
    private void deleteFifoQueueByUser(String userName, long myExpired) {
        String name;
        long expired;
        Logger.i(TAG, ">> deleteFifoQueue: userName=" + userName + ", expired=" + myExpired);
        Iterator<QueueElement> iter = fifoQueue.iterator();
        int deleted = 0;
        while (iter.hasNext()) {
            QueueElement element = iter.next();
            MfaPushPayload payload = element.payload;
            name = payload.username;
            expired = payload.expired;
            if (name.equals(userName) && expired < myExpired) {
                iter.remove();
                deleted++;
            }
        }
        if(deleted > 0) {
            Logger.w(TAG, "<< deleteFifoQueue: SAME userName element deleted=" + deleted);
        } else {
            Logger.i(TAG, "<< deleteFifoQueue: SAME userName element deleted=" + deleted);
        }
    }

    /**
     * Turns approval results and screen events into machine actions. onReceive runs on the main
     * thread, while much of the other work is posted to the dispatch queue.
     */
    private class FsmReceiver extends BroadcastReceiver {
        private IntentFilter intentFilter = new IntentFilter();
        /**
         * Guards against registering the same receiver twice for one instance.
         */
        private boolean registered = false;

        public FsmReceiver() {
            intentFilter.addAction("com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT");
            intentFilter.addAction("com.lorvalia.business.intent.action.DEVICE_APPROVAL_RESULT");
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        }

        public void registerReceiver(Context mContext) {
            if(mContext != null && !registered) {
                // From API 33, a single registration marked not exported is used for all five
                // actions; system broadcasts such as screen on and user present are still
                // delivered to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mContext.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // The screen and user-present broadcasts come from the system, so they keep
                    // their own registration. The app's own actions are limited to senders inside
                    // the app.
                    IntentFilter systemFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
                    systemFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    systemFilter.addAction(Intent.ACTION_SCREEN_ON);
                    mContext.registerReceiver(this, systemFilter);
                    IntentFilter appFilter = new IntentFilter("com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT");
                    appFilter.addAction("com.lorvalia.business.intent.action.DEVICE_APPROVAL_RESULT");
                    ContextCompat.registerReceiver(mContext, this, appFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
                registered = true;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "FSMReceiver onReceive()... " + action + ", app in foreground=" + Globals.mIsInForeground);
            Logger.i(TAG, "FSMReceiver onReceive()... mState=" + state + ", fifoQ=" + fifoQueue.size() + ", mElementInAuth=" + currentElement);

            // Intents without an action are ignored before the switch, which would throw on a null
            // string.
            if(action == null) return;

            switch (action) {
                case "com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT": {
                    // The cloud notification channel is cleared before the check below, so it is
                    // cleared even for the timer notice.
                    cancelNotificationForType(REQUEST_INTERNET_CLOUD_UNLOCK);
                    // CloudAuthenticationActivity's "cancel timer" notice on this action is no answer.
                    if (intent.hasExtra("EXTRA_TRIGGERED_FROM_NOTIFICATION")) break;

                    // A missing result extra counts as approval.
                    boolean authApproved = intent.getBooleanExtra("EXTRA_2FA_APPROVAL_RESULT", true);
                    Logger.i(TAG, "FSMReceiver onReceive()... EXTRA_2FA_APPROVAL_RESULT = " + authApproved);
                    // Results are acted on only in WAITING_ACCEPT, so a second approval arriving
                    // after startAuth has moved the state to IN_AUTH is ignored.
                    if (currentElement != null && state == FsmState.WAITING_ACCEPT) {
                        if(authApproved) {
                            currentElement.startAuth();
                        } else {
                            currentElement.cancelAuth();
                        }
                    } else {
                        Logger.w(TAG, "FSMReceiver onReceive()... not in WAITING_ACCEPT state! (do nothing), fifoQ=" + fifoQueue.size());
                    }
                    break;
                }

                case "com.lorvalia.business.intent.action.DEVICE_APPROVAL_RESULT": {
                    // As with the cloud approval, a missing extra counts as approval, and only
                    // WAITING_ACCEPT reacts to it.
                    boolean authApproved = intent.getBooleanExtra("EXTRA_AUTHENTICATION_RESULT", true);
                    Logger.i(TAG, "FSMReceiver onReceive()... EXTRA_AUTHENTICATION_RESULT = " + authApproved);
                    if (currentElement != null && state == FsmState.WAITING_ACCEPT) {
                        if(authApproved) {
                            currentElement.startAuth();
                        } else {
                            // A declined device approval stores this request's serial and cancels
                            // the request. After that, a replay of the same request fails
                            // preCheckAuthRequestNo, since its serial is no longer greater than the
                            // stored one.
                            final QueueElement declined = currentElement;
                            // The posted task uses the captured element because cancelAuth can
                            // clear currentElement through resetFSM before the task runs.
                            dispatchQueue.post(()-> updateAuthRequestNo(declined.payload));
                            declined.cancelAuth();
                        }
                    } else {
                        Logger.i(TAG, "FSMReceiver onReceive()... not in WAITING_ACCEPT state! (do nothing), fifoQ=" + fifoQueue.size());
                    }
                    break;
                }

                // An unlock of the device lets processFifoQueue start elements that it held back
                // while isPhoneLocked was true.
                case Intent.ACTION_USER_PRESENT: {
                    // Kick for possible ELEMENT still in Queue
                    dispatchQueue.post(()-> processFifoQueue());
                    break;
                }

                case Intent.ACTION_SCREEN_ON: {
                    // Screen on restarts MainService if it is not running; the queue is not
                    // touched here.
                    if (!MainService.isRunning()) {
                        MainService.startService(FiniteStateMachine.this.context);
                    }
                    break;
                }

                case Intent.ACTION_SCREEN_OFF: {
                    break;
                }

                default:
                   break;
            }
        }
    }

    /**
     * Receives the biometric prompt result for BLE registration, FIDO2 and BLE unlock elements.
     * Every outcome ends in broadcastAuthResult, which also resets the machine.
     */
    private class BioPromptCallback implements ISdkCallback {
        QueueElement element;

        BioPromptCallback(QueueElement queueElement) {
            element = queueElement;

            String s;
            if(element.requestType == REQUEST_BLE_REGISTRATION) {
                s = "MfaBioPromptCallback [" + element.notificationId + "] [" + element.payload.domainName + "/" + element.payload.username + "]";
            } else {
                s = "MfaBioPromptCallback [" + element.notificationId + "] [" + element.payload.domainName + "/" + element.payload.username + ", " + element.payload.computer_id + "]";
            }
            Logger.i(TAG, s);
        }

        @Override
        public void onResult(int errCode, int mfaResultCode, Object userObject) {
            String errorString = MfaResultCode.getErrorLabel(mfaResultCode);
            Logger.i(TAG, "BleBioPromptCallback [" + element.notificationId + "] [" + element.payload.domainName + "/" + element.payload.username + "] [" + Globals.displayRequestType(element.requestType) + "] onResult > resultCode: " + mfaResultCode + ", ErrorLabel: " + errorString);

            // Success is decided by errCode alone; mfaResultCode only selects Canceled, Timeout or
            // Error once errCode is non-zero.
            if (errCode == 0) {
                broadcastAuthResult(element.btDeviceAddr, MainService.AuthenticationStatus.Success);
            } else {
                if(mfaResultCode == MfaResultCode.MFA_FAIL_USER_CANCEL) {
                    broadcastAuthResult(element.btDeviceAddr, MainService.AuthenticationStatus.Canceled);
                } else if(mfaResultCode == MfaResultCode.MFA_FAIL_TIMEOUT) {
                    broadcastAuthResult(element.btDeviceAddr, MainService.AuthenticationStatus.Timeout);
                } else {
                    broadcastAuthResult(element.btDeviceAddr, MainService.AuthenticationStatus.Error);
                }
            }
        }
    }

    /**
     * Receives the SDK result for internet computer unlocks and cloud unlocks. Success resets at
     * once, and failure goes through cancelInternetAuth.
     */
    private class AuthenticationCallback implements ISdkCallback {
        private QueueElement element;

        AuthenticationCallback(QueueElement queueElement) {
            element = queueElement;

            String s;
            if(element.requestType == REQUEST_INTERNET_CLOUD_UNLOCK) {
                s = "AuthenticationCallback [" + element.notificationId + "] [" + element.payload.username + "]";
            } else {
                s = "AuthenticationCallback [" + element.notificationId + "] [" + element.payload.username + ", " + element.payload.computer_id + "]";
            }
            Logger.i(TAG, s);
        }

        /**
         * The history insert is posted to the dispatch queue so the database write happens off the
         * callback thread. The row gets the current time and an empty second field.
         */
        private void saveUnlockHistory(final String deviceName, final String result) {
            dispatchQueue.post(() -> {
                Date currentTime = Calendar.getInstance().getTime();
                UnlockHistoryEntity historyEntity = new UnlockHistoryEntity(deviceName, "", result, currentTime);
                Globals.mDataRepository.insertUnlockHistory(historyEntity);
            });
        }

        @Override
        public void onResult(int errCode, int mfaResultCode, Object userObject) {
            String errorString = MfaResultCode.getErrorLabel(mfaResultCode);
            // A non-zero code is appended to its label for the log; for example, a code of 5 is
            // logged as the label followed by "(5)".
            if (mfaResultCode != 0) {
                errorString += " (" + mfaResultCode + ")";
            }
            Logger.i(TAG, "AuthenticationCallback [" + element.notificationId + "] [" + element.payload.username + "] [" + Globals.displayRequestType(element.requestType) + "] onResult > " + errorString);

            // Success is decided by mfaResultCode alone; errCode is not consulted in this
            // callback.
            if (mfaResultCode == 0) {
                String successString;
                if (element.requestType == REQUEST_INTERNET_COMPUTER_UNLOCK) {
                    successString = context.getString(R.string.notification_title_unlock_successfully);
                } else {
                    successString = context.getString(R.string.fingerprint_dialog_success);
                }
                // The history row is keyed by payload.computer_id, which preCheckAuthRequestNo
                // filled in for computer unlocks.
                saveUnlockHistory(element.payload.computer_id, successString);

                Logger.i(TAG, "AuthenticationCallback [SUCC]..." + successString);
                Toast.makeText(context, successString, Toast.LENGTH_SHORT).show();
                showBusyIndicator(false);
                resetFSM();
            } else {
                String failureString;
                if (element.requestType == REQUEST_INTERNET_COMPUTER_UNLOCK) {
                    // Both a user cancel and a system app cancel are reported as "canceled"; every
                    // other non-zero code is reported as a failure.
                    if (mfaResultCode == MfaResultCode.MFA_FAIL_USER_CANCEL || mfaResultCode == RPCode.BIO_SYS_APP_CANCEL) {
                        failureString = context.getString(R.string.notification_title_unlock_canceled);
                    } else {
                        failureString = context.getString(R.string.notification_title_unlock_failed);
                    }
                    String payload = element.payload.body;
                    Globals.showDeviceNotification(context, failureString, payload);
                } else {
                    if (mfaResultCode == MfaResultCode.MFA_FAIL_USER_CANCEL || mfaResultCode == RPCode.BIO_SYS_APP_CANCEL) {
                        failureString = context.getString(R.string.notification_txt_verification_canceled);
                    } else {
                        failureString = context.getString(R.string.auth_failed);
                    }
                    String payload = element.payload.body;
                    Globals.showMfaNotification(context, failureString, payload);
                }

                Logger.i(TAG, "AuthenticationCallback [FAIL]..." + failureString);
                // Tells the SDK to cancel this payload, hides the busy indicator and resets the
                // machine so that the next queued request can start.
                cancelInternetAuth(element.payload.getPayloadString());
            }
        }
    }

    /**
     * One queued or active request: the type and command chosen at queue time, the parsed payload,
     * and the texts and ids used for notifications and prompts.
     */
    private class QueueElement {
        char requestType;
        MfaCommand command;
        MfaPushPayload payload;
        int notificationId;
        String title;
        String body;
        /**
         * Each started element gets its own Timer thread. Both cancelAuth and resetFSM cancel it,
         * so it fires only if the element outlives its payload.
         */
        Timer expiryTimer;
        /**
         * Set only for BLE requests; broadcastAuthResult sends it back so the receiver can match
         * the result to a Bluetooth device.
         */
        String btDeviceAddr;

        QueueElement(char mRequestType, MfaCommand command, MfaPushPayload payload) {
            this.requestType = mRequestType;
            this.command = command;
            this.payload = payload;
            notificationId = 0;
        }

        /**
         * The state moves to CANCELING first, so approval broadcasts are ignored while the
         * type-specific teardown in cancelAuthAndPrompt runs.
         */
        public void cancelAuth() {
            Logger.i(TAG, "QueueElement canceling...");
            changeState(FsmState.CANCELING);
            if (expiryTimer != null) {
                expiryTimer.cancel();
            }
            cancelAuthAndPrompt(this);
        }

        // cancel the current request once the payload has expired
        public void startExpiryTimer(){
            // This fires on the Timer's own thread and hands the cancel to the dispatch queue,
            // which cancels this element only if it is still current. resetFSM also cancels the
            // timer.
            TimerTask timerTask = new TimerTask(){
                @Override
                public void run()
                {
                    // Cancelling current request.
                    dispatchQueue.post(() -> {
                        QueueElement current = currentElement;
                        if (current != null && current == QueueElement.this)
                        {
                            Logger.i(TAG, "!! Timer triggered CancelAuth");
                            current.cancelAuth();
                        }
                    });
                }
            };

            // Delay until two seconds past expiry. For example, an expiry 30000 ms from now gives
            // a delay of 32000 ms; a payload already more than 2 s past expiry gives 0, so the
            // task runs at once.
            long timeDiff = payload.expiredTime - System.currentTimeMillis() + 2000; // allow 2 more seconds
            if (timeDiff < 0) {
                timeDiff = 0;
            }

            // Start the timer that runs the timerTask.
            expiryTimer = new Timer();
            // A schedule with no period fires the task once.
            expiryTimer.schedule(timerTask, timeDiff);
        }

        /**
         * Sets IN_AUTH for every type, including registration and FIDO2, and then dispatches by
         * request type.
         */
        public void startAuth() {
            Logger.i(TAG, ">> startAuth...");
            changeState(FsmState.IN_AUTH);

            switch (requestType) {
                case REQUEST_INTERNET_CLOUD_UNLOCK: {
                    processMfaAuth(this);
                    break;
                }

                case REQUEST_BLE_REGISTRATION: {
                    Logger.d(TAG, ">> startAuth: processBlePush() (REGISTRATION)");
                    processBlePush(this);
                    break;
                }
                case REQUEST_FIDO2: {
                    Logger.d(TAG, ">> startAuth: processBlePush() (FIDO)");
                    processBlePush(this);
                    break;
                }

                case REQUEST_BLE_COMPUTER_UNLOCK: {
                    Logger.d(TAG, ">> startAuth: processBlePush() (BLE_COMPUTER_UNLOCK)");
                    // For a BLE unlock, the device notification is shown before the biometric
                    // prompt starts.
                    Globals.showDeviceNotification(context, title, body);
                    processBlePush(this);
                    break;
                }

                case REQUEST_INTERNET_COMPUTER_UNLOCK: {
                    // Unlike the other types, the internet computer unlock runs later on the
                    // dispatch queue rather than inside this call.
                    dispatchQueue.post(()-> {
                        Logger.d(TAG, ">> startAuth: processInternetDeviceAuth()");
                        processInternetDeviceAuth(this);
                    });
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * The prompt text is set before mfaAuthenticate, so the SDK's prompt shows this element's
     * title and body. The result arrives in AuthenticationCallback.
     */
    private void processMfaAuth(QueueElement element) {
        Globals.vibrate(context);

        String payloadString = element.payload.toJsonString();
        Globals.mMfa.mfaSetBioPromptText(element.title, element.body);
        Globals.mMfa.mfaAuthenticate(payloadString, new FiniteStateMachine.AuthenticationCallback(element));
    }

    /**
     * Sends the result name and Bluetooth address as a broadcast with an app-defined action, then
     * hides the busy indicator and resets the machine. Every BLE outcome passes through here.
     */
    private void broadcastAuthResult(String btDeviceAddr, MainService.AuthenticationStatus result) {
        Logger.i(TAG, "responseBleAuthenticationResult(" + btDeviceAddr + ")... " + result);

        Intent intent = new Intent("com.lorvalia.business.intent.action.AUTHENTICATION_RESULT");
        intent.putExtra("EXTRA_AUTHENTICATION_RESULT", result.name());
        intent.putExtra("EXTRA_BT_DEVICE_ADDR", btDeviceAddr);
        context.sendBroadcast(intent);
        showBusyIndicator(false);
        resetFSM();
    }

    /**
     * Always returns true. The busy indicator shown here stays on until broadcastAuthResult hides
     * it.
     */
    private boolean processBlePush(QueueElement element) {
        boolean bOK = true;
        Logger.i(TAG, ">> processBlePush");

        showBusyIndicator(true);
        Globals.mMfa.mfaStartBioPrompt(element.title, element.body, new BioPromptCallback(element));
        return bOK;
    }

    /**
     * Removes queued elements whose domainName and username equal the two arguments.
     * showBleAuthenticationScreen passes the client computer name and the remote address. Stored
     * domainName and username must be non-null.
     */
    private void deleteFifoQueueByDomainUser(String domainName, String userName) {
        String name;
        Logger.i(TAG, ">> deleteFifoQueue: domainName=" + domainName + ", userName=" + userName);
        Iterator<QueueElement> iter = fifoQueue.iterator();
        int deleted = 0;
        while (iter.hasNext()) {
            QueueElement element = iter.next();
            MfaPushPayload payload = element.payload;
            name = payload.domainName;
            String usr = payload.username;
            if (name.equals(domainName) && usr.equals(userName)) {
                iter.remove();
                deleted++;
            }
        }
        Logger.i(TAG, "<< deleteFifoQueue: SAME donameName element deleted=" + deleted);
    }

    /**
     * Decodes auth_cmd as URL-safe Base64, parses it as a CTAP command, copies its computer id (as
     * hex) and request serial into the payload, and compares the serial with the one stored for
     * that computer. It returns true only for internet requests whose serial is greater than the
     * stored one and whose extra data was built. For example, with 5 stored, a serial of 6
     * proceeds and a serial of 5 fails.
     */
    private boolean preCheckAuthRequestNo(MfaPushPayload payload, boolean isBLE) {
        boolean bOK = false;
        try {
            Logger.i(TAG, ">> preCheckAuthRequestNo: computerId=" + payload.computer_id + ", isBLE=" + isBLE);

            if(payload.auth_cmd == null) {
                Logger.w(TAG, "<< preCheckAuthRequestNo: auth_cmd null");
                return bOK;
            }

            byte[] cmdBytes = Base64.decode(payload.auth_cmd, Base64.URL_SAFE);

            CTAPCommandParser cmdParser = new CTAPCommandParser();
            CTAPCommandParser.CTAPCommand command = cmdParser.parseCommand(cmdBytes);
            // Command types other than these two leave computer_id and requestSerial as they were,
            // so the lookup below uses the payload's prior values.
            switch (command.command) {
                case RequestCDFV2:
                    Logger.i(TAG, "## preCheckAuthRequestNo: RequestCDFV2");
                    CTAPRequestCDFV2 requestCDFV2 = new CTAPRequestCDFV2();
                    CTAPRequestCDFV2.Request request = requestCDFV2.parseRequest(command.data);
                    payload.computer_id = Globals.convertToHexString(request.computerID);
                    if(request.authRequestNo != null) {
                        // intValue keeps only the low 32 bits of the parsed request number.
                        payload.requestSerial = request.authRequestNo.getValue().intValue();
                    }
                    break;

                case RequestCredentialSecureV2:
                    Logger.i(TAG, "## preCheckAuthRequestNo: RequestCredentialSecureV2 (macOS, CP)");
                    CTAPRequestCredentialSecureV2 requestCredentialSecureV2 = new CTAPRequestCredentialSecureV2();
                    CTAPRequestCredentialSecureV2.Request request2 = requestCredentialSecureV2.parseRequest(command.data);
                    payload.computer_id = Globals.convertToHexString(request2.computerID);
                    if(request2.authRequestNo != null) {
                        payload.requestSerial = request2.authRequestNo.getValue().intValue();
                    }
                    break;

                default:
                    break;
            }

            ComputerDeviceEntity dbAccount = Globals.mDataRepository.loadComputerDeviceSync(payload.computer_id);
            if(dbAccount == null) {
                Logger.e(TAG, "## preCheckAuthRequestNo: Can not find device account.");
            } else {
                Logger.w(TAG, "## preCheckAuthRequestNo: db.requestSerialNo=" + dbAccount.getRequestSerialNo() + ", auth_cmd.requestSerialNo=" +payload.requestSerial + ", isBLE=" + isBLE);
                // A serial that is not greater than the stored one is rejected for both kinds; for
                // BLE the log marks it as expected, but the return value is false in both cases.
                if (payload.requestSerial <= dbAccount.getRequestSerialNo()) {
                    // InvalidSerialNumber
                    if(isBLE) {
                        Logger.i(TAG, "## Same requestSerial is normal for BLE request in FSM, because it is already updated in MainService.");
                    } else {
                        Logger.w(TAG, "## preCheckAuthRequestNo: InvalidSerialNumber");
                    }
                } else if(!isBLE) {
                    payload.authExtra = prepareInternetDeviceAuthExtra(payload);
                    if(payload.authExtra != null) bOK = true;
                }
            }
        } catch (Exception e) {
            // Any exception from decoding, parsing or the lookup is logged and yields false.
            e.printStackTrace();
            Logger.i(TAG, "## preCheckAuthRequestNo:  ABORTED..." + e.toString());
        }
        Logger.i(TAG, "<< preCheckAuthRequestNo:computerId=" + payload.computer_id + ", return:" + bOK);
        return bOK;
    }

    /**
     * Stores this request's serial as the computer's latest, so a later request with the same or a
     * lower serial fails preCheckAuthRequestNo. A missing device row throws and is only logged.
     */
    private void updateAuthRequestNo(MfaPushPayload payload) {
        try {
            if(payload.computer_id == null) return;

            Logger.i(TAG, ">> updateAuthRequestNo: " + payload.requestSerial);
            ComputerDeviceEntity dbAccount = Globals.mDataRepository.loadComputerDeviceSync(payload.computer_id);
            dbAccount.setRequestSerialNo(payload.requestSerial);
            Globals.mDataRepository.updateComputerDevices(dbAccount);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, e.toString());
        }
    }

    /**
     * Clears the notification channel for the request's kind: cloud unlocks use the MFA channel
     * and both computer unlock kinds use the device channel. Other types clear nothing.
     */
    private void cancelNotificationForType(char requestType) {
        switch (requestType) {
            case REQUEST_INTERNET_CLOUD_UNLOCK:
                Globals.cancelNotification(context, Globals.NotificationChannels.MfaAuthentication);
                break;

            case REQUEST_INTERNET_COMPUTER_UNLOCK:
            case REQUEST_BLE_COMPUTER_UNLOCK:
                Globals.cancelNotification(context, Globals.NotificationChannels.DeviceAuthentication);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the device notification and the biometric prompt for an internet computer unlock,
     * using the extra data prepared by preCheckAuthRequestNo. The result arrives in
     * AuthenticationCallback.
     */
    private void processInternetDeviceAuth(QueueElement element) {
        Logger.i(TAG, ">> processInternetDeviceAuth");
        // Without extra data, the method only vibrates and returns.
        if(element.payload.authExtra == null) {
            Logger.e(TAG, "<< processInternetDeviceAuth: extra info null!! abort!");
            Globals.vibrate(context);
            return;
        }

        Globals.showDeviceNotification(context, element.title, element.body);
        showBusyIndicator(true);
        String payloadString = element.payload.toJsonString();
        Globals.mMfa.mfaSetBioPromptText(element.title, element.body);
        Globals.mMfa.mfaAuthenticateWithExtraInfo(payloadString, new FiniteStateMachine.AuthenticationCallback(element), element.payload.authExtra);
        // The busy indicator is hidden as soon as the SDK call returns, not when its result
        // callback arrives.
        showBusyIndicator(false);
        Logger.i(TAG, "<< processInternetDeviceAuth");
    }

    private void processInternetCancelAuth(MfaPushPayload payload) {
        Logger.i(TAG, ">> processInternetCancelAuth: mState=" + state);
        // Long.MAX_VALUE makes every queued element of this user match deleteFifoQueueByUser's
        // "expired is smaller" test, except one whose expired value is Long.MAX_VALUE itself.
        deleteFifoQueueByUser(payload.username, Long.MAX_VALUE);
        // With nothing active or a cancel already under way, only the device notification is
        // cleared.
        if (state == FsmState.IDLE || state == FsmState.CANCELING) {
            Logger.i(TAG, "!! processInternetCancelAuth: not IN_AUTH...CANCEL_AUTH IGNORED!!");
            cancelNotificationForType(REQUEST_INTERNET_COMPUTER_UNLOCK);
            return;
        }

        final QueueElement element = currentElement;
        if (element == null) {
            Logger.i(TAG, "!! processInternetCancelAuth: not IN_AUTH...CANCEL_AUTH IGNORED!!");
            cancelNotificationForType(REQUEST_INTERNET_COMPUTER_UNLOCK);
            return;
        }

        // Only internet computer unlocks are cancelled by a cancel push; the queued elements
        // removed above stay removed in either case.
        if (element.requestType != REQUEST_INTERNET_COMPUTER_UNLOCK) {
            Logger.i(TAG, ">> processInternetCancelAuth: mRequestType != REQUEST_INTERNET_COMPUTER_UNLOCK...CANCEL_AUTH IGNORED!!");
            return;
        }

        // The active request is cancelled only when the cancel push names the same user.
        if (payload.username.equals(element.payload.username)) {
            changeState(FsmState.CANCELING);
            // The state goes to CANCELING at once, so processFifoQueue and the approval receivers
            // leave the request alone. The actual cancel follows 1000 ms later and applies only if
            // this request is still current at that moment.
            dispatchQueue.postDelay(1000, ()->{
                Logger.i(TAG, "!! processInternetCancelAuth: TIMEOUT Triggered CancelAuth");
                QueueElement current = currentElement;
                if (current != null && current == element) {
                    current.cancelAuth();
                }
            });
            Logger.i(TAG, "!! processInternetCancelAuth: 1000ms TIMER scheduled");
        } else {
            Logger.i(TAG, "!! processInternetCancelAuth: userName NOT the SAME...CANCEL_AUTH IGNORED!!");
        }
        Logger.i(TAG, "<< processInternetCancelAuth: mState=" + state);
    }

    /**
     * Removes queued elements whose computer_id equals the given id; elements without a computer
     * id are skipped rather than compared.
     */
    private void deleteFifoQueueByComputer(String computerId) {
        String name;
        Logger.i(TAG, ">> deleteFifoQueue: computerId=" + computerId);
        Iterator<QueueElement> iter = fifoQueue.iterator();
        int deleted = 0;
        while (iter.hasNext()) {
            QueueElement element = iter.next();
            MfaPushPayload payload = element.payload;
            name = payload.computer_id;
            if (name != null && name.equals(computerId)) {
                iter.remove();
                deleted++;
            }
        }
        Logger.i(TAG, "<< deleteFifoQueue: SAME computerId element deleted=" + deleted);
    }

    /**
     * True when the device reports face but not fingerprint hardware; the face feature is only
     * queried from API 29, so older devices always give false.
     */
    private boolean isFaceOnlyDevice() {
        PackageManager pm = context.getPackageManager();
        boolean hasFingerprint = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        boolean hasFace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? pm.hasSystemFeature(PackageManager.FEATURE_FACE) : false;
        Log.v(TAG, "hasSystemFeature: FINGERPRINT=" + hasFingerprint + ", FACE=" + hasFace);
        return (!hasFingerprint && hasFace) ? true : false;
    }

    /**
     * Uses the keyguard state as the "locked" test; while it is true, processFifoQueue only shows
     * notifications and keeps the element queued.
     */
    private boolean isPhoneLocked() {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inKeyguard = myKM.inKeyguardRestrictedInputMode();
        Logger.i(TAG, "*** isPhoneLocked=" + inKeyguard);
        return inKeyguard;
    }

    /**
     * The single place where a queued element becomes current. It is run through the dispatch
     * queue after queueing, after resetFSM and when the user unlocks the device.
     */
    private void processFifoQueue() {
        Logger.i(TAG, ">> processFifoQueue: BEGIN, mState=" + state + ", fifoQ=" + fifoQueue.size());
        if (state != FsmState.IDLE) {
            // The cutoff is ten seconds behind the current time. For example, an element expiring
            // at 60000 is force-cancelled when the time is 75000 (cutoff 65000), but not when it
            // is 65000 (cutoff 55000). The expiry timer normally fires first, at expiry plus 2 s.
            long now = System.currentTimeMillis() - (1000 * 10); // allow 10 more seconds for the expiry timer
            if (currentElement != null && currentElement.payload.expiredTime < now) {
                Logger.i(TAG, "   processInternetPush: Force Cancel EXPIRED AUTH in session");
                currentElement.cancelAuth();
            } else {
                Logger.d(TAG, "!! processFifoQueue: FSM is not IDLE. Return.");
            }
            return;
        }

        // Expired elements are purged before peeking, so an element that expired while waiting is
        // never started.
        deleteExpiredElements(System.currentTimeMillis());

        // peek leaves the head in the queue, so a locked phone only shows a notification and the
        // same element is tried again later.
        QueueElement element = fifoQueue.peek();
        if (element == null) {
            Logger.d(TAG, "<< processFifoQueue: Queue empty. Return.");
            return;
        }

        Logger.d(TAG, ">> processFifoQueue: now processing: " + element.title + "/" + element.body);
        if (isPhoneLocked()) {
            Logger.d(TAG, "<< processFifoQueue: Phone Locked. Show notification.");
            if (element.requestType == REQUEST_INTERNET_CLOUD_UNLOCK) {
                Globals.showMfaNotification(context, element.title, element.body);
            }
            else {
                Globals.showDeviceNotification(context, element.title, element.body);

            }
            return;
        }

        // poll removes the same head that was peeked, since this method is run from the dispatch
        // queue.
        element = fifoQueue.poll();
        currentElement = element;
        // The expiry timer starts as soon as the element becomes current, including while it waits
        // for approval.
        currentElement.startExpiryTimer();

        String providerId = element.payload.providerId;
        // A null provider id leaves the previous value in place.
        if (providerId != null) lastProviderId = providerId;
        Logger.i(TAG, ">> processFifoQueue: requestType=" + Globals.displayRequestType(element.requestType) + ", cmd=" + currentElement.command.name() + ", userName=" + currentElement.payload.username);

        boolean appInBackground = !Globals.mIsInForeground;
        boolean foregroundServiceOn = Preferences.isForegroundServiceEnabled(context);
        // In the background, the element waits for approval through a notification with an intent
        // when the foreground service is off or the device is face-only; otherwise authentication
        // starts at once.
        boolean bFaceReqNotification = isFaceOnlyDevice();

        // Show NotificationWithIntent if app is in background
        if ((appInBackground && !foregroundServiceOn) || (appInBackground && bFaceReqNotification)) {
            Logger.i(TAG, "!! processFifoQueue: App in background. Show notification with Intent.");
            Toast.makeText(context, R.string.alert_notification_action, Toast.LENGTH_LONG).show();
            // WAITING_ACCEPT makes the approval receivers call startAuth or cancelAuth on this
            // element.
            changeState(FsmState.WAITING_ACCEPT);
            if (element.requestType == REQUEST_INTERNET_CLOUD_UNLOCK) {
                Globals.showMfaNotificationWithIntent(context, element.title, element.body);
            }
            else {
                Globals.showDeviceNotificationWithIntent(context, element.title, element.body);
            }
            return;
        }

        Logger.i(TAG, ">> processFifoQueue: qElement.startAuth()");
        // startAuth switches to IN_AUTH and starts the prompt for this element's type.
        currentElement.startAuth();
        Logger.i(TAG, "<< processFifoQueue: mState=" + state);
    }

    /**
     * Synchronized lazy creation; the Context passed on later calls is ignored once the instance
     * exists.
     */
    public static synchronized FiniteStateMachine getInstance(Context aContext) {
        Logger.w(TAG, ">> FiniteStateMachine.getInstance: context=" + aContext);
        if (instance == null) {
            instance = new FiniteStateMachine(aContext);
        }
        Logger.w(TAG, "<< getInstance=" + instance);
        return instance;
    }

    /**
     * Returns the machine to IDLE and schedules the next queued element. Several paths can call it
     * for one request; the null check turns the later calls into no-ops.
     */
    private void resetFSM() {
        if(currentElement == null) {
            Logger.e(TAG, "### resetFSM ### call again");
            return;
        }

        Logger.i(TAG, ">> resetFSM: mState=" + state);
        try {
            char type = currentElement.requestType;
            // The type is copied before currentElement is cleared, and the notification for that
            // type is cleared 500 ms later.
            dispatchQueue.postDelay(500, ()-> cancelNotificationForType(type));
            if (currentElement.expiryTimer != null) {
                currentElement.expiryTimer.cancel();
                currentElement.expiryTimer = null;
            }
            currentElement = null;
            changeState(FsmState.IDLE);
            // The next element is looked at 500 ms after the reset, on the dispatch queue.
            dispatchQueue.postDelay(500, ()->processFifoQueue());
        } catch (NullPointerException ignored){}
        Logger.i(TAG, "\n#####\n#####\n#####\n#####\n#####\n");
    }

    //*************** pure public methods called by other modules ***************//
    public void cancelBleAuthenticationScreen(byte[] computerId, String clientComputerName, String remoteIpAddress) {
        // Shows a canceled notice, drops queued requests for this computer, and cancels the
        // current request only if it is a BLE unlock for the same computer. A null id becomes an
        // empty string before the comparisons.
        String computerIdString = computerId == null ? "" : Globals.convertToHexString(computerId);
        Logger.i(TAG, ">>> cancelBleAuthenticationScreen: current mState=" + state + ", to cancel: " + computerIdString);
        // show canceled notification
        String title = context.getString(R.string.notification_title_unlock_canceled);
        String body = clientComputerName + "\\" + remoteIpAddress;
        Globals.showDeviceNotification(context, title, body);

        deleteFifoQueueByComputer(computerIdString);
        // With nothing current, the state is forced back to IDLE and the busy indicator is hidden.
        if (currentElement == null) {
            changeState(FsmState.IDLE);
            showBusyIndicator(false);
        } else {
                if (currentElement.requestType == REQUEST_BLE_COMPUTER_UNLOCK) {
                    Logger.i(TAG, ">>> cancelBleAuthenticationScreen: IN_AUTH: " + computerIdString);
                    // The comparison uses the hex form that preCheckAuthRequestNo stored in
                    // computer_id.
                    if (currentElement.payload.computer_id.equals(computerIdString)) {
                        Logger.i(TAG, ">>> cancelBleAuthenticationScreen: IN_AUTH found, cancel it...");
                        currentElement.cancelAuth();
                    } else {
                        Logger.i(TAG, "!!! cancelBleAuthenticationScreen: IN_AUTH with REQUEST_BLE_COMPUTER_UNLOCK, BUT Different computerId");
                    }
                } else {
                    Logger.i(TAG, "!!! cancelBleAuthenticationScreen [" + Globals.displayRequestType(currentElement.requestType) + "]: NOT IN_AUTH with REQUEST_BLE_COMPUTER_UNLOCK");
                }
        }

        Logger.i(TAG, "<<< cancelBleAuthenticationScreen: current mState=" + state.name());
    }

    /**
     * Ends a registration started by startRegistration by hiding the busy indicator and resetting
     * the machine, which also starts the next queued element.
     */
    public void endRegistration() {
        Logger.i(TAG, "!!! endRegistration: current mState=" + state.name());
        showBusyIndicator(false);
        resetFSM();
    }

    public boolean fsmInAuthState() {
        return (state == FsmState.IN_AUTH || state == FsmState.IN_REG);
    }

    /**
     * The computer id is ignored; the answer is the same as fsmInAuthState.
     */
    public boolean inAuthScreen(byte[] computerId) {
        return fsmInAuthState();
    }

    /**
     * Entry point for a raw internet push string. After validation and a check that the push names
     * a registered account, it is routed by command: AUTH is queued, CANCEL_AUTH cancels, and
     * REMOVE or REMOVE_CONFIRM removes the account.
     */
    public void processInternetPush(String pushPayload, boolean fromFcm) {
        Logger.i(TAG, ">> processInternetPush >> BEGIN ... fromFcm="+fromFcm);

        // FCM pushes are echoed to the SDK before validation, so even a push that turns out
        // invalid is echoed.
        if(fromFcm) {
            Logger.i(TAG, ">> processInternetPush >> mfaEchoAuthentication");
            Globals.mMfa.mfaEchoAuthentication(pushPayload);
            Logger.i(TAG, ">> processInternetPush << mfaEchoAuthentication");
        }

        boolean isPayloadValid = Mfa.mfaValidatePayload(pushPayload);
        Logger.i(TAG, ">> processInternetPush, foreground="+ Globals.mIsInForeground +" << isPayloadValid? " + isPayloadValid);
        if(!isPayloadValid) {
            Logger.w(TAG, "<< processInternetPush > Invalid payload...IGNORE");
            try {
                // The automatic time setting is only read and logged; the invalid payload is
                // dropped either way.
                int autoTimeEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME);
                Logger.w(TAG, "<< processInternetPush > AutoTimeEnabled = " + autoTimeEnabled);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }

        MfaPushPayload payload = MfaPushPayload.parse(pushPayload);
        // MFA_ALL_USER asks the SDK for the accounts of every user group.
        payload = isPayloadForMe(Mfa.MFA_ALL_USER, payload);
        if(payload == null) {
            Logger.i(TAG, "<< processInternetPush > NOT My Push ... call mfaAuthenticateWithExtraInfo() and then IGNORE");
            return;
        }
        payload.fromFcm = fromFcm;
        Logger.i(TAG, ">> processInternetPush > My Push");
        MfaCommand cmd = payload.getMfaCommand();

        Logger.i(TAG, ">> processInternetPush > cmd=" + cmd);
        switch (cmd) {
            case AUTH:
                // The queue is kicked only when an element was actually added.
                QueueElement element = checkAuthTypeAndPutInQueue(payload, null);
                if(element != null) {
                    dispatchQueue.post(() -> processFifoQueue());
                }
                break;

            case CANCEL_AUTH:
                processInternetCancelAuth(payload);
                break;

            case REMOVE:
            case REMOVE_CONFIRM:
                // Account removal gets the original push string, not the parsed payload.
                int result = Globals.mMfa.mfaRemoveAccount(pushPayload);
                Logger.i(TAG, "mfaRemoveAccount : " + result);
                break;

            default:
                break;
        }
        Logger.i(TAG, "<< processInternetPush");
    }

    /**
     * Entry point for BLE requests. It builds the prompt texts for the scenario, queues a payload
     * made from the computer id and the two client strings, and posts processFifoQueue.
     */
    public void showBleAuthenticationScreen(String btDeviceAddr, String computerId, String clientComputerName, String remoteIpAddress, Globals.AuthenticationScenario bleScenario) {
        // A null scenario becomes Unknown, which matches no case here and hits the default branch
        // in checkAuthTypeAndPutInQueue, so nothing is queued.
        if(bleScenario == null) bleScenario = Globals.AuthenticationScenario.Unknown;

        Logger.i(TAG, ">> process BLE request: BEGIN ...");
        Logger.i(TAG, ">> showBleAuthenticationScreen: scenario=" + bleScenario.name() + ", mState=" + state + ", fifoQ=" + fifoQueue.size());

        String title = "";
        String body = "";
        switch (bleScenario) {
            case Registration:
                title = context.getString(R.string.gtasm_fingerprint_description);
                body = clientComputerName + "\\" + remoteIpAddress;
                break;

            case Fido2:
                deleteFifoQueueByDomainUser(clientComputerName, remoteIpAddress);
                title = context.getString(R.string.fido_activity_title);
                body = remoteIpAddress + "\\\n" + clientComputerName;
                break;

            case SignIn:
                deleteFifoQueueByDomainUser(clientComputerName, remoteIpAddress);
                title = context.getString(R.string.unlock_activity_title);
                body = context.getString(R.string.fingerprint_dialog_device) + " " + clientComputerName + "\n"
                        + context.getString(R.string.fingerprint_dialog_account) + " " + remoteIpAddress;
                break;
        }

        // queue it
        MfaPushPayload payload = new MfaPushPayload(computerId, clientComputerName, remoteIpAddress);
        // For SignIn, this parses the auth command into computer_id and requestSerial before the
        // duplicate check.
        QueueElement element = checkAuthTypeAndPutInQueue(payload, bleScenario);
        if(element == null) {
            Logger.i(TAG, "<< showBleAuthenticationScreen: NOT put in queue.");
            return;
        }

        element.btDeviceAddr = btDeviceAddr;
        element.title = title;
        element.body = body;
        Logger.i(TAG, ">> showBleAuthenticationScreen: parse computer_id=" + element.payload.computer_id);

        // A registration extends its own timeout and pre-empts any request in IN_AUTH; it is still
        // queued behind elements that are already waiting.
        if(bleScenario == Globals.AuthenticationScenario.Registration) {
            element.payload.extendRegistrationTimeout();
            if(state == FsmState.IN_AUTH) currentElement.cancelAuth();
        }

        dispatchQueue.post(()-> processFifoQueue());
        Logger.i(TAG, "<< showBleAuthenticationScreen: fifoQ=" + fifoQueue.size());
    }

    /**
     * Forwards the flag to the shared busy indicator observer; every show and hide in this machine
     * goes through here.
     */
    public void showBusyIndicator(boolean showIndicator) {
        Logger.i(TAG, "showBusyIndicator : " + showIndicator);
        Globals.busyIndicatorObserver.setBusyIndicator(showIndicator);
    }

    /**
     * Starts a registration directly, without the queue and without an expiry timer. It succeeds
     * only from IDLE and leaves the machine in IN_REG, with the busy indicator on, until
     * endRegistration.
     */
    public boolean startRegistration(String btDeviceAddr, byte[] btRegCommand, String clientDeviceName) {
        Logger.i(TAG, "!!! startRegistration: current mState=" + state);
        if (state != FsmState.IDLE) return false;
        showBusyIndicator(true);
        String hex = Globals.convertToHexString(btRegCommand);
        // The payload takes "COMPUTER", the registration command as hex and the client device
        // name.
        MfaPushPayload payload = new MfaPushPayload("COMPUTER", hex, clientDeviceName);
        currentElement = new QueueElement(REQUEST_BLE_REGISTRATION, MfaCommand.UNKNOWN, payload);
        changeState(FsmState.IN_REG);
        return true;
    }
}
