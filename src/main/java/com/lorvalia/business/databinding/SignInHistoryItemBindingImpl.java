/*
 * Concrete binding for one sign-in history row that maps three values onto five views through a
 * dirty-bit mask: 0x1 is the first-row flag, 0x2 the network flag, 0x4 the history record and 0x8
 * a full refresh. Setters store the value, set their bit under the lock and request a rebind.
 * executeBindings takes and clears the mask, derives colors, visibility and texts, and writes only
 * the views whose inputs changed. The first-row flag drives the background and the label's
 * visibility, the network flag drives two text colors, and the record supplies the date and
 * location.
 */
package com.lorvalia.business.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.lorvalia.business.R;
import com.lorvalia.business.model.MFASignInHistory;

import java.util.Date;

public class SignInHistoryItemBindingImpl extends SignInHistoryItemBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * No view is found by id; all five come from binding tags.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  @NonNull
  private final LinearLayout mboundView0;
  @NonNull
  private final LinearLayout mboundView1;
  @NonNull
  private final TextView mboundView2;
  @NonNull
  private final TextView mboundView3;
  @NonNull
  private final TextView mboundView4;

  // One bit per variable; 0x8 requests a full rebind.
  private long mDirtyFlags = 0xffffffffffffffffL;

  public SignInHistoryItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings collects the 5 tagged views into an array indexed by position, which the private
    // constructor reads back.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private SignInHistoryItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        );
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (LinearLayout) bindings[1];
    this.mboundView1.setTag(null);
    this.mboundView2 = (TextView) bindings[2];
    this.mboundView2.setTag(null);
    this.mboundView3 = (TextView) bindings[3];
    this.mboundView3.setTag(null);
    this.mboundView4 = (TextView) bindings[4];
    this.mboundView4.setTag(null);
    setRootTag(root);
    // invalidateAll replaces the all-ones starting mask with the full-refresh bit 0x8, so the
    // first pass writes every view.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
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

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Unknown ids return false. A null Boolean for either flag throws NullPointerException on
    // unboxing, while a null history is accepted.
    if (24 == variableId) {
      setIsFirstItem((Boolean) variable);
    }
    else if (12 == variableId) {
      setIsNetworkOnline((Boolean) variable);
    }
    else if (4 == variableId) {
      setHistory((MFASignInHistory) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  @Override
  public void setIsFirstItem(boolean IsFirstItem) {
    this.mIsFirstItem = IsFirstItem;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(24);
    super.requestRebind();
  }
  @Override
  public void setIsNetworkOnline(boolean IsNetworkOnline) {
    this.mIsNetworkOnline = IsNetworkOnline;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(12);
    super.requestRebind();
  }
  @Override
  public void setHistory(@Nullable MFASignInHistory History) {
    this.mHistory = History;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Taking and zeroing the mask together means a change made during this pass marks a new pass
    // instead of being dropped.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    boolean isFirstItem = mIsFirstItem;
    boolean isNetworkOnline = mIsNetworkOnline;
    MFASignInHistory history = mHistory;
    int labelTextColor = 0;
    Date historyDate = null;
    int locationTextColor = 0;
    int labelVisibility = 0;
    int backgroundColor = 0;
    String historyLocation = null;
    String historyDateText = null;

    if ((dirtyFlags & 0x9L) != 0) {
          if ((dirtyFlags & 0x9L) != 0) {
              if(isFirstItem) {
                      dirtyFlags |= 0x20L;
                      dirtyFlags |= 0x800L;
                  }
          else {
                      dirtyFlags |= 0x10L;
                      dirtyFlags |= 0x400L;
                  }
          }
        // The first row gets colorBorderLine behind it and a visible label. Other rows get a
        // transparent background and a GONE label, which gives up the label's space.
        backgroundColor = ViewDataBinding.getColorFromResource(mboundView1,
                    isFirstItem ? R.color.colorBorderLine : android.R.color.transparent);
        labelVisibility = ((isFirstItem) ? (View.VISIBLE) : (View.GONE));
    }
    if ((dirtyFlags & 0xaL) != 0) {
          if ((dirtyFlags & 0xaL) != 0) {
              if(isNetworkOnline) {
                      dirtyFlags |= 0x80L;
                      dirtyFlags |= 0x200L;
                  }
          else {
                      dirtyFlags |= 0x40L;
                      dirtyFlags |= 0x100L;
                  }
          }
        // Example: setIsNetworkOnline(false) alone gives dirtyFlags 0x2. Since 0x2 & 0xa is
        // nonzero, both texts switch to colorTips. Since 0x2 & 0x9 and 0x2 & 0xc are zero, the
        // background, visibility and texts stay as they were.
        labelTextColor = ((isNetworkOnline) ? ((int)(ViewDataBinding.getColorFromResource(mboundView2, R.color.colorBlack)))
                    : ((int)(ViewDataBinding.getColorFromResource(mboundView2, R.color.colorTips))));
        locationTextColor = ((isNetworkOnline) ? ((int)(ViewDataBinding.getColorFromResource(mboundView4, R.color.colorBlack)))
                    : ((int)(ViewDataBinding.getColorFromResource(mboundView4, R.color.colorTips))));
    }
    if ((dirtyFlags & 0xcL) != 0) {

        // A null record leaves both texts null; a record whose date is null still shows its
        // location but no date.
        if(history != null) {
          historyDate = history.getDate();
          historyLocation = history.getLocation();
        }
        if(historyDate != null) {
          // toLocaleString formats the date with the device's default locale and time zone.
          historyDateText = historyDate.toLocaleString();
        }
    }
      if ((dirtyFlags & 0x9L) != 0) {

          // convertColorToDrawable wraps the resolved color int in a ColorDrawable so it can serve
          // as the background.
          ViewBindingAdapter.setBackground(this.mboundView1, Converters.convertColorToDrawable(backgroundColor));
          this.mboundView2.setVisibility(labelVisibility);
      }
      if ((dirtyFlags & 0xaL) != 0) {
          // mboundView4 is written under two masks: its color follows the network flag here, and
          // its text follows the record below.
          this.mboundView2.setTextColor(labelTextColor);
          this.mboundView4.setTextColor(locationTextColor);
      }
      if ((dirtyFlags & 0xcL) != 0) {
          TextViewBindingAdapter.setText(this.mboundView3, historyDateText);
          TextViewBindingAdapter.setText(this.mboundView4, historyLocation);
      }
  }
}
