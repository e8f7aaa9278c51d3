/*
 * RecyclerView adapter that shows the cloud accounts followed by one footer row. View type 0 is
 * the footer and type 1 is an account row that is filled through data binding. The first
 * updateAccounts call inserts the whole list. Later calls diff the old list against the new one,
 * treating rows as the same account by userName and as unchanged by accountInfo. The adapter swaps
 * in the new list before dispatching the updates. Row bindings get the shared callback once, when
 * each holder is created.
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
import com.lorvalia.business.databinding.CloudAccountItemBinding;
import com.lorvalia.business.model.CloudAccount;

import java.util.List;

public class CloudAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Nullable
    private final CloudAccountUiCallback callback;
    /**
     * Null until the first updateAccounts call. While it is null, only the footer is shown.
     */
    private List<? extends CloudAccount> accounts;

    CloudAccountAdapter(@Nullable CloudAccountUiCallback callback) {
        this.callback = callback;
    }

    void updateAccounts(final List<? extends CloudAccount> newAccounts) {
        // For example, a first list of 3 accounts inserts positions 0 to 2, which pushes the
        // footer to position 3.
        if (accounts == null) {
            accounts = newAccounts;
            notifyItemRangeInserted(0, newAccounts.size());
        } else {
            // The diff is computed on the calling thread while accounts still holds the old list,
            // which the callbacks below read.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return accounts.size();
                }

                @Override
                public int getNewListSize() {
                    return newAccounts.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows with equal userName count as the same item, so the change is animated
                    // in place rather than as a removal plus an insertion.
                    return accounts.get(oldItemPosition).userName.contentEquals(newAccounts.get(newItemPosition).userName);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    CloudAccount newProduct = newAccounts.get(newItemPosition);
                    CloudAccount oldProduct = accounts.get(oldItemPosition);
                    // A null accountInfo on either item counts as changed, so that row is rebound.
                    return newProduct.accountInfo != null && oldProduct.accountInfo != null
                            && newProduct.accountInfo.contentEquals(oldProduct.accountInfo);
                }
            });
            // Assigned only after the diff is done, since assigning earlier would compare the new
            // list with itself. It must also come before dispatchUpdatesTo, because rebinding
            // reads accounts.
            accounts = newAccounts;
            result.dispatchUpdatesTo(this);
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer. For example, 2 accounts give 3 items with the footer at position
        // 2, and a null list gives just the footer.
        return accounts == null ? 1 : accounts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The slot after the last account, at position accounts.size(), is the footer.
        return accounts == null || position == accounts.size() ? 0 : 1;
    }

    /**
     * Returns the adapter's own list reference, which is null before the first update.
     */
    public List<? extends CloudAccount> getList() {
        return accounts;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer holders are skipped, so get is only called for positions below accounts.size().
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.binding.setCloudAccount(accounts.get(position));
            itemHolder.binding.executePendingBindings();
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_footer, parent, false);
            return new FooterViewHolder(view);
        }
        CloudAccountItemBinding binding = DataBindingUtil
                .inflate(LayoutInflater.from(parent.getContext()),
                        R.layout.cloud_account_item,
                        parent, false);
        // The same callback, possibly null, is given to every account row.
        binding.setCallback(callback);
        return new ItemViewHolder(binding);
    }

    /**
     * The footer row uses a plain inflated layout with no binding.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View view) {
            super(view);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        final CloudAccountItemBinding binding;

        ItemViewHolder(CloudAccountItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
