/*
 * Drives the detail screen. The constructor maps thirteen views into an array, passes eleven of
 * them to the parent, keeps the root and the progress bar privately, and then schedules a first
 * bind. Each setter stores its variable, ORs a bit into mDirtyFlags, notifies the property id and
 * requests a rebind. executeBindings later takes and clears the bits under the lock and updates
 * only the views whose masks match. The view model's cloudAccount field is registered as local
 * observable 0, so a value set into it also marks a bit. A delete-button click ends in
 * _internalCallbackOnClick, which passes the current account to the callback.
 */
package com.lorvalia.business.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvalia.business.R;

/**
 * Implementing the listener interface lets the click wrapper built in the constructor call back
 * into _internalCallbackOnClick.
 */
public class CloudAccountDetailFragmentBindingImpl extends CloudAccountDetailFragmentBinding implements com.lorvalia.business.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Gives fixed array slots 8 to 12 to views that executeBindings never updates, so mapBindings
     * can find them by id. The views in slots 0 to 7 have their tags cleared in the constructor.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.img_company_logo, 8);
        sViewsWithIds.put(R.id.divider_line, 9);
        sViewsWithIds.put(R.id.txt_operation_history, 10);
        sViewsWithIds.put(R.id.img_delete, 11);
        sViewsWithIds.put(R.id.txt_delete, 12);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    @NonNull
    private final android.widget.ProgressBar progressLoading;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener clickListener;

    public CloudAccountDetailFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the size of the bindings array, slots 0 to 12, which the private constructor
        // indexes.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private CloudAccountDetailFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 is the number of observable local fields, matching the single registration slot 0 used
        // for viewModel.cloudAccount.
        super(bindingComponent, root, 1
            , (android.widget.RelativeLayout) bindings[7]
            , (android.view.View) bindings[9]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[3]
            );
        // Tags were used during mapping to locate these views. They are reset to null once the
        // references are held.
        this.btnDelete.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressLoading = (android.widget.ProgressBar) bindings[6];
        this.progressLoading.setTag(null);
        this.signInHistoryList.setTag(null);
        this.txtAccount.setTag(null);
        this.txtCompanyName.setTag(null);
        this.txtError.setTag(null);
        this.txtWebAppName.setTag(null);
        // Attaches this binding to the root view so DataBindingUtil can return it for that view
        // later.
        setRootTag(root);
        // listeners
        clickListener = new com.lorvalia.business.generated.callback.OnClickListener(this, 1);
        // Sets the first-bind bit 0x40. Every mask in executeBindings includes 0x40, so the first
        // pass computes and writes every bound view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the flags instead of ORing them in, because 0x40 alone already selects
                // every block.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means executeBindings has work to do. sIncludes is null, so there
            // are no child bindings to check.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the numeric variable id: 1 isHistoryError, 18 callback, 10 isLoading, 19
     * viewModel, 7 error. Any other id returns false and changes nothing. Ids 1 and 10 need a
     * non-null Boolean, because the cast unboxes it.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setIsHistoryError((boolean) variable);
        }
        else if (18 == variableId) {
            setCallback((com.lorvalia.business.ui.DetailCallback) variable);
        }
        else if (10 == variableId) {
            setIsLoading((boolean) variable);
        }
        else if (19 == variableId) {
            setViewModel((com.lorvalia.business.viewmodel.CloudAccountDetailViewModel) variable);
        }
        else if (7 == variableId) {
            setError((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIsHistoryError(boolean IsHistoryError) {
        this.mIsHistoryError = IsHistoryError;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setIsLoading(boolean IsLoading) {
        this.mIsLoading = IsLoading;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setCallback(@Nullable com.lorvalia.business.ui.DetailCallback Callback) {
        this.mCallback = Callback;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable com.lorvalia.business.viewmodel.CloudAccountDetailViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }
    @Override
    public void setError(@Nullable java.lang.String Error) {
        this.mError = Error;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    /**
     * Called when a registered observable reports a change. Returning true makes the base class
     * request a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeViewModelCloudAccount((androidx.databinding.ObservableField<com.lorvalia.business.model.CloudAccount>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelCloudAccount(androidx.databinding.ObservableField<com.lorvalia.business.model.CloudAccount> ViewModelCloudAccount, int fieldId) {
        // fieldId 0 is the whole-value notification an ObservableField sends when set() is called.
        // Any other property id is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the bits under the lock means a setter that runs during this pass
        // marks a fresh bit and schedules another pass, so the change is not lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean isHistoryError = mIsHistoryError;
        boolean isLoading = mIsLoading;
        com.lorvalia.business.viewmodel.CloudAccountDetailViewModel viewModel = mViewModel;
        java.lang.String viewModelCloudAccountCompanyName = null;
        int isLoadingViewVISIBLEViewGONE = 0;
        java.lang.String viewModelCloudAccountUserName = null;
        java.lang.String error = mError;
        com.lorvalia.business.model.CloudAccount viewModelCloudAccountGetValue = null;
        java.lang.String viewModelCloudAccountWebAppName = null;
        androidx.databinding.ObservableField<com.lorvalia.business.model.CloudAccount> viewModelCloudAccount = null;
        int isHistoryErrorViewVISIBLEViewGONE = 0;
        int isHistoryErrorViewGONEViewVISIBLE = 0;

        // Mask 0x42 is the isHistoryError bit 0x2 plus first bind 0x40. Example: true gives
        // txtError VISIBLE and signInHistoryList GONE, and false reverses the two.
        if ((dirtyFlags & 0x42L) != 0) {
            // read isHistoryError ? View.VISIBLE : View.GONE
            isHistoryErrorViewVISIBLEViewGONE = ((isHistoryError) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // read !isHistoryError ? View.VISIBLE : View.GONE
            isHistoryErrorViewGONEViewVISIBLE = ((!isHistoryError) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Mask 0x48 is the isLoading bit 0x8 plus first bind. true shows the progress bar, and
        // false removes it from the layout with GONE.
        if ((dirtyFlags & 0x48L) != 0) {
            // read isLoading ? View.VISIBLE : View.GONE
            isLoadingViewVISIBLEViewGONE = ((isLoading) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Mask 0x51 covers a change inside cloudAccount (0x1), a new view model (0x10) or the
        // first bind. If the view model, the field or the account is null, all three strings stay
        // null and the text views are cleared.
        if ((dirtyFlags & 0x51L) != 0) {

                if (viewModel != null) {
                    // read viewModel.cloudAccount
                    viewModelCloudAccount = viewModel.cloudAccount;
                }
                // Runs even when the field is null, so a registration left from an earlier view
                // model is dropped. Once registered, a later set() on the field reaches
                // onFieldChange.
                updateRegistration(0, viewModelCloudAccount);


                if (viewModelCloudAccount != null) {
                    // read viewModel.cloudAccount.get()
                    viewModelCloudAccountGetValue = viewModelCloudAccount.get();
                }


                if (viewModelCloudAccountGetValue != null) {
                    // read viewModel.cloudAccount.get().companyName
                    viewModelCloudAccountCompanyName = viewModelCloudAccountGetValue.companyName;
                    // read viewModel.cloudAccount.get().userName
                    viewModelCloudAccountUserName = viewModelCloudAccountGetValue.userName;
                    // read viewModel.cloudAccount.get().webAppName
                    viewModelCloudAccountWebAppName = viewModelCloudAccountGetValue.webAppName;
                }
        }

        // The click listener is attached whenever the first-bind bit is set, which happens in the
        // constructor and on invalidateAll.
        if ((dirtyFlags & 0x40L) != 0) {

            this.btnDelete.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x48L) != 0) {

            this.progressLoading.setVisibility(isLoadingViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x42L) != 0) {

            this.signInHistoryList.setVisibility(isHistoryErrorViewGONEViewVISIBLE);
            this.txtError.setVisibility(isHistoryErrorViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x51L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtAccount, viewModelCloudAccountUserName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtCompanyName, viewModelCloudAccountCompanyName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtWebAppName, viewModelCloudAccountWebAppName);
        }
        // Mask 0x60 is the error bit 0x20 plus first bind. A null error clears the text.
        if ((dirtyFlags & 0x60L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtError, error);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.lorvalia.business.ui.DetailCallback callback = mCallback;
        // Reads the fields into locals once, so the null checks and the call below use the same
        // references.
        com.lorvalia.business.viewmodel.CloudAccountDetailViewModel viewModel = mViewModel;
        // callback != null
        boolean callbackJavaLangObjectNull = (callback) != (null);
        // viewModel != null
        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
        // Does nothing unless both the callback and the view model are set. The account passed on
        // can still be null if the field holds no value.
        if (callbackJavaLangObjectNull && viewModelJavaLangObjectNull) {
            androidx.databinding.ObservableField<com.lorvalia.business.model.CloudAccount> viewModelCloudAccount = viewModel.cloudAccount;
            if (viewModelCloudAccount != null) {
                callback.onRemoveButtonClick(viewModelCloudAccount.get());
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.cloudAccount
        flag 1 (0x2L): isHistoryError
        flag 2 (0x4L): callback
        flag 3 (0x8L): isLoading
        flag 4 (0x10L): viewModel
        flag 5 (0x20L): error
        flag 6 (0x40L): null
    flag mapping end*/
}
