/*
 * Concrete binding for the device pairing screen that keeps a bit mask of which of its six values
 * changed and, when executeBindings runs, updates only the views those values feed. Each setter
 * stores its value, sets its own bit under the instance lock, notifies listeners and requests a
 * rebind; setVariable routes numeric variable ids to those setters. executeBindings takes and
 * clears the mask in one step, then derives the pin-dependent image and device name text. Bit 0x40
 * means full refresh and is part of every mask test, so invalidateAll redraws everything.
 */
package com.lorvalia.business.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lorvalia.business.R;

public class DevicePairingActivityBindingImpl extends DevicePairingActivityBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // txt_cancel is found by its id rather than a binding tag and lands at index 7 of the bindings
    // array; no expression writes to it.
    sViewsWithIds.put(R.id.txt_cancel, 7);
  }

  // One bit per variable; 0x40 requests a full rebind.
  private long mDirtyFlags = -1L;

  public DevicePairingActivityBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings scans the root for 8 views and returns them in an array indexed by position,
    // which the private constructor casts into the fields.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }
  private DevicePairingActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (LinearLayout) bindings[1]
        , (ImageView) bindings[4]
        , (LinearLayout) bindings[0]
        , (ProgressBar) bindings[6]
        , (TextView) bindings[7]
        , (TextView) bindings[3]
        , (TextView) bindings[5]
        , (TextView) bindings[2]
        );
    // Clearing the tags removes the markers used to locate bound views; txtCancel was found by id
    // and keeps its tag.
    this.btnCancel.setTag(null);
    this.imgPairing.setTag(null);
    this.pairingLayout.setTag(null);
    this.progressPairing.setTag(null);
    this.txtDescription.setTag(null);
    this.txtDeviceName.setTag(null);
    this.txtTitle.setTag(null);
    setRootTag(root);
    // Starts from the full-refresh bit, so the first binding pass writes every view even if no
    // setter has been called.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Plain assignment is enough because 0x40 matches every mask tested in executeBindings.
        mDirtyFlags = 0x40L;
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
    // Ids not listed return false, which tells the caller this layout lacks the variable. Passing
    // null for progress, pin or showCancelButton throws NullPointerException on unboxing, and a
    // value of the wrong type throws ClassCastException.
    if (17 == variableId) {
      setProgress((Integer) variable);
    }
    else if (13 == variableId) {
      setPin((Boolean) variable);
    }
    else if (6 == variableId) {
      setTitle((String) variable);
    }
    else if (8 == variableId) {
      setDeviceName((String) variable);
    }
    else if (3 == variableId) {
      setDescription((String) variable);
    }
    else if (9 == variableId) {
      setShowCancelButton((Boolean) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  @Override
  public void setProgress(int Progress) {
    this.mProgress = Progress;
    synchronized(this) {
      // Bit 0x1 limits the next pass to the progress bar, whose mask is 0x41.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(17);
    super.requestRebind();
  }
  @Override
  public void setPin(boolean Pin) {
    this.mPin = Pin;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(13);
    super.requestRebind();
  }
  @Override
  public void setTitle(@Nullable String Title) {
    this.mTitle = Title;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(6);
    super.requestRebind();
  }
  @Override
  public void setDeviceName(@Nullable String DeviceName) {
    this.mDeviceName = DeviceName;
    synchronized(this) {
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(8);
    super.requestRebind();
  }
  @Override
  public void setDescription(@Nullable String Description) {
    this.mDescription = Description;
    synchronized(this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(3);
    super.requestRebind();
  }
  @Override
  public void setShowCancelButton(boolean ShowCancelButton) {
    this.mShowCancelButton = ShowCancelButton;
    synchronized(this) {
      mDirtyFlags |= 0x20L;
    }
    notifyPropertyChanged(9);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Copying and zeroing the mask under one lock means a setter that runs during this pass sets a
    // fresh bit for the next pass, so its change is not lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int progress = mProgress;
    boolean pin = mPin;
    String title = mTitle;
    String deviceName = mDeviceName;
    String description = mDescription;
    boolean showCancelButton = mShowCancelButton;
    int cancelButtonVisibility = 0;
    Drawable pairingDrawable = null;
    String deviceNameText = null;

    // Mask 0x4a covers pin, deviceName and full refresh, because the device name text depends on
    // both values.
    if ((dirtyFlags & 0x4aL) != 0) {
          if ((dirtyFlags & 0x4aL) != 0) {
              if(pin) {
                      dirtyFlags |= 0x400L;
                  }
              else {
                      dirtyFlags |= 0x200L;
                  }
          }
          if ((dirtyFlags & 0x42L) != 0) {
              if(pin) {
                      dirtyFlags |= 0x1000L;
                  }
              else {
                      dirtyFlags |= 0x800L;
                  }
          }
      if((dirtyFlags & 0x42L) != 0) {
        // Pin true shows im_pairing_1 and false shows pairing; the image reloads only when pin or
        // a full refresh is flagged (mask 0x42).
        pairingDrawable = ViewDataBinding.getDrawableFromResource(imgPairing, pin ? R.drawable.im_pairing_1 : R.drawable.pairing);
      }
    }
    if ((dirtyFlags & 0x60L) != 0) {
          if ((dirtyFlags & 0x60L) != 0) {
              if(showCancelButton) {
                      dirtyFlags |= 0x100L;
                  }
              else {
                      dirtyFlags |= 0x80L;
                  }
          }
        // INVISIBLE rather than GONE keeps the cancel button's space in the layout while it is
        // hidden.
        cancelButtonVisibility = showCancelButton ? View.VISIBLE : View.INVISIBLE;
    }
      // Example: setPin(true) alone gives dirtyFlags 0x2. Since 0x2 & 0x4a is nonzero, the name
      // text is rewritten to the empty_string resource even though deviceName did not change.
      // Since 0x2 & 0x41 is zero, the progress bar is left alone.
      if ((dirtyFlags & 0x4aL) != 0) {
              if(pin) {
                        deviceNameText = txtDeviceName.getResources().getString(R.string.empty_string);
                  }
          else {
                        deviceNameText = deviceName;
                  }
      }

      // Each view is written only when a bit of a value it depends on is set, so setting an
      // unrelated value causes no work on this view.
      if ((dirtyFlags & 0x60L) != 0) {
          this.btnCancel.setVisibility(cancelButtonVisibility);
      }
      if ((dirtyFlags & 0x42L) != 0) {
          ImageViewBindingAdapter.setImageDrawable(this.imgPairing, pairingDrawable);
      }
      if ((dirtyFlags & 0x41L) != 0) {
          this.progressPairing.setProgress(progress);
      }
      if ((dirtyFlags & 0x50L) != 0) {
          TextViewBindingAdapter.setText(this.txtDescription, description);
      }
      if ((dirtyFlags & 0x4aL) != 0) {
          TextViewBindingAdapter.setText(this.txtDeviceName, deviceNameText);
      }
      if ((dirtyFlags & 0x44L) != 0) {
          TextViewBindingAdapter.setText(this.txtTitle, title);
      }
  }
}
