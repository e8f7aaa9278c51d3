/*
 * Declares the three bindable values for one unlock history row, an UnlockHistory record plus
 * first-row and network-online flags, and the static entry points that inflate or bind the
 * unlock_history_item layout. The setters are abstract, so a subclass must apply them to the
 * views; each getter returns the last value set.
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
import com.lorvalia.business.model.UnlockHistory;

public abstract class UnlockHistoryItemBinding extends ViewDataBinding {
  @Bindable
  protected boolean mIsFirstItem;

  @Bindable
  protected boolean mIsNetworkOnline;

  /**
   * Null until setUnlockHistory is called with a record.
   */
  @Bindable
  protected UnlockHistory mUnlockHistory;

  /**
   * Declares no view fields, so only the local field count is passed on.
   */
  protected UnlockHistoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setIsFirstItem(boolean isFirstItem);

  public boolean getIsFirstItem() {
    return mIsFirstItem;
  }

  public abstract void setIsNetworkOnline(boolean isNetworkOnline);

  public boolean getIsNetworkOnline() {
    return mIsNetworkOnline;
  }

  public abstract void setUnlockHistory(@Nullable UnlockHistory unlockHistory);

  @Nullable
  public UnlockHistory getUnlockHistory() {
    return mUnlockHistory;
  }

  /**
   * Inflates with no parent and the default component, so the root is not attached.
   */
  @NonNull
  public static UnlockHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UnlockHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<UnlockHistoryItemBinding>inflateInternal(inflater, R.layout.unlock_history_item, null, false, component);
  }

  /**
   * Pass the row's container with attachToRoot false so the container's layout params apply
   * without the view being added to it.
   */
  @NonNull
  public static UnlockHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static UnlockHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<UnlockHistoryItemBinding>inflateInternal(inflater, R.layout.unlock_history_item, root, attachToRoot, component);
  }

  /**
   * Binds a view already inflated from unlock_history_item; the cast to this type relies on the
   * view coming from that layout.
   */
  public static UnlockHistoryItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static UnlockHistoryItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (UnlockHistoryItemBinding)bind(component, view, R.layout.unlock_history_item);
  }
}
