/*
 * Fills the cloud authentication screen's text views from seven string values. Each setter stores
 * its value, sets its own bit in mDirtyFlags under the object lock, notifies listeners with a
 * property id and requests a rebind. executeBindings later takes and clears the flags in one
 * locked step and rewrites only the views whose own bit, or the 0x80 refresh-all bit, is set.
 * setVariable routes the same numeric ids to those setters.
 */
package com.lorvalia.business.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvalia.business.R;

public class CloudAuthenticationActivityBindingImpl extends CloudAuthenticationActivityBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Only slots 8 to 16 are listed here; slot 0 is the root and slots 1 to 7 are not in this
        // map but still receive bound text, giving 17 slots in all.
        sViewsWithIds.put(R.id.layout_main, 8);
        sViewsWithIds.put(R.id.txt_title, 9);
        sViewsWithIds.put(R.id.img_company_logo, 10);
        sViewsWithIds.put(R.id.layout_user, 11);
        sViewsWithIds.put(R.id.layout_location, 12);
        sViewsWithIds.put(R.id.layout_date, 13);
        sViewsWithIds.put(R.id.btn_deny, 14);
        sViewsWithIds.put(R.id.btn_approve, 15);
        sViewsWithIds.put(R.id.loading_bar, 16);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final android.widget.TextView mboundView7;

    public CloudAuthenticationActivityBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private CloudAuthenticationActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots go in the parent constructor's parameter order: slot 1 becomes txtCompanyName and
        // slot 2 txtWebAppName, while slots 3 to 7 are kept in the private fields below.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[15]
            , (android.widget.Button) bindings[14]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.LinearLayout) bindings[12]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.ProgressBar) bindings[16]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        // txtCompanyName and txtWebAppName are written by executeBindings, so their tags are
        // cleared here just like those of slots 0 and 3 to 7.
        this.txtCompanyName.setTag(null);
        this.txtWebAppName.setTag(null);
        setRootTag(root);
        // Sets mDirtyFlags to 0x80 alone, overwriting the all-ones start value; 0x80 is part of
        // every mask in executeBindings, so the first pass writes all seven text views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock the setters use; any set bit counts as pending until
        // executeBindings zeroes them.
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
        // Ids are matched one by one, and each value is cast to String, so a non-String throws
        // ClassCastException while a null is handed on to the setter.
        if (16 == variableId) {
            setCompanyName((java.lang.String) variable);
        }
        else if (21 == variableId) {
            setWebAppName((java.lang.String) variable);
        }
        else if (20 == variableId) {
            setLocation((java.lang.String) variable);
        }
        else if (23 == variableId) {
            setCurrentTime((java.lang.String) variable);
        }
        else if (22 == variableId) {
            setAccount((java.lang.String) variable);
        }
        else if (11 == variableId) {
            setCurrentDate((java.lang.String) variable);
        }
        else if (5 == variableId) {
            setIpAddress((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCompanyName(@Nullable java.lang.String CompanyName) {
        // The value is written before the bit is set under the lock, so a pass that later sees 0x1
        // under that lock also sees the new name; every setter below follows the same order.
        this.mCompanyName = CompanyName;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // The id sent to notifyPropertyChanged is 16, the same one setVariable uses for this
        // setter.
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    @Override
    public void setWebAppName(@Nullable java.lang.String WebAppName) {
        this.mWebAppName = WebAppName;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    @Override
    public void setLocation(@Nullable java.lang.String Location) {
        this.mLocation = Location;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }
    @Override
    public void setCurrentTime(@Nullable java.lang.String CurrentTime) {
        this.mCurrentTime = CurrentTime;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }
    @Override
    public void setAccount(@Nullable java.lang.String Account) {
        this.mAccount = Account;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }
    @Override
    public void setCurrentDate(@Nullable java.lang.String CurrentDate) {
        this.mCurrentDate = CurrentDate;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    @Override
    public void setIpAddress(@Nullable java.lang.String IpAddress) {
        this.mIpAddress = IpAddress;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the flags in one locked step means a setter that runs during the
        // view updates sets a fresh bit that a later pass picks up, rather than being wiped out.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each field is read once into a local, so every view gets the value present at this
        // moment even if a setter changes the field meanwhile.
        java.lang.String companyName = mCompanyName;
        java.lang.String webAppName = mWebAppName;
        java.lang.String location = mLocation;
        java.lang.String currentTime = mCurrentTime;
        java.lang.String account = mAccount;
        java.lang.String currentDate = mCurrentDate;
        java.lang.String ipAddress = mIpAddress;

        // Each mask is one value bit plus 0x80. For example, after only setAccount, dirtyFlags is
        // 0x10: 0x10 & 0x90 is nonzero, so mboundView3 gets the account, while 0x10 & 0xc0 is
        // zero, so mboundView4 keeps its text.
        if ((dirtyFlags & 0x90L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, account);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, ipAddress);
        }
        if ((dirtyFlags & 0x84L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, location);
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, currentDate);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, currentTime);
        }
        if ((dirtyFlags & 0x81L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtCompanyName, companyName);
        }
        if ((dirtyFlags & 0x82L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtWebAppName, webAppName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): companyName
        flag 1 (0x2L): webAppName
        flag 2 (0x4L): location
        flag 3 (0x8L): currentTime
        flag 4 (0x10L): account
        flag 5 (0x20L): currentDate
        flag 6 (0x40L): ipAddress
        flag 7 (0x80L): null
    flag mapping end*/
}
