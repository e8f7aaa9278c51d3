/*
 * Shows at most the first ten sign-in history entries in data-bound rows. setSignInHistoryList
 * stores the caller's list, inserting rows on the first call and dispatching a DiffUtil result on
 * later calls. onBindViewHolder passes each entry, whether it is the top row, and the network flag
 * to the binding.
 */
package com.lorvalia.business.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.R;
import com.lorvalia.business.databinding.SignInHistoryItemBinding;
import com.lorvalia.business.model.MFASignInHistory;

import java.util.List;

public class SignInHistoryAdapter extends RecyclerView.Adapter<SignInHistoryAdapter.HistoryViewHolder> {
    /**
     * Read only at bind time; setNetworkOn does not notify, so a change shows when rows are next
     * bound.
     */
    private boolean networkOnline = true;
    private List<? extends MFASignInHistory> histories;

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final SignInHistoryItemBinding binding;

        HistoryViewHolder(SignInHistoryItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @Override
    @NonNull
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SignInHistoryItemBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()),
                R.layout.sign_in_history_item, parent, false);
        return new HistoryViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        holder.binding.setHistory(histories.get(position));
        holder.binding.setIsFirstItem(position == 0);
        holder.binding.setIsNetworkOnline(networkOnline);
        // Applies the bound values immediately instead of at the next frame.
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        // Caps the count at ten: 25 entries give 10 rows, 4 give 4, and no list gives 0.
        return histories != null ? Math.min(histories.size(), 10) : 0;
    }

    public void setNetworkOn(boolean networkOn) {
        this.networkOnline = networkOn;
    }

    /**
     * On the first call, at most ten rows are inserted. Later calls diff the stored list against the
     * new one.
     */
    public void setSignInHistoryList(List<? extends MFASignInHistory> signInHistoryList) {
        if (histories == null) {
            histories = signInHistoryList;
            notifyItemRangeInserted(0, Math.min(histories.size(), 10));
        } else {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return Math.min(histories.size(), 10);
                }

                @Override
                public int getNewListSize() {
                    return Math.min(signInHistoryList.size(), 10);
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Old position 0 never matches, so the entry that was on top is removed and
                    // inserted again wherever it now sits, and rebinding sets isFirstItem from its
                    // new position. Other rows match on the date's millisecond value.
                    if (oldItemPosition == 0) return false;
                    return histories.get(oldItemPosition).getDate().getTime() ==
                            signInHistoryList.get(newItemPosition).getDate().getTime();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Contents are equal only if status, date and location all match; a null new
                    // status or location counts as changed.
                    if (oldItemPosition == 0) return false;
                    MFASignInHistory newMFASignInHistory = signInHistoryList.get(newItemPosition);
                    MFASignInHistory oldMFASignInHistory = histories.get(oldItemPosition);
                    String newStatus = newMFASignInHistory.getStatus();
                    String newLocation = newMFASignInHistory.getLocation();
                    return (newStatus != null && newStatus.equals(oldMFASignInHistory.getStatus()))
                            && (newMFASignInHistory.getDate().getTime() == oldMFASignInHistory.getDate().getTime())
                            && (newLocation != null && newLocation.equals(oldMFASignInHistory.getLocation()));
                }
            });
            // The new list is stored before dispatching, because rows bound after the
            // notifications read from histories.
            histories = signInHistoryList;
            result.dispatchUpdatesTo(this);
        }
    }
}
