/*
 * Binds one unlock-history list row: mboundView3 shows the record's unlock time as a locale
 * string, the first item gets a border-line background on mboundView1 and a visible mboundView2,
 * and both text views change color with network state. Each setter stores its value, sets its bit
 * in mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits and
 * updates only the views whose inputs changed. mDirtyFlags is the shared state, guarded by
 * synchronizing on the binding.
 */
package com.lorvalia.business.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvalia.business.R;

public class UnlockHistoryItemBindingImpl extends UnlockHistoryItemBinding {

    /**
     * Both tables stay null because the row has no included layouts and no views with ids, so
     * mapBindings picks up the four views by their binding tags alone.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;

    public UnlockHistoryItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private UnlockHistoryItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // The field initializer left every bit of mDirtyFlags set, and invalidateAll replaces that
        // with 0x8. Bit 0x8 overlaps the masks 0x9, 0xa and 0xc, so the first executeBindings
        // fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, because bit 0x8 alone already forces all three
                // update blocks in executeBindings.
                mDirtyFlags = 0x8L;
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

    /**
     * Routes a variable by id to its setter; the ids match the ones each setter passes to
     * notifyPropertyChanged. Unknown ids return false and change nothing. Ids 24 and 12 unbox the
     * value, so it must be a non-null Boolean.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setUnlockHistory((com.lorvalia.business.model.UnlockHistory) variable);
        }
        else if (24 == variableId) {
            setIsFirstItem((boolean) variable);
        }
        else if (12 == variableId) {
            setIsNetworkOnline((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Each setter keeps the same order: store the value, set its own dirty bit under the lock,
     * notify listeners of that property, then request a rebind so that executeBindings sees the
     * bit.
     */
    public void setUnlockHistory(@Nullable com.lorvalia.business.model.UnlockHistory UnlockHistory) {
        this.mUnlockHistory = UnlockHistory;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setIsFirstItem(boolean IsFirstItem) {
        this.mIsFirstItem = IsFirstItem;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }
    public void setIsNetworkOnline(boolean IsNetworkOnline) {
        this.mIsNetworkOnline = IsNetworkOnline;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable objects are registered, so changes inside an UnlockHistory never trigger a
        // rebind; only a new setUnlockHistory call does.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the bits in one locked step means a setter that runs during binding
        // leaves a fresh bit for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.lorvalia.business.model.UnlockHistory UnlockHistory = mUnlockHistory;
        boolean javaLangBooleanFalseIsFirstItem = false;
        java.lang.String UnlockHistoryUnlockTimeJavaUtilDateToLocaleString = null;
        int mboundView3TextColor = 0;
        boolean isFirstItem = mIsFirstItem;
        int mboundView1BackgroundColor = 0;
        int isFirstItemVisibility = 0;
        boolean isNetworkOnline = mIsNetworkOnline;
        int mboundView2TextColor = 0;
        java.util.Date UnlockHistoryUnlockTime = null;

        // Mask 0x9 is unlockHistory or the invalidate-all bit. A null record or a null unlock time
        // leaves the string null, which clears the time text.
        if ((dirtyFlags & 0x9L) != 0) {



                if (UnlockHistory != null) {
                    // read UnlockHistory.unlockTime
                    UnlockHistoryUnlockTime = UnlockHistory.getUnlockTime();
                }


                if (UnlockHistoryUnlockTime != null) {
                    // read UnlockHistory.unlockTime.toLocaleString()
                    UnlockHistoryUnlockTimeJavaUtilDateToLocaleString = UnlockHistoryUnlockTime.toLocaleString();
                }
        }

        // Mask 0xa is isFirstItem or invalidate-all. A first item gets colorBorderLine and
        // VISIBLE; any other item gets a transparent background and GONE.
        if ((dirtyFlags & 0xaL) != 0) {



                javaLangBooleanFalseIsFirstItem = (isFirstItem) ? true : false;
            if((dirtyFlags & 0xaL) != 0) {
                if(javaLangBooleanFalseIsFirstItem) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x400L;
                }
            }


                // read isFirstItem ? @color/colorBorderLine : @android:color/transparent
                mboundView1BackgroundColor = ((isFirstItem) ? (getColorFromResource(mboundView1, R.color.colorBorderLine)) : (getColorFromResource(mboundView1, android.R.color.transparent)));
                // read isFirstItem ? View.VISIBLE : View.GONE
                isFirstItemVisibility = (isFirstItem) ? View.VISIBLE : View.GONE;
        }
        // Mask 0xc is isNetworkOnline or invalidate-all. Both text views get colorBlack when
        // online and colorTips when offline.
        if ((dirtyFlags & 0xcL) != 0) {
            if((dirtyFlags & 0xcL) != 0) {
                if(isNetworkOnline) {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                }
            }



                // read isNetworkOnline ? @color/colorBlack : @color/colorTips
                mboundView3TextColor = ((isNetworkOnline) ? (getColorFromResource(mboundView3, R.color.colorBlack)) : (getColorFromResource(mboundView3, R.color.colorTips)));
                // read isNetworkOnline ? @color/colorBlack : @color/colorTips
                mboundView2TextColor = ((isNetworkOnline) ? (getColorFromResource(mboundView2, R.color.colorBlack)) : (getColorFromResource(mboundView2, R.color.colorTips)));
        }
        // Each view write is guarded by the same mask as its computation. For example, if only
        // setIsNetworkOnline(false) ran since the last pass, dirtyFlags is 0x4. Then 0x4 & 0x9 and
        // 0x4 & 0xa are 0, while 0x4 & 0xc is 4, so only the two text colors change, to colorTips.
        if ((dirtyFlags & 0x9L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, UnlockHistoryUnlockTimeJavaUtilDateToLocaleString);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView1, androidx.databinding.adapters.Converters.convertColorToDrawable(mboundView1BackgroundColor));
            this.mboundView2.setVisibility(isFirstItemVisibility);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            this.mboundView2.setTextColor(mboundView2TextColor);
            this.mboundView3.setTextColor(mboundView3TextColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): unlockHistory
        flag 1 (0x2L): isFirstItem
        flag 2 (0x4L): isNetworkOnline
        flag 3 (0x8L): null
        flags 4, 5, 10, 11 (0x10L, 0x20L, 0x400L, 0x800L): isFirstItem ternaries
        flags 6, 7, 8, 9 (0x40L, 0x80L, 0x100L, 0x200L): isNetworkOnline ternaries
    flag mapping end*/
}
