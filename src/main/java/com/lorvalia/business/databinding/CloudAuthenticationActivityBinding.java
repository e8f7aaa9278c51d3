/*
 * Declares the view fields and bindable string values for the cloud authentication screen, plus
 * the static entry points that build a binding from that layout. Each view field is fixed once in
 * the constructor. Each string has a getter here, and its setter is left to a subclass. The
 * inflate and bind overloads that take no component fill in DataBindingUtil's default component,
 * then reach inflateInternal or the base bind with the cloud_authentication_activity layout id.
 */
package com.lorvalia.business.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvalia.business.R;

public abstract class CloudAuthenticationActivityBinding extends ViewDataBinding {
  @NonNull
  public final Button btnApprove;

  @NonNull
  public final Button btnDeny;

  @NonNull
  public final ImageView imgCompanyLogo;

  @NonNull
  public final LinearLayout layoutDate;

  @NonNull
  public final LinearLayout layoutLocation;

  @NonNull
  public final ConstraintLayout layoutMain;

  @NonNull
  public final LinearLayout layoutUser;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView txtCompanyName;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final TextView txtWebAppName;

  /**
   * Backing values read by the getters below; they start null and are assigned by the subclass
   * setters.
   */
  @Bindable
  protected String mAccount;

  @Bindable
  protected String mCompanyName;

  @Bindable
  protected String mCurrentDate;

  @Bindable
  protected String mCurrentTime;

  @Bindable
  protected String mIpAddress;

  @Bindable
  protected String mLocation;

  @Bindable
  protected String mWebAppName;

  /**
   * Receives views the subclass has already resolved; _localFieldCount goes to the base class, and
   * each view is kept in a final field, so none can be replaced after construction.
   */
  protected CloudAuthenticationActivityBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button btnApprove, Button btnDeny, ImageView imgCompanyLogo,
      LinearLayout layoutDate, LinearLayout layoutLocation, ConstraintLayout layoutMain,
      LinearLayout layoutUser, ProgressBar loadingBar, TextView txtCompanyName, TextView txtTitle,
      TextView txtWebAppName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnApprove = btnApprove;
    this.btnDeny = btnDeny;
    this.imgCompanyLogo = imgCompanyLogo;
    this.layoutDate = layoutDate;
    this.layoutLocation = layoutLocation;
    this.layoutMain = layoutMain;
    this.layoutUser = layoutUser;
    this.loadingBar = loadingBar;
    this.txtCompanyName = txtCompanyName;
    this.txtTitle = txtTitle;
    this.txtWebAppName = txtWebAppName;
  }

  @Nullable
  public String getAccount() {
    return mAccount;
  }

  /**
   * How a new value reaches the views is up to the implementation; the getter only returns the
   * last stored value, which may be null.
   */
  public abstract void setAccount(@Nullable String account);

  @Nullable
  public String getCompanyName() {
    return mCompanyName;
  }

  public abstract void setCompanyName(@Nullable String companyName);

  @Nullable
  public String getCurrentDate() {
    return mCurrentDate;
  }

  public abstract void setCurrentDate(@Nullable String currentDate);

  @Nullable
  public String getCurrentTime() {
    return mCurrentTime;
  }

  public abstract void setCurrentTime(@Nullable String currentTime);

  @Nullable
  public String getIpAddress() {
    return mIpAddress;
  }

  public abstract void setIpAddress(@Nullable String ipAddress);

  @Nullable
  public String getLocation() {
    return mLocation;
  }

  public abstract void setLocation(@Nullable String location);

  @Nullable
  public String getWebAppName() {
    return mWebAppName;
  }

  public abstract void setWebAppName(@Nullable String webAppName);

  @NonNull
  public static CloudAuthenticationActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CloudAuthenticationActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CloudAuthenticationActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot are passed unchanged to inflateInternal together with this layout's
    // id, and the result comes back typed as this binding.
    return ViewDataBinding.<CloudAuthenticationActivityBinding>inflateInternal(inflater, R.layout.cloud_authentication_activity, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static CloudAuthenticationActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the overload above but with no parent and no attaching, so the returned root view is
    // not yet in any view group.
    return ViewDataBinding.<CloudAuthenticationActivityBinding>inflateInternal(inflater, R.layout.cloud_authentication_activity, null, false, component);
  }

  public static CloudAuthenticationActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CloudAuthenticationActivityBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Works on a view that is already inflated instead of inflating one; the base result is cast
    // to this type.
    return (CloudAuthenticationActivityBinding)bind(component, view, R.layout.cloud_authentication_activity);
  }
}
