/*
 * Shows one cloud account's details in a full-screen dialog fragment. The view tree is built in
 * code: a strip of status rows at the top, a header with logo and names, and a list of sign-in
 * history with an empty-state message over it. The fragment is created from an account JSON string
 * through forCloudAccount. On each resume it asks the Mfa SDK for the account's sign-in history.
 * The SDK replies through historyCallback, which parses the reply and pushes the entries into a
 * ViewModel. The ViewModel's observer then fills the adapter. The host must be a MainActivity; the
 * fragment switches its action bar and menu items while it is shown.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.MainApplication;
import com.lorvalia.business.R;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.MFASignInHistory;
import com.lorvalia.business.model.MfaDefines;
import com.lorvalia.business.viewmodel.CloudAccountDetailViewModel;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.Mfa;
import com.talrelio.mfasdk.MfaResultCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are set directly by forCloudAccount, not through an arguments bundle.
 * setRetainInstance(true) in onCreate keeps this same instance, and so these fields, across a
 * configuration change.
 */
public class CloudAccountDetailFragment extends DialogFragment{
    public static final String TAG = "CloudAccountDetailFragment";

    private ConstraintLayout rootLayout;
    private SignInHistoryAdapter signInHistoryAdapter;
    private RecyclerView historyList;
    private TextView userNameView;
    private TextView webAppNameView;
    private ImageView logoView;
    private TextView noInternetView;
    private TextView noBleView;
    private TextView screenLockView;
    private TextView settingView;
    /**
     * Raw JSON of the account; it is passed to the ViewModel factory and parsed again for each
     * history request.
     */
    private String accountJson = null;
    /**
     * Parsed form of accountJson. It stays null if parsing failed in forCloudAccount; the delete
     * click and the header fill-in then do nothing.
     */
    private CloudAccount account = null;
    /**
     * Created in onCreate and closed and nulled in onDestroy. onResume uses it to delay the
     * history request.
     */
    private DispatchQueue dispatchQueue = null;
    /**
     * Pixel height of each status row, set while building the layout; a third of it is also the
     * icon inset.
     */
    private int issueRowHeight = 0;

    /**
     * Receives the SDK's reply to mfaGetAccountSigninHistory. On success, data is read as a JSON
     * string. The entries are handed to the ViewModel only when statusCode equals the server
     * success value and a history array exists. Whatever the outcome, the busy indicator that
     * updateHistoriesFromMFA turned on is turned off at the end, if the fragment is still
     * attached.
     */
    private ISdkCallback historyCallback = new ISdkCallback() {
        @Override
        public void onResult(final int resultCode, final int protocolResultCode, final Object data) {
            Logger.d(TAG, "HistoryCallback onResult > resultCode: " + resultCode + ", protocolResultCode: " + MfaResultCode.getErrorLabel(protocolResultCode));

            // Only resultCode 0 with non-null data counts as success. A failure code with any
            // other protocol code falls through to hiding the busy indicator only.
            if (resultCode == 0 && data != null){ // success
                Logger.d(TAG, "HistoryCallback onResult > success, data: " + data);
                final CloudAccountDetailViewModel model = createViewModel();

                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject((String)data);
                    int statusCode = jsonObject.getInt("statusCode");
                    if (statusCode == MfaDefines.SERVER_RESPONSE_STATUS_SUCCESS){
                        JSONArray jsonArr = jsonObject.getJSONArray("history");

                        if (jsonArr != null) {
                            final List<MFASignInHistory> histories = new ArrayList<>();
                            // An entry that fails to parse is skipped, so one bad record does not
                            // drop the rest of the list.
                            for (int i = 0; i < jsonArr.length(); i++) {
                                try {
                                    MFASignInHistory history = new MFASignInHistory(jsonArr.getJSONObject(i));
                                    histories.add(history);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            Activity activity = getActivity();

                            if (activity != null) {
                                // The observer is attached and the value set on the UI thread,
                                // because LiveData observation and view updates there must happen
                                // on the main thread.
                                activity.runOnUiThread(() -> {
                                    setupViewModel(model);
                                    model.setObservableSignInHistoriesValue(histories);
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == MfaResultCode.MFA_CLIENT_ERROR && protocolResultCode == MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE) {
                // the history could not be fetched from the service
                showEmptyMessage(R.string.detail_cannot_get_hisotry);
                // Marks the adapter as offline; setUnavailableStatus switches it back to online.
                signInHistoryAdapter.setNetworkOn(false);
            }

            // Reached on every branch, including parse failures and failure codes, so the spinner
            // never stays on after a reply.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        ((MainActivity)fragmentActivity).showBusyIndicator(false);
                    }
                });
            }
        }
    };

    /**
     * Returns the fragment-scoped ViewModel, or null while detached. ViewModelProviders.of(this)
     * returns the same instance on later calls for this fragment, so each history reply feeds the
     * same LiveData.
     */
    private CloudAccountDetailViewModel createViewModel(){
        MainActivity activity = (MainActivity) getActivity();
        if ( activity != null) {
            MainApplication application = (MainApplication) activity.getApplication();
            if (application != null) {
                return ViewModelProviders.of(this, new CloudAccountDetailViewModel.Factory(application, accountJson, Globals.mMfa)).get(CloudAccountDetailViewModel.class);
            }
        }
        return null;
    }

    /**
     * Builds the whole screen in code and returns the root, which onCreateView hands to the
     * framework. From the top, the layout is: up to three status rows, a background band holding
     * the logo and names, the history list, and a delete button pinned to the bottom. Views refer
     * to each other by id, so an id used in a constraint must match the id set on its view.
     */
    private View buildLayout() {
        Context context = getActivity();

        int buttonHeight = DensityUtil.dip2px(context, 48);
        int logoMargin = DensityUtil.dip2px(context, 20);

        DisplayMetrics metrics = Theme.getDisplayMetrics(context);
        // The band is 30% of the screen height; on a 2000 px tall screen that gives 600 px.
        // bgHOffset is 9% of the width; 1080 px gives 97, the side inset of the empty-state
        // message.
        int bgHeight = (int) ((double)metrics.heightPixels * 0.3);
        int bgHOffset = (int) ((double)metrics.widthPixels * 0.09);

        rootLayout = new ConstraintLayout(context);
        rootLayout.setId(2147354368);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View bgView = new View(context);
        int bgViewId = 2147354374;
        bgView.setId(bgViewId);
        bgView.setBackgroundColor(Theme.backgroundColor);
        rootLayout.addView(bgView);

        ConstraintSet bgViewLayout = new ConstraintSet();
        // The band starts at the bottom of the screen-lock row, which is created further down; the
        // link is by id. When the status rows are GONE, ConstraintLayout collapses them and the
        // band moves up toward the top.
        bgViewLayout.connect(bgViewId, ConstraintSet.TOP, R.id.setting_issue_screenlock, ConstraintSet.BOTTOM, 0);
        bgViewLayout.connect(bgViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        bgViewLayout.connect(bgViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        bgViewLayout.constrainHeight(bgViewId, bgHeight);
        bgViewLayout.constrainWidth(bgViewId, ConstraintSet.MATCH_CONSTRAINT);
        bgViewLayout.applyTo(rootLayout);

        logoView = new ImageView(context);
        int logoViewId = 2147354369;
        logoView.setId(logoViewId);
        logoView.setImageResource(R.drawable.sl_computer_detail_avatar);
        rootLayout.addView(logoView);

        ConstraintSet logoViewLayout = new ConstraintSet();
        logoViewLayout.connect(logoViewId, ConstraintSet.TOP, R.id.setting_issue_screenlock, ConstraintSet.BOTTOM, logoMargin);
        logoViewLayout.centerHorizontally(logoViewId, ConstraintSet.PARENT_ID);
        // The logo is 20% of the parent's width and 72 dp tall, 20 dp below the status rows. It is
        // centred on the band.
        logoViewLayout.constrainPercentWidth(logoViewId, 0.2f);
        logoViewLayout.constrainHeight(logoViewId, DensityUtil.dip2px(context, 72));
        logoViewLayout.setHorizontalBias(logoViewId, 0.5f);
        logoViewLayout.applyTo(rootLayout);

        TextView userNameView = new TextView(context);
        int userNameViewId = 2147354370;
        userNameView.setId(userNameViewId);
        userNameView.setBackgroundColor(Color.TRANSPARENT);
        userNameView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        userNameView.setTextColor(Color.WHITE);
        userNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        this.userNameView = userNameView;

        rootLayout.addView(userNameView);

        ConstraintSet userNameViewLayout = new ConstraintSet();
        userNameViewLayout.connect(userNameViewId, ConstraintSet.TOP, logoViewId, ConstraintSet.BOTTOM, logoMargin);
        userNameViewLayout.connect(userNameViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        userNameViewLayout.connect(userNameViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        userNameViewLayout.constrainHeight(userNameViewId, ConstraintSet.WRAP_CONTENT);
        userNameViewLayout.constrainWidth(userNameViewId, ConstraintSet.MATCH_CONSTRAINT);
        userNameViewLayout.applyTo(rootLayout);

        TextView webAppNameView = new TextView(context);
        int webAppNameId = 2147354371;
        webAppNameView.setId(webAppNameId);
        webAppNameView.setBackgroundColor(Color.TRANSPARENT);
        webAppNameView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        webAppNameView.setTextColor(Color.WHITE);
        webAppNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        this.webAppNameView = webAppNameView;

        rootLayout.addView(webAppNameView);

        ConstraintSet webAppNameViewLayout = new ConstraintSet();
        // The gap is a third of the logo margin; if logoMargin is 60 px, the app name sits 20 px
        // under the user name.
        webAppNameViewLayout.connect(webAppNameId, ConstraintSet.TOP, userNameViewId, ConstraintSet.BOTTOM, logoMargin / 3);
        webAppNameViewLayout.connect(webAppNameId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        webAppNameViewLayout.connect(webAppNameId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        webAppNameViewLayout.constrainHeight(webAppNameId, ConstraintSet.WRAP_CONTENT);
        webAppNameViewLayout.constrainWidth(webAppNameId, ConstraintSet.MATCH_CONSTRAINT);
        webAppNameViewLayout.applyTo(rootLayout);

        signInHistoryAdapter = new SignInHistoryAdapter();
        historyList = new RecyclerView(context);
        historyList.setBackgroundColor(Color.WHITE);
        int historyListId = R.id.detail_emptlist_list;
        historyList.setId(historyListId);
        historyList.setLayoutManager(new LinearLayoutManager(context));
        historyList.setAdapter(signInHistoryAdapter);
        rootLayout.addView(historyList);

        ConstraintSet historyListLayout = new ConstraintSet();
        // Top and bottom constraints with a size of 0 (match constraint) make the list fill
        // exactly the space between the band and the delete button.
        historyListLayout.connect(historyListId, ConstraintSet.TOP, bgViewId, ConstraintSet.BOTTOM, 0);
        // the list ends above the delete button
        historyListLayout.connect(historyListId, ConstraintSet.BOTTOM, 2147354372, ConstraintSet.TOP, 0);
        historyListLayout.connect(historyListId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        historyListLayout.connect(historyListId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        historyListLayout.constrainHeight(historyListId, 0);
        historyListLayout.constrainWidth(historyListId, 0);
        historyListLayout.applyTo(rootLayout);

        Button deleteButton = Theme.newIconSolidButton(context, R.string.btn_delete, R.drawable.sl_button_delete);
        int deleteButtonId = 2147354372;
        deleteButton.setId(deleteButtonId);
        rootLayout.addView(deleteButton);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (account != null)
                    showConfirmRemoveDialog(account);
            }
        });

        ConstraintSet deleteButtonLayout = new ConstraintSet();
        deleteButtonLayout.connect(deleteButtonId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        deleteButtonLayout.connect(deleteButtonId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        deleteButtonLayout.connect(deleteButtonId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        deleteButtonLayout.constrainHeight(deleteButtonId, buttonHeight);
        deleteButtonLayout.constrainWidth(deleteButtonId, 0);
        deleteButtonLayout.applyTo(rootLayout);

        // INVISIBLE, not GONE, so the button still takes its height. The list keeps ending
        // buttonHeight above the bottom, and the delete button's click handler cannot be reached
        // while it is hidden.
        deleteButton.setVisibility(View.INVISIBLE);

        TextView emptyListMessageView = new TextView(context);
        emptyListMessageView.setId(R.id.detail_emptlist_message);
        emptyListMessageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        emptyListMessageView.setTextColor(Theme.grayTextColor);
        emptyListMessageView.setText(R.string.no_record);
        emptyListMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyListMessageView.setLineSpacing(DensityUtil.dip2px(context, 3), 1.0f);
        rootLayout.addView(emptyListMessageView);

        ConstraintSet containerLayout = new ConstraintSet();
        containerLayout.centerHorizontally(R.id.detail_emptlist_message, ConstraintSet.PARENT_ID);
        // Centred vertically on the list's bounds, so the message sits in the middle of the
        // history area. It is inset bgHOffset from each side.
        containerLayout.centerVertically(R.id.detail_emptlist_message, R.id.detail_emptlist_list);
        containerLayout.connect(R.id.detail_emptlist_message, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, bgHOffset);
        containerLayout.connect(R.id.detail_emptlist_message, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, bgHOffset);
        containerLayout.constrainWidth(R.id.detail_emptlist_message, ConstraintSet.MATCH_CONSTRAINT);
        containerLayout.constrainHeight(R.id.detail_emptlist_message, ConstraintSet.WRAP_CONTENT);
        containerLayout.applyTo(rootLayout);

        noInternetView = new TextView(context);
        noInternetView.setId(R.id.setting_issue_nointernet);
        noInternetView.setBackgroundColor(Theme.troubleShootingBackground);
        noInternetView.setTextColor(Theme.troubleShootingTextColor);
        noInternetView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        noInternetView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        noInternetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        noInternetView.setText(R.string.issue_no_internet_title);

        issueRowHeight = DensityUtil.dip2px(context, 36);
        int iconSize = DensityUtil.dip2px(context, 22);
        // Insets the leading icon by a third of the row height. With a 108 px row and a 66 px
        // icon, the bounds run from x 36 to 102, and the padding of iconSize separates it from the
        // text.
        int offSet = issueRowHeight / 3;
        Drawable icon = context.getResources().getDrawable(R.drawable.sl_issue_network_small);
        icon.setBounds(offSet, 0, offSet + iconSize, iconSize);
        noInternetView.setCompoundDrawables(icon, null, null, null);
        noInternetView.setCompoundDrawablePadding(iconSize);

        rootLayout.addView(noInternetView);

        ConstraintSet noInternetViewLayout = new ConstraintSet();
        // The no-internet row is pinned to the parent top. The Bluetooth row and the screen-lock
        // row stack below it with 1 px gaps, which show as thin dividers.
        noInternetViewLayout.connect(R.id.setting_issue_nointernet, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        noInternetViewLayout.connect(R.id.setting_issue_nointernet, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        noInternetViewLayout.connect(R.id.setting_issue_nointernet, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        noInternetViewLayout.constrainWidth(R.id.setting_issue_nointernet, ConstraintSet.MATCH_CONSTRAINT);
        noInternetViewLayout.constrainHeight(R.id.setting_issue_nointernet, issueRowHeight);
        noInternetViewLayout.applyTo(rootLayout);

        noBleView = new TextView(context);
        noBleView.setId(R.id.setting_issue_nobluetooth);
        noBleView.setBackgroundColor(Theme.troubleShootingBackground);
        noBleView.setTextColor(Theme.troubleShootingTextColor);
        noBleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        noBleView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        noBleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        noBleView.setText(R.string.issue_no_ble_title);
        icon = context.getResources().getDrawable(R.drawable.ic_p_bluetooth);
        icon.setBounds(offSet, 0, offSet + iconSize, iconSize);
        noBleView.setCompoundDrawables(icon, null, null, null);
        noBleView.setCompoundDrawablePadding(iconSize);

        rootLayout.addView(noBleView);

        ConstraintSet noBleViewLayout = new ConstraintSet();
        noBleViewLayout.connect(R.id.setting_issue_nobluetooth, ConstraintSet.TOP, R.id.setting_issue_nointernet, ConstraintSet.BOTTOM, 1);
        noBleViewLayout.connect(R.id.setting_issue_nobluetooth, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        noBleViewLayout.connect(R.id.setting_issue_nobluetooth, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        noBleViewLayout.constrainWidth(R.id.setting_issue_nobluetooth, ConstraintSet.MATCH_CONSTRAINT);
        noBleViewLayout.constrainHeight(R.id.setting_issue_nobluetooth, issueRowHeight);
        noBleViewLayout.applyTo(rootLayout);

        screenLockView = new TextView(context);
        screenLockView.setId(R.id.setting_issue_screenlock);
        screenLockView.setBackgroundColor(Theme.troubleShootingBackground);
        screenLockView.setTextColor(Theme.troubleShootingTextColor);
        screenLockView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        screenLockView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        screenLockView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        screenLockView.setText(R.string.issue_screen_lock_title);
        icon = context.getResources().getDrawable(R.drawable.sl_issue_unlock_small);
        icon.setBounds(offSet, 0, offSet + iconSize, iconSize);
        screenLockView.setCompoundDrawables(icon, null, null, null);
        screenLockView.setCompoundDrawablePadding(iconSize);
        // Tapping the screen-lock row opens the system Settings screen.
        screenLockView.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_SETTINGS)));

        rootLayout.addView(screenLockView);

        ConstraintSet lockScreenLayout = new ConstraintSet();
        lockScreenLayout.connect(R.id.setting_issue_screenlock, ConstraintSet.TOP, R.id.setting_issue_nobluetooth, ConstraintSet.BOTTOM, 1);
        lockScreenLayout.connect(R.id.setting_issue_screenlock, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        lockScreenLayout.connect(R.id.setting_issue_screenlock, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        lockScreenLayout.constrainWidth(R.id.setting_issue_screenlock, ConstraintSet.MATCH_CONSTRAINT);
        lockScreenLayout.constrainHeight(R.id.setting_issue_screenlock, issueRowHeight);
        lockScreenLayout.applyTo(rootLayout);

        settingView = new TextView(context);
        // Not clickable, so a tap on this label is not consumed here and falls through to the
        // screen-lock row underneath it.
        settingView.setClickable(false);
        settingView.setId(R.id.setting_issue_settings);
        settingView.setBackgroundColor(Color.TRANSPARENT);
        settingView.setTextColor(Theme.troubleShootingTextColor);
        settingView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        settingView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        settingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        settingView.setText(R.string.setting_title);

        rootLayout.addView(settingView);

        ConstraintSet settingLayout = new ConstraintSet();
        // Overlays the right end of the screen-lock row, sharing its top and bottom and inset
        // offSet from its end.
        settingLayout.connect(R.id.setting_issue_settings, ConstraintSet.TOP, R.id.setting_issue_screenlock, ConstraintSet.TOP, 0);
        settingLayout.connect(R.id.setting_issue_settings, ConstraintSet.BOTTOM, R.id.setting_issue_screenlock, ConstraintSet.BOTTOM, 0);
        settingLayout.connect(R.id.setting_issue_settings, ConstraintSet.END, R.id.setting_issue_screenlock, ConstraintSet.END, offSet);
        settingLayout.constrainWidth(R.id.setting_issue_settings, ConstraintSet.WRAP_CONTENT);
        settingLayout.constrainHeight(R.id.setting_issue_settings, issueRowHeight);
        settingLayout.applyTo(rootLayout);

        // The initial row visibility comes from the host's flags. setUnavailableStatus changes it
        // later. The settings label and the screen-lock row are always shown or hidden together.
        MainActivity activity = (MainActivity)getActivity();

        if (activity.isNetworkOn) {
            noInternetView.setVisibility(View.GONE);
        } else {
            noInternetView.setVisibility(View.VISIBLE);
        }

        if (activity.isBlekOn) {
            noBleView.setVisibility(View.GONE);
        } else {
            noBleView.setVisibility(View.VISIBLE);
        }

        if (Globals.isSecureLockActivated(activity)) {
            settingView.setVisibility(View.GONE);
            screenLockView.setVisibility(View.GONE);
        } else {
            settingView.setVisibility(View.VISIBLE);
            screenLockView.setVisibility(View.VISIBLE);
        }

        return rootLayout;
    }

    /**
     * Observes the history LiveData with the fragment as lifecycle owner. Each emission replaces
     * the adapter's list and picks the empty-state text. A null or empty list shows the no-record
     * message. A non-empty list passes 0, which shows the list, and scrolls back to its first row.
     */
    private void setupViewModel(CloudAccountDetailViewModel model){
        Logger.i(TAG, "CloudAccount setupViewModel");
        if (model == null)
            return;
        model.getObservableSignInHistories().observe(this, histories -> {
            int resId = 0;
            if( histories != null) {

                Logger.i(TAG, "ObservableSignInHistories count = " + histories.size());

                signInHistoryAdapter.setSignInHistoryList(histories);

                if (histories.size() > 0) {
                    historyList.smoothScrollToPosition(0);
                } else {
                    resId = R.string.no_record;
                }
            } else {
                Logger.i(TAG, "ObservableSignInHistories is null");

                resId = R.string.no_record;
            }
            showEmptyMessage(resId);
        });
    }

    /**
     * Builds the fragment from an account JSON string. A parse failure is only logged: the
     * fragment still keeps the raw string, so it still requests history but shows no header data
     * and ignores delete taps.
     */
    public static CloudAccountDetailFragment forCloudAccount(String account) {
        CloudAccountDetailFragment fragment = new CloudAccountDetailFragment();
        fragment.accountJson = account;
        try {
            fragment.account = new CloudAccount(new JSONObject(account));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Called from onCreate and again from onActivityCreated, so the host must already be an
     * attached MainActivity. onDestroyView restores the menu items.
     */
    void setupActionBar(){
        // The cast requires the host to be a MainActivity.
        MainActivity activity = (MainActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(null);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.detail_title_info);
        }
        activity.showSettingMenuItem(false);
        // Swaps the host's menu: hides settings and shows delete while this detail screen is up.
        activity.showDeleteMenuItem(true);
    }

    /**
     * textResId > 0 shows that message over the list, and 0 shows the list. The call can come from
     * any thread; it does nothing while the fragment is detached.
     */
    void showEmptyMessage(int textResId){
        TextView emptyListMessageView = (TextView) rootLayout.findViewById(R.id.detail_emptlist_message);
        Activity activity = getActivity();
        if (emptyListMessageView != null && historyList != null && activity != null) {
            activity.runOnUiThread(() -> {
                if (textResId > 0) {
                    emptyListMessageView.setText(textResId);
                    emptyListMessageView.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.INVISIBLE);
                } else {
                    emptyListMessageView.setVisibility(View.INVISIBLE);
                    historyList.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The header is filled here rather than in buildLayout, after the view fields have been
        // created.
        super.onActivityCreated(savedInstanceState);
        setupActionBar();
        CloudAccount account = this.account;
        ((MainActivity) getActivity()).selectedCloudAccount = account;
        if(account != null){
            userNameView.setText(account.userName);
            webAppNameView.setText(account.webAppName);
            Bitmap bitmap = account.getCompanyLogo();
            // Falls back to the default avatar when the account has no company logo bitmap.
            if (bitmap == null)
                logoView.setImageResource(R.drawable.sl_computer_detail_avatar);
            else
                logoView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        // A per-fragment queue used by onResume to delay the first history request. onDestroy
        // closes it.
        dispatchQueue = new DispatchQueue(TAG);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Uses a normal, full dialog style with the app's light dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogLightTheme);
        setupActionBar();
    }

    /**
     * The host builds its menu after a configuration change, so the menu items are set again here.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        setupActionBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Called again after every view teardown. The retained instance rebuilds all views, and
        // their fields are reassigned.
        return buildLayout();
    }

    @Override
    public void onDestroy() {
        // Closes the queue and nulls it, so any later onResume falls back to a direct call. The
        // busy indicator is cleared in case a request was still pending.
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        if (dispatchQueue != null) {
            dispatchQueue.close();
            dispatchQueue = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity)activity).showBusyIndicator(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cast requires the host to still be attached here.
        MainActivity activity = (MainActivity)getActivity();
        activity.showSettingMenuItem(true);
        activity.showDeleteMenuItem(false);
    }

    @Override
    public void onResume() {
        // Every resume starts a fresh history fetch. With the queue present, the fetch runs 100 ms
        // later on the queue instead of inside onResume.
        super.onResume();
        if (dispatchQueue != null) {
            Logger.i(TAG, "onResume > post Delay updateHistoriesFromMFA");
            dispatchQueue.postDelay(100L, () -> updateHistoriesFromMFA(accountJson));
        } else {
            Logger.i(TAG, "onResume > updateHistoriesFromMFA");
            updateHistoriesFromMFA(accountJson);
        }
    }

    /**
     * The arguments are View visibility constants. A visible no-internet row shows the
     * cannot-get-history message and marks the adapter offline. Any other value marks it online
     * and requests history again. The null checks let this be called before the view exists; it
     * then changes nothing.
     */
    public void setUnavailableStatus(int noInternetVisibility, int noBleVisibility, int settingVisibility) {

        if (noInternetView != null) {
            noInternetView.setVisibility(noInternetVisibility);
            if (noInternetVisibility == View.VISIBLE) {
                showEmptyMessage(R.string.detail_cannot_get_hisotry);
                signInHistoryAdapter.setNetworkOn(false);
            } else {
                signInHistoryAdapter.setNetworkOn(true);
                updateHistoriesFromMFA(accountJson);
            }
        }

        if (noBleView != null) {
            noBleView.setVisibility(noBleVisibility);
        }

        if (settingView != null) {
            settingView.setVisibility(settingVisibility);
            // settingVisibility drives both the settings label and the screen-lock row.
            screenLockView.setVisibility(settingVisibility);
        }
    }

    public void showConfirmRemoveDialog(final CloudAccount account) {
        // The title is the dialog title string formatted with the account's user name. The
        // positive button is labelled Cancel and the negative one Delete, so removal runs only
        // from onNegative.
        Theme.newMaterialDialogBuilder(getActivity())
                .title(String.format(getString(R.string.delete_account_dialog_title), account.userName))
                .positiveText(R.string.btn_cancel)
                .negativeText(R.string.btn_delete)
                .onNegative((dialog1, which) -> {
                    MainActivity activity = (MainActivity)getActivity();
                    // Hands removal to the host; the host must be attached when the button is
                    // pressed.
                    activity.removeMfaAccount(account, true);
                })
                .show();
    }

    /**
     * Starts an asynchronous history request for the given account JSON. It does nothing for null
     * input or while detached. The busy indicator turns on before the call; historyCallback turns
     * it off when the reply arrives. If the string is not valid JSON, it turns off here at once
     * and no request is made.
     */
    public void updateHistoriesFromMFA(String jsonString) {
        Logger.i(TAG, "updateHistoriesFromMFA" + jsonString);

        if (jsonString == null)
            return;

        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity == null)
            return;

        Mfa mfa = mainActivity.getMfa();
        mainActivity.showBusyIndicator(true);
        try {
            JSONObject account = new JSONObject(jsonString);
            mfa.mfaGetAccountSigninHistory(account, historyCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            mainActivity.showBusyIndicator(false);
        }
    }
}
