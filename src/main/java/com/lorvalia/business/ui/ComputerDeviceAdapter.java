/*
 * Feeds a RecyclerView with a list of computer devices followed by one footer row. The position
 * count is always one more than the device count, and the last position is the footer; before any
 * list arrives, the footer is the only position. updateDevices swaps in a new list. The first time
 * it refreshes every row; after that it runs a DiffUtil pass that matches rows by machine id and
 * compares their fields. Device rows are data-bound items that all share the callback given to the
 * constructor.
 */
package com.lorvalia.business.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.R;
import com.lorvalia.business.databinding.ComputerDeviceItemBinding;
import com.lorvalia.business.model.ComputerDevice;

import java.util.List;

public class ComputerDeviceAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until the first updateDevices call; while it is null the adapter shows only the footer.
     */
    private List<? extends ComputerDevice> devices;
    /**
     * Handed to every device row binding when the row is created; may be null.
     */
    @Nullable
    private final ComputerDeviceUiCallback callback;

    ComputerDeviceAdapter(@Nullable ComputerDeviceUiCallback callback) {
        this.callback = callback;
    }

    /**
     * Computes the diff synchronously on the calling thread and then notifies the RecyclerView, so
     * it has to be called on the main thread like any adapter notification.
     */
    void updateDevices(final List<? extends ComputerDevice> newDevices) {
        if (devices == null) {
            devices = newDevices;
            // First list: there is no old list to diff against, so every row is refreshed.
            notifyDataSetChanged();
        } else {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return devices.size();
                }

                @Override
                public int getNewListSize() {
                    return newDevices.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    ComputerDevice device = devices.get(oldItemPosition);
                    ComputerDevice newDevice = newDevices.get(newItemPosition);
                    // Two rows are the same device when their machine ids match, so a device whose
                    // other fields change is updated in place rather than removed and inserted.
                    return device.getMachineId().equals(newDevice.getMachineId());
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    ComputerDevice newDevice = newDevices.get(newItemPosition);
                    ComputerDevice device = devices.get(oldItemPosition);
                    // A string field that is null in the new device makes the contents count as
                    // changed even when the old value is null too. For example, two devices that
                    // both have a null user name give false here, and that row is rebound on every
                    // update.
                    return  newDevice.getMachineId() != null && newDevice.getMachineId().equals(device.getMachineId()) &&
                            newDevice.getHardwareId() != null && newDevice.getHardwareId().equals(device.getHardwareId()) &&
                            newDevice.getDomainName() != null && newDevice.getDomainName().equals(device.getDomainName()) &&
                            newDevice.getAccountName() != null && newDevice.getAccountName().equals(device.getAccountName()) &&
                            newDevice.getUserName() != null && newDevice.getUserName().equals(device.getUserName()) &&
                            newDevice.getManufacturer() != null && newDevice.getManufacturer().equals(device.getManufacturer()) &&
                            newDevice.getModelName() != null && newDevice.getModelName().equals(device.getModelName()) &&
                            newDevice.getPlatform() == device.getPlatform() &&
                            newDevice.getUnlockMode() == device.getUnlockMode() &&
                            newDevice.getRegisteredTime() == device.getRegisteredTime() &&
                            newDevice.getLastActiveTime() == device.getLastActiveTime();
                }
            });
            // The list is swapped before the updates are dispatched, so any bind triggered by the
            // notifications reads the new list.
            devices = newDevices;
            result.dispatchUpdatesTo(this);
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer; for example, 3 devices give 4 positions, with the
        // footer at index 3.
        return devices != null ? devices.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the footer and type 1 is a device row; with no list yet, position 0 is the
        // footer.
        return (devices == null || position == devices.size()) ? 0 : 1;
    }

    public List<? extends ComputerDevice> getList() {
        return devices;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer rows have nothing to bind, so only device holders reach the list lookup, where
        // the position is always below the list size.
        if (holder instanceof DeviceViewHolder) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            deviceViewHolder.binding.setComputerDevice(devices.get(position));
            // Applies the binding now, so a recycled view shows the new device on this frame
            // instead of the next.
            deviceViewHolder.binding.executePendingBindings();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The footer is inflated as a plain view with no data binding.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_list_footer, parent, false);
            return new FooterViewHolder(view);
        }
        ComputerDeviceItemBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()), R.layout.computer_device_item, parent,
                false);
        // The callback is set once per binding; later binds only swap the device.
        binding.setCallback(callback);
        return new DeviceViewHolder(binding);
    }

    /**
     * Holds the footer view, which carries no data.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so onBindViewHolder can set the device without looking up views again.
         */
        final ComputerDeviceItemBinding binding;

        DeviceViewHolder(ComputerDeviceItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
