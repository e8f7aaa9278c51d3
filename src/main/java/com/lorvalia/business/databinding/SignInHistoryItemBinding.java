/*
 * Declares the three bindable values for one sign-in history row, an MFASignInHistory record plus
 * first-row and network-online flags, and the static entry points that inflate or bind the
 * sign_in_history_item layout. The setters are abstract, so a subclass turns the values into view
 * changes; each getter returns the last value set.
 */
package com.lorvalia.business.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvalia.business.R;
import com.lorvalia.business.model.MFASignInHistory;

public abstract class SignInHistoryItemBinding extends ViewDataBinding {
  /**
   * May be null; the concrete binding then leaves both the date and location texts empty.
   */
  @Bindable
  protected MFASignInHistory mHistory;

  @Bindable
  protected boolean mIsFirstItem;

  @Bindable
  protected boolean mIsNetworkOnline;

  /**
   * Declares no view fields, so only the local field count is forwarded.
   */
  protected SignInHistoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setHistory(@Nullable MFASignInHistory history);

  @Nullable
  public MFASignInHistory getHistory() {
    return mHistory;
  }

  public abstract void setIsFirstItem(boolean isFirstItem);

  public boolean getIsFirstItem() {
    return mIsFirstItem;
  }

  public abstract void setIsNetworkOnline(boolean isNetworkOnline);

  public boolean getIsNetworkOnline() {
    return mIsNetworkOnline;
  }

  /**
   * Inflates without a parent, so the row's root is attached nowhere until the caller adds it.
   */
  @NonNull
  public static SignInHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SignInHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SignInHistoryItemBinding>inflateInternal(inflater, R.layout.sign_in_history_item, null, false, component);
  }

  /**
   * Pass the container as root with attachToRoot false so the row takes the container's layout
   * params without being added to it.
   */
  @NonNull
  public static SignInHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SignInHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SignInHistoryItemBinding>inflateInternal(inflater, R.layout.sign_in_history_item, root, attachToRoot, component);
  }

  /**
   * Binds a view already inflated from sign_in_history_item, using the default component.
   */
  public static SignInHistoryItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SignInHistoryItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (SignInHistoryItemBinding)bind(component, view, R.layout.sign_in_history_item);
  }
}
