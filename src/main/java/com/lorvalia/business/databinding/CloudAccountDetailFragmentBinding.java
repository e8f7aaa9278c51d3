/*
 * Holds the typed handle for the cloud_account_detail_fragment layout. It keeps final references
 * to eleven of the layout's views and five bindable variables: a history-error flag, a loading
 * flag, a callback, a view model and an error string. The setters are abstract, so a subclass
 * stores each value and schedules the view update, while the getters here just read the stored
 * fields. The static inflate and bind factories pass the layout id to ViewDataBinding, and the
 * short overloads supply DataBindingUtil.getDefaultComponent(), so a caller gets a concrete
 * binding without naming its class.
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
import com.lorvalia.business.ui.DetailCallback;
import com.lorvalia.business.viewmodel.CloudAccountDetailViewModel;

public abstract class CloudAccountDetailFragmentBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout btnDelete;

  @NonNull
  public final View dividerLine;

  @NonNull
  public final ImageView imgCompanyLogo;

  @NonNull
  public final ImageView imgDelete;

  @NonNull
  public final RecyclerView signInHistoryList;

  @NonNull
  public final TextView txtAccount;

  @NonNull
  public final TextView txtCompanyName;

  @NonNull
  public final TextView txtDelete;

  @NonNull
  public final TextView txtError;

  @NonNull
  public final TextView txtOperationHistory;

  @NonNull
  public final TextView txtWebAppName;

  /**
   * Assigning this field directly, rather than through setIsHistoryError, marks nothing dirty, so
   * the bound views are not refreshed.
   */
  @Bindable
  protected boolean mIsHistoryError;

  @Bindable
  protected boolean mIsLoading;

  @Bindable
  protected DetailCallback mCallback;

  @Bindable
  protected CloudAccountDetailViewModel mViewModel;

  @Bindable
  protected String mError;

  /**
   * _localFieldCount is the number of observable fields the subclass registers for change
   * callbacks. The view arguments are stored unchanged in the public final fields.
   */
  protected CloudAccountDetailFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout btnDelete, View dividerLine, ImageView imgCompanyLogo,
      ImageView imgDelete, RecyclerView signInHistoryList, TextView txtAccount,
      TextView txtCompanyName, TextView txtDelete, TextView txtError, TextView txtOperationHistory,
      TextView txtWebAppName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnDelete = btnDelete;
    this.dividerLine = dividerLine;
    this.imgCompanyLogo = imgCompanyLogo;
    this.imgDelete = imgDelete;
    this.signInHistoryList = signInHistoryList;
    this.txtAccount = txtAccount;
    this.txtCompanyName = txtCompanyName;
    this.txtDelete = txtDelete;
    this.txtError = txtError;
    this.txtOperationHistory = txtOperationHistory;
    this.txtWebAppName = txtWebAppName;
  }

  /**
   * Abstract so the concrete binding can record a dirty bit and request a rebind along with
   * storing the value. The matching getter has no side effects.
   */
  public abstract void setIsHistoryError(boolean isHistoryError);

  public boolean getIsHistoryError() {
    return mIsHistoryError;
  }

  public abstract void setIsLoading(boolean isLoading);

  public boolean getIsLoading() {
    return mIsLoading;
  }

  public abstract void setCallback(@Nullable DetailCallback callback);

  @Nullable
  public DetailCallback getCallback() {
    return mCallback;
  }

  public abstract void setViewModel(@Nullable CloudAccountDetailViewModel viewModel);

  @Nullable
  public CloudAccountDetailViewModel getViewModel() {
    return mViewModel;
  }

  public abstract void setError(@Nullable String error);

  @Nullable
  public String getError() {
    return mError;
  }

  /**
   * Inflates detached: this resolves to inflateInternal with a null root and attachToRoot false.
   */
  @NonNull
  public static CloudAccountDetailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CloudAccountDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates R.layout.cloud_account_detail_fragment and returns it typed as this binding. With
   * attachToRoot true, the new hierarchy is added to root. Otherwise root only supplies layout
   * parameters, following LayoutInflater's rules.
   */
  @NonNull
  @Deprecated
  public static CloudAccountDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CloudAccountDetailFragmentBinding>inflateInternal(inflater, R.layout.cloud_account_detail_fragment, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static CloudAccountDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CloudAccountDetailFragmentBinding>inflateInternal(inflater, R.layout.cloud_account_detail_fragment, null, false, component);
  }

  /**
   * The view must be the root of an inflated cloud_account_detail_fragment hierarchy, because that
   * layout id is what bind matches against.
   */
  public static CloudAccountDetailFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CloudAccountDetailFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (CloudAccountDetailFragmentBinding)bind(component, view, R.layout.cloud_account_detail_fragment);
  }
}
