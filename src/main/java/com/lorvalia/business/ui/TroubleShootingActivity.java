/*
 * Shows a full-screen guidance page for two readiness conditions: a secure screen lock and network
 * connectivity. onCreate registers a connectivity receiver, builds the whole view tree in code and
 * draws the layout for the issue type in the launching intent. onResume and every "connected"
 * broadcast call checkSecureLockAndInternetReady, which closes the activity once both conditions
 * hold and otherwise redraws for the remaining issue. The receiver-maintained isNetworkConnected
 * flag is the state shared by these paths, and the receiver is unregistered in onDestroy.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.lorvalia.business.R;
import com.lorvalia.business.model.Globals;
import com.lorvalia.utility.log.Logger;

public class TroubleShootingActivity extends Activity {
    private static final String TAG = "TroubleShootingActivity";

    /**
     * Issue codes read from EXTRA_ISSUE_TYPE and chosen by checkSecureLockAndInternetReady; any
     * other value falls to the default branch of setupLayoutByIssue.
     */
    public static final int ISSUE_ALL = 0;
    public static final int ISSUE_SCREENLOCK = 1;
    public static final int ISSUE_NETWORK = 2;
    public static final String EXTRA_ISSUE_TYPE  = "ExtraIssueType";

    /**
     * Both layouts are created in buildLayout and must exist before setupLayoutByIssue runs,
     * because that method toggles issueContainer and finds its views through mainLayout.
     */
    private ConstraintLayout mainLayout = null;
    private ConstraintLayout issueContainer = null;

    /**
     * Written only by connectivityReceiver; it stays false until a broadcast reports a connection,
     * so any check before then treats the network as down.
     */
    private boolean isNetworkConnected = false;

    /**
     * Maps one issue code to a title, a subtitle, an optional large icon and the visibility of the
     * issue list and the settings link, then applies them to the views made in buildLayout.
     */
    private void setupLayoutByIssue(int issueType) {
        Logger.i(TAG, "setupLayoutByIssue : " + issueType);
        // These combined-issue strings stay in place for ISSUE_ALL and for unknown codes; the
        // default branch therefore keeps this text but hides the list, the icon and the link.
        int titleId = R.string.issue_all_title;
        int descId = R.string.issue_all_subtitle;
        int containerVisibility;
        int actionVisibility;
        int mainIconId;
        switch (issueType) {
            case ISSUE_ALL:
                containerVisibility = View.VISIBLE;
                actionVisibility = View.INVISIBLE;
                // 0 marks "no main icon"; ISSUE_ALL shows the per-issue rows in issueContainer
                // instead.
                mainIconId = 0;
                break;
            case ISSUE_SCREENLOCK:
                titleId = R.string.issue_screen_lock_title;
                descId = R.string.issue_screen_lock_subtitle;
                mainIconId = R.drawable.sl_issue_unlock_big;
                containerVisibility = View.INVISIBLE;
                actionVisibility = View.VISIBLE;
                break;
            case ISSUE_NETWORK:
                titleId = R.string.issue_no_internet_title;
                descId = R.string.issue_net_subtitle;
                mainIconId = R.drawable.sl_issue_network_big;
                containerVisibility = View.INVISIBLE;
                // The network case shows its large icon and text but no settings link, since that
                // link only leads to screen-lock help.
                actionVisibility = View.INVISIBLE;
                break;
            default:
                containerVisibility = View.INVISIBLE;
                actionVisibility = View.INVISIBLE;
                mainIconId = 0;
                break;
        }
        // INVISIBLE rather than GONE keeps the container measured and laid out; it fills the
        // parent either way, so the main views' positions do not shift.
        issueContainer.setVisibility(containerVisibility);

        // Each lookup is null-checked, so calling this before buildLayout has added a view skips
        // that view rather than failing.
        TextView titleLabel = (TextView) mainLayout.findViewById(R.id.main_title);
        if (titleLabel != null) {
            titleLabel.setText(titleId);
        }
        TextView descLabel = (TextView) mainLayout.findViewById(R.id.main_desc);
        if (descLabel != null) {
            descLabel.setText(descId);
        }
        Button btnOpenSettings = (Button) mainLayout.findViewById(R.id.btn_how_setup);
        if (btnOpenSettings != null) {
            btnOpenSettings.setVisibility(actionVisibility);
        }
        ImageView mainIconImage = (ImageView) mainLayout.findViewById(R.id.main_icon);
        if (mainIconImage != null) {
            // Resource ids are positive, so a value above 0 means a real drawable was chosen;
            // otherwise the icon is hidden but keeps its space.
            if (mainIconId > 0) {
                mainIconImage.setImageResource(mainIconId);
                mainIconImage.setVisibility(View.VISIBLE);
            } else {
                mainIconImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Creates every view in code and anchors each one with its own ConstraintSet. Each view is
     * added to its parent before its set is applied, because applyTo works on children already in
     * that layout.
     */
    private void buildLayout() {
        // Fixed spacings in dp converted to pixels: small gaps, side margins and the edge of the
        // square row icons.
        int spaceS = DensityUtil.dip2px(this, 10);
        int spaceM = DensityUtil.dip2px(this, 38);
        int spaceL = DensityUtil.dip2px(this, 66);

        // Build main layout.
        mainLayout = new ConstraintLayout(this);
        mainLayout.setBackgroundColor(Theme.troubleShootingBackground);
        // The root becomes the content view before its children are added; children are then
        // attached to it one by one.
        setContentView(mainLayout);
        int bgTextColor = Theme.backgroundColor;
        Typeface sfProTextBold = Typeface.create(Theme.FONT_SFPro, Typeface.BOLD);

        // Add main title.
        TextView titleLabel = new TextView(this);
        titleLabel.setId(R.id.main_title);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setTypeface(sfProTextBold);
        titleLabel.setTextColor(bgTextColor);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        mainLayout.addView(titleLabel);

        ConstraintSet laTitle = new ConstraintSet();
        laTitle.connect(R.id.main_title,  ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        laTitle.connect(R.id.main_title,  ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        // With both vertical edges tied to the parent, a bias of 0.12 places the title 12% of the
        // way down the free vertical space.
        laTitle.setVerticalBias(R.id.main_title, 0.12f);
        laTitle.centerHorizontally(R.id.main_title, ConstraintSet.PARENT_ID);
        laTitle.constrainHeight(R.id.main_title, ConstraintSet.WRAP_CONTENT);
        laTitle.constrainWidth(R.id.main_title, ConstraintSet.WRAP_CONTENT);
        laTitle.applyTo(mainLayout);

        // Add description label.
        TextView descLabel = new TextView(this);
        descLabel.setId(R.id.main_desc);
        descLabel.setTypeface(Typeface.create(Theme.FONT_SFPro, Typeface.NORMAL));
        descLabel.setTextColor(bgTextColor);
        descLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Adds spaceS pixels of extra leading between lines while keeping the line-height
        // multiplier at 1.
        descLabel.setLineSpacing(spaceS, 1.0f);
        descLabel.setGravity(Gravity.CENTER);
        mainLayout.addView(descLabel);

        ConstraintSet laDesc = new ConstraintSet();
        laDesc.centerHorizontally(R.id.main_desc, ConstraintSet.PARENT_ID);
        // Sits two small gaps below the title.
        laDesc.connect(R.id.main_desc,  ConstraintSet.TOP, R.id.main_title, ConstraintSet.BOTTOM, spaceS * 2);
        laDesc.connect(R.id.main_desc,  ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, spaceM);
        laDesc.connect(R.id.main_desc,  ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, spaceM);
        laDesc.constrainHeight(R.id.main_desc, ConstraintSet.WRAP_CONTENT);
        // Width 0 means match-constraint: the label spans the parent minus spaceM on each side, so
        // long text wraps inside that band.
        laDesc.constrainWidth(R.id.main_desc, 0);
        laDesc.applyTo(mainLayout);

        // Add main icon.
        ImageView mainIconImage = new ImageView(this);
        mainIconImage.setId(R.id.main_icon);
        mainLayout.addView(mainIconImage);

        ConstraintSet laMainIcon = new ConstraintSet();
        laMainIcon.centerHorizontally(R.id.main_icon, ConstraintSet.PARENT_ID);
        laMainIcon.centerVertically(R.id.main_icon, ConstraintSet.PARENT_ID);
        // Centered on the parent, then pushed slightly below the middle with a bias of 0.6.
        laMainIcon.setVerticalBias(R.id.main_icon, 0.6f);
        laMainIcon.constrainPercentWidth(R.id.main_icon, 1.0f);
        laMainIcon.constrainHeight(R.id.main_icon, ConstraintSet.WRAP_CONTENT);
        laMainIcon.applyTo(mainLayout);

        // Add action button.
        Button btnOpenSettings = new Button(this);
        btnOpenSettings.setId(R.id.btn_how_setup);
        btnOpenSettings.setAllCaps(false);
        btnOpenSettings.setBackgroundColor(Color.TRANSPARENT);
        btnOpenSettings.setGravity(Gravity.CENTER);
        btnOpenSettings.setTextColor(Color.rgb(54, 127, 255));
        btnOpenSettings.setTypeface(Typeface.create(Theme.FONT_SFPro, Typeface.BOLD));
        btnOpenSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btnOpenSettings.setText(R.string.issue_screen_lock_tip);
        // The bottom settings link and the link in the screen-lock row share one listener, which
        // opens the screen-lock help dialog.
        btnOpenSettings.setOnClickListener(lockSettingsClickListener);
        mainLayout.addView(btnOpenSettings);

        ConstraintSet laBtnReSetup = new ConstraintSet();
        // Anchored to the bottom edge with a margin of two small gaps and centered horizontally.
        laBtnReSetup.connect(R.id.btn_how_setup, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, spaceS * 2);
        laBtnReSetup.centerHorizontally(R.id.btn_how_setup, ConstraintSet.PARENT_ID);
        laBtnReSetup.constrainHeight(R.id.btn_how_setup, ConstraintSet.WRAP_CONTENT);
        laBtnReSetup.constrainWidth(R.id.btn_how_setup, ConstraintSet.WRAP_CONTENT);
        laBtnReSetup.applyTo(mainLayout);

        // Add container for merged icon + description.
        issueContainer = new ConstraintLayout(this);
        issueContainer.setId(R.id.container_issue);
        mainLayout.addView(issueContainer);

        ConstraintSet laIssueContainer = new ConstraintSet();
        laIssueContainer.connect(R.id.container_issue, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        laIssueContainer.connect(R.id.container_issue, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        laIssueContainer.connect(R.id.container_issue, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        laIssueContainer.connect(R.id.container_issue, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        laIssueContainer.applyTo(mainLayout);

        // Add to container - screen lock icon, title, description, action button.
        ImageView iconUnlock = new ImageView(this);
        iconUnlock.setId(R.id.img_issue_unlock);
        iconUnlock.setImageResource(R.drawable.sl_issue_unlock_m);
        issueContainer.addView(iconUnlock);

        ConstraintSet laIconUnlock = new ConstraintSet();
        // Square screen-lock icon, spaceL on each side, inset spaceM from the start and centered
        // vertically in the container.
        laIconUnlock.connect(R.id.img_issue_unlock, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, spaceM);
        laIconUnlock.centerVertically(R.id.img_issue_unlock, ConstraintSet.PARENT_ID);
        laIconUnlock.constrainHeight(R.id.img_issue_unlock, spaceL);
        laIconUnlock.constrainWidth(R.id.img_issue_unlock, spaceL);
        laIconUnlock.applyTo(issueContainer);

        TextView titleUnlockLock = new TextView(this);
        titleUnlockLock.setId(R.id.txt_issue_unlock);
        titleUnlockLock.setTextColor(bgTextColor);
        titleUnlockLock.setTypeface(Typeface.create(Theme.FONT_SFPro, Typeface.BOLD));
        titleUnlockLock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleUnlockLock.setText(R.string.issue_screen_lock_title);
        issueContainer.addView(titleUnlockLock);

        ConstraintSet laTitleUnlock = new ConstraintSet();
        // Title starts half a small gap below the icon's top and fills the width between the icon
        // and the end margin.
        laTitleUnlock.connect(R.id.txt_issue_unlock, ConstraintSet.TOP, R.id.img_issue_unlock, ConstraintSet.TOP, spaceS / 2);
        laTitleUnlock.connect(R.id.txt_issue_unlock, ConstraintSet.START, R.id.img_issue_unlock, ConstraintSet.END, spaceS);
        laTitleUnlock.connect(R.id.txt_issue_unlock, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, spaceM);
        laTitleUnlock.constrainHeight(R.id.txt_issue_unlock, ConstraintSet.WRAP_CONTENT);
        laTitleUnlock.constrainWidth(R.id.txt_issue_unlock, 0);
        laTitleUnlock.applyTo(issueContainer);

        Button btnIssueUnlock = new Button(this);
        btnIssueUnlock.setId(R.id.btn_issue_unlock);
        btnIssueUnlock.setAllCaps(false);
        btnIssueUnlock.setBackgroundColor(Color.TRANSPARENT);
        // Left/bottom gravity makes the link's text sit flush with the title above it and line up
        // with the icon's lower edge.
        btnIssueUnlock.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        btnIssueUnlock.setTextColor(Color.rgb(54, 127, 255));
        btnIssueUnlock.setTypeface(Typeface.create(Theme.FONT_SFPro, Typeface.NORMAL));
        btnIssueUnlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btnIssueUnlock.setText(R.string.issue_screen_lock_tip);
        btnIssueUnlock.setOnClickListener(lockSettingsClickListener);
        issueContainer.addView(btnIssueUnlock);

        ConstraintSet laBtnIssueUnlock = new ConstraintSet();
        // Bottom-aligned with the unlock icon, so the title and link together span the icon's
        // height.
        laBtnIssueUnlock.connect(R.id.btn_issue_unlock, ConstraintSet.BOTTOM, R.id.img_issue_unlock, ConstraintSet.BOTTOM, 0);
        laBtnIssueUnlock.connect(R.id.btn_issue_unlock, ConstraintSet.START, R.id.img_issue_unlock, ConstraintSet.END, spaceS);
        laBtnIssueUnlock.connect(R.id.btn_issue_unlock, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, spaceM);
        laBtnIssueUnlock.constrainHeight(R.id.btn_issue_unlock, ConstraintSet.WRAP_CONTENT);
        laBtnIssueUnlock.constrainWidth(R.id.btn_issue_unlock, 0);
        laBtnIssueUnlock.applyTo(issueContainer);

        // Add to container - wifi icon, title, description.
        ImageView iconNetwork = new ImageView(this);
        iconNetwork.setId(R.id.img_issue_network);
        iconNetwork.setImageResource(R.drawable.sl_issue_network_m);
        issueContainer.addView(iconNetwork);

        ConstraintSet laIconNetwork =  new ConstraintSet();
        // The network row is stacked two small gaps under the screen-lock icon, so the two rows
        // form one vertically centered group only through the first icon.
        laIconNetwork.connect(R.id.img_issue_network, ConstraintSet.TOP, R.id.img_issue_unlock, ConstraintSet.BOTTOM, spaceS * 2);
        laIconNetwork.connect(R.id.img_issue_network, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, spaceM);
        laIconNetwork.constrainHeight(R.id.img_issue_network, spaceL);
        laIconNetwork.constrainWidth(R.id.img_issue_network, spaceL);
        laIconNetwork.applyTo(issueContainer);

        TextView txtIssueNetwork = new TextView(this);
        txtIssueNetwork.setId(R.id.txt_issue_network);
        txtIssueNetwork.setTextColor(bgTextColor);
        txtIssueNetwork.setTypeface(Typeface.create(Theme.FONT_SFPro, Typeface.BOLD));
        txtIssueNetwork.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        txtIssueNetwork.setText(R.string.issue_no_internet_title);
        issueContainer.addView(txtIssueNetwork);

        ConstraintSet laIssueNetworkText = new ConstraintSet();
        // Centered vertically on the network icon, with a narrower end margin of half spaceM.
        laIssueNetworkText.centerVertically(R.id.txt_issue_network, R.id.img_issue_network);
        laIssueNetworkText.connect(R.id.txt_issue_network, ConstraintSet.START, R.id.img_issue_network, ConstraintSet.END, spaceS);
        laIssueNetworkText.connect(R.id.txt_issue_network, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, spaceM / 2);
        laIssueNetworkText.constrainHeight(R.id.txt_issue_network, ConstraintSet.WRAP_CONTENT);
        laIssueNetworkText.constrainWidth(R.id.txt_issue_network, 0);
        laIssueNetworkText.applyTo(issueContainer);

        // Subtitle shown below the network title, sharing that title's start and end edges and
        // wrapping within them.
        TextView txtIssueNetworkSub = new TextView(this);
        txtIssueNetworkSub.setId(R.id.container_issue);
        txtIssueNetworkSub.setTextColor(bgTextColor);
        txtIssueNetworkSub.setTypeface(Typeface.create(Theme.FONT_SFPro, Typeface.NORMAL));
        txtIssueNetworkSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        txtIssueNetworkSub.setText(R.string.issue_net_subtitle);
        issueContainer.addView(txtIssueNetworkSub);

        ConstraintSet laIssueNetworkSub = new ConstraintSet();
        laIssueNetworkSub.connect(R.id.container_issue, ConstraintSet.TOP, R.id.txt_issue_network, ConstraintSet.BOTTOM, spaceS);
        laIssueNetworkSub.connect(R.id.container_issue, ConstraintSet.START, R.id.txt_issue_network, ConstraintSet.START, 0);
        laIssueNetworkSub.connect(R.id.container_issue, ConstraintSet.END, R.id.txt_issue_network, ConstraintSet.END, 0);
        laIssueNetworkSub.constrainHeight(R.id.container_issue, ConstraintSet.WRAP_CONTENT);
        laIssueNetworkSub.constrainWidth(R.id.container_issue, 0);
        laIssueNetworkSub.applyTo(issueContainer);
    }

    /**
     * Opens the screen-lock help dialog from Theme over this activity.
     */
    private View.OnClickListener lockSettingsClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Theme.alertHowSetupScreenLock(TroubleShootingActivity.this);
        }
    };

    /**
     * Closes the screen when both conditions hold; otherwise it picks the layout. Both false gives
     * ISSUE_ALL, lock missing but network up gives ISSUE_SCREENLOCK, and lock set but network down
     * gives ISSUE_NETWORK.
     */
    void checkSecureLockAndInternetReady() {
        Logger.i(TAG, "checkSecureLockAndInternetReady");
        // The lock state is read fresh on every call, while the network state comes from the
        // cached flag.
        boolean isSecureLockActivated = Globals.isSecureLockActivated(this);
        if (isSecureLockActivated && isNetworkConnected) {
            finish();
            return;
        }

        int issueType = ISSUE_NETWORK;
        // The first check already ruled out both being true, so equality here means both are
        // false.
        if (isSecureLockActivated == isNetworkConnected) {
            issueType = ISSUE_ALL;
        }
        else if (!isSecureLockActivated) {
            issueType = ISSUE_SCREENLOCK;
        }
        else if (isNetworkConnected) {
            return;
        }
        setupLayoutByIssue(issueType);
    }

    /**
     * Registered in onCreate. It keeps isNetworkConnected current and re-runs the check only when
     * a connection appears.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only connectivity broadcasts change the flag; any other action that reaches the
            // receiver has no effect.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ) {
                isNetworkConnected =
                        !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false );
                // A disconnect only clears the flag; the layout is redrawn at the next onResume or
                // the next "connected" broadcast.
                if ( isNetworkConnected) {
                    checkSecureLockAndInternetReady();
                }
            }
        }
    };

    /**
     * Adds or removes the receiver. Removing one that is not registered throws
     * IllegalArgumentException, so each false call must follow a true call, as onCreate and
     * onDestroy do.
     */
    private void toggleConnectivityReceiver(boolean bOn) {
        if (bOn) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(connectivityReceiver, filter);
        }
        else {
            this.unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i(TAG, "onResume");
        // Window.setStatusBarColor exists only from API 21, hence the version guard.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            window.setStatusBarColor(Theme.troubleShootingBackground);
        }

        // The receiver is registered before the layout is built, so a broadcast arriving right
        // away can reach setupLayoutByIssue through the check. That call relies on the views made
        // in buildLayout.
        toggleConnectivityReceiver(true);
        buildLayout();
        Intent intent = getIntent();
        int issueType =
                intent != null ? intent.getIntExtra(EXTRA_ISSUE_TYPE,ISSUE_ALL) : ISSUE_ALL;
        setupLayoutByIssue(issueType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        // Re-checks on every return to the foreground, such as coming back from the system
        // Settings screen after setting a lock.
        checkSecureLockAndInternetReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
        // Paired with the registration in onCreate.
        toggleConnectivityReceiver(false);
    }

}
