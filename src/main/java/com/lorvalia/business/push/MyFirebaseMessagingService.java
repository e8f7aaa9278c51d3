/*
 * Keeps the FCM registration token cached in preferences and hands data pushes to the state
 * machine. getFcmToken reads the cache and, when it is missing or empty, asks FirebaseInstanceId
 * and stores any non-null answer; onNewToken overwrites the same entry. onMessageReceived forwards
 * the payload's "data" entry to the shared FiniteStateMachine instance.
 */
package com.lorvalia.business.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvalia.business.model.FiniteStateMachine;
import com.lorvalia.business.model.Globals;
import com.lorvalia.utility.log.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Built from the fully qualified class name; getFcmToken and onNewToken must use this same
     * key.
     */
    private static final String tokenPrefKey = MyFirebaseMessagingService.class.getName() + ".token";

    private FiniteStateMachine stateMachine = null;

    public static String getFcmToken(Context context) {
        String fcmToken = Globals.getPreferenceString(context, tokenPrefKey);

        if (fcmToken == null || fcmToken.isEmpty()) {
            // May be null before a token is issued; nothing is saved then, so a later call asks
            // again.
            fcmToken = FirebaseInstanceId.getInstance().getToken();
            Logger.e("MyFirebaseMessagingService", "fcmToken = " + fcmToken);

            if (fcmToken != null) {
                Globals.savePreference(context, tokenPrefKey, fcmToken);
            }
        } else {
            Logger.d("MyFirebaseMessagingService", "fcmToken = " + fcmToken);
        }

        return fcmToken;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (stateMachine == null) {
            // Fetched lazily on the first message, using the application context.
            stateMachine = FiniteStateMachine.getInstance(getApplicationContext());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only the "data" key is read; a payload without it passes null on.
            String jsonText = remoteMessage.getData().get( "data" );
            Logger.d("MyFirebaseMessagingService", "[onMessageReceived]\n!!!!!!\n!!!!!!\n!!!!!!\n" + jsonText + "\n!!!!!!\n!!!!!!\n!!!!!!");
            stateMachine.processInternetPush(jsonText, true);
        }
    }

    /**
     * Stores the new FCM token in the preferences.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.w("MyFirebaseMessagingService", "onNewToken : " + token);

        // Overwrites the cached token so getFcmToken returns the latest one.
        Globals.savePreference(this, tokenPrefKey, token);
    }
}
