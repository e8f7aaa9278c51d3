/*
 * Holds the typed handle for the cloud_account_list_fragment layout. It keeps five public view
 * references, including the RecyclerView cloudAccountList and the RelativeLayout
 * btnAddCloudAccount, and one bindable loading flag. Its setter is abstract, so the concrete
 * binding handles marking and rebinding. The static inflate and bind factories pass
 * R.layout.cloud_account_list_fragment to ViewDataBinding, and the short forms supply
 * DataBindingUtil.getDefaultComponent().
 */
package com.lorvalia.business.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.R;

public abstract class CloudAccountListFragmentBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout btnAddCloudAccount;

  @NonNull
  public final RecyclerView cloudAccountList;

  @NonNull
  public final ImageView imgAdd;

  @NonNull
  public final TextView txtAdd;

  @NonNull
  public final TextView txtGroupName;

  /**
   * Writing the field directly skips the dirty marking done by the subclass setter. Use
   * setIsLoading when the views must refresh.
   */
  @Bindable
  protected boolean mIsLoading;

  /**
   * _localFieldCount sizes the subclass's observable registrations. The five views are kept
   * exactly as passed in.
   */
  protected CloudAccountListFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout btnAddCloudAccount, RecyclerView cloudAccountList,
      ImageView imgAdd, TextView txtAdd, TextView txtGroupName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAddCloudAccount = btnAddCloudAccount;
    this.cloudAccountList = cloudAccountList;
    this.imgAdd = imgAdd;
    this.txtAdd = txtAdd;
    this.txtGroupName = txtGroupName;
  }

  /**
   * Abstract so the concrete binding can store the flag, mark it dirty and request a rebind in one
   * call.
   */
  public abstract void setIsLoading(boolean isLoading);

  public boolean getIsLoading() {
    return mIsLoading;
  }

  @NonNull
  public static CloudAccountListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: this resolves to inflateInternal with a null root and attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CloudAccountListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CloudAccountListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the hierarchy is added to root. Otherwise root only supplies layout
    // parameters.
    return ViewDataBinding.<CloudAccountListFragmentBinding>inflateInternal(inflater, R.layout.cloud_account_list_fragment, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static CloudAccountListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CloudAccountListFragmentBinding>inflateInternal(inflater, R.layout.cloud_account_list_fragment, null, false, component);
  }

  /**
   * The view must be the root of an inflated cloud_account_list_fragment hierarchy, because that
   * layout id is what bind matches against.
   */
  public static CloudAccountListFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CloudAccountListFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (CloudAccountListFragmentBinding)bind(component, view, R.layout.cloud_account_list_fragment);
  }
}
