/*
 * Creates the binding object for a layout. It checks the layout id against eight layouts and the
 * root view's tag against an expected string. getDataBinder turns a layout id into a local index
 * from 1 to 8 and checks the tag. Only then does it build the matching binding class. getLayoutId
 * turns a tag back into a layout id, and convertBrIdToString turns a BR id into its property name.
 * collectDependencies names the library's base-adapters mapper.
 */
package com.lorvalia.business;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lorvalia.business.databinding.CloudAccountDetailFragmentBindingImpl;
import com.lorvalia.business.databinding.CloudAccountItemBindingImpl;
import com.lorvalia.business.databinding.CloudAccountListFragmentBindingImpl;
import com.lorvalia.business.databinding.CloudAuthenticationActivityBindingImpl;
import com.lorvalia.business.databinding.ComputerDeviceItemBindingImpl;
import com.lorvalia.business.databinding.DevicePairingActivityBindingImpl;
import com.lorvalia.business.databinding.SignInHistoryItemBindingImpl;
import com.lorvalia.business.databinding.UnlockHistoryItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for a missing key, so local indexes start at 1 and 0 means the
   * layout is not handled here.
   */
  private static final SparseIntArray layoutIndexes = new SparseIntArray(8);

  static {
    layoutIndexes.put(R.layout.cloud_account_detail_fragment, 1);
    layoutIndexes.put(R.layout.cloud_account_item, 2);
    layoutIndexes.put(R.layout.cloud_account_list_fragment, 3);
    layoutIndexes.put(R.layout.cloud_authentication_activity, 4);
    layoutIndexes.put(R.layout.computer_device_item, 5);
    layoutIndexes.put(R.layout.device_pairing_activity, 6);
    layoutIndexes.put(R.layout.sign_in_history_item, 7);
    layoutIndexes.put(R.layout.unlock_history_item, 8);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The list holds exactly one mapper, sized to match.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, cloud_account_item gives 2, while a layout not in the table gives 0 and the
    // method falls through to return null.
    int localizedLayoutId = layoutIndexes.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A handled layout must carry a tag on its root view; a missing tag throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The tag must equal the exact string, including the _0 suffix. Any other tag throws
          // IllegalArgumentException naming the tag it received, and the other seven cases follow
          // the same pattern.
          if ("layout/cloud_account_detail_fragment_0".equals(tag)) {
            return new CloudAccountDetailFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cloud_account_detail_fragment is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/cloud_account_item_0".equals(tag)) {
            return new CloudAccountItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cloud_account_item is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/cloud_account_list_fragment_0".equals(tag)) {
            return new CloudAccountListFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cloud_account_list_fragment is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/cloud_authentication_activity_0".equals(tag)) {
            return new CloudAuthenticationActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cloud_authentication_activity is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/computer_device_item_0".equals(tag)) {
            return new ComputerDeviceItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for computer_device_item is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/device_pairing_activity_0".equals(tag)) {
            return new DevicePairingActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for device_pairing_activity is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/sign_in_history_item_0".equals(tag)) {
            return new SignInHistoryItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for sign_in_history_item is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/unlock_history_item_0".equals(tag)) {
            return new UnlockHistoryItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for unlock_history_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIndexes.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case matches here, so for a handled layout whose first view has a tag the method still
      // returns null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same result as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // HashMap.get returns null for an unknown tag, which the next line turns into 0 rather than
    // unboxing null.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry. For example, 19 gives "viewModel" and
    // 25 gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  private static class InnerBrLookup {
    /**
     * Each entry matches a BR constant, for example 22 with "account" as in BR.account, so a
     * property id turns into its name for diagnostics.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(26);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "isHistoryError");
      sKeys.put(2, "unlockHistory");
      sKeys.put(3, "description");
      sKeys.put(4, "history");
      sKeys.put(5, "ip_address");
      sKeys.put(6, "title");
      sKeys.put(7, "error");
      sKeys.put(8, "deviceName");
      sKeys.put(9, "showCancelButton");
      sKeys.put(10, "isLoading");
      sKeys.put(11, "current_date");
      sKeys.put(12, "isNetworkOnline");
      sKeys.put(13, "pin");
      sKeys.put(14, "cloud_account");
      sKeys.put(15, "computerDevice");
      sKeys.put(16, "company_name");
      sKeys.put(17, "progress");
      sKeys.put(18, "callback");
      sKeys.put(19, "viewModel");
      sKeys.put(20, "location");
      sKeys.put(21, "web_app_name");
      sKeys.put(22, "account");
      sKeys.put(23, "current_time");
      sKeys.put(24, "isFirstItem");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys are the same tag strings getDataBinder checks and values are the layout ids. This makes
     * getLayoutId the inverse of that tag check.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/cloud_account_detail_fragment_0", com.lorvalia.business.R.layout.cloud_account_detail_fragment);
      sKeys.put("layout/cloud_account_item_0", com.lorvalia.business.R.layout.cloud_account_item);
      sKeys.put("layout/cloud_account_list_fragment_0", com.lorvalia.business.R.layout.cloud_account_list_fragment);
      sKeys.put("layout/cloud_authentication_activity_0", com.lorvalia.business.R.layout.cloud_authentication_activity);
      sKeys.put("layout/computer_device_item_0", com.lorvalia.business.R.layout.computer_device_item);
      sKeys.put("layout/device_pairing_activity_0", com.lorvalia.business.R.layout.device_pairing_activity);
      sKeys.put("layout/sign_in_history_item_0", com.lorvalia.business.R.layout.sign_in_history_item);
      sKeys.put("layout/unlock_history_item_0", com.lorvalia.business.R.layout.unlock_history_item);
    }
  }
}
