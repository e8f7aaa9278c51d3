/*
 * Shows one computer device on a screen built in code: optional warning rows at the top, a header
 * with the device's user and domain names, and its recent unlock history. forComputerDevice
 * creates it. onCreate opens a background queue and adjusts the host's action bar, onCreateView
 * builds the layout, and onActivityCreated publishes the device, fills the header and observes a
 * ViewModel keyed on the machine id. The history observer shows at most ten entries or a no-record
 * message, and saveUnlockHistory writes JSON entries on the queue, which onDestroy closes. The
 * host is cast to MainActivity throughout.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.MainApplication;
import com.lorvalia.business.R;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;
import com.lorvalia.business.model.ComputerDevice;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.MFASignInHistory;
import com.lorvalia.business.model.MfaDefines;
import com.lorvalia.business.viewmodel.ComputerDeviceDetailViewModel;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.MfaResultCode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computer device detail page.
 */
public class ComputerDeviceDetailFragment extends DialogFragment {
    public final static String TAG = "ComputerDeviceDetailFragment";

    /**
     * Set only by forComputerDevice and never put in the arguments bundle; setRetainInstance keeps
     * it across configuration changes.
     */
    private ComputerDevice computerDevice;
    private TextView userNameView;
    private TextView domainNameView;
    /**
     * Created in createLayout; both the history observer and showStatusMessage work through it.
     */
    private UnlockHistoryAdapter unlockHistoryAdapter;
    private RecyclerView unlockHistoryList;
    private TextView noRecordView;
    /**
     * Top warning rows, shown or hidden by createLayout and by setUnavailableStatus.
     */
    private TextView networkWarningView;
    private TextView bluetoothWarningView;
    private TextView screenLockWarningView;
    /**
     * Bold label at the right end of the screen lock row; it is always shown and hidden together
     * with that row.
     */
    private TextView settingsTitleView;
    /**
     * Warning row height in pixels, set to 36dp once createLayout has run.
     */
    private int iconSize;

    /**
     * Created in onCreate and closed and cleared in onDestroy; saveUnlockHistory posts nothing
     * while it is null.
     */
    private DispatchQueue dispatchQueue = null;

    /**
     * No-argument constructor that the framework uses when it re-creates the fragment; the device
     * is supplied through forComputerDevice.
     */
    public ComputerDeviceDetailFragment() {
        iconSize = 0;

        new ISdkCallback() {
            @Override
            public void onResult(int resultCode, int protocolResultCode, Object value) {
                Logger.d(TAG, "HistoryCallback onResult > resultCode: " + resultCode +
                        ", protocolResultCode: " + MfaResultCode.getErrorLabel(protocolResultCode));
                if (resultCode == 0 && value != null) {
                    Logger.d(TAG, "HistoryCallback onResult > success, data: " + value);

                    ComputerDeviceDetailViewModel viewModel = createViewModel();
                    observeViewModel(viewModel);

                    try {
                        JSONObject object = new JSONObject((String) value);
                        int statusCode = object.getInt("statusCode");
                        if (statusCode == MfaDefines.SERVER_RESPONSE_STATUS_SUCCESS) {
                            JSONArray jsonArray = object.getJSONArray("history");
                            if (jsonArray != null) {
                                saveUnlockHistory(jsonArray);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == MfaResultCode.MFA_CLIENT_ERROR && protocolResultCode == MfaResultCode.MFA_FAIL_NETWORK_UNAVAILABLE) {
                    showStatusMessage(R.string.detail_cannot_get_hisotry);
                    unlockHistoryAdapter.setNetworkOn(false);
                }

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        FragmentActivity fragActivity = getActivity();
                        if (fragActivity != null) {
                            ((MainActivity)fragActivity).showBusyIndicator(false);
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds the view tree by hand. Each child gets a fixed id and is added to the layout, then
     * gets its constraints from a fresh ConstraintSet that holds only that child's constraints. A
     * constraint may name the id of a view added later, because ConstraintLayout resolves ids when
     * it lays out.
     */
    private View createLayout() {
        Context context = getActivity();
        int bottomButtonHeight = DensityUtil.dip2px(context, 48);
        int bigSpacing = DensityUtil.dip2px(context, 20);
        DisplayMetrics dm = Theme.getDisplayMetrics(context);
        // The header band is 30% of the screen height; for example, 1920 px gives 576. The
        // no-record message keeps 9% of the width on each side; for example, 1080 px gives 97
        // after the int cast truncates 97.2.
        int topHeight = (int)(dm.heightPixels * 0.3);
        int noRecordSideMargin = (int)(dm.widthPixels * 0.09);
        int width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        ConstraintLayout layout;

        layout = new ConstraintLayout(context);
        layout.setId(2147353856);
        layout.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        //==============================================================================
        // header background view
        //==============================================================================
        View bgView = new View(context);
        bgView.setId(2147353862);
        bgView.setBackgroundColor(Theme.backgroundColor);
        layout.addView(bgView);

        // 2147353871 is the screen lock warning view, added further down
        ConstraintSet constraintSet = new ConstraintSet();
        // The header band hangs below the screen lock row, so it moves up as the warning rows
        // above it are hidden.
        constraintSet.connect(bgView.getId(), ConstraintSet.TOP, 2147353871, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(bgView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(bgView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainHeight(bgView.getId(), topHeight);
        // A width of 0 with both side constraints stretches the view between them.
        constraintSet.constrainWidth(bgView.getId(), 0);
        constraintSet.applyTo(layout);

        //==============================================================================
        // header icon
        //==============================================================================
        ImageView iconView = new ImageView(context);
        iconView.setId(2147353857);
        iconView.setImageResource(R.drawable.ic_m__computer_info);
        layout.addView(iconView);

        constraintSet = new ConstraintSet();
        constraintSet.connect(iconView.getId(), ConstraintSet.TOP, 2147353871, ConstraintSet.BOTTOM, bigSpacing);
        constraintSet.centerHorizontally(iconView.getId(), ConstraintSet.PARENT_ID);
        // The icon is 20% of the parent's width and centred, and its height follows the image.
        constraintSet.constrainPercentWidth(iconView.getId(), 0.2f);
        constraintSet.constrainHeight(iconView.getId(), ConstraintSet.WRAP_CONTENT);
        constraintSet.setHorizontalBias(iconView.getId(), 0.5f);
        constraintSet.applyTo(layout);

        //==============================================================================
        // user name
        //==============================================================================
        TextView textView = new TextView(context);
        textView.setId(2147353858);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        userNameView = textView;
        layout.addView(textView);

        constraintSet = new ConstraintSet();
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, iconView.getId(), ConstraintSet.BOTTOM, bigSpacing);
        constraintSet.connect(textView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainHeight(textView.getId(), ConstraintSet.WRAP_CONTENT);
        constraintSet.constrainWidth(textView.getId(), 0);
        constraintSet.applyTo(layout);

        //==============================================================================
        // domain name
        //==============================================================================
        textView = new TextView(context);
        textView.setId(2147353859);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        domainNameView = textView;
        layout.addView(textView);

        constraintSet = new ConstraintSet();
        // The domain sits a third of the big spacing below the user name; for example, 60 px of
        // spacing at density 3 gives 20 px.
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, userNameView.getId(), ConstraintSet.BOTTOM, bigSpacing / 3);
        constraintSet.connect(textView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainHeight(textView.getId(), ConstraintSet.WRAP_CONTENT);
        constraintSet.constrainWidth(textView.getId(), 0);
        constraintSet.applyTo(layout);

        //==============================================================================
        // unlock histories
        //==============================================================================
        unlockHistoryAdapter = new UnlockHistoryAdapter();

        RecyclerView blockList = new RecyclerView(context);
        blockList.setBackgroundColor(Color.WHITE);
        unlockHistoryList = blockList;
        blockList.setId(2147353861);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        blockList.setLayoutManager(layoutManager);
        blockList.setAdapter(unlockHistoryAdapter);

        layout.addView(blockList);

        // 2147353860 is the delete button, added below
        constraintSet = new ConstraintSet();
        // The list fills the space from the bottom of the header band to the top of the delete
        // button, and its height of 0 lets those two constraints size it. The button is gone, so
        // it collapses to a point at the parent's bottom, and the list reaches the bottom edge.
        constraintSet.connect(blockList.getId(), ConstraintSet.TOP, bgView.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.connect(blockList.getId(), ConstraintSet.BOTTOM, 2147353860, ConstraintSet.TOP, 0);
        constraintSet.connect(blockList.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(blockList.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainHeight(blockList.getId(), 0);
        constraintSet.constrainWidth(blockList.getId(), 0);
        constraintSet.applyTo(layout);

        //==============================================================================
        // DELETE button
        //==============================================================================
        Button button = Theme.newIconSolidButton(context, R.string.btn_delete, R.drawable.sl_button_delete);
        button.setId(2147353860);
        layout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        constraintSet = new ConstraintSet();
        constraintSet.connect(button.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(button.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(button.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainHeight(button.getId(), bottomButtonHeight);
        constraintSet.constrainWidth(button.getId(), 0);
        constraintSet.applyTo(layout);

        // Hidden only after its constraints are set, so the list still has an anchor for its
        // bottom.
        button.setVisibility(View.GONE);

        //==============================================================================
        // no record status message view
        //==============================================================================
        textView = new TextView(context);
        noRecordView = textView;
        textView.setId(2147353863);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Theme.grayTextColor);
        textView.setText(R.string.no_record);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Adds 3dp of extra spacing between the lines of a wrapped message.
        textView.setLineSpacing(DensityUtil.dip2px(context, 3), 1);
        layout.addView(textView);

        constraintSet = new ConstraintSet();
        constraintSet.centerHorizontally(textView.getId(), ConstraintSet.PARENT_ID);
        // Centred on the list rather than on the parent, so the message appears in the middle of
        // the history area.
        constraintSet.centerVertically(textView.getId(), blockList.getId());
        constraintSet.connect(textView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, noRecordSideMargin);
        constraintSet.connect(textView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, noRecordSideMargin);
        constraintSet.constrainWidth(textView.getId(), 0);
        constraintSet.constrainHeight(textView.getId(), ConstraintSet.WRAP_CONTENT);
        constraintSet.applyTo(layout);

        //==============================================================================
        // troubleshooting warnings
        //==============================================================================
        iconSize = DensityUtil.dip2px(context, 36);
        int iconPadding = DensityUtil.dip2px(context, 22);
        int iconMargin = iconSize / 3;
        Drawable drawable;

        textView = new TextView(context);
        networkWarningView = textView;
        textView.setId(2147353864);
        textView.setBackgroundColor(Theme.troubleShootingBackground);
        textView.setTextColor(Theme.troubleShootingTextColor);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText(R.string.issue_no_internet_title);

        drawable = context.getResources().getDrawable(R.drawable.sl_issue_network_small);
        drawable.setBounds(iconMargin, 0, iconPadding + iconMargin, iconPadding);
        // setCompoundDrawables uses the bounds set just above rather than the drawable's own size.
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setCompoundDrawablePadding(iconPadding);

        layout.addView(textView);

        constraintSet = new ConstraintSet();
        // The first warning row sits at the very top of the layout; each later row chains 1 px
        // below the one before it, so the white layout background shows as a thin divider.
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainWidth(textView.getId(), 0);
        constraintSet.constrainHeight(textView.getId(), iconSize);
        constraintSet.applyTo(layout);

        textView = new TextView(context);
        bluetoothWarningView = textView;
        textView.setId(2147353865);
        textView.setBackgroundColor(Theme.troubleShootingBackground);
        textView.setTextColor(Theme.troubleShootingTextColor);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText(R.string.issue_no_ble_title);

        drawable = context.getResources().getDrawable(R.drawable.ic_p_bluetooth);
        drawable.setBounds(iconMargin, 0, iconPadding + iconMargin, iconPadding);
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setCompoundDrawablePadding(iconPadding);

        layout.addView(textView);

        constraintSet = new ConstraintSet();
        // When the network row is gone, ConstraintLayout collapses it and this row moves up to the
        // top.
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, networkWarningView.getId(), ConstraintSet.BOTTOM, 1);
        constraintSet.connect(textView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainWidth(textView.getId(), 0);
        constraintSet.constrainHeight(textView.getId(), iconSize);
        constraintSet.applyTo(layout);

        //==============================================================================
        // troubleshootting settings item
        //==============================================================================

        textView = new TextView(context);
        screenLockWarningView = textView;
        textView.setId(2147353871);
        textView.setBackgroundColor(Theme.troubleShootingBackground);
        textView.setTextColor(Theme.troubleShootingTextColor);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText(R.string.issue_screen_lock_title);

        drawable = context.getResources().getDrawable(R.drawable.sl_issue_unlock_small);
        drawable.setBounds(iconMargin, 0, iconPadding + iconMargin, iconPadding);
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setCompoundDrawablePadding(iconPadding);

        // Tapping the screen lock row opens the system Settings screen.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        layout.addView(textView);

        constraintSet = new ConstraintSet();
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, bluetoothWarningView.getId(), ConstraintSet.BOTTOM, 1);
        constraintSet.connect(textView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainWidth(textView.getId(), 0);
        constraintSet.constrainHeight(textView.getId(), iconSize);
        constraintSet.applyTo(layout);

        textView = new TextView(context);
        settingsTitleView = textView;
        // Not clickable, so a tap on this label falls through to the screen lock row beneath it.
        textView.setClickable(false);
        textView.setId(2147353872);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(Theme.troubleShootingTextColor);
        textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        textView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText(R.string.setting_title);

        layout.addView(textView);

        constraintSet = new ConstraintSet();
        // Overlays the right end of the screen lock row, inset by the icon margin, and takes the
        // same height.
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, screenLockWarningView.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.BOTTOM, screenLockWarningView.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.END, screenLockWarningView.getId(), ConstraintSet.END, iconMargin);
        constraintSet.constrainWidth(textView.getId(), ConstraintSet.WRAP_CONTENT);
        constraintSet.constrainHeight(textView.getId(), iconSize);
        constraintSet.applyTo(layout);

        // Initial visibility comes from the host's current network and Bluetooth flags and from
        // the device's secure lock state; setUnavailableStatus updates the rows later. The
        // settings label and the screen lock row always change together.
        MainActivity activity = (MainActivity) getActivity();
        if (activity.isNetworkOn) {
            networkWarningView.setVisibility(View.GONE);
        } else {
            networkWarningView.setVisibility(View.VISIBLE);
        }

        if (activity.isBlekOn) {
            bluetoothWarningView.setVisibility(View.GONE);
        } else {
            bluetoothWarningView.setVisibility(View.VISIBLE);
        }

        if (Globals.isSecureLockActivated(activity)) {
            settingsTitleView.setVisibility(View.GONE);
            screenLockWarningView.setVisibility(View.GONE);
        } else {
            settingsTitleView.setVisibility(View.VISIBLE);
            screenLockWarningView.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    /**
     * Does nothing until a device has been supplied; otherwise fills the header and starts
     * observing the device's ViewModel.
     */
    private void updateDeviceInfo() {
        if (computerDevice != null) {
            userNameView.setText(computerDevice.getUserName());
            domainNameView.setText(computerDevice.getDomainName());

            ComputerDeviceDetailViewModel viewModel = createViewModel();
            observeViewModel(viewModel);
        }
    }


    /**
     * Observers are tied to the view's lifecycle and stop when the view is destroyed.
     * getViewLifecycleOwner needs the view to exist, which is why this runs only after
     * onCreateView.
     */
    private void observeViewModel(ComputerDeviceDetailViewModel viewModel) {
        Logger.i(TAG, "DeviceDetail setupViewModel");
        if (viewModel == null) return;

        LiveData<ComputerDeviceEntity> liveDeviceEntity = viewModel.getObservableComputerDevice();
        liveDeviceEntity.observe(getViewLifecycleOwner(), computerDeviceEntity -> {
            Logger.i(TAG, "computerDeviceEntity changed");
            // Each database update of the device entity is pushed back into the ViewModel.
            viewModel.setComputerDevice(computerDeviceEntity);
        });

        LiveData<List<UnlockHistoryEntity>> liveHistoryEntity = viewModel.getObservableUnlockHistories();
        liveHistoryEntity.observe(getViewLifecycleOwner(), unlockHistories -> {
            int messageId = 0;
            if (unlockHistories != null) {
                Logger.i(TAG, "unlockHistoryEntities count = " + unlockHistories.size());
                // Only the first ten entries are shown; for example, 15 entries give positions 0
                // to 9. subList returns a view over the same list, not a copy.
                if (unlockHistories.size() > 10) {
                    List<UnlockHistoryEntity> shortList = unlockHistories.subList(0, 10);
                    unlockHistoryAdapter.setUnlockHistoryList(shortList);
                } else {
                    unlockHistoryAdapter.setUnlockHistoryList(unlockHistories);
                }
                if (unlockHistories.size() > 0) {
                    // A non-empty list scrolls back to the first entry and leaves messageId at 0,
                    // which hides the message and shows the list.
                    unlockHistoryList.smoothScrollToPosition(0);
                } else {
                    messageId = R.string.no_record;
                }
            } else {
                Logger.i(TAG, "unlockHistoryEntities is null");
                messageId = R.string.no_record;
            }

            showStatusMessage(messageId);
        });
    }

    /**
     * Inserts each entry of a server history array as a row tied to this device. The machine id is
     * read on the calling thread before the work is posted; parsing and inserts run on the
     * dispatch queue.
     */
    private void saveUnlockHistory(final JSONArray jsonArray) {
        if (dispatchQueue == null) return;

        String machineId = computerDevice.getMachineId();
        dispatchQueue.post(() -> {
            DataRepository repository = getRepository();
            // A detached fragment has no repository, so nothing is written.
            if (repository != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = null;
                    // An entry that fails to parse is logged and skipped, and one the database
                    // rejects with a constraint error is skipped silently; either way the loop
                    // goes on to the next entry.
                    try {
                        object = jsonArray.getJSONObject(i);
                        MFASignInHistory history = new MFASignInHistory(object);
                        UnlockHistoryEntity entity = new UnlockHistoryEntity(machineId, history.getLocation(), history.getStatus(), history.getDate());
                        repository.insertUnlockHistory(entity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (SQLiteConstraintException e) {

                    }
                }
            }
        });
    }

    /**
     * The device is kept in a field rather than in the arguments bundle.
     */
    public static ComputerDeviceDetailFragment forComputerDevice(ComputerDevice computerDevice) {
        ComputerDeviceDetailFragment fragment = new ComputerDeviceDetailFragment();
        fragment.computerDevice = computerDevice;
        return fragment;
    }


    /**
     * Returns null when the fragment is detached; otherwise returns the application-wide
     * repository, which requires the application to be a MainApplication.
     */
    DataRepository getRepository() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        MainApplication application = (MainApplication) activity.getApplication();
        return application.getRepository();
    }

    /**
     * Returns null when there is no attached activity or no device. The ViewModel is scoped to
     * this fragment, so later calls return the same instance, and the factory carrying the machine
     * id is used only on the first call.
     */
    ComputerDeviceDetailViewModel createViewModel() {
        if (getActivity() == null || computerDevice == null) {
            return null;
        }
        Application application = getActivity().getApplication();
        if (application == null) {
            return null;
        }
        ComputerDeviceDetailViewModel.Factory factory = new ComputerDeviceDetailViewModel.Factory(
                application, computerDevice.getMachineId());
        ComputerDeviceDetailViewModel viewModel = ViewModelProviders
                .of(this, factory)
                .get(ComputerDeviceDetailViewModel.class);

        return viewModel;
    }

    /**
     * Runs from onCreate and again from onActivityCreated, and needs a MainActivity host. Shows
     * the delete item and hides settings while the detail is open.
     */
    void setupActionBar() {
        MainActivity mainActivity = (MainActivity) getActivity();
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null){
            // Clears the icon and logo and shows the up arrow instead.
            actionBar.setIcon((Drawable) null);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.detail_title_info);
        }

        // The settings item is hidden and the delete item shown while the detail is open;
        // onDestroyView reverses both.
        mainActivity.showSettingMenuItem(false);
        mainActivity.showDeleteMenuItem(true);
    }


    /**
     * Switches between the history list and the message view. Returns early until the layout
     * exists, and posts to the UI thread so it can be called from other threads.
     */
    void showStatusMessage(final int resId) {
        if (noRecordView == null || unlockHistoryList == null) {
            return;
        }

        Activity activity = getActivity();
        activity.runOnUiThread (() -> {
            // A positive resource id shows that message; 0 hides the message and shows the list.
            if (resId > 0) {
                noRecordView.setText(resId);
                noRecordView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the list's bounds, which the message is centred
                // on.
                unlockHistoryList.setVisibility(View.INVISIBLE);
            } else {
                noRecordView.setVisibility(View.INVISIBLE);
                // Each time the list is shown, the adapter's network flag is refreshed from the
                // current connection state.
                unlockHistoryAdapter.setNetworkOn(Globals.isNetworkOn(getContext()));
                unlockHistoryList.setVisibility(View.VISIBLE);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // class method overrides...
    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(TAG, "onActivityCreated");
        // Repeats the action bar setup, then records this device as the host's current selection
        // before filling the header and starting observation.
        setupActionBar();
        ((MainActivity) getActivity()).selectedComputerDevice = computerDevice;

        updateDeviceInfo();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        // One queue per fragment instance, closed in onDestroy.
        dispatchQueue = new DispatchQueue("ComputerDeviceDetailFragment");

        // A retained instance keeps its fields, including the device and the queue, across
        // configuration changes, and onCreate and onDestroy run only once per instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Light dialog theme, used when the fragment is shown as a dialog.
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
        // No XML layout is used, so the inflater and container are ignored.
        return createLayout();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");

        // Closing the queue and nulling the field makes any later saveUnlockHistory call return at
        // once.
        if (dispatchQueue != null) {
            dispatchQueue.close();
            dispatchQueue = null;
        }

        // Also turns off the host's busy indicator when the fragment goes away.
        Activity activity = getActivity();
        if (activity != null) {
            ((MainActivity)activity).showBusyIndicator(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restores the host menu items that setupActionBar changed.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showSettingMenuItem(true);
        mainActivity.showDeleteMenuItem(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
    }

    /**
     * Each argument is a View visibility constant applied to its row, and showSettings drives both
     * the settings label and the screen lock row. Rows that have not been created yet are skipped.
     */
    public void setUnavailableStatus(int showNetwork, int showBLE, int showSettings) {
        if (networkWarningView != null) {
            networkWarningView.setVisibility(showNetwork);
        }

        if (bluetoothWarningView != null) {
            bluetoothWarningView.setVisibility(showBLE);
        }

        if (settingsTitleView != null) {
            settingsTitleView.setVisibility(showSettings);
            // Created together with settingsTitleView in createLayout, so the single null check
            // covers both views.
            screenLockWarningView.setVisibility(showSettings);
        }
    }
}
