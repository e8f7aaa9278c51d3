/*
 * Declares the list-item binding for a computer device: two views fixed at construction, a
 * bindable device and click callback whose setters a subclass supplies, and static inflate and
 * bind entry points for the computer_device_item layout. Overloads without a component use
 * DataBindingUtil's default component.
 */
package com.lorvalia.business.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvalia.business.R;
import com.lorvalia.business.model.ComputerDevice;
import com.lorvalia.business.ui.ComputerDeviceUiCallback;

public abstract class ComputerDeviceItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imgArrowRight;

  @NonNull
  public final LinearLayout layoutAccount;

  /**
   * Both values start null; the getters return whatever the subclass setters last stored.
   */
  @Bindable
  protected ComputerDeviceUiCallback mCallback;

  @Bindable
  protected ComputerDevice mComputerDevice;

  /**
   * Keeps the two views passed in by the subclass; the subclass holds the layout's other views in
   * its own fields.
   */
  protected ComputerDeviceItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imgArrowRight, LinearLayout layoutAccount) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgArrowRight = imgArrowRight;
    this.layoutAccount = layoutAccount;
  }

  @Nullable
  public ComputerDeviceUiCallback getCallback() {
    return mCallback;
  }

  public abstract void setCallback(@Nullable ComputerDeviceUiCallback callback);

  @Nullable
  public ComputerDevice getComputerDevice() {
    return mComputerDevice;
  }

  public abstract void setComputerDevice(@Nullable ComputerDevice computerDevice);

  @NonNull
  public static ComputerDeviceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ComputerDeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ComputerDeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot are passed unchanged to inflateInternal, and the result comes back
    // typed as this binding.
    return ViewDataBinding.<ComputerDeviceItemBinding>inflateInternal(inflater, R.layout.computer_device_item, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ComputerDeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the returned root is not yet placed in any
    // view group.
    return ViewDataBinding.<ComputerDeviceItemBinding>inflateInternal(inflater, R.layout.computer_device_item, null, false, component);
  }

  public static ComputerDeviceItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ComputerDeviceItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that is already inflated instead of inflating one; the base result is cast to
    // this type.
    return (ComputerDeviceItemBinding)bind(component, view, R.layout.computer_device_item);
  }
}
