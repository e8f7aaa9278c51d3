/*
 * Builds a list screen entirely in code and keeps it in step with the account list published by a
 * CloudAccountListViewModel that is shared through the host activity. onCreateView creates the
 * DispatchQueue and the adapter, then the view tree. onActivityCreated runs after it; it starts
 * observing the LiveData against the view lifecycle and asks the model for a refresh on the queue.
 * Each non-null emission switches between the list and an empty-state overlay and hands the
 * accounts to the adapter. Taps on an account come back through a callback object and open the
 * detail screen on MainActivity, and onDestroyView drops the per-view objects so the next view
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
import android.widget.Button;
import android.widget.ImageView;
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

import com.lorvalia.business.R;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.business.viewmodel.CloudAccountListViewModel;
import com.lorvalia.utility.DispatchQueue;
import com.lorvalia.utility.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing the cloud accounts, with its view built in code: a header, the RecyclerView and
 * a bottom button, plus an empty-state overlay built the first time the list is empty in each
 * view. Data comes from the CloudAccountListViewModel scoped to the host activity, so the list is
 * shared with that activity.
 */
public class CloudAccountListFragment extends Fragment implements View.OnClickListener
{
    //region Member

    private static final int CONTROL_ID_LIST_HEADER = 2147354113;
    /**
     * View IDs given by setId and used both in the ConstraintSet calls and in findViewById; they
     * must stay distinct from each other and from any other ID in this view tree.
     */
    private static final int CONTROL_ID_LIST_VIEW = 2147354114;
    private static final int CONTROL_ID_BUTTON_ADD_COMPUTER = 2147354115;
    private static final int CONTROL_ID_EMPTY_RESPONSE_LAYOUT = 2147354116;
    private static final int CONTROL_ID_EMPTY_RESPONSE_IMAGE = 2147354117;
    private static final int CONTROL_ID_EMPTY_RESPONSE_TV = 2147354118;

    /**
     * Root of the code-built view; setEmptyStateVisible finds the header and list in it by ID, and
     * the overlay is added to it only when needed.
     */
    private ConstraintLayout rootLayout;
    /**
     * Null until the list first comes back empty in the current view, and reset to null in
     * onDestroyView; showEmptyState checks for null so the overlay is built once per view.
     */
    private ConstraintLayout emptyStateLayout;

    /**
     * Created in onCreateView before the view tree, because createContentView hands this field to
     * the RecyclerView; it is null outside the view's lifetime, and clearData checks for that.
     */
    private CloudAccountAdapter adapter;
    /**
     * Created for each view in onCreateView and closed in onDestroyView; observeViewModel posts
     * the refresh request on it.
     */
    private DispatchQueue dispatchQueue = null;

    //endregion

    //region Fragment Operation Methods

    public CloudAccountListFragment()
    {
        super();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i("CloudAccountListFragment", "onActivityCreated");

        // onActivityCreated runs after onCreateView, so getViewLifecycleOwner and the dispatch
        // queue used by observeViewModel already exist here; ViewModelProviders.of(activity)
        // scopes the model to the activity, so the same instance and its data outlive this
        // fragment's view.
        FragmentActivity activity = getActivity();
        // Obtain the ViewModel component.
        CloudAccountListViewModel cloudAccountListViewModel = ViewModelProviders.of(activity).get(CloudAccountListViewModel.class);

        // Update the list when the data changes
        observeViewModel(cloudAccountListViewModel);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.i("CloudAccountListFragment", "onCreateView");

        // Order matters: the adapter must exist before createContentView, which sets this.adapter
        // on the RecyclerView, and uiCallback is already set because field initialisers run in the
        // constructor.
        dispatchQueue = new DispatchQueue("CloudAccountListFragment");
        adapter = new CloudAccountAdapter(this.uiCallback);
        return this.createContentView();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Logger.d("CloudAccountListFragment", "onDestroyView");
        // The LiveData observer needs no removal here because it is tied to the view lifecycle
        // owner, which is destroyed at this point; the queue is closed and nulled so the next
        // onCreateView makes a new one.
        if (this.dispatchQueue != null) {
            this.dispatchQueue.close();
            this.dispatchQueue = null;
        }

        // With the adapter null, clearData does nothing until a new view is created, and a null
        // overlay makes showEmptyState rebuild it inside the next root instead of reusing one from
        // the old view.
        this.adapter = null;
        this.emptyStateLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("CloudAccountListFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("CloudAccountListFragment", "onPause");
    }

    //endregion

    //region Private Methods

    private ConstraintLayout createContentView()
    {
        // All sizes are dp values converted to pixels: the header is 36 high with an 18 start
        // padding and sits 6 below the top, and the button is 48 high. The header is at the top,
        // the button at the bottom and the list fills the space between them, all at full width.
        FragmentActivity activity = this.getActivity();

        int listToTopMarginPx = DensityUtil.dip2px(activity, 6);
        int buttonHeightPx = DensityUtil.dip2px(activity, 48);
        int listHeaderHeightPx = DensityUtil.dip2px(activity, 36);
        int listHeaderInsetPx = DensityUtil.dip2px(activity, 18);

        rootLayout = new ConstraintLayout(activity);
        rootLayout.setBackgroundColor(Theme.backgroundColor);

        TextView listHeader = new TextView(activity);
        listHeader.setId(CONTROL_ID_LIST_HEADER);
        listHeader.setBackgroundColor(Color.TRANSPARENT);
        listHeader.setGravity(Gravity.CENTER_VERTICAL);
        listHeader.setTextColor(Theme.grayTextColor);
        listHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        listHeader.setPaddingRelative(listHeaderInsetPx, 0, 0, 0);
        listHeader.setText(R.string.main_list_cloud_accounts);
        rootLayout.addView(listHeader);
        {
            ConstraintSet constraintSet = new ConstraintSet();

            constraintSet.connect(CONTROL_ID_LIST_HEADER, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, listToTopMarginPx);
            constraintSet.connect(CONTROL_ID_LIST_HEADER, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSet.connect(CONTROL_ID_LIST_HEADER, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraintSet.constrainHeight(CONTROL_ID_LIST_HEADER, listHeaderHeightPx);
            constraintSet.constrainWidth(CONTROL_ID_LIST_HEADER, ConstraintSet.MATCH_CONSTRAINT);

            // Each block applies a fresh ConstraintSet that names only one view, which leaves the
            // constraints already set on the other children as they were.
            constraintSet.applyTo(rootLayout);
        }

        RecyclerView listView = new RecyclerView(activity);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setId(CONTROL_ID_LIST_VIEW);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        // 把刚刚创建好的adapter给到recyclerView
        listView.setAdapter(this.adapter);
        rootLayout.addView(listView);
        {
            ConstraintSet constraintSet = new ConstraintSet();

            // The list's bottom is tied to the button's ID before that button is added;
            // ConstraintLayout resolves these IDs when it lays out, so the order of the addView
            // calls does not matter here.
            constraintSet.connect(CONTROL_ID_LIST_VIEW, ConstraintSet.TOP, CONTROL_ID_LIST_HEADER, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(CONTROL_ID_LIST_VIEW, ConstraintSet.BOTTOM, CONTROL_ID_BUTTON_ADD_COMPUTER, ConstraintSet.TOP, 0);
            constraintSet.connect(CONTROL_ID_LIST_VIEW, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSet.connect(CONTROL_ID_LIST_VIEW, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraintSet.constrainHeight(CONTROL_ID_LIST_VIEW, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainWidth(CONTROL_ID_LIST_VIEW, ConstraintSet.MATCH_CONSTRAINT);

            constraintSet.applyTo(rootLayout);
        }

        // Theme builds the button; this fragment is its click listener, and onClick(View)
        // dispatches on its ID.
        Button textButton = Theme.newIconSolidButton(activity, R.string.main_setup_cloud_service, R.drawable.sl_button_add_device);
        textButton.setId(CONTROL_ID_BUTTON_ADD_COMPUTER);
        textButton.setOnClickListener(this);
        rootLayout.addView(textButton);
        {
            ConstraintSet constraintSet = new ConstraintSet();

            constraintSet.connect(CONTROL_ID_BUTTON_ADD_COMPUTER, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(CONTROL_ID_BUTTON_ADD_COMPUTER, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSet.connect(CONTROL_ID_BUTTON_ADD_COMPUTER, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraintSet.constrainHeight(CONTROL_ID_BUTTON_ADD_COMPUTER, buttonHeightPx);
            constraintSet.constrainWidth(CONTROL_ID_BUTTON_ADD_COMPUTER, ConstraintSet.MATCH_CONSTRAINT);

            constraintSet.applyTo(rootLayout);
        }

        return rootLayout;
    }

    private void observeViewModel(CloudAccountListViewModel model) {
        Logger.i("CloudAccountListFragment", "setupViewModel");

        // The observer is bound to the view lifecycle, so it only gets updates while the view is
        // at least started; a null list is logged and leaves the screen as it was.
        model.getObservableCloudAccounts().observe(getViewLifecycleOwner(), accounts -> {
            Logger.i("CloudAccountListFragment", "ObservableComputerDevices Trigger!!");

            if (accounts != null) {
                // Visibility is switched before the adapter update: an empty list shows the
                // overlay (building it on first use) and hides the header and list, and any other
                // size does the reverse.
                if(accounts.size() == 0) {
                    this.showEmptyState();
                } else {
                    this.showAccountList();
                }

                Logger.i("CloudAccountListFragment", "ObservableCloudAccounts Trigger > Accounts Count = " + accounts.size());
                adapter.updateAccounts(accounts);
            } else {
                Logger.i("CloudAccountListFragment", "ObservableCloudAccounts Trigger > Accounts NULL");
            }
        });
        // The refresh request is posted to the fragment's DispatchQueue instead of being made
        // inline; the cast requires the host activity to be MainActivity, whose getMfa supplies
        // the argument to postUpdate.
        this.dispatchQueue.post(() -> {
            model.postUpdate(((MainActivity)getActivity()).getMfa());
        });
    }

    private void showEmptyState()
    {
        // The overlay is built once per view, on the first empty list. Later calls only toggle it.
        if (this.emptyStateLayout == null) {
            this.createEmptyStateLayout();
        }
        this.setEmptyStateVisible(true);
    }

    private void showAccountList()
    {
        this.setEmptyStateVisible(false);
    }

    private void setEmptyStateVisible(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the header and list in the layout, so the list's
        // constraint to the header still holds. For example, visible=true makes the overlay
        // VISIBLE and the header and list INVISIBLE; the bottom button is never changed.
        int viewVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        int otherVisibility = visible ? View.INVISIBLE : View.VISIBLE;
        ViewGroup emptyStateLayout = this.emptyStateLayout;
        // Before the first empty list the overlay does not exist yet, so showAccountList then only
        // makes the header and list visible.
        if (emptyStateLayout != null) {
            emptyStateLayout.setVisibility(viewVisibility);
        }

        TextView titleTextView = rootLayout.findViewById(CONTROL_ID_LIST_HEADER);
        if (titleTextView != null) {
            titleTextView.setVisibility(otherVisibility);
        }

        View listView = rootLayout.findViewById(CONTROL_ID_LIST_VIEW);
        if (listView != null) {
            listView.setVisibility(otherVisibility);
        }
    }

    private void createEmptyStateLayout()
    {
        FragmentActivity activity = getActivity();

        int emptyHintMargin = DensityUtil.dip2px(activity, 8);
        int spacingPx = DensityUtil.dip2px(activity, 7);

        // The overlay fills the root edge to edge and is added after the other children, so it
        // draws on top of them; it starts INVISIBLE, and showEmptyState makes it visible right
        // after building it.
        this.emptyStateLayout = new ConstraintLayout(activity);
        this.emptyStateLayout.setId(CONTROL_ID_EMPTY_RESPONSE_LAYOUT);
        rootLayout.addView(this.emptyStateLayout);
        {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.connect(CONTROL_ID_EMPTY_RESPONSE_LAYOUT, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            constraintSet.connect(CONTROL_ID_EMPTY_RESPONSE_LAYOUT, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(CONTROL_ID_EMPTY_RESPONSE_LAYOUT, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSet.connect(CONTROL_ID_EMPTY_RESPONSE_LAYOUT, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraintSet.constrainHeight(CONTROL_ID_EMPTY_RESPONSE_LAYOUT, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainWidth(CONTROL_ID_EMPTY_RESPONSE_LAYOUT, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.setVisibility(CONTROL_ID_EMPTY_RESPONSE_LAYOUT, View.INVISIBLE);
            constraintSet.applyTo(rootLayout);
        }

        ImageView imageView = new ImageView(activity);
        imageView.setId(CONTROL_ID_EMPTY_RESPONSE_IMAGE);
        imageView.setImageResource(R.drawable.sl_account_no_data);
        this.emptyStateLayout.addView(imageView);
        {
            ConstraintSet constraintSet = new ConstraintSet();
            // 0 is ConstraintSet.PARENT_ID, so the image is centred in the overlay; a vertical
            // bias of 0.3 moves it up to 30% of the free height, and its width is 49% of the
            // overlay's.
            constraintSet.centerHorizontally(CONTROL_ID_EMPTY_RESPONSE_IMAGE, 0);
            constraintSet.centerVertically(CONTROL_ID_EMPTY_RESPONSE_IMAGE, 0);
            constraintSet.setVerticalBias(CONTROL_ID_EMPTY_RESPONSE_IMAGE, 0.3F);
            constraintSet.constrainPercentWidth(CONTROL_ID_EMPTY_RESPONSE_IMAGE, 0.49F);
            constraintSet.constrainHeight(CONTROL_ID_EMPTY_RESPONSE_IMAGE, ConstraintSet.WRAP_CONTENT);
            constraintSet.applyTo(this.emptyStateLayout);
        }

        TextView textView = new TextView(activity);
        textView.setId(CONTROL_ID_EMPTY_RESPONSE_TV);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.rgb(79, 114, 181));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setLineSpacing(spacingPx, 1.0f);
        textView.setText(R.string.cloud_service_list_no_data);
        this.emptyStateLayout.addView(textView);
        {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.centerHorizontally(CONTROL_ID_EMPTY_RESPONSE_TV, 0);
            // The hint sits 8 dp below the image and is 90% of the overlay wide; its centred text
            // wraps with 7 dp of extra line spacing.
            constraintSet.connect(CONTROL_ID_EMPTY_RESPONSE_TV, ConstraintSet.TOP, CONTROL_ID_EMPTY_RESPONSE_IMAGE, ConstraintSet.BOTTOM, emptyHintMargin);
            constraintSet.constrainPercentWidth(CONTROL_ID_EMPTY_RESPONSE_TV, 0.9F);
            constraintSet.constrainHeight(CONTROL_ID_EMPTY_RESPONSE_TV, ConstraintSet.WRAP_CONTENT);
            constraintSet.applyTo(this.emptyStateLayout);
        }
    }

    //endregion

    //region CloudAccount Operation Methods

    public void clearData() {
        // Acts only while a view exists (adapter non-null): it gives the adapter an empty list and
        // shows the overlay directly, without changing the ViewModel's data, so the model's next
        // emission replaces it.
        List<CloudAccount> accountList = new ArrayList<>();
        if (adapter != null) {
            adapter.updateAccounts(accountList);
            showEmptyState();
        }
    }

    //endregion

//region Event Handle Methods

    /**
     * 使用此接口接收来自CloudAccountAdapter的回调
     */
    private final CloudAccountUiCallback uiCallback = new CloudAccountUiCallback() {
        @Override
        public void onClick(CloudAccount account)
        {
            // A click that arrives while the fragment is below STARTED, for example after onStop,
            // is dropped instead of changing fragments; the cast requires the host to be
            // MainActivity.
            Lifecycle.State state = getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showCloudAccountDetailFragment(account);
            }
        }

        @Override
        public boolean onLongClick(CloudAccount account)
        {
            // Not handle here.
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches on the view ID; in this fragment only the bottom button registers this object
        // as its click listener.
        int controlId = v.getId();
        if (controlId == CONTROL_ID_BUTTON_ADD_COMPUTER) {
            MainActivity activity = (MainActivity) getActivity();
        }
    }

//endregion
}
