/*
 * Declares the view handles and six bindable values for the device pairing layout, and the static
 * entry points that produce an instance from that layout. Callers get an instance through inflate
 * or bind, then push values through the abstract setters. A subclass records each change and later
 * copies the values into the views. The public view fields are set once in the constructor. Each
 * getter returns the last value passed to its setter, which may not yet be visible on screen.
 */
package com.lorvalia.business.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvalia.business.R;

public abstract class DevicePairingActivityBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout btnCancel;

  @NonNull
  public final ImageView imgPairing;

  @NonNull
  public final LinearLayout pairingLayout;

  @NonNull
  public final ProgressBar progressPairing;

  @NonNull
  public final TextView txtCancel;

  @NonNull
  public final TextView txtDescription;

  @NonNull
  public final TextView txtDeviceName;

  @NonNull
  public final TextView txtTitle;

  @Bindable
  protected String mDescription;

  @Bindable
  protected String mDeviceName;

  /**
   * The concrete binding uses mPin for two things: it picks between two pairing images, and when
   * true it replaces the device name text with the empty_string resource.
   */
  @Bindable
  protected boolean mPin;

  @Bindable
  protected int mProgress;

  @Bindable
  protected boolean mShowCancelButton;

  @Bindable
  protected String mTitle;

  /**
   * The views are stored in final fields in the order given, so the caller must pass each view in
   * its matching position; _localFieldCount goes straight to ViewDataBinding.
   */
  protected DevicePairingActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout btnCancel, ImageView imgPairing, LinearLayout pairingLayout,
      ProgressBar progressPairing, TextView txtCancel, TextView txtDescription,
      TextView txtDeviceName, TextView txtTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.imgPairing = imgPairing;
    this.pairingLayout = pairingLayout;
    this.progressPairing = progressPairing;
    this.txtCancel = txtCancel;
    this.txtDescription = txtDescription;
    this.txtDeviceName = txtDeviceName;
    this.txtTitle = txtTitle;
  }

  public abstract void setDescription(@Nullable String description);

  @Nullable
  public String getDescription() {
    return mDescription;
  }

  public abstract void setDeviceName(@Nullable String deviceName);

  @Nullable
  public String getDeviceName() {
    return mDeviceName;
  }

  public abstract void setPin(boolean pin);

  public boolean getPin() {
    return mPin;
  }

  public abstract void setProgress(int progress);

  public int getProgress() {
    return mProgress;
  }

  public abstract void setShowCancelButton(boolean showCancelButton);

  public boolean getShowCancelButton() {
    return mShowCancelButton;
  }

  public abstract void setTitle(@Nullable String title);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  /**
   * Inflates with no parent and does not attach, using the default binding component.
   */
  @NonNull
  public static DevicePairingActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DevicePairingActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the returned root belongs to no view group until
    // the caller adds it.
    return ViewDataBinding.<DevicePairingActivityBinding>inflateInternal(inflater, R.layout.device_pairing_activity, null, false, component);
  }

  /**
   * Pass the container as root with attachToRoot false so the container's layout params apply
   * without the view being added to it.
   */
  @NonNull
  public static DevicePairingActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DevicePairingActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DevicePairingActivityBinding>inflateInternal(inflater, R.layout.device_pairing_activity, root, attachToRoot, component);
  }

  /**
   * Wraps a view already inflated from device_pairing_activity; the result is cast to this type,
   * so the view must come from that layout.
   */
  public static DevicePairingActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DevicePairingActivityBinding bind(@NonNull View view, @Nullable Object component) {
    return (DevicePairingActivityBinding)bind(component, view, R.layout.device_pairing_activity);
  }
}
