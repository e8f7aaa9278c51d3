/*
 * Gives the host app asynchronous FIDO UAF registration, authentication and deregistration. Each
 * public call starts a worker thread that asks the UAF server for a request through
 * serverConnector and wraps it in a FIDO_OPERATION intent for UafClient. The worker reads the
 * client's reply back from the same intent, sends it to the server, and reports the outcome
 * through postResult on the main thread. Registration and authentication must first pass
 * CheckLicense. Registration stores, authentication reads and deregistration removes the local
 * RegisteredInfo records in registeredInfoStore.
 */
package com.gt.rpclientsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.gt.common.MyHttpClient;
import com.gt.common.SdkLog;
import com.gt.fido.uafv1.authenticator.BioPromptWrapper;
import com.gt.fido.uafv1.authenticator.TokenLoginActivity;
import com.gt.fido.uafv1.client.AppContext;
import com.gt.fido.uafv1.client.DEBUG;
import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.fido.uafv1.client.UafClient;
import com.gt.fido.uafv1.core.AuthRequest;
import com.gt.fido.uafv1.core.ChannelBinding;
import com.gt.fido.uafv1.core.ClientResponse;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.RegisterRequest;
import com.gt.fido.uafv1.core.RegistrationRecord;
import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerResponse;
import com.gt.fido.uafv1.core.StatusCodes;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.fido.uafv1.core.UafMessageType;
import com.gt.license.CheckLicense;

import java.util.ArrayList;

import org.json.JSONObject;

public class RPClient {

    private final String tag = RPClient.class.getSimpleName();

    /**
     * Can be replaced through setServerConnector. Tasks read this field when they reach each
     * server call, not when they are created.
     */
    private UAFServerConnector serverConnector;
    /**
     * Local records looked up by user name: saved after a successful registration, read to build
     * authentication data, and deleted during deregistration.
     */
    private RegisteredInfoDbHelper registeredInfoStore;
    private Context context;

    public RPClient(Context context) {

        // AppContext is given the context before the connector and the store are built.
        AppContext.setContext(context);
        this.context = context;
        this.serverConnector = new StandardServerConnector(this.context);
        this.registeredInfoStore = new RegisteredInfoDbHelper(this.context);
    }
    /* private class--- AuthenticationTask ---------------- */
    private class AuthenticationTask extends Thread {
        private String userName;
        private String appId;

        private RPClientCallback callback;
        /**
         * resultCode and resultData are filled in as the steps progress, and finally posts
         * whatever they hold.
         */
        private int resultCode;
        private Object resultData;

        public AuthenticationTask(String userName, String appId, RPClientCallback callback) {
            super();

            this.userName = userName;
            this.appId = appId;
            this.callback = callback;
        }

        @Override
        public void run() {

            // With no callback there is nothing to report to, so the task stops before any network
            // use and posts nothing.
            if (this.callback == null) {
                SdkLog.e(tag, "null callback, in RPClient.AuthenticationTask");
                return;
            }

            // Starts as the unknown-error code, so an exception thrown before any code is assigned
            // still reports a failure.
            this.resultCode = RPCode.RP_AUTH_UNKNOWN;
            this.resultData = null;

            RegisteredInfo registeredInfo;

            try {
                long millisecond_start = System.currentTimeMillis();

                int errCode = CheckLicense.checkLicenseCodeTask(context);

                long millisecond_end = System.currentTimeMillis();
                long duMilliseconds = millisecond_end - millisecond_start;
                SdkLog.d(tag, "CheckLicense takes time = "+duMilliseconds+" ms");

                // A nonzero license result is mapped through convertServerCode, and the task fails
                // before any UAF server traffic.
                if (errCode != 0) {
                    resultCode = RPCode.convertServerCode(errCode);
                    throw new Exception("check License fail: "+ CheckLicense.getLicenseErrorMessage(errCode));
                }

                SdkLog.d(tag, "UAF server URL = " + serverConnector.getServerUrl());
                StringBuilder sb = new StringBuilder();
                millisecond_start = System.currentTimeMillis();
                int httpCode = serverConnector.authreq(this.userName, this.appId, sb);
                millisecond_end = System.currentTimeMillis();
                duMilliseconds = millisecond_end - millisecond_start;
                SdkLog.d(tag, "askAuthRequest: httpCode=" + httpCode + ", takes time(ms) = " + duMilliseconds);
                if (DEBUG.DEBUG) {
                    SdkLog.d(tag, "askAuthRequest: uafRequest= " + serverConnector.getSentData());
                    SdkLog.d(tag, "askAuthRequest: responseSb=" + sb.toString());
                }
                // Any status other than MyHttpClient.HTTP_OK is mapped to a result code, and the
                // task ends through the catch block.
                if (httpCode != MyHttpClient.HTTP_OK) { /* fail */
                    resultCode = RPCode.convertServerCode(httpCode);
                    throw new Exception("ask AuthenticationReqeust: http error: " + httpCode);
                }
                ClientResponse resp = new ClientResponse().parseResponse(Operation.Auth, sb.toString());
                AuthRequest loginRequest = (AuthRequest)resp.getResponse();
                int statusCode = resp.getStatusCode();
                SdkLog.d(tag, "uafReturn.statusCode = " + statusCode);
                // A 200 reply can still carry a UAF status other than 1200, which is mapped to a
                // result code.
                if (statusCode != StatusCodes.STATUS_1200) {
                    resultCode = RPCode.convertServerCode(statusCode);
                    throw new Exception("ask AuthenticationReqeust: server return error");
                }

                // Additional data is a JSON object holding the stored RegisteredInfo text when
                // this user has a record, and an empty object otherwise.
                JSONObject json = new JSONObject();
                registeredInfo = registeredInfoStore.findByUserName(this.userName);
                if (registeredInfo != null) {
                    json.put("RegisteredInfo", registeredInfo.toString());
                }
                // create Authentication intent
                UAFMessage uafMessage = new UAFMessage(resp.getUafRequest(), json.toString());
                // All channel binding values are null.
                ChannelBinding channelBinding = new ChannelBinding(null, null, null, null);

                // Send the intent request to the client and get back a response
                android.content.Intent intent = new android.content.Intent("org.fidoalliance.intent.FIDO_OPERATION");
                intent.setType("application/fido.uaf_client+json");
                intent.putExtra("UAFIntentType", UafMessageType.UAF_OPERATION.name());
                intent.putExtra("message", uafMessage.toString());    //UAF  message
                intent.putExtra("channelBindings", channelBinding.toString());

                // handleIntent runs the client step and returns an RPCode. On success, the reply
                // is read back from the same intent's message extra.
                resultCode = new UafClient().handleIntent(intent);

                SdkLog.d(tag, "in RPClient.AuthenticationTask, resultCode=" + resultCode);
                // On client failure its code is reported as is, and finally still posts it.
                if (resultCode != RPCode.SUCC)
                    return;
                String returnedUafMessage = intent.getStringExtra("message");
                UAFMessage uafRespMessage = new UAFMessage().parse(returnedUafMessage);
                if (uafRespMessage == null)
                    throw new Exception("UAFMessage from UAFClient parse error");
                SendUAFResponse authenticationResponse = new SendUAFResponse().setUAFMessage(uafRespMessage);
                millisecond_start = System.currentTimeMillis();
                StringBuilder responseSb = new StringBuilder();
                httpCode = serverConnector.authresp(authenticationResponse, responseSb);
                millisecond_end = System.currentTimeMillis();
                duMilliseconds = millisecond_end - millisecond_start;
                if (DEBUG.DEBUG) {
                    SdkLog.d(tag, "authResp: uafResponse=" + authenticationResponse.toString());
                    SdkLog.d(tag, "authResp: httpCode=" + httpCode + ", takes time(ms) = " + duMilliseconds);
                    SdkLog.d(tag, "authResp: responseSb=" + responseSb.toString());
                }
                ServerResponse serverResponse = new ServerResponse().parse(responseSb.toString());
                // A non-200 status and an unparsable body are both handled here. The result code
                // is derived from httpCode.
                if (httpCode != MyHttpClient.HTTP_OK || serverResponse == null) { /* fail */
                    this.resultCode = RPCode.convertServerCode(httpCode);
                    throw new FidoException("send AuthenticationResponse: http error: " + httpCode);
                } else {
                    statusCode = serverResponse.getStatusCode();
                    // Only UAF status 1200 counts as success, and the result data is then a fixed
                    // message string.
                    if(statusCode == StatusCodes.STATUS_1200){
                        resultCode = RPCode.SUCC;
                        resultData = "Authentication completed successfully!";
                    }
                    else
                    {
                        resultCode = RPCode.convertServerCode(statusCode);
                        resultData = "Authentication failed!";
                    }
                }

            } catch(Exception e)  {
                e.printStackTrace();
                // resultCode can still be SUCC from handleIntent when a later step throws, so it
                // is reset here to avoid reporting success alongside the exception text.
                if (resultCode == RPCode.SUCC) resultCode = RPCode.RP_AUTH_UNKNOWN; // failed after the client step
                resultData = e.toString();
            } finally {
                postResult(callback, resultCode, resultData);
            }
        }
    }

    /* --- DeregistrationTask ---------------- */
    private class DeregistrationTask extends Thread {

        private RPClientCallback callback;
        private int resultCode;
        private Object resultData;
        private RegisteredInfo registeredInfo = null;

        public DeregistrationTask(RegisteredInfo registeredInfo, RPClientCallback callback) {
            super();

            this.registeredInfo = registeredInfo;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (this.callback == null) {
                SdkLog.e(tag, "null callback, in RPClient.DeregistrationTask");
                return;
            }

            this.resultCode = RPCode.RP_DEREG_UNKNOWN;
            this.resultData = null;

            try {
                // check registeredInfo
                if (registeredInfo == null) {
                    // A null record, aaid or keyID is raised as a NullPointerException. It lands
                    // in the catch block and is reported with the initial unknown code.
                    throw new NullPointerException("in RPClient.DeregistrationTask: null RegedInfo!!");
                }
                String aaid = registeredInfo.getAaid();
                String keyID = registeredInfo.getKeyID();
                if (aaid == null || keyID == null) {
                    throw new NullPointerException("in RPClient.DeregistrationTask: null aaid or keyID");
                }
                SdkLog.d(tag, "UAF server URL = " + serverConnector.getServerUrl());
                StringBuilder sb = new StringBuilder();
                String username = this.registeredInfo.getUserName();
                int httpCode = serverConnector.dereg(username, aaid, keyID, sb);
                SdkLog.d(tag, "askDeregRequest: httpCode=" + httpCode);
                if (DEBUG.DEBUG) {
                    SdkLog.d(tag, "askDeregRequest: uafRequest= " + serverConnector.getSentData());
                    SdkLog.d(tag, "askDeregRequest: responseSb=" + sb.toString());
                }
                if (httpCode != MyHttpClient.HTTP_OK) { /* fail */
                    resultCode = RPCode.convertServerCode(httpCode);
                    throw new Exception("ask DeregistrationReqeust: http error : " + httpCode);
                }

                ClientResponse resp = new ClientResponse().parseResponse(Operation.Dereg, sb.toString());
                RegistrationRecord regRecord = (RegistrationRecord)resp.getResponse();
                int statusCode = resp.getStatusCode();
                SdkLog.d(tag, "uafReturn.statusCode = " + statusCode);
                if (statusCode != StatusCodes.STATUS_1200) {
                    resultCode = RPCode.convertServerCode(statusCode);
                    throw new Exception("ask DeregistrationReqeust: server return error");
                }

                // registeredInfoStore stuff - remove username
                registeredInfoStore.deleteByUserName(username);
                // create deregistration intent
                JSONObject json = new JSONObject();
                // The local record has already been deleted by user name, before the client step,
                // so it is gone even if handleIntent then fails. The removed record is still sent
                // to the client as additional data.
                json.put("RegisteredInfo", registeredInfo.toString());
                UAFMessage uafMessage = new UAFMessage(resp.getUafRequest(), json.toString());
                ChannelBinding channelBinding = new ChannelBinding(null, null, null, null);

                // Send the intent request to the client and get back a response
                android.content.Intent intent = new android.content.Intent("org.fidoalliance.intent.FIDO_OPERATION");
                intent.setType("application/fido.uaf_client+json");
                intent.putExtra("UAFIntentType",UafMessageType.UAF_OPERATION.name());
                intent.putExtra("message", uafMessage.toString());    //UAF
                intent.putExtra("channelBindings", channelBinding.toString());


                UafClient client = new UafClient();
                resultCode =  client.handleIntent(intent);
                // The callback receives the removed RegisteredInfo as result data only on success.
                if (resultCode == RPCode.SUCC) {
                    resultData = this.registeredInfo;
                }
                SdkLog.d(tag, "in RPClient.DeregistrationTask, resultCode=" + resultCode);
            } catch(Exception e) {
                e.printStackTrace();
                // resultCode is not reset here and keeps whatever value was set before the
                // exception.
                resultData = e.toString();
            } finally {
                postResult(callback, resultCode, resultData);
            }
        }
    }

    /* --- RegistrationTask ---------------- */

    private class RegistrationTask extends Thread {
        private String userName;

        private RPClientCallback callback;
        private int resultCode;
        private Object resultData;
        private RegisteredInfo registeredInfo;

        public RegistrationTask(String userName, RPClientCallback callback) {
            super();

            this.userName = userName;
            this.callback = callback;
        }

        @Override
        public void run() {

            if (this.callback == null) {
                SdkLog.e(tag, "null callback, in RPClient.RegistrationTask");
                return;
            }
            this.resultCode = RPCode.RP_REG_UNKNOWN;
            this.resultData = null;


            try {

                long millisecond_start = System.currentTimeMillis();

                int errCode = CheckLicense.checkLicenseCodeTask(context);

                long millisecond_end = System.currentTimeMillis();
                long duMilliseconds = millisecond_end - millisecond_start;
                SdkLog.d(tag, "CheckLicense takes time = "+duMilliseconds+" ms");

                // Here the raw license code is reported. It is not passed through
                // convertServerCode as in authentication.
                if (errCode != 0) {
                    resultCode = errCode;
                    throw new Exception("check License fail: " + CheckLicense.getLicenseErrorMessage(errCode));
                }

                SdkLog.d(tag, "UAF server URL = " + serverConnector.getServerUrl());
                StringBuilder sb = new StringBuilder();
                millisecond_start = System.currentTimeMillis();
                int httpCode = serverConnector.regreq(this.userName, sb);
                millisecond_end = System.currentTimeMillis();
                duMilliseconds = millisecond_end - millisecond_start;
                SdkLog.d(tag, "askRegRequest: httpCode=" + httpCode + ", takes time(ms) = " + duMilliseconds);
                if (DEBUG.DEBUG) {
                    SdkLog.d(tag, "askRegRequest: uafRequest= " + serverConnector.getSentData());
                    SdkLog.d(tag, "askRegRequest: responseSb=" + sb.toString());
                }
                if (httpCode != MyHttpClient.HTTP_OK) { /* fail */
                    resultCode = RPCode.convertServerCode(httpCode);
                    throw new Exception("ask RegistrationnReqeust: http error");
                }

                ClientResponse resp = new ClientResponse().parseResponse(Operation.Reg, sb.toString());
                RegisterRequest regRequest = (RegisterRequest)resp.getResponse();
                int statusCode = resp.getStatusCode();
                SdkLog.d(tag, "uafReturn.statusCode = " + statusCode);
                if (statusCode != StatusCodes.STATUS_1200) {
                    resultCode = RPCode.convertServerCode(statusCode);
                    throw new Exception("ask RegistrationnReqeust: server return error");
                }

                // create registration intent
                UAFMessage uafMessage = new UAFMessage(resp.getUafRequest(), null);
                // The registration message carries no additional data, and all channel binding
                // fields are null.
                ChannelBinding channelBinding = new ChannelBinding(null, null, null, null);

                // Send the intent request to the client and get back a response
                Intent intent = new android.content.Intent("org.fidoalliance.intent.FIDO_OPERATION");
                intent.setType("application/fido.uaf_client+json");
                intent.putExtra("UAFIntentType", UafMessageType.UAF_OPERATION.name());
                intent.putExtra("message", uafMessage.toString());    //UAF  message
                intent.putExtra("channelBindings", channelBinding.toString());

                UafClient client = new UafClient();
                resultCode = client.handleIntent(intent);

                SdkLog.d(tag, "in RPClient.RegistrationTask, resultCode=" + resultCode);
                if (resultCode != RPCode.SUCC)
                    return;
                String returnedUafMessage = intent.getStringExtra("message");
                UAFMessage uafRespMessage = new UAFMessage().parse(returnedUafMessage);
                if (uafRespMessage == null)
                    throw new Exception("UAFMessage from UAFClient parse error");
                SendUAFResponse registrationResponse = new SendUAFResponse().setUAFMessage(uafRespMessage);
                // The user name is attached to the response sent to the server.
                registrationResponse.setUserName(this.userName);
                // The record is first built from the client's additional data. If parse gives
                // null, that case is handled only after the server accepts.
                registeredInfo = new RegisteredInfo().parse(uafRespMessage.getAdditionalData());
                millisecond_start = System.currentTimeMillis();
                StringBuilder responseSb = new StringBuilder();
                httpCode = serverConnector.regresp(registrationResponse, responseSb);
                millisecond_end = System.currentTimeMillis();
                duMilliseconds = millisecond_end - millisecond_start;
                if (DEBUG.DEBUG) {
                    SdkLog.d(tag, "regResp: uafResponse=" + registrationResponse.toString());
                    SdkLog.d(tag, "regResp: httpCode=" + httpCode + ", takes time(ms) = " + duMilliseconds);
                    SdkLog.d(tag, "regResp: responseSb=" + responseSb.toString());
                }
                ServerResponse serverResponse = new ServerResponse().parse(responseSb.toString());
                if (httpCode != MyHttpClient.HTTP_OK || serverResponse == null) { /* fail */
                    this.resultCode = RPCode.convertServerCode(httpCode);
                    throw new FidoException("send RegistrationResponse: http error: " + httpCode);
                } else {
                    statusCode = serverResponse.getStatusCode();
                    if(statusCode == StatusCodes.STATUS_1200){
                        // setServerResponse must come before getServerResponseField, which reads
                        // aaid and keyID from this response.
                        serverConnector.setServerResponse(serverResponse);
                        // A fresh record is created when the client data did not parse. On this
                        // path the saved record therefore carries the user name plus the aaid and
                        // keyID from the server.
                        if (this.registeredInfo == null) {
                            this.registeredInfo = new RegisteredInfo();
                        }
                        this.registeredInfo.setUserName(this.userName);
                        this.registeredInfo.setAaid(serverConnector.getServerResponseField("aaid"));
                        this.registeredInfo.setKeyID(serverConnector.getServerResponseField("keyID"));
                        // The record is saved only after the server returns 1200.
                        registeredInfoStore.save(this.registeredInfo);
                        // The callback receives a FidoReturn that carries only the new keyID.
                        FidoReturn fr = new FidoReturn();
                        fr.keyId = this.registeredInfo.getKeyID();
                        this.resultData = fr;
                        this.resultCode = RPCode.SUCC;
                        SdkLog.v(tag, "Registration completed successfully!");
                    }
                    else
                    {
                        resultCode = RPCode.convertServerCode(statusCode);
                        resultData = "Registration failed!";
                    }
                }



            } catch (Exception e) {
                e.printStackTrace();
                if (resultCode == RPCode.SUCC) resultCode = RPCode.RP_REG_UNKNOWN; // failed after the client step
                resultData = e.toString();
            } finally {
                postResult(callback, resultCode, resultData);
            }
        }
    }

    /**
     * Post result from event thread back to the application (main) thread.
     * @param callback the callback used for the results
     * @param resultCode the result code
     * @param resultData the result data
     */
    private void postResult(final RPClientCallback callback, final int resultCode, final Object resultData) {

        // A Handler bound to the main looper makes onResult run on the UI thread, whichever worker
        // calls this.
        Handler mHandler = new Handler(Looper.getMainLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultCode, resultData);
            }
        });
    }

    /**
     * Delegates to TokenLoginActivity.cancel. Because it is static, it needs no RPClient instance.
     */
    public static void cancelBioPrompt() {
        TokenLoginActivity.cancel();
    }

    /*
     * Methods required by Host Application
     * ======================================================================== */
    /**
     * Authenticates a user with the username specified by `userName`.
     *
     * @param userName  a String represents the username.
     * @param appId an optional String identifies the facet to authnticate with.
     * @param callback a callback function used for events
     */
    public void authenticate(String userName, String appId, RPClientCallback callback) {

        // Returns at once; the work and the callback happen later on other threads.
        new AuthenticationTask(userName, appId, callback).start();
    }

    /**
     * Check if the finger print scan is available.
     *
     * @return the code (as defined in {@link BioPromptWrapper}) for all tests done.
     */
    public int checkFingerAvail() {
        return BioPromptWrapper.getAvailability(this.context);
    }

    /**
     * Fingerprint set change check for API level 23 and above; always returns 0.
     *
     * @return 0
     */
    @TargetApi(23)
    public int checkFingerSetChanged() {
        return 0;
    }

    /**
     * Deregister on the server a previously registered entry.
     * <p>Obtain the {@link RegisteredInfo} entry by calling one of {@link #readRegisteredInfo()}
     * before calling {@link #deregister(RegisteredInfo, RPClientCallback)}.<p/>
     *
     * @param registeredInfo the one to deregister.
     * @param callback       a callback function used for events
     */
    public void deregister(final RegisteredInfo registeredInfo, RPClientCallback callback) {

        new DeregistrationTask(registeredInfo, callback).start();
    }

    /**
     * Read the registration data for a particular user.
     *
     * @param userName the user name.
     * @return RegisteredInfo object for the result. null if the user name is null.
     */
    public RegisteredInfo readRegisteredInfo(final String userName) {

        // A null name returns null without querying the store.
        if (userName == null)
            return null;

        return this.registeredInfoStore.findByUserName(userName);
    }

    /**
     * Read the registration data for all users.
     *
     * @return an ArrayList<RegisteredInfo> object.
     */
    public ArrayList<RegisteredInfo> readRegisteredInfo() {

        return this.registeredInfoStore.findAll();
    }

    /**
     * Register/enroll an account with the username specified by `userName`.
     *
     * @param userName  a String represents the username.
     * @param callback a callback function used for events
     */
    public void register(String userName, RPClientCallback callback) {

        new RegistrationTask(userName, callback).start();
    }

    /**
     * Dependency injection for {@link UAFServerConnector}.
     *
     * @param serverConnector the server connector to use
     */
    public RPClient setServerConnector(UAFServerConnector serverConnector) {

        // serverConnector must be non-null, because getClass is called on it before the
        // assignment. Returns this for chaining. Tasks that are already running use the new
        // connector at their next server call.
        SdkLog.d(this.tag, "Using custom ServerConnector: " + serverConnector.getClass().getName());

        this.serverConnector = serverConnector;

        return this;
    }

    /**
     * Invoke biometric prompt to do fingerprint scan. Call {@link #checkFingerAvail()} to see if the
     * scan service is available.
     *
     * @param context  an Android context of the activity
     * @param callback a callback function used for events
     */
    public void startBioPrompt(final Context context, RPClientCallback callback) {

        // The worker thread captures the application context, not the context that was passed in.
        final Context appContext = context.getApplicationContext();

        final RPClientCallback thisCallback = callback;
        new Thread() {
            @Override
            public void run() {
                // login blocks on this worker thread, and its return value is posted unchanged
                // with null data.
                int resultCode = TokenLoginActivity.login(appContext);
                postResult(thisCallback, resultCode, null);
            }
        }.start();
    }
}
