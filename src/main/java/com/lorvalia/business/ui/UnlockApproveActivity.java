/*
 * Shows a full-screen approve-or-reject prompt for an unlock request that arrives as a string
 * extra, and returns that same string to the caller as the result extra. onCreate creates the
 * DispatchQueue and builds the views in code. It then keeps the screen on with a 60-second
 * fallback timeout and parses the payload to fill in the machine name and IP. When the parse
 * succeeds, it re-arms the timeout to the payload's expiry time. Agree yields RESULT_OK only when
 * Globals reports the network as on; reject, back and timeout all yield RESULT_CANCELED.
 * timeoutRunnable is the one runnable shared by the scheduling methods, so each reschedule cancels
 * it first.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.lorvalia.business.R;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.MfaPushPayload;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UnlockApproveActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "UnlockApproveActivity";

    /**
     * Key used both to read the payload from the launching intent and to return it in the result
     * intent.
     */
    private static final String EXTRA_RECEIVED_MFA_PAYLOAD = "EXTRA_RECEIVED_MFA_PAYLOAD";

    /**
     * Created in onCreate and set back to null in onDestroy; it must exist before keepScreenOn or
     * startAuthTimeout run, since both use it without a null check.
     */
    private DispatchQueue queue = null;
    /**
     * Raw payload string as received, kept so that every result, approved or not, carries it back;
     * stays null if the intent had no such extra.
     */
    private String mfaPayload = null;
    /**
     * Root of the code-built view tree; setupInfoFromExtra finds views in it by the fixed ids set
     * in buildLayout.
     */
    private ConstraintLayout rootLayout;

    /**
     * Converts the payload's absolute expiry into a delay. getTimeInMillis is epoch milliseconds,
     * so the UTC calendar gives the same value as any other zone. With expiredTime 30000 ms past
     * now, diff is 30000 and the cancel fires in 30 s, replacing the 60-second timeout from
     * keepScreenOn.
     */
    private void startAuthTimeout(long expiredTime) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long nowTime = calendar.getTimeInMillis();
        long diff = expiredTime - nowTime;

        Logger.d(TAG, "setAuthTimeout > nowTime: " + nowTime + ", expiredTime: " + expiredTime + ", timeout : " + diff);

        // An expiry already in the past schedules nothing, so the earlier 60-second timeout stays
        // in effect rather than closing the screen at once.
        if (diff < 0) return;

        // Cancelling before posting keeps at most one pending timeout at a time.
        queue.cancelRunnable(timeoutRunnable);
        queue.postDelay(diff, timeoutRunnable);
    }

    /**
     * Posted on the dispatch queue, so it moves to the UI thread before setting the result and
     * finishing.
     */
    private Runnable timeoutRunnable = () -> {
        Logger.d(TAG, "Auth Timeout!");
        runOnUiThread(this::finishWithCanceled);
    };

    /**
     * Shared exit for timeout and back press. It cancels any pending timeout so the runnable
     * cannot fire again after this exit, then hands the payload back with RESULT_CANCELED.
     */
    private void finishWithCanceled() {
        Logger.i(TAG, "finishWithResultCanceled");
        // queue is null after onDestroy, hence the check.
        if (queue != null) {
            queue.cancelRunnable(timeoutRunnable);
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_RECEIVED_MFA_PAYLOAD, mfaPayload);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * Builds the screen in code: avatar, title and subtitle stacked from the top, two half-width
     * buttons side by side along the bottom, and the IP and date rows stacked above the buttons.
     * Each view is added to rootLayout before its ConstraintSet is applied, because applyTo works
     * on children already in the layout.
     */
    private void buildLayout() {
        int pxDetailAvatarTopMargin = DensityUtil.dip2px(this, 80);
        int pxTitleTopMargin = DensityUtil.dip2px(this, 20);
        int pxDetailItemMargin = DensityUtil.dip2px(this, 7);
        int pxApproveButtonHeight = DensityUtil.dip2px(this, 50);
        int pxDetailSideMargin = DensityUtil.dip2px(this, 20);

        // Fixed view ids. setupInfoFromExtra and onClick repeat the same literal values, so a
        // change here must be made there too.
        final int DetailAvatarViewId         = 0x7FFE0901;
        final int TitleViewId                = 0x7FFE0902;
        final int SubtitleViewId             = 0x7FFE0903;
        final int DetailIpHintViewId         = 0x7FFE0904;
        final int DetailIpValueViewId        = 0x7FFE0905;
        final int DetailDateHintViewId       = 0x7FFE0906;
        final int DetailDateValueViewId      = 0x7FFE0907;
        final int RejectButtonId             = 0x7FFE0909;
        final int AgreeButtonId              = 0x7FFE0908;

        rootLayout = new ConstraintLayout(this);
        rootLayout.setBackgroundColor(Theme.backgroundColor);
        setContentView(rootLayout);
        {
            ImageView avatarView = new ImageView(this);
            avatarView.setId(DetailAvatarViewId);
            avatarView.setImageResource(R.drawable.sl_computer_detail_avatar);
            rootLayout.addView(avatarView);

            ConstraintSet cs = new ConstraintSet();
            cs.connect(DetailAvatarViewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, pxDetailAvatarTopMargin);
            cs.centerHorizontally(DetailAvatarViewId, ConstraintSet.PARENT_ID);
            // Width is 20% of the parent, and the height follows the image.
            cs.constrainPercentWidth(DetailAvatarViewId, 0.2f);
            cs.constrainHeight(DetailAvatarViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.setHorizontalBias(DetailAvatarViewId, 0.5f);
            cs.applyTo(rootLayout);
        }
        {
            TextView titleView = new TextView(this);
            titleView.setId(TitleViewId);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            titleView.setText(R.string.unlock_activity_title);
            rootLayout.addView(titleView);

            ConstraintSet cs = new ConstraintSet();
            cs.connect(TitleViewId, ConstraintSet.TOP, DetailAvatarViewId, ConstraintSet.BOTTOM, pxTitleTopMargin);
            cs.connect(TitleViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            cs.connect(TitleViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            cs.constrainHeight(TitleViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.constrainWidth(TitleViewId, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD);
            cs.applyTo(rootLayout);
        }
        {
            TextView subtitleView = new TextView(this);
            subtitleView.setId(SubtitleViewId);
            subtitleView.setLineSpacing(pxDetailItemMargin, 1);
            subtitleView.setBackgroundColor(Color.TRANSPARENT);
            subtitleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            subtitleView.setTextColor(Color.WHITE);
            subtitleView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            rootLayout.addView(subtitleView);

            ConstraintSet cs = new ConstraintSet();
            // Half the title gap, using integer division in px.
            cs.connect(SubtitleViewId, ConstraintSet.TOP, TitleViewId, ConstraintSet.BOTTOM, pxTitleTopMargin / 2);
            cs.connect(SubtitleViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, pxDetailSideMargin);
            cs.connect(SubtitleViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, pxDetailSideMargin);
            cs.constrainHeight(SubtitleViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.constrainWidth(SubtitleViewId, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD);
            cs.applyTo(rootLayout);
        }
        {
            Button rejectButton = Theme.newDenyButton(this);

            rejectButton.setId(RejectButtonId);
            rejectButton.setText(R.string.btn_reject);
            rejectButton.setOnClickListener(this);
            rootLayout.addView(rejectButton);

            ConstraintSet cs = new ConstraintSet();
            // Reject sits at the bottom-left and agree at the bottom-right, each 50% wide, so
            // together they span the screen.
            cs.connect(RejectButtonId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            cs.connect(RejectButtonId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            cs.constrainHeight(RejectButtonId, pxApproveButtonHeight);
            cs.constrainPercentWidth(RejectButtonId, 0.5f);
            cs.applyTo(rootLayout);
        }
        {
            Button agreeButton = Theme.newSolidButton(this, false);

            agreeButton.setId(AgreeButtonId);
            agreeButton.setText(R.string.btn_agree);
            agreeButton.setOnClickListener(this);
            rootLayout.addView(agreeButton);

            ConstraintSet cs = new ConstraintSet();
            cs.connect(AgreeButtonId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            cs.connect(AgreeButtonId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            cs.constrainHeight(AgreeButtonId, pxApproveButtonHeight);
            cs.constrainPercentWidth(AgreeButtonId, 0.5f);
            cs.applyTo(rootLayout);
        }
        int pxDetailHintStartMargin = DensityUtil.dip2px(this, 36);
        {
            ImageView dateHint = new ImageView(this);
            dateHint.setId(DetailDateHintViewId);
            dateHint.setImageResource(R.drawable.sl_approve_date);
            rootLayout.addView(dateHint);

            ConstraintSet cs = new ConstraintSet();
            cs.connect(DetailDateHintViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, pxDetailHintStartMargin);
            // The date row's bottom sits one button height above the top of the reject button,
            // anchoring the detail rows to the button bar rather than to the text above.
            cs.connect(DetailDateHintViewId, ConstraintSet.BOTTOM, RejectButtonId, ConstraintSet.TOP, pxApproveButtonHeight);
            cs.constrainWidth(DetailDateHintViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.constrainHeight(DetailDateHintViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.applyTo(rootLayout);

            TextView dateValueView = new TextView(this);
            dateValueView.setId(DetailDateValueViewId);
            dateValueView.setGravity(Gravity.CENTER_VERTICAL);
            dateValueView.setTextColor(0xffffffff);
            dateValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            rootLayout.addView(dateValueView);

            cs = new ConstraintSet();
            // The value text starts one hint margin to the right of its icon and is centred
            // vertically on it by tying its top and bottom to the icon's.
            cs.connect(DetailDateValueViewId, ConstraintSet.START, DetailDateHintViewId, ConstraintSet.END, pxDetailHintStartMargin);
            cs.constrainWidth(DetailDateValueViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.connect(DetailDateValueViewId, ConstraintSet.TOP, DetailDateHintViewId, ConstraintSet.TOP, 0);
            cs.connect(DetailDateValueViewId, ConstraintSet.BOTTOM, DetailDateHintViewId, ConstraintSet.BOTTOM, 0);
            cs.applyTo(rootLayout);
        }
        {
            ImageView ipHint = new ImageView(this);
            ipHint.setId(DetailIpHintViewId);
            ipHint.setImageResource(R.drawable.sl_approve_ip);
            rootLayout.addView(ipHint);

            ConstraintSet cs = new ConstraintSet();
            cs.connect(DetailIpHintViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, pxDetailHintStartMargin);
            // The IP row sits above the date row with a gap of a third of the button height, using
            // integer division in px (for 150 px the gap is 50 px).
            cs.connect(DetailIpHintViewId, ConstraintSet.BOTTOM, DetailDateHintViewId, ConstraintSet.TOP, pxApproveButtonHeight / 3);
            cs.constrainWidth(DetailIpHintViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.constrainHeight(DetailIpHintViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.applyTo(rootLayout);

            TextView ipValueView = new TextView(this);
            ipValueView.setId(DetailIpValueViewId);
            ipValueView.setGravity(Gravity.CENTER_VERTICAL);
            ipValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            ipValueView.setTextColor(0xffffffff);
            rootLayout.addView(ipValueView);

            cs = new ConstraintSet();
            cs.connect(DetailIpValueViewId, ConstraintSet.START, DetailIpHintViewId, ConstraintSet.END, pxDetailHintStartMargin);
            cs.constrainWidth(DetailIpValueViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.connect(DetailIpValueViewId, ConstraintSet.TOP, DetailIpHintViewId, ConstraintSet.TOP, 0);
            cs.connect(DetailIpValueViewId, ConstraintSet.BOTTOM, DetailIpHintViewId, ConstraintSet.BOTTOM, 0);
            cs.applyTo(rootLayout);
        }
    }

    /**
     * Turns the screen on and keeps it on while the prompt is shown. It also arms a 60-second
     * timeout that cancels the request unless something reschedules it or ends the prompt first.
     */
    private void keepScreenOn() {
        Logger.d(TAG, "keepScreenOnUntilTimeout");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        queue.cancelRunnable(timeoutRunnable);
        queue.postDelay(60 * 1000L, timeoutRunnable);
    }

    /**
     * Reads the payload extra and fills in the detail views. If MfaPushPayload.parse returns null,
     * the subtitle and IP stay empty and only the 60-second timeout from keepScreenOn applies.
     */
    private void setupInfoFromExtra() {
        String payload = getIntent().getStringExtra(EXTRA_RECEIVED_MFA_PAYLOAD);
        Logger.i(TAG, "setupInfoFromExtra > payload = " + payload);
        mfaPayload = payload;
        MfaPushPayload mfaPushPayload = MfaPushPayload.parse(payload);
        if (mfaPushPayload != null) {
            // 0x7FFE0903 is SubtitleViewId from buildLayout.
            TextView subtitle = (TextView) rootLayout.findViewById(0x7FFE0903);
            if (subtitle != null) {
                String machineName = mfaPushPayload.display_name;
                // Strip a "DOMAIN\" prefix from the display name
                int slashIndex = machineName.lastIndexOf("\\");
                // slashIndex > 0 leaves a name unchanged when its only backslash is the first
                // character: "CORP\PC7" becomes "PC7", while "\PC7" stays as it is.
                if (slashIndex > 0) {
                    machineName = machineName.substring(slashIndex + 1);
                }
                subtitle.setText(String.format(getString(R.string.unlock_activity_subtitle_s), machineName));
            }

            TextView ipView = (TextView) rootLayout.findViewById(0x7FFE0905);
            if (ipView != null) {
                ipView.setText(mfaPushPayload.ip);
            }
            // Replaces the 60-second timeout with the payload's expiry when that expiry is still
            // in the future.
            startAuthTimeout(mfaPushPayload.expiredTime);
        }

        // The date row shows the device's current date and time when the prompt opens, in
        // default-locale formats, not a time from the payload.
        TextView unlockTimeView = (TextView) rootLayout.findViewById(0x7FFE0907);
        if (unlockTimeView != null) {
            Date date = new Date();
            String dateStr = DateFormat.getDateInstance().format(date);
            String timeStr = DateFormat.getTimeInstance().format(date);
            unlockTimeView.setText(dateStr + " " + timeStr);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.i(TAG, "onBackPressed");
        // Back counts as a rejection and gives the same canceled result with the payload.
        finishWithCanceled();
    }

    @Override
    public void onClick(View view) {
        // Every result carries the payload back, whichever button was pressed.
        Intent data = new Intent();
        data.putExtra(EXTRA_RECEIVED_MFA_PAYLOAD, mfaPayload);

        // These values must match the ids assigned in buildLayout.
        final int RejectButtonId             = 0x7FFE0909;
        final int AgreeButtonId              = 0x7FFE0908;

        int resultCode = Activity.RESULT_CANCELED;
        boolean isNetworkOn = Globals.isNetworkOn(this);

        switch (view.getId()) {
            case AgreeButtonId: {
                // Without network, agreeing shows an alert and returns without a result. The
                // prompt stays open until another click, back, or the timeout.
                if (!isNetworkOn) {
                    Theme.showAlertDialog(this, getString(R.string.issue_no_internet_title), getString(R.string.alert_fail_connected_to_server), R.string.btn_ok);
                    return;
                }
                resultCode = Activity.RESULT_OK;
                break;
            }

            // Reject breaks out with RESULT_CANCELED and the payload.
            case RejectButtonId:
                break;

            // Clicks from any other view are ignored.
            default:
                return;
        }

        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Theme.actionBarBgColor);
        }
        // The order matters. queue must exist before keepScreenOn and setupInfoFromExtra schedule
        // the timeout, and the layout must exist before setupInfoFromExtra looks up views.
        // setupInfoFromExtra runs last so that its expiry-based timeout replaces the 60-second
        // one.
        queue = new DispatchQueue(TAG);
        buildLayout();
        keepScreenOn();
        setupInfoFromExtra();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes and nulls the queue; finishWithCanceled checks for the null.
        if (queue != null) {
            queue.close();
            queue = null;
        }
    }
}
