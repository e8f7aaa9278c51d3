/*
 * Builds a device-list screen entirely in code and keeps it in step with a view model.
 * onCreateView makes a dispatch queue and an adapter, then lays out a label, a recycler list and a
 * bottom button in a ConstraintLayout. onActivityCreated, which runs after it, subscribes to the
 * view model's device list and asks it for an update through the queue. Each list that arrives
 * shows either the list or, when empty, a lazily built empty-state panel, and is then passed to
 * the adapter. onDestroyView tears down the queue, the adapter and the panel so the next view
 * starts fresh.
 */
package com.lorvalia.business.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.R;
import com.lorvalia.business.model.ComputerDevice;
import com.lorvalia.business.viewmodel.ComputerDeviceListViewModel;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;

import static androidx.constraintlayout.widget.ConstraintSet.BOTTOM;
import static androidx.constraintlayout.widget.ConstraintSet.END;
import static androidx.constraintlayout.widget.ConstraintSet.INVISIBLE;
import static androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT;
import static androidx.constraintlayout.widget.ConstraintSet.PARENT_ID;
import static androidx.constraintlayout.widget.ConstraintSet.START;
import static androidx.constraintlayout.widget.ConstraintSet.TOP;
import static androidx.constraintlayout.widget.ConstraintSet.WRAP_CONTENT;

public class ComputerDeviceListFragment extends Fragment implements View.OnClickListener {

    // View ids of the programmatically built layout
    private static final int PAIRED_DEVICES_LABEL_ID = 2147352833;
    /**
     * The ids must differ from one another, since constraints and findViewById look views up by
     * them, and as compile-time constants they can also serve as case labels in onClick.
     */
    private static final int DEVICE_LIST_ID = 2147352834;
    private static final int ADD_MOBILE_DEVICE_BUTTON_ID = 2147352835;
    private static final int LAYOUT_EMPTY_STATE_ID = 2147352836;
    private static final int EMPTY_STATE_ICON_ID = 2147352837;
    private static final int EMPTY_STATE_DESC_ID = 2147352838;

    private final String logTag = ComputerDeviceListFragment.class.getSimpleName();

    /**
     * Receives row events from the adapter; as a field, the same instance is handed to each new
     * adapter built in onCreateView.
     */
    private final ComputerDeviceUiCallback mUiCallback = new ComputerDeviceUiCallback() {
        // Opens the detail screen for the tapped device; the cast requires the host activity to be
        // a MainActivity, otherwise it throws ClassCastException.
        @Override
        public void onClick(ComputerDevice computerDevice) {
            ((MainActivity)getActivity()).showComputerDeviceDetailFragment(computerDevice);
        }

        // Only logs and returns true as the long-click result.
        @Override
        public boolean onLongClick(ComputerDevice computerDevice) {
            Logger.d(logTag, "onLongClick");
            return true;
        }

        // Only logs the new switch position next to the device's current unlock mode; the device
        // itself is not changed here.
        @Override
        public void onSwitchCheckedChanged(ComputerDevice computerDevice, boolean isChecked) {
            Logger.d(logTag, "onSwitchCheckedChanged()... " + isChecked + " Original mode: " + computerDevice.getUnlockMode());
        }
    };

    /**
     * Created in onCreateView and set to null in onDestroyView, so it exists only while the
     * fragment has a view.
     */
    private ComputerDeviceAdapter deviceAdapter;
    /**
     * contentLayout is the root view returned from onCreateView; emptyStateLayout is built inside
     * it on first need, and is null until then and again after onDestroyView.
     */
    private ConstraintLayout contentLayout, emptyStateLayout;
    /**
     * Lives from onCreateView to onDestroyView; observeViewModel requests an update only when it
     * is non-null.
     */
    private DispatchQueue dispatchQueue = null;

    /**
     * The framework recreates fragments through this public no-argument constructor, so it has to
     * stay.
     */
    public ComputerDeviceListFragment() {
    }

    /**
     * Hides the empty-state panel if it exists and shows the label and the list.
     */
    private void showDeviceList() {
        updateVisibility(false);
    }

    /**
     * Requires contentLayout to exist already. It is called at most once per view, from
     * showEmptyState, and the panel is then reused.
     */
    private void createEmptyStateLayout() {
        // Sizes are converted from dp with the activity: 7 dp becomes the description's extra line
        // spacing and 8 dp the gap between icon and text.
        FragmentActivity activity = getActivity();
        View child;
        ConstraintSet constraintSet;
        int marginBetweenBindingAndIcon = DensityUtil.dip2px(activity, 7.0f);
        int marginBetweenIconAndDesc = DensityUtil.dip2px(activity, 8.0f);

        // EmptyState layout
        emptyStateLayout = new ConstraintLayout(activity);
        // The id must be set before the ConstraintSet below, which addresses the panel only by
        // this id.
        emptyStateLayout.setId(LAYOUT_EMPTY_STATE_ID);
        contentLayout.addView(emptyStateLayout);
        // LayoutParams
        constraintSet = new ConstraintSet();
        // With all four edges pinned to the parent and MATCH_CONSTRAINT sizes, the panel covers
        // the whole content layout. It is drawn above the label and list because it is added after
        // them.
        constraintSet.connect(LAYOUT_EMPTY_STATE_ID, TOP, PARENT_ID, TOP, 0);
        constraintSet.connect(LAYOUT_EMPTY_STATE_ID, BOTTOM, PARENT_ID, BOTTOM, 0);
        constraintSet.connect(LAYOUT_EMPTY_STATE_ID, START, PARENT_ID, START, 0);
        constraintSet.connect(LAYOUT_EMPTY_STATE_ID, END, PARENT_ID, END, 0);
        constraintSet.constrainHeight(LAYOUT_EMPTY_STATE_ID, MATCH_CONSTRAINT);
        constraintSet.constrainWidth(LAYOUT_EMPTY_STATE_ID, MATCH_CONSTRAINT);
        // Starts invisible; showEmptyState makes it visible right after creation through
        // updateVisibility.
        constraintSet.setVisibility(LAYOUT_EMPTY_STATE_ID, INVISIBLE);
        // A fresh set applied to contentLayout only sets constraints for the panel and leaves the
        // other children as they are.
        constraintSet.applyTo(contentLayout);

        // Icon
        child = new ImageView(activity);
        child.setId(EMPTY_STATE_ICON_ID);
        ((ImageView)child).setImageResource(R.drawable.sl_computer_no_data);
        emptyStateLayout.addView(child);
        // LayoutParams
        constraintSet = new ConstraintSet();
        // Centered both ways, then a vertical bias of 0.30 moves the icon up, so 30% of the spare
        // height lies above it and 70% below.
        constraintSet.centerHorizontally(EMPTY_STATE_ICON_ID, PARENT_ID);
        constraintSet.centerVertically(EMPTY_STATE_ICON_ID, PARENT_ID);
        constraintSet.setVerticalBias(EMPTY_STATE_ICON_ID, 0.30f);
        // The icon takes 49% of the panel's width, and its height follows the image content.
        constraintSet.constrainPercentWidth(EMPTY_STATE_ICON_ID, 0.49f);
        constraintSet.constrainHeight(EMPTY_STATE_ICON_ID, WRAP_CONTENT);
        constraintSet.applyTo(emptyStateLayout);

        // Description
        child = new TextView(activity);
        child.setId(EMPTY_STATE_DESC_ID);
        ((TextView)child).setBackgroundColor(Color.TRANSPARENT);
        ((TextView)child).setGravity(Gravity.CENTER);
        ((TextView)child).setTextColor(Color.rgb(79, 114, 181));
        ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        ((TextView)child).setLineSpacing(marginBetweenBindingAndIcon, 1.0f);
        ((TextView)child).setText(R.string.computer_list_no_data);
        emptyStateLayout.addView(child);
        // LayoutParams
        constraintSet = new ConstraintSet();
        constraintSet.centerHorizontally(EMPTY_STATE_DESC_ID, PARENT_ID);
        // The text sits centered across the full panel width, 8 dp below the icon's bottom edge.
        constraintSet.connect(EMPTY_STATE_DESC_ID, TOP, EMPTY_STATE_ICON_ID, BOTTOM, marginBetweenIconAndDesc);
        constraintSet.constrainWidth(EMPTY_STATE_DESC_ID, MATCH_CONSTRAINT);
        constraintSet.constrainHeight(EMPTY_STATE_DESC_ID, WRAP_CONTENT);
        constraintSet.applyTo(emptyStateLayout);
    }

    /**
     * Builds the root view that onCreateView returns and stores it in contentLayout; deviceAdapter
     * must already be set, because it is attached to the list here.
     */
    private View createContentLayout() {
        FragmentActivity activity = getActivity();
        View child;
        ConstraintSet constraintSet;
        // Pixel sizes from dp: a 6 dp top margin and 36 dp height for the label, a 48 dp button
        // height, and an 18 dp start padding for the label text.
        int marginBetweenContentAndPairedDevice = DensityUtil.dip2px(activity, 6.0f);
        int buttonHeight = DensityUtil.dip2px(activity, 48.0f);
        int heightDeviceList = DensityUtil.dip2px(activity, 36.0f);
        int xPosition = DensityUtil.dip2px(activity, 18.0f);

        // Content layout
        contentLayout = new ConstraintLayout(activity);
        contentLayout.setBackgroundColor(Theme.backgroundColor);

        // 'Paired Devices' label
        child = new TextView(activity);
        child.setId(PAIRED_DEVICES_LABEL_ID);
        ((TextView)child).setBackgroundColor(Color.TRANSPARENT);
        ((TextView)child).setGravity(Gravity.CENTER_VERTICAL);
        ((TextView)child).setTextColor(Theme.grayTextColor);
        ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        ((TextView)child).setPaddingRelative(xPosition, 0, 0, 0);
        ((TextView)child).setText(R.string.main_list_paired_computers);
        contentLayout.addView(child);
        // LayoutParams
        constraintSet = new ConstraintSet();
        // The label starts 6 dp below the top and spans the full width, with its text inset 18 dp
        // from the start.
        constraintSet.connect(PAIRED_DEVICES_LABEL_ID, TOP, PARENT_ID, TOP, marginBetweenContentAndPairedDevice);
        constraintSet.connect(PAIRED_DEVICES_LABEL_ID, START, PARENT_ID, START, 0);
        constraintSet.connect(PAIRED_DEVICES_LABEL_ID, END, PARENT_ID, END, 0);
        constraintSet.constrainHeight(PAIRED_DEVICES_LABEL_ID, heightDeviceList);
        constraintSet.constrainWidth(PAIRED_DEVICES_LABEL_ID, MATCH_CONSTRAINT);
        constraintSet.applyTo(contentLayout);

        // Device List
        child = new RecyclerView(activity);
        child.setBackgroundColor(Color.TRANSPARENT);
        child.setId(DEVICE_LIST_ID);
        ((RecyclerView) child).setLayoutManager(new LinearLayoutManager(activity));
        ((RecyclerView) child).setAdapter(deviceAdapter);
        contentLayout.addView(child);
        // LayoutParams
        constraintSet = new ConstraintSet();
        // The list fills the height between the label's bottom and the button's top. The button is
        // added only below, but constraints refer to it by id and are resolved at layout time.
        constraintSet.connect(DEVICE_LIST_ID, TOP, PAIRED_DEVICES_LABEL_ID, BOTTOM, 0);
        constraintSet.connect(DEVICE_LIST_ID, BOTTOM, ADD_MOBILE_DEVICE_BUTTON_ID, TOP, 0);
        constraintSet.connect(DEVICE_LIST_ID, START, PARENT_ID, START, 0);
        constraintSet.connect(DEVICE_LIST_ID, END, PARENT_ID, END, 0);
        constraintSet.constrainHeight(DEVICE_LIST_ID, MATCH_CONSTRAINT);
        constraintSet.constrainWidth(DEVICE_LIST_ID, MATCH_CONSTRAINT);
        constraintSet.applyTo(contentLayout);

        // Add mobile device
        child = Theme.newIconSolidButton(activity, R.string.scan_qr_code_content, R.drawable.sl_button_add_device);
        child.setId(ADD_MOBILE_DEVICE_BUTTON_ID);
        // Clicks land in this fragment's onClick, which tells the button apart by this id.
        child.setOnClickListener(this);
        contentLayout.addView(child);
        // LayoutParams
        constraintSet = new ConstraintSet();
        // Pinned to the bottom at full width and 48 dp tall, so the list above shrinks to make
        // room for it.
        constraintSet.connect(ADD_MOBILE_DEVICE_BUTTON_ID, BOTTOM, PARENT_ID, BOTTOM, 0);
        constraintSet.connect(ADD_MOBILE_DEVICE_BUTTON_ID, START, PARENT_ID, START, 0);
        constraintSet.connect(ADD_MOBILE_DEVICE_BUTTON_ID, END, PARENT_ID, END, 0);
        constraintSet.constrainHeight(ADD_MOBILE_DEVICE_BUTTON_ID, buttonHeight);
        constraintSet.constrainWidth(ADD_MOBILE_DEVICE_BUTTON_ID, MATCH_CONSTRAINT);
        constraintSet.applyTo(contentLayout);

        return contentLayout;
    }

    /**
     * Builds the empty-state panel only for the first empty list of the current view and then
     * reuses it. onDestroyView clears it, so a new view gets its own panel.
     */
    private void showEmptyState() {
        if (emptyStateLayout == null) {
            createEmptyStateLayout();
        }
        updateVisibility(true);
    }

    /**
     * Must run after onCreateView, because the observer uses deviceAdapter and the layouts and
     * needs the view lifecycle owner.
     */
    private void observeViewModel(ComputerDeviceListViewModel viewModel) {
        Logger.i(logTag, "setupViewModel");
        // The observer is bound to this fragment's view lifecycle.
        viewModel.getObservableComputerDevices().observe(getViewLifecycleOwner(), mComputerDevices -> {
            Logger.i(logTag, "ObservableComputerDevices Trigger!!");
            // A null list is only logged, and both the visibility and the adapter contents stay as
            // they were.
            if (mComputerDevices != null) {
                // Zero devices shows the empty panel and any other count shows the list.
                // Visibility is switched before the adapter gets the list; for example, three
                // devices hide the panel and then the adapter receives all three.
                if (mComputerDevices.size() == 0) {
                    showEmptyState();
                } else {
                    showDeviceList();
                }
                Logger.i(logTag, "ObservableComputerDevices Trigger > Device Count = " + mComputerDevices.size());
                deviceAdapter.updateDevices(mComputerDevices);
            } else {
                Logger.i(logTag, "ObservableComputerDevices Trigger > Devices NULL");
            }
        });

        // Without a queue no update is requested, so the screen shows only what the observed data
        // already holds.
        if (dispatchQueue == null) {
            Logger.i(logTag, ">> setupViewModel, mDispatchQueue == null");
        } else {
            // postUpdate goes onto the queue made in onCreateView instead of being called directly
            // here.
            dispatchQueue.post(() -> {
                viewModel.postUpdate();
            });
        }
    }

    /**
     * The panel is always set opposite to the label and list, while the add button's visibility is
     * not touched in either state. INVISIBLE keeps each view's space in the layout.
     */
    private void updateVisibility(boolean isEmptyState) {
        int emptyStateVisibility;
        int contentVisibility;

        if (isEmptyState) {
            emptyStateVisibility = View.VISIBLE;
            contentVisibility = View.INVISIBLE;
        } else {
            emptyStateVisibility = View.INVISIBLE;
            contentVisibility = View.VISIBLE;
        }

        // When the list is shown first the panel may not exist yet; each view is looked up by id
        // and skipped if it is absent.
        if (emptyStateLayout != null) emptyStateLayout.setVisibility(emptyStateVisibility);
        TextView pairedDevicesLabel = contentLayout.findViewById(PAIRED_DEVICES_LABEL_ID);
        if (pairedDevicesLabel != null) pairedDevicesLabel.setVisibility(contentVisibility);
        View deviceListLayout = contentLayout.findViewById(DEVICE_LIST_ID);
        if (deviceListLayout != null) deviceListLayout.setVisibility(contentVisibility);
    }

    /**
     * onActivityCreated runs after onCreateView, so the queue and adapter exist by the time
     * observeViewModel uses them; the view model is scoped to this fragment.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(logTag, "onActivityCreated");
        ComputerDeviceListViewModel viewModel = ViewModelProviders.of(this).get(ComputerDeviceListViewModel.class);
        observeViewModel(viewModel);
    }

    /**
     * Dispatches on the clicked view's id, and only the add button's id is listed.
     */
    @Override
    public void onClick(View view) {
        // Action buttons
        switch (view.getId()) {
            case ADD_MOBILE_DEVICE_BUTTON_ID:
                MainActivity mainActivity = (MainActivity)getActivity();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.i(logTag, "onCreateView");
        dispatchQueue = new DispatchQueue(logTag);
        deviceAdapter = new ComputerDeviceAdapter(mUiCallback);
        return createContentLayout();
    }

    /**
     * Closes and drops the queue so nothing more is posted for this view, then clears the adapter
     * and panel. contentLayout is kept until the next createContentLayout replaces it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dispatchQueue != null) {
            dispatchQueue.close();
            dispatchQueue = null;
        }
        deviceAdapter = null;
        emptyStateLayout = null;
    }

    /**
     * Both lifecycle hooks below only log.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.i(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(logTag, "onResume");
    }
}
