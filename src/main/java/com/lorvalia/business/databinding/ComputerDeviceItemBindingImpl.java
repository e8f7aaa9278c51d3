/*
 * Shows one computer device as two text lines, its full name and its domain name, and hands taps
 * on the row to a callback. Setting the device marks bit 0x1, and the next executeBindings
 * refreshes the two texts. Setting the callback marks 0x2, which no view update checks, because
 * the callback is read only when a click arrives. The click listener is attached to the root view
 * on a pass whose flags include 0x4, which invalidateAll sets.
 */
package com.lorvalia.business.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvalia.business.R;

public class ComputerDeviceItemBindingImpl extends ComputerDeviceItemBinding implements com.lorvalia.business.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slot 0 is the root and slots 1 and 2 are text views not in this map, so with these two
        // ids mapBindings fills 5 slots.
        sViewsWithIds.put(R.id.layout_account, 3);
        sViewsWithIds.put(R.id.img_arrow_right, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    public ComputerDeviceItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ComputerDeviceItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new com.lorvalia.business.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the refresh-all bit: it is part of the 0x5 text mask and is the only bit
                // that attaches the click listener.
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
        // Each value is cast to the model or callback type, so a wrong type throws
        // ClassCastException; unknown ids return false.
        if (15 == variableId) {
            setComputerDevice((com.lorvalia.business.model.ComputerDevice) variable);
        }
        else if (18 == variableId) {
            setCallback((com.lorvalia.business.ui.ComputerDeviceUiCallback) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setComputerDevice(@Nullable com.lorvalia.business.model.ComputerDevice ComputerDevice) {
        this.mComputerDevice = ComputerDevice;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }
    @Override
    public void setCallback(@Nullable com.lorvalia.business.ui.ComputerDeviceUiCallback Callback) {
        this.mCallback = Callback;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.lorvalia.business.model.ComputerDevice computerDevice = mComputerDevice;
        java.lang.String fullNameComputerDevice = null;
        java.lang.String domainNameComputerDevice = null;

        // A null device leaves both strings null, so the two text views are set with null rather
        // than skipped.
        if ((dirtyFlags & 0x5L) != 0) {
                if (computerDevice != null) {
                    // read computerDevice.fullName
                    fullNameComputerDevice = computerDevice.getFullName();
                    // read computerDevice.domainName
                    domainNameComputerDevice = computerDevice.getDomainName();
                }
        }
        if ((dirtyFlags & 0x4L) != 0) {
            this.mboundView0.setOnClickListener(mCallback4);
        }
        // For example, after only setCallback, dirtyFlags is 0x2; both 0x2 & 0x5 and 0x2 & 0x4 are
        // zero, so this pass changes no view and only clears the flags.
        if ((dirtyFlags & 0x5L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, fullNameComputerDevice);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, domainNameComputerDevice);
        }
    }

    /**
     * Handles a click whatever its sourceId; both fields are copied first so that one tap uses a
     * single device and callback pair.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.lorvalia.business.model.ComputerDevice computerDevice = mComputerDevice;
        com.lorvalia.business.ui.ComputerDeviceUiCallback callbackOnClick = mCallback;

        boolean callbackJavaLangObjectNull = (callbackOnClick) != (null);
        // With no callback set the tap does nothing, while a null device is still passed to
        // onClick.
        if (callbackJavaLangObjectNull) {
            callbackOnClick.onClick(computerDevice);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): computerDevice
        flag 1 (0x2L): callback
        flag 2 (0x4L): null
    flag mapping end*/
}
