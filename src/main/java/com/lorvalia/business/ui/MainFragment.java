/*
 * Shows two lists on the main screen, computer devices and cloud accounts, each fed by a LiveData
 * from a view model and rendered through its own RecyclerView adapter, along with a scan-QR button
 * and a built-in empty state. onCreateView creates the dispatch queue and both adapters before it
 * builds the view. onActivityCreated then attaches the observers, so the adapters and views
 * already exist when data arrives. Each list update switches its section against the shared
 * empty-state layout and then runs the legacy-data check, which can prompt the user to remove
 * every old device and account. onDestroyView closes the queue and drops the adapters, and the
 * next view gets fresh ones.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.business.model.ComputerDevice;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.viewmodel.CloudAccountListViewModel;
import com.lorvalia.business.viewmodel.ComputerDeviceListViewModel;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;

import java.util.ArrayList;
import java.util.List;

import top.defaults.drawabletoolbox.DrawableBuilder;

public class MainFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "MainFragment";

    /**
     * Created in onCreateView and closed and cleared in onDestroyView; the observe methods post
     * refresh requests only while it is non-null.
     */
    private DispatchQueue uiDispatchQueue = null;

    private ComputerDeviceAdapter computerAdapter;
    private TextView computerGroupName;

    private CloudAccountAdapter cloudAdapter;
    private RecyclerView cloudRecyclerView;
    private TextView cloudGroupName;
    private RelativeLayout computerLayout;
    private RelativeLayout cloudLayout;
    private FrameLayout baseLayout;
    private ConstraintLayout emptyStateLayout;
    /**
     * Shared set that createEmptyStateLayout uses for the empty-state container's own constraints.
     */
    private ConstraintSet constraintSet = new ConstraintSet();

    /**
     * Found in the layout by createContentView, which makes this fragment its click listener.
     */
    Button scanQrButton = null;
    /**
     * Kept so that showReregistrationDialog can skip opening a second copy while one is still on
     * screen.
     */
    private MaterialDialog reregistrationDialog;

    /**
     * Item callbacks for the computer list; a click opens the device detail screen through
     * MainActivity, so the host activity must be a MainActivity.
     */
    private final ComputerDeviceUiCallback computerCallback = new ComputerDeviceUiCallback() {
        @Override
        public void onClick(ComputerDevice device) {
            ((MainActivity) getActivity()).showComputerDeviceDetailFragment(device);
        }

        // Returning true reports the long press as handled; nothing else is done with it.
        @Override
        public boolean onLongClick(ComputerDevice device) {
            Logger.d(TAG, "onLongClick");
            return true;
        }

        // Only logs the new switch state next to the device's current unlock mode; the device is
        // not changed here.
        @Override
        public void onSwitchCheckedChanged(ComputerDevice device, boolean isChecked) {
            Logger.d(TAG, "onSwitchCheckedChanged()... " + isChecked + " Original mode: " + device.getUnlockMode());
        }
    };

    private final CloudAccountUiCallback cloudCallback = new CloudAccountUiCallback() {

        @Override
        public void onClick(CloudAccount account) {
            // Opens the detail screen only when the fragment is at least STARTED, so a click that
            // arrives after the fragment has stopped is ignored.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                ((MainActivity) getActivity()).showCloudAccountDetailFragment(account);
            }
        }

        @Override
        public boolean onLongClick(CloudAccount account) {
            return true;
        }
    };

    /**
     * Obtained from the activity scope in onActivityCreated, so any other component of that
     * activity that asks for this class gets the same instance.
     */
    CloudAccountListViewModel cloudAccountViewModel;

    private View rootView;

    /**
     * Runs after every list update from either observer. It acts only while the new-launch flag is
     * set and both adapters already return a list. If there is any device or account, the
     * reregistration prompt opens; if both lists are empty, the flag is simply cleared. Example:
     * the device list arrives with 2 items while the cloud adapter still returns null, so nothing
     * happens. Once the cloud list arrives, 2 + 0 > 0 and the dialog opens.
     */
    private void checkLegacyDataMigration() {
        if (Globals.isNewLaunchAfterRemoveVSE(getContext())) {
            Logger.d(TAG, "isNewLaunchAfterRemoveVSE");

            List<? extends CloudAccount> accounts = cloudAdapter.getList();
            List<? extends ComputerDevice> devices = computerAdapter.getList();

            Logger.d(TAG, "cloud  size = " + (accounts == null ? "null" : accounts.size()));
            Logger.d(TAG, "device size = " + (devices == null ? "null" : devices.size()));

            if (accounts != null && devices != null) {
                if (accounts.size() > 0 || devices.size() > 0) {
                    Logger.d(TAG, "Show dialog to delete previous accounts");
                    showReregistrationDialog();
                } else {
                    Logger.d(TAG, "Empty list. Not upgrading from old version. Do nothing.");
                    Globals.disableNewLaunchAfterVSE(getContext());
                }
            }
        }
    }

    /**
     * Passing false means the list has items: the section is shown and the empty state is hidden.
     */
    private void showCloudList() {
        setCloudSectionVisible(false);
    }

    private void showComputerList() {
        setComputerSectionVisible(false);
    }

    /**
     * Builds the empty-state view in code and adds it to baseLayout, so baseLayout must already be
     * set. The container starts GONE and is made visible only by the two section-visibility
     * methods. Inside it, the image is centred with a vertical bias of 0.3 at 49% of the width,
     * and the text sits 8dp below the image and spans the width.
     */
    private void createEmptyStateLayout() {
        FragmentActivity context = getActivity();

        emptyStateLayout = new ConstraintLayout(context);
        // The fixed ids let the ConstraintSets below refer to these views; the text's top
        // constraint links to the image id.
        final int EMPTY_STATE_LAYOUT_ID = 0x7ffe110e;
        emptyStateLayout.setId(EMPTY_STATE_LAYOUT_ID);
        baseLayout.addView(emptyStateLayout);

        constraintSet.connect(EMPTY_STATE_LAYOUT_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.connect(EMPTY_STATE_LAYOUT_ID, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(EMPTY_STATE_LAYOUT_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(EMPTY_STATE_LAYOUT_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.constrainHeight(EMPTY_STATE_LAYOUT_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainWidth(EMPTY_STATE_LAYOUT_ID, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.setVisibility(EMPTY_STATE_LAYOUT_ID, View.GONE);
        constraintSet.applyTo(emptyStateLayout);

        final int EMPTY_STATE_IMAGE_ID = 0x7ffe1106;
        ImageView image = new ImageView(context);
        image.setId(EMPTY_STATE_IMAGE_ID);
        image.setImageResource(R.drawable.ic_m_blank_bg);
        emptyStateLayout.addView(image);

        ConstraintSet set = new ConstraintSet();
        set.centerHorizontally(EMPTY_STATE_IMAGE_ID, ConstraintSet.PARENT_ID);
        set.centerVertically(EMPTY_STATE_IMAGE_ID, ConstraintSet.PARENT_ID);
        set.setVerticalBias(EMPTY_STATE_IMAGE_ID, 0.3f);
        set.constrainPercentWidth(EMPTY_STATE_IMAGE_ID, 0.49f);
        set.constrainHeight(EMPTY_STATE_IMAGE_ID, ConstraintSet.WRAP_CONTENT);
        set.applyTo(emptyStateLayout);

        final int _7dp = DensityUtil.dip2px(context, 7);
        final int EMPTY_STATE_TEXT_ID = 0x7ffe1107;
        TextView text = new TextView(context);
        text.setId(EMPTY_STATE_TEXT_ID);
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.rgb(79, 114, 181));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Adds 7dp, converted to pixels, between lines; a multiplier of 1 leaves the base line
        // height unchanged.
        text.setLineSpacing(_7dp, 1);
        text.setText(R.string.computer_list_no_data);
        emptyStateLayout.addView(text);

        final int _8dp = DensityUtil.dip2px(context, 8);
        ConstraintSet set2 = new ConstraintSet();
        set2.centerHorizontally(EMPTY_STATE_TEXT_ID, ConstraintSet.PARENT_ID);
        set2.connect(EMPTY_STATE_TEXT_ID, ConstraintSet.TOP, EMPTY_STATE_IMAGE_ID, ConstraintSet.BOTTOM, _8dp);
        set2.constrainWidth(EMPTY_STATE_TEXT_ID, ConstraintSet.MATCH_CONSTRAINT);
        set2.constrainHeight(EMPTY_STATE_TEXT_ID, ConstraintSet.WRAP_CONTENT);
        set2.applyTo(emptyStateLayout);

        emptyStateLayout.setVisibility(View.GONE);
    }

    /**
     * Runs from the dialog's positive button. It removes each device, then each cloud account,
     * through MainActivity with false as the second argument, and then clears the new-launch flag.
     * Any exception is logged and stops the sequence before the flag is cleared, so the check
     * prompts again the next time it runs.
     */
    private void deleteLegacyAccounts() {
        MainActivity activity = (MainActivity) getActivity();
        try {
            // Delete all devices
            List<? extends ComputerDevice> devices = computerAdapter.getList();
            if (devices != null && devices.size() > 0) {

                GTToken.getInstance(getContext());
                for (ComputerDevice device : devices) {
                    activity.removeRegisteredDevice(device, false);
                    Logger.d(TAG, "device deleted: " + device.getDomainName() + ":" + device.getUserName());
                }
            }

            // Delete all cloud accounts
            List<? extends CloudAccount> accounts = cloudAdapter.getList();
            if (accounts != null && accounts.size() > 0) {
                for (CloudAccount account : accounts) {
                    activity.removeMfaAccount(account, false);
                    Logger.d(TAG, "account deleted: " + account.userName);
                }
            }

            Globals.disableNewLaunchAfterVSE(activity);

        } catch (Exception e) {
            Logger.t(TAG,e );
        }
    }

    /**
     * Passing true hides the cloud section; the shared empty state appears only if the computer
     * section is already hidden too.
     */
    private void showCloudEmptyState() {
        setCloudSectionVisible(true);
    }

    private void showComputerEmptyState() {
        setComputerSectionVisible(true);
    }

    /**
     * Returns early while a previous dialog is still showing, because the check can run several
     * times as both lists update. A touch outside does not dismiss the dialog, and its one button
     * deletes the legacy data.
     */
    private void showReregistrationDialog() {
        if (reregistrationDialog != null && reregistrationDialog.isShowing()) {
            return;
        }
        final String msg = getString(R.string.alert_reregistration_required);
        reregistrationDialog = Theme.newMaterialDialogBuilder(getContext())
                .title(R.string.app_name)
                .content(msg)
                .positiveText(R.string.btn_got_it)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteLegacyAccounts();
                    }
                })
                .build();
        reregistrationDialog.setCanceledOnTouchOutside(false);
        reregistrationDialog.show();
    }

    /**
     * Inflates the layout and styles its views in code. It attaches computerAdapter and
     * cloudAdapter, so onCreateView must create them first. createEmptyStateLayout needs
     * baseLayout, which is found earlier in this method.
     */
    private View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        rootView = inflater.inflate(R.layout.main_fragment, container, false);

        final FragmentActivity activity = getActivity();
        // Converts dp values to pixels for the current screen density; they are used for the
        // padding, heights and margins below.
        final int _6dp = DensityUtil.dip2px(activity, 6);
        final int _48dp = DensityUtil.dip2px(activity, 48);
        final int _36dp = DensityUtil.dip2px(activity, 36);
        final int _18dp = DensityUtil.dip2px(activity, 18);

        baseLayout = (FrameLayout) rootView.findViewById(R.id.main_base_layout); // Use this layout for background color
        baseLayout.setBackgroundColor(Theme.backgroundColor);

        computerLayout = (RelativeLayout) rootView.findViewById(R.id.main_computer_layout);
        computerGroupName = (TextView) rootView.findViewById(R.id.main_computer_groupname);
        computerGroupName.setBackgroundColor(Color.TRANSPARENT);
        computerGroupName.setGravity(Gravity.CENTER_VERTICAL);
        computerGroupName.setTextColor(Theme.grayTextColor);
        computerGroupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        computerGroupName.setPaddingRelative(_18dp, _6dp, 0, _6dp);
        computerGroupName.setText(R.string.main_list_paired_computers);
        computerGroupName.setHeight(_36dp);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.main_computer_list);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(computerAdapter);

        cloudLayout = (RelativeLayout) rootView.findViewById(R.id.main_cloud_layout);
        cloudGroupName = (TextView) rootView.findViewById(R.id.main_cloud_groupname);
        cloudGroupName.setBackgroundColor(Color.TRANSPARENT);
        cloudGroupName.setGravity(Gravity.CENTER_VERTICAL);
        cloudGroupName.setTextColor(Theme.grayTextColor);
        cloudGroupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cloudGroupName.setPaddingRelative(_18dp, _6dp, 0, _6dp);
        cloudGroupName.setText(R.string.main_tab_cloud_service);
        cloudGroupName.setHeight(_36dp);

        cloudRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_cloud_list);
        cloudRecyclerView.setBackgroundColor(Color.TRANSPARENT);
        cloudRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        cloudRecyclerView.setAdapter(cloudAdapter);

        createEmptyStateLayout();

        TextView filler = (TextView) rootView.findViewById(R.id.main_filler);
        filler.setHeight(_48dp);

        scanQrButton = (Button) rootView.findViewById(R.id.main_button_scan_qr);
        final int radius_3dp = DensityUtil.dip2px(activity, 3);
        // Background with separate fill colours for the normal, pressed and disabled states.
        DrawableBuilder builder2 = new DrawableBuilder()
                .rectangle()
                .solidColor(Theme.greenAccentColor)
                .solidColorPressed(Color.rgb(0x10, 0xA2, 0x65))
                .solidColorDisabled(Color.rgb(123, 213, 175));
        scanQrButton.setBackground(builder2.build());
        scanQrButton.setTextColor(Theme.newButtonTextColors(Color.WHITE, Color.WHITE, Theme.disabledButtonTextColor));
        scanQrButton.setHeight(_48dp);

        final int _44dp = DensityUtil.dip2px(activity, 44);

        Drawable img = activity.getResources().getDrawable(R.drawable.sl_button_add_device);
        String text = activity.getString(R.string.scan_qr_code_content);

        scanQrButton.setText(text);
        final Rect textRect = new Rect();
        // Measures the label as drawn to get its pixel width for centring the icon.
        scanQrButton.getPaint().getTextBounds(text.toUpperCase(), 0, text.length(), textRect);
        int width = textRect.width();

        // Position the icon so icon and text are centered together across the screen width
        int offset = (Theme.getDisplayMetrics(activity).widthPixels - width - _44dp) / 2;
        // With a display 1080 pixels wide, a 300-pixel label and a 132-pixel icon (44dp at 3x),
        // offset = (1080 - 300 - 132) / 2 = 324. The icon then spans 324 to 456 horizontally and 0
        // to 132 vertically.
        img.setBounds(offset, 0, offset + _44dp, _44dp);

        // setCompoundDrawables keeps the bounds set above, unlike the WithIntrinsicBounds variant,
        // which would replace them.
        scanQrButton.setCompoundDrawables(img, null, null, null);
        scanQrButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * Not cancelable, so the dialog stays open until its Cancel button dismisses it.
     */
    private void showNoInternetDialog(Activity activity) {
        String title = activity.getString(R.string.issue_no_internet_title);
        String content = activity.getString(R.string.issue_no_internet_content);
        MaterialDialog dialog = Theme.newMaterialDialogBuilder(activity)
                .cancelable(false)
                .title(title)
                .content(content)
                .negativeText(R.string.btn_cancel)
                .onNegative((d, which) -> d.dismiss())
                .build();
        dialog.show();
    }

    /**
     * Observes the cloud list for the lifetime of the view, so the observer is removed when the
     * view is destroyed. Each non-null list first switches the section between the list and the
     * empty state, then goes to the adapter, and then the legacy-data check runs. After
     * registering, the method posts a refresh to the queue that passes MainActivity's getMfa()
     * result to the view model; without a queue it only logs.
     */
    private void observeCloudAccounts(CloudAccountListViewModel viewModel) {
        Logger.i(TAG, "setupCloudViewModel");
        viewModel.getObservableCloudAccounts().observe(getViewLifecycleOwner(), accounts -> {
            Logger.i(TAG, "ObservableCloudAccount Trigger!!");
            // A null value is ignored, and the section and adapter keep their current state.
            if (accounts == null) {
                Logger.i(TAG, "ObservableCloudAccounts Trigger > Accounts NULL");
                return;
            }

            if(accounts.size() == 0) {
                showCloudEmptyState();
            } else {
                showCloudList();
            }

            Logger.i(TAG, "ObservableCloudAccounts Trigger > Accounts Count = " + accounts.size());
            cloudAdapter.updateAccounts(accounts);

            checkLegacyDataMigration();
        });

        if (uiDispatchQueue == null) {
            Logger.i(TAG, ">> setupCloudViewModel, mDispatchQueue == null");
        } else {
            uiDispatchQueue.post(() -> viewModel.postUpdate(((MainActivity) getActivity()).getMfa()));
        }
    }

    /**
     * Same flow for computer devices; the refresh posted here takes no argument.
     */
    private void observeComputerDevices(ComputerDeviceListViewModel viewModel) {
        Logger.i(TAG, "setupComputerViewModel");
        viewModel.getObservableComputerDevices().observe(getViewLifecycleOwner(), devices -> {
            Logger.i(TAG, "ObservableComputerDevices Trigger!!");
            if (devices == null) {
                Logger.i(TAG, "ObservableComputerDevices Trigger > Devices NULL");
                return;
            }

            if(devices.size() == 0) {
                showComputerEmptyState();
            } else {
                showComputerList();
            }

            Logger.i(TAG, "ObservableComputerDevices Trigger > Device Count = " + devices.size());
            computerAdapter.updateDevices(devices);

            checkLegacyDataMigration();
        });

        if (uiDispatchQueue == null) {
            Logger.i(TAG, ">> setupComputerViewModel, mDispatchQueue == null");
        } else {
            uiDispatchQueue.post(() -> viewModel.postUpdate());
        }
    }

    /**
     * With isEmpty true, the cloud section is hidden, and the shared empty state is shown only
     * when the computer section is also GONE. With false, the section is shown and the empty state
     * is always hidden. Example: the cloud list empties while devices are listed, so only the
     * cloud section goes; when the device list later empties too, the empty state appears.
     */
    private void setCloudSectionVisible(boolean isEmpty) {
        if (!isEmpty) {
            cloudLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
        } else {
            cloudLayout.setVisibility(View.GONE);
            if(computerLayout.getVisibility() == View.GONE) {
                emptyStateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirror of setCloudSectionVisible for the computer section; it checks the cloud section
     * before showing the empty state.
     */
    private void setComputerSectionVisible(boolean isEmpty) {
        if(!isEmpty) {
            computerLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
        } else {
            computerLayout.setVisibility(View.GONE);
            if(cloudLayout.getVisibility() == View.GONE) {
                emptyStateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties only the cloud list and shows its empty state; after onDestroyView the adapter is
     * null and nothing happens.
     */
    public void clearData() {
        List<CloudAccount> emptyList = new ArrayList<>();
        if (cloudAdapter != null) {
            cloudAdapter.updateAccounts(emptyList);
            showCloudEmptyState();
        }
    }

    /**
     * Runs after onCreateView, so the queue, adapters and views that the observers use are already
     * in place. The computer view model is scoped to this fragment and the cloud view model to the
     * activity. The cloud section is observed only when the preference enables cloud MFA;
     * otherwise it is cleared to its empty state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.i(TAG, "onActivityCreated");

        ComputerDeviceListViewModel viewModel;
        viewModel = ViewModelProviders.of(this).get(ComputerDeviceListViewModel.class);
        observeComputerDevices(viewModel);

        cloudAccountViewModel = ViewModelProviders.of(getActivity()).get(CloudAccountListViewModel.class);
        setCloudAccountData(Preferences.isEnableCloudServiceMfa(getContext()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_button_scan_qr: {
                MainActivity activity = ((MainActivity) getActivity());

                // Camera permission is requested only while MainActivity reports the network as
                // on; otherwise the no-internet dialog is shown.
                if (activity.isNetworkOn) {
                    activity.requireCameraPermission();
                } else {
                    showNoInternetDialog(activity);
                }
                break;
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.i(TAG, "onCreateView");

        // A new queue is created for each view, matching the close in onDestroyView.
        uiDispatchQueue = new DispatchQueue(TAG);

        // The adapters must exist before createContentView, which attaches them to the
        // RecyclerViews.
        computerAdapter = new ComputerDeviceAdapter(computerCallback);
        cloudAdapter = new CloudAccountAdapter(cloudCallback);

        View fragmentView = createContentView(inflater, container);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Once the queue is closed and cleared, observe calls skip their refresh; the adapters are
        // dropped with the old view and rebuilt in the next onCreateView.
        if (uiDispatchQueue != null) {
            uiDispatchQueue.close();
            uiDispatchQueue = null;
        }

        computerAdapter = null;
        cloudAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
    }

    /**
     * Public switch for the cloud section: VISIBLE starts observing the activity-scoped view
     * model, and any other value clears the list. cloudAccountViewModel must already be set, as
     * onActivityCreated ensures before its first call.
     */
    public void setCloudAccountData(int visibility) {
        if(visibility == View.VISIBLE) {
            observeCloudAccounts(cloudAccountViewModel);
        } else {
            clearData();
        }
    }
}
