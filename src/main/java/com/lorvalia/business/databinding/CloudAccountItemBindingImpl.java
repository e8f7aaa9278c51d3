/*
 * Drives one account row. The constructor maps five views, keeps the root and the two text views
 * privately, and schedules a first bind. Setting the account or the callback ORs a bit into
 * mDirtyFlags and requests a rebind. executeBindings copies userName and webAppName into the text
 * views when the account bit or the first-bind bit is set. A click on the root reaches
 * _internalCallbackOnClick, which passes the current account to the callback. No observable fields
 * are registered, so changes made inside a CloudAccount after it is set show up only after
 * setCloudAccount or invalidateAll runs again.
 */
package com.lorvalia.business.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvalia.business.R;

public class CloudAccountItemBindingImpl extends CloudAccountItemBinding implements com.lorvalia.business.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // layout_account and img_arrow_right are found by id into slots 3 and 4. Slots 0 to 2 hold
        // the root and the two text views, whose tags are cleared in the constructor.
        sViewsWithIds.put(R.id.layout_account, 3);
        sViewsWithIds.put(R.id.img_arrow_right, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    @NonNull
    private final android.widget.TextView txtUserName;
    @NonNull
    private final android.widget.TextView txtWebAppName;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener clickListener;

    public CloudAccountItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private CloudAccountItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable local fields, which matches onFieldChange doing nothing.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.txtUserName = (android.widget.TextView) bindings[1];
        this.txtUserName.setTag(null);
        this.txtWebAppName = (android.widget.TextView) bindings[2];
        this.txtWebAppName.setTag(null);
        setRootTag(root);
        // listeners
        clickListener = new com.lorvalia.business.generated.callback.OnClickListener(this, 1);
        // Sets the first-bind bit 0x4. The text mask 0x5 includes it, so the first pass attaches
        // the listener and fills both texts, even if the account is still null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (14 == variableId) {
            setCloudAccount((com.lorvalia.business.model.CloudAccount) variable);
        }
        else if (18 == variableId) {
            setCallback((com.lorvalia.business.ui.CloudAccountUiCallback) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCloudAccount(@Nullable com.lorvalia.business.model.CloudAccount CloudAccount) {
        // The field is written before the bit is marked, because executeBindings reads the field
        // at the time it runs.
        this.mCloudAccount = CloudAccount;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    @Override
    public void setCallback(@Nullable com.lorvalia.business.ui.CloudAccountUiCallback Callback) {
        this.mCallback = Callback;
        synchronized(this) {
            // Bit 0x2 feeds no mask in executeBindings. The callback is only read when a click
            // arrives.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are registered, so there is never a field change to act on.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The dirty bits are taken and cleared under the lock, so a setter that runs during this
        // pass schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.lorvalia.business.model.CloudAccount cloudAccount = mCloudAccount;
        java.lang.String cloudAccountUserName = null;
        java.lang.String cloudAccountWebAppName = null;

        // Mask 0x5 is account changed (0x1) or first bind (0x4). A null account leaves both
        // strings null, which clears the two text views.
        if ((dirtyFlags & 0x5L) != 0) {



                if (cloudAccount != null) {
                    // read cloudAccount.userName
                    cloudAccountUserName = cloudAccount.userName;
                    // read cloudAccount.webAppName
                    cloudAccountWebAppName = cloudAccount.webAppName;
                }
        }
        // The root listener is attached whenever the first-bind bit is set.
        if ((dirtyFlags & 0x4L) != 0) {

            this.rootLayout.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtUserName, cloudAccountUserName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtWebAppName, cloudAccountWebAppName);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // cloudAccount
        com.lorvalia.business.model.CloudAccount cloudAccount = mCloudAccount;
        // callback != null
        boolean callbackJavaLangObjectNull = false;
        // callback
        com.lorvalia.business.ui.CloudAccountUiCallback callback = mCallback;



        // The account is not checked, so the callback can receive null when no account has been
        // set.
        callbackJavaLangObjectNull = (callback) != (null);
        if (callbackJavaLangObjectNull) {


            callback.onClick(cloudAccount);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cloudAccount
        flag 1 (0x2L): callback
        flag 2 (0x4L): null
    flag mapping end*/
}
