/*
 * Binds unlock history entries into data-bound rows and shows at most the first ten entries of
 * whatever list is set. setUnlockHistoryList keeps a reference to the caller's list and either
 * inserts rows or dispatches a DiffUtil result that matches rows by unlock time. The network flag
 * is copied into a row only when that row is bound, so setNetworkOn on its own changes no visible
 * row.
 */
package com.lorvalia.business.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.R;
import com.lorvalia.business.databinding.UnlockHistoryItemBinding;
import com.lorvalia.business.model.UnlockHistory;

import java.util.List;

public class UnlockHistoryAdapter extends RecyclerView.Adapter<UnlockHistoryAdapter.UnlockHistoryViewHolder> {

    /**
     * Null until the first setUnlockHistoryList call; getItemCount reports 0 while it is null.
     */
    private List<? extends UnlockHistory> unlockHistoryList;

    private boolean networkOn = true;

    static class UnlockHistoryViewHolder extends RecyclerView.ViewHolder {
        final UnlockHistoryItemBinding binding;

        UnlockHistoryViewHolder(UnlockHistoryItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @Override
    public int getItemCount() {
        // Capped at ten: a 25-entry list shows 10 rows, and a 3-entry list shows 3.
        return (unlockHistoryList != null) ? Math.min(unlockHistoryList.size(), 10) : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull UnlockHistoryViewHolder holder, int position) {
        holder.binding.setUnlockHistory(unlockHistoryList.get(position));
        // Row 0 is flagged so its layout can differ from the other rows.
        holder.binding.setIsFirstItem(position == 0);
        holder.binding.executePendingBindings();
        holder.binding.setIsNetworkOnline(networkOn);
    }

    @NonNull
    @Override
    public UnlockHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        UnlockHistoryItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.unlock_history_item, parent, false);
        return new UnlockHistoryViewHolder(binding);
    }

    public void setNetworkOn(boolean networkOn) {
        this.networkOn = networkOn;
    }

    /**
     * The first call inserts at most ten items. Later calls diff the new list against the old one.
     */
    public void setUnlockHistoryList(List<? extends UnlockHistory> histories) {
        // The list is stored as given, not copied. Both diff sizes use the same ten-item cap as
        // getItemCount, so the dispatched changes match the rows actually shown.
        if (unlockHistoryList == null) {
            unlockHistoryList = histories;
            notifyItemRangeInserted(0, Math.min(unlockHistoryList.size(), 10));
        } else {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return Math.min(unlockHistoryList.size(), 10);
                }

                @Override
                public int getNewListSize() {
                    return Math.min(histories.size(), 10);
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    // Old row 0 never matches any new row, so the diff always removes it and
                    // inserts replacements, which forces the top row to be rebound.
                    if (oldPosition == 0) return false;

                    UnlockHistory old = unlockHistoryList.get(oldPosition);
                    UnlockHistory n = histories.get(newPosition);

                    // Two rows are the same entry when their unlock times have equal millisecond
                    // values.
                    return old.getUnlockTime().getTime() == n.getUnlockTime().getTime();
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    if (oldPosition == 0) return false;

                    UnlockHistory old = unlockHistoryList.get(oldPosition);
                    UnlockHistory n = histories.get(newPosition);

                    String newMachineId = n.getMachineId();
                    String newStatus = n.getStatus();

                    // A null machine id or status on the new entry counts as changed, so such rows
                    // are rebound even if nothing else differs.
                    return (newMachineId != null
                        && newMachineId.equals(old.getMachineId()))
                        && (newStatus != null
                        && newStatus.equals(old.getStatus()))
                        && (n.getUnlockTime().getTime() == old.getUnlockTime().getTime());
                }
            });

            // The new list is swapped in before dispatching, so rows rebound after these updates
            // read the new list and getItemCount matches the new size.
            unlockHistoryList = histories;
            result.dispatchUpdatesTo(this);
        }
    }
}
