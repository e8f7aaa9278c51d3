/*
 * Shows one multi-factor sign-in request taken from the launching intent and lets the user approve
 * or reject it. onCreate builds the view in code, then loadIntentData fills it from the JSON
 * payload extra and starts a timer that runs until the payload's expiry time. The outcome goes out
 * as a broadcast limited to this package when the intent marks the launch as coming from the FSM;
 * otherwise it is the activity result, with the raw payload echoed back. When the timer fires it
 * posts a timeout notification and cancels the request, and if the activity is paused at that
 * moment the cancel waits for onResume.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.lorvalia.business.R;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.MfaPushPayload;
import com.lorvalia.utility.log.Logger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAuthenticationActivity extends Activity implements View.OnClickListener {

    //region Member

    private static final int id_logo = 2147354881;
    /**
     * View IDs set on the code-built views; onClick also uses them as switch labels, which needs
     * them to be compile-time constants.
     */
    private static final int id_title = 2147354882;
    private static final int id_subtitle = 2147354883;

    private static final int id_IpIcon = 2147354884;
    private static final int id_ipTv = 2147354885;

    private static final int id_DateIcon = 2147354886;
    private static final int id_dateTv = 2147354887;

    private static final int id_acceptBtn = 2147354888;
    private static final int id_denyBtn = 2147354889;

    // The root layout
    private ConstraintLayout rootLayout;
    /**
     * Raw JSON payload from the intent, kept so every result intent can echo it back and the
     * timeout notification can read names from it.
     */
    private String mfaPayload;

    /**
     * Registered in onCreate and unregistered in onDestroy; register must run first, because
     * unregister uses the context that register saves.
     */
    private final CloudAuthenticationActivity.LockScreenStateReceiver lockScreenReceiver =
            new CloudAuthenticationActivity.LockScreenStateReceiver();

    /**
     * Kept as a field so loadIntentData can swap in the payload's logo bitmap.
     */
    ImageView companyLogoView = null;

    /**
     * timedOut records a timeout that fired while isPaused was true, so onResume can cancel later;
     * triggeredFromFsm decides between the broadcast and the activity result for every outcome.
     */
    private boolean timedOut = false;
    private boolean isPaused = false;
    private boolean triggeredFromFsm = false;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so the timeout runnable runs there; onDestroy removes any pending run.
     */
    private Handler handler = new Handler();

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log(Logger.LogLevel.Debug, "CloudAuthenticationActivity", "mAuthenticationTimeoutRunnable starts.");

            String txtAccount = null;
            String txtMessage = null;
            String txtShowMessage;
            try {
                // Builds the notification text: parse the payload, read webAppName and username,
                // then parse webAppName itself as JSON and take its body. If any step throws, the
                // fallback depends on how far it got. For example, a webAppName of "App" that is
                // not JSON, with username "user", gives "App\nuser"; if either string was never
                // read, the text is "No user info!".
                JSONObject payloadObj = new JSONObject(mfaPayload);

                txtMessage = payloadObj.getString("webAppName");
                txtAccount = payloadObj.getString("username");
                JSONObject requestObj = new JSONObject(txtMessage);
                txtShowMessage = requestObj.getString("body");
            } catch(JSONException ex) {
                if (txtMessage != null && txtAccount != null)
                    txtShowMessage = txtMessage + "\n" + txtAccount;
                else {
                    ex.printStackTrace();
                    txtShowMessage = "No user info!";
                }
            }

            Globals.showNotification(CloudAuthenticationActivity.this, Globals.NotificationChannels.MfaAuthentication,
                    CloudAuthenticationActivity.this.getString(R.string.notification_txt_cloud_verification_timeout),
                    txtShowMessage);
            // While paused, the cancel is only flagged for onResume; otherwise onBackPressed
            // reports the rejection or cancellation and finishes the activity now.
            if (isPaused == true) {
                timedOut = true;
                Logger.i("CloudAuthenticationActivity", "TIMEOUT: isPaused=" + isPaused + "; bTimeout=" + timedOut);
            }
            else {
                Logger.i("CloudAuthenticationActivity", "TIMEOUT: isPaused=" + isPaused + "; bTimeout=" + timedOut);
                onBackPressed();
            }
        }
    };

    //endregion

    //region Operation Methods

    private class LockScreenStateReceiver extends BroadcastReceiver {

        /**
         * Filters for ACTION_SCREEN_OFF only; register keeps its context so unregister can use it
         * later.
         */
        private IntentFilter intentFilter = new IntentFilter();
        private Context context;

        public LockScreenStateReceiver() {
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        }

        public void unregister() {
            context.unregisterReceiver(this);
        }

        public void register(Context context) {
            this.context = context;
            context.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("CloudAuthenticationActivity", "LockScreenStateReceiver onReceive " + action);

            // A null action returns early; every other action, screen-off included, only produces
            // the log line above.
            if (action == null) { return; }

            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                default:
                    break;
            }
        }
    }

    /**
     * Shorthand for DensityUtil.dip2px on this activity, used for the dp sizes in buildLayout.
     */
    private int px(float densityPixels) {
        return DensityUtil.dip2px(CloudAuthenticationActivity.this, densityPixels);
    }

    private void buildLayout() {
        // From the top: the logo is 80 dp down, 20% wide and 96 dp high; the title is 20 dp below
        // it; the subtitle is 10 dp (half of 20) below the title, with 20 dp side insets. At the
        // bottom, reject and agree buttons 50 dp high split the width, with reject on the start
        // side.
        int logoTopPx = px(80);
        int spacingPx = px(7);
        int gapPx = px(20);
        int halfGapPx = gapPx / 2;
        int buttonHeightPx = px(50);
        int sideTextStartPx = px(20);

        rootLayout = new ConstraintLayout(this);
        rootLayout.setBackgroundColor(Theme.backgroundColor);
        // The root becomes the content view before its children are added; the subtitle, IP and
        // date texts stay empty here, and loadIntentData fills them.
        this.setContentView(rootLayout);

        {
            companyLogoView = new ImageView(this);
            companyLogoView.setId(id_logo);
            companyLogoView.setImageResource(R.drawable.sl_computer_detail_avatar);
            rootLayout.addView(companyLogoView);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.connect(id_logo, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, logoTopPx);
            constraintSet.centerHorizontally(id_logo, ConstraintSet.PARENT_ID);
            constraintSet.constrainPercentWidth(id_logo, 0.2f);
            constraintSet.constrainHeight(id_logo, DensityUtil.dip2px(this, 96));
            constraintSet.setHorizontalBias(id_logo, 0.5f);
            constraintSet.applyTo(rootLayout);
        }

        {
            TextView textView = new TextView(this);
            textView.setId(id_title);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            textView.setText(R.string.mfa_auth_title);
            rootLayout.addView(textView);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.connect(id_title, ConstraintSet.TOP, id_logo, ConstraintSet.BOTTOM, gapPx);
            constraintSet.connect(id_title, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSet.connect(id_title, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraintSet.constrainHeight(id_title, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainWidth(id_title, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.applyTo(rootLayout);
        }

        {
            TextView textView = new TextView(this);
            textView.setId(id_subtitle);
            textView.setLineSpacing(spacingPx, 1.0f);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            rootLayout.addView(textView);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.connect(id_subtitle, ConstraintSet.TOP, id_title, ConstraintSet.BOTTOM, halfGapPx);
            constraintSet.connect(id_subtitle, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, sideTextStartPx);
            constraintSet.connect(id_subtitle, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, sideTextStartPx);
            constraintSet.constrainHeight(id_subtitle, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainWidth(id_subtitle, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.applyTo(rootLayout);
        }

        {
            Button button = Theme.newDenyButton(this);
            button.setId(id_denyBtn);
            button.setText(R.string.btn_reject);
            button.setOnClickListener(this);
            rootLayout.addView(button);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.connect(id_denyBtn, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(id_denyBtn, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSet.constrainHeight(id_denyBtn, buttonHeightPx);
            constraintSet.constrainPercentWidth(id_denyBtn, 0.5f);
            constraintSet.applyTo(rootLayout);
        }

        {
            Button button = Theme.newSolidButton(this, false);
            button.setId(id_acceptBtn);
            button.setText(R.string.btn_agree);
            button.setOnClickListener(this);
            rootLayout.addView(button);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.connect(id_acceptBtn, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(id_acceptBtn, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraintSet.constrainHeight(id_acceptBtn, buttonHeightPx);
            constraintSet.constrainPercentWidth(id_acceptBtn, 0.5f);
            constraintSet.applyTo(rootLayout);
        }

        {
            int iconMarginStart = DensityUtil.dip2px(this, 36);
            // The date row sits a full button height (50 dp) above the buttons and 36 dp from the
            // start; its text starts 36 dp after the icon and is centred on it because its top and
            // bottom are tied to the icon's.
            int iconMarginBottom = buttonHeightPx;

            ImageView imageView = new ImageView(this);
            imageView.setId(id_DateIcon);
            imageView.setImageResource(R.drawable.sl_approve_date);
            rootLayout.addView(imageView);

            ConstraintSet constraintSet = new ConstraintSet();

            constraintSet.connect(id_DateIcon, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, iconMarginStart);
            constraintSet.connect(id_DateIcon, ConstraintSet.BOTTOM, id_denyBtn, ConstraintSet.TOP, iconMarginBottom);
            constraintSet.constrainWidth(id_DateIcon, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainHeight(id_DateIcon, ConstraintSet.WRAP_CONTENT);
            constraintSet.applyTo(rootLayout);


            TextView textView = new TextView(this);
            textView.setId(id_dateTv);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            rootLayout.addView(textView);

            constraintSet = new ConstraintSet();
            constraintSet.connect(id_dateTv, ConstraintSet.START, id_DateIcon, ConstraintSet.END, iconMarginStart);
            constraintSet.constrainWidth(id_dateTv, ConstraintSet.WRAP_CONTENT);
            constraintSet.connect(id_dateTv, ConstraintSet.TOP, id_DateIcon, ConstraintSet.TOP, 0);
            constraintSet.connect(id_dateTv, ConstraintSet.BOTTOM, id_DateIcon, ConstraintSet.BOTTOM, 0);
            constraintSet.applyTo(rootLayout);
        }

        {
            int iconMarginStart = DensityUtil.dip2px(this, 36);
            // The IP row sits above the date row, separated by a third of the button height in
            // whole pixels: 150 px buttons give 50 px, and 100 px give 33 px.
            int iconMarginBottom = buttonHeightPx / 3;

            ImageView imageView = new ImageView(this);
            imageView.setId(id_IpIcon);
            imageView.setImageResource(R.drawable.sl_approve_ip);
            rootLayout.addView(imageView);

            ConstraintSet constraintSet = new ConstraintSet();

            constraintSet.connect(id_IpIcon, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, iconMarginStart);
            constraintSet.connect(id_IpIcon, ConstraintSet.BOTTOM, id_DateIcon, ConstraintSet.TOP, iconMarginBottom);
            constraintSet.constrainWidth(id_IpIcon, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainHeight(id_IpIcon, ConstraintSet.WRAP_CONTENT);
            constraintSet.applyTo(rootLayout);

            TextView textView = new TextView(this);
            textView.setId(id_ipTv);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setTextColor(0xFFFFFFFF);
            rootLayout.addView(textView);

            constraintSet = new ConstraintSet();
            constraintSet.connect(id_ipTv, ConstraintSet.START, id_IpIcon, ConstraintSet.END, iconMarginStart);
            constraintSet.constrainWidth(id_ipTv, ConstraintSet.WRAP_CONTENT);
            constraintSet.connect(id_ipTv, ConstraintSet.TOP, id_IpIcon, ConstraintSet.TOP, 0);
            constraintSet.connect(id_ipTv, ConstraintSet.BOTTOM, id_IpIcon, ConstraintSet.BOTTOM, 0);
            constraintSet.applyTo(rootLayout);
        }
    }

    private void scheduleTimeout(long expiredTime) {
        // getTimeInMillis is epoch milliseconds whatever the time zone, so expiredTime must also
        // be epoch milliseconds; an expiry 30000 ms after now fires the runnable in 30 s.
        long nowTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        long timeout = expiredTime - nowTime;

        Logger.log(Logger.LogLevel.Error, "CloudAuthenticationActivity",
                "setAuthTimeout()... nowTime: " + nowTime +
                        ", expiredTime: " + expiredTime +
                        ", timeout" + timeout);

        // An expiry already in the past schedules nothing, so that request stays on screen until
        // the user acts; a delay of exactly 0 is still posted.
        if (timeout < 0) {
            // This Authentication has already expired. Just ignore it.
            return;
        }

        Logger.i("CloudAuthenticationActivity", "START TIMER: timeout=" + timeout);

        // Removing the pending runnable first leaves at most one timeout queued if this is called
        // again.
        this.handler.removeCallbacks(timeoutRunnable);
        this.handler.postDelayed(timeoutRunnable, timeout);
    }

    private void sendApprovalResult(boolean result) {
        Logger.i("CloudAuthenticationActivity", "@@ sendApprovalResult: result=" + result);
        // setPackage limits delivery to receivers in this app, and the boolean extra carries
        // approve (true) or reject (false).
        Intent intent = new Intent("com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT");
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_2FA_APPROVAL_RESULT", result);
        sendBroadcast(intent);
    }

    private void loadIntentData() {

        Intent intent = this.getIntent();

        // Requires buildLayout to have run already, since this method finds views by ID in
        // rootLayout and writes to companyLogoView.
        triggeredFromFsm = intent.getBooleanExtra("EXTRA_TRIGGERED_FROM_FSM", false);
        boolean fromNotification = intent.getBooleanExtra("EXTRA_TRIGGERED_FROM_NOTIFICATION", false);

        // A launch from the notification sends the same action carrying only the notification flag
        // and no approval extra, so receivers tell the two apart by their extras.
        if (fromNotification) {
            Logger.i("CloudAuthenticationActivity", "@@ sendCancelTimer:");
            Intent intentCancel = new Intent("com.lorvalia.business.intent.action.2FA_APPROVAL_RESULT");
            intentCancel.setPackage(getPackageName());
            intentCancel.putExtra("EXTRA_TRIGGERED_FROM_NOTIFICATION", fromNotification);
            sendBroadcast(intentCancel);
        }

        final String payloadJson = intent.getStringExtra("EXTRA_RECEIVED_MFA_PAYLOAD");
        Logger.i("CloudAuthenticationActivity", "setupInfoFromExtra > payload = " + payloadJson);

        mfaPayload = payloadJson;
        MfaPushPayload payload = MfaPushPayload.parse(mfaPayload);
        // If the payload does not parse, the subtitle and IP stay empty, no timer is started and
        // the default logo remains.
        if (payload != null) {
            TextView textView = rootLayout.findViewById(id_subtitle);
            if (textView != null) {
                textView.setText(String.format(getString(R.string.mfa_auth_subtitle_s_login_s), payload.username));
            }

            textView = rootLayout.findViewById(id_ipTv);
            if (textView != null) {
                int IP_MAX_LENGTH = 15;
                boolean ipSplit = false;
                int len = payload.ip.length();
                // Addresses longer than 15 characters are split at len/2 onto two lines; 39
                // characters give 19, a newline, then the other 20.
                if (len > IP_MAX_LENGTH)
                    ipSplit = true;

                String textIp = payload.ip;
                if (ipSplit) {
                    int endPosition = len / 2;
                    textIp = payload.ip.substring(0, endPosition) + "\n" + payload.ip.substring(endPosition, len);
                }

                textView.setText(textIp);
            }


            // 鉴权过期时间
            long millisTime = payload.expiredTime;
            scheduleTimeout(millisTime);
        }

        // Shows the device's current date and time at load, in the default locale's formats, not a
        // time taken from the payload.
        TextView textView = rootLayout.findViewById(id_dateTv);
        if (textView != null) {
            Date dateTimeNow = new Date();
            String dateText = DateFormat.getDateInstance().format(dateTimeNow);
            String timeText = DateFormat.getTimeInstance().format(dateTimeNow);
            String time = dateText + " " + timeText;
            textView.setText(time);
        }

        if (payload != null) {
            Bitmap bitmap = payload.getCompanyLogo();
            if (bitmap != null)
                companyLogoView.setImageBitmap(bitmap);
        }
    }

    //endregion

    //region CloudAuthenticationActivity Override Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // buildLayout must run before loadIntentData, which writes into the views it creates.
        super.onCreate(savedInstanceState);
        Logger.i("CloudAuthenticationActivity", "onCreate");

        // Build the layout
        buildLayout();
        // Load the data
        loadIntentData();

        lockScreenReceiver.register(this);
        Globals.vibrate(this);

        Globals.vibrate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("CloudAuthenticationActivity", "onDestroy");

        // Dropping any pending timeout keeps it from posting a notification or calling
        // onBackPressed after destruction.
        this.handler.removeCallbacks(timeoutRunnable);

        lockScreenReceiver.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        Logger.i("CloudAuthenticationActivity", "onResume: isPaused=" + isPaused + "; bTimeout=" + timedOut);
        // A timeout that fired while paused is handled here once: the flag is cleared and the
        // request is cancelled.
        if (timedOut) {
            timedOut = false;
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Until the next onResume, the timeout runnable only sets timedOut.
        isPaused = true;
        Logger.i("CloudAuthenticationActivity", "onPause: isPaused=" + isPaused + "; bTimeout=" + timedOut);
    }

    @Override
    public void onBackPressed() {
        // The back key and the timeout both end here: an FSM launch gets a false broadcast, and
        // any other caller gets RESULT_CANCELED with the payload; super then finishes the
        // activity.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_RECEIVED_MFA_PAYLOAD", mfaPayload);

        if(triggeredFromFsm) {
            sendApprovalResult(false);
        }
        else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        super.onBackPressed();
        Logger.i("CloudAuthenticationActivity", "onBackPressed");
    }

    //endregion

    //region UI Event Methods

    @Override
    public void onClick(View v) {
        // Reject matches onBackPressed. Accept needs a network; without one it shows an alert and
        // returns without finishing, so the user can try again. Clicks from any other view also
        // return early.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_RECEIVED_MFA_PAYLOAD", mfaPayload);

        boolean networkOn = Globals.isNetworkOn(this);

        switch (v.getId()) {
            case id_denyBtn:
                if(triggeredFromFsm) {
                    sendApprovalResult(false);
                }
                else {
                    setResult(Activity.RESULT_CANCELED, intent);
                }
                break;
            case id_acceptBtn:
                if(networkOn) {
                    if(triggeredFromFsm) {
                        sendApprovalResult(true);
                    }
                    else {
                        setResult(Activity.RESULT_OK, intent);
                    }
                }
                else {
                    Theme.showAlertDialog(this, getString(R.string.issue_no_internet_title),
                            getString(R.string.alert_fail_connected_to_server),
                            R.string.btn_ok);
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only after a reject or a reported approval.
        this.finish();
    }

    //endregion
}
