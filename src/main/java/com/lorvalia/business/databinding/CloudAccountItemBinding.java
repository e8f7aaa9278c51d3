/*
 * Holds the typed handle for the cloud_account_item row layout. It keeps two public view
 * references, a bindable CloudAccount and a bindable CloudAccountUiCallback. Their setters are
 * abstract, so the concrete binding can schedule a rebind when a value changes. The static inflate
 * and bind factories supply R.layout.cloud_account_item and, in the short forms, the default
 * binding component.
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
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.business.ui.CloudAccountUiCallback;

public abstract class CloudAccountItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imgArrowRight;

  @NonNull
  public final LinearLayout layoutAccount;

  /**
   * The subclass reads this field both to fill the row's texts and to choose the argument passed
   * to the callback on a click.
   */
  @Bindable
  protected CloudAccount mCloudAccount;

  @Bindable
  protected CloudAccountUiCallback mCallback;

  /**
   * The two view arguments are stored unchanged in the public final fields.
   */
  protected CloudAccountItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imgArrowRight, LinearLayout layoutAccount) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgArrowRight = imgArrowRight;
    this.layoutAccount = layoutAccount;
  }

  /**
   * Abstract so setting the account also marks it dirty for the next rebind. The getter only
   * returns the stored field.
   */
  public abstract void setCloudAccount(@Nullable CloudAccount cloudAccount);

  @Nullable
  public CloudAccount getCloudAccount() {
    return mCloudAccount;
  }

  public abstract void setCallback(@Nullable CloudAccountUiCallback callback);

  @Nullable
  public CloudAccountUiCallback getCallback() {
    return mCallback;
  }

  @NonNull
  public static CloudAccountItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * root supplies layout parameters. With attachToRoot false, the row is returned without being
   * added to root.
   */
  @NonNull
  public static CloudAccountItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CloudAccountItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CloudAccountItemBinding>inflateInternal(inflater, R.layout.cloud_account_item, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static CloudAccountItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CloudAccountItemBinding>inflateInternal(inflater, R.layout.cloud_account_item, null, false, component);
  }

  /**
   * The view must be the root of an inflated cloud_account_item hierarchy, because that layout id
   * is passed to bind.
   */
  public static CloudAccountItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CloudAccountItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (CloudAccountItemBinding)bind(component, view, R.layout.cloud_account_item);
  }
}
