/*
 * Renders a flat list of SettingItem rows, each built in code as a ConstraintLayout with a title
 * on the left and a switch on the right. addHeader, addItem and addFooter append rows in call
 * order and notify each insertion. onBindViewHolder passes each row to ItemViewHolder.bind, which
 * styles it by type. Taps on normal rows go to the registered OnItemClickListener with the row's
 * id. itemBackground is created in onCreateViewHolder and read by bind.
 */
package com.lorvalia.business.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import top.defaults.drawabletoolbox.DrawableBuilder;

public class SettingListAdapter extends RecyclerView.Adapter<SettingListAdapter.ItemViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int itemId);
    }

    private Drawable itemBackground;
    private List<SettingItem> items = new ArrayList<>();

    private OnItemClickListener itemClickListener;

    /**
     * One row view. Its title constraint set is kept so bind can change the vertical bias and
     * apply it again each time the holder is reused.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layout;
        private TextView titleView;
        private Switch switchView;
        private ConstraintSet constraintSet;

        public ItemViewHolder(Context ctx, ConstraintLayout layout) {
            super(layout);

            this.layout = layout;
            // 18 dp of side padding, with half of it in pixels between the title and the switch
            // and at the right edge; rows are 56 dp high.
            int padding = DensityUtil.dip2px(ctx, 18);
            int smallPadding = padding / 2;
            int height = DensityUtil.dip2px(ctx, 56);

            layout.setClickable(true);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

            titleView = new TextView(ctx);
            titleView.setId(0x7FFE1265);
            titleView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setText("Title");
            layout.addView(titleView);

            ConstraintSet titleCS = new ConstraintSet();
            titleCS.centerVertically(titleView.getId(), ConstraintSet.PARENT_ID);
            titleCS.connect(titleView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, padding);
            // The title's end is tied to the switch's id before the switch is added. With width 0,
            // the title stretches between its start padding and the switch.
            titleCS.connect(titleView.getId(), ConstraintSet.END, 0x7FFE1267, ConstraintSet.START, smallPadding);
            titleCS.constrainHeight(titleView.getId(), ConstraintSet.WRAP_CONTENT);
            titleCS.constrainWidth(titleView.getId(), 0);
            titleCS.applyTo(layout);
            this.constraintSet = titleCS;

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Headers and footers do not report taps; only normal rows pass their id
                        // on.
                        int p = ItemViewHolder.this.getAdapterPosition();
                        SettingItem item = items.get(p);
                        if (item.type == SettingItem.TYPE_NORMAL) {
                            itemClickListener.onItemClick(item.getId());
                        }
                    }
                }
            });

            //switch
            switchView = new Switch(ctx);
            switchView.setId(0x7FFE1267);
            // Starts hidden, and bind shows it only for rows with a switch.
            switchView.setVisibility(View.INVISIBLE);
            layout.addView(switchView);

            ConstraintSet switchCS = new ConstraintSet();
            switchCS.centerVertically(switchView.getId(), ConstraintSet.PARENT_ID);
            switchCS.connect(switchView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, smallPadding);
            switchCS.constrainHeight(switchView.getId(), ConstraintSet.WRAP_CONTENT);
            switchCS.constrainWidth(switchView.getId(), ConstraintSet.WRAP_CONTENT);
            switchCS.applyTo(layout);
        }

        /**
         * The defaults (black, centred, flat, transparent) are local values, so each call starts
         * from them even when the holder last showed another row type.
         */
        public void bind(SettingItem item) {
            int textColor = Color.BLACK;
            float bias = 0.5f;
            float elevation = 0;
            boolean transparent = true;

            switch (item.type) {
                case SettingItem.TYPE_NORMAL:
                    titleView.setGravity(Gravity.CENTER_VERTICAL);
                    elevation = 2;
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    transparent = false;
                    break;
                case SettingItem.TYPE_HEADER:
                    // A bias of 0.8 moves the header title toward the bottom of the row; the
                    // footer's 0.3 moves its text toward the top.
                    bias = 0.8f;
                    titleView.setGravity(Gravity.BOTTOM);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    break;
                case SettingItem.TYPE_FOOTER:
                    bias = 0.3f;
                    titleView.setGravity(Gravity.TOP);
                    textColor = Color.GRAY;
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    break;
            }

            //set bias
            constraintSet.setVerticalBias(titleView.getId(), bias);
            constraintSet.applyTo(this.layout);

            // A non-zero item colour overrides the type colour; for example, the version row's
            // rgb(0, 122, 255) replaces black. A colour value of 0 therefore cannot serve as an
            // override.
            if (item.getTitleColor() != 0) textColor = item.getTitleColor();

            titleView.setTextColor(textColor);
            titleView.setText(item.title);

            if (transparent) {
                layout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                layout.setBackground(itemBackground);
            }

            layout.setElevation(elevation);
            // The listener is dropped before the state is set, so a reused holder cannot forward
            // toggles, or this row's state, to an earlier row.
            if (item.hasSwitch()) {
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(item.defaultState);
                switchView.setVisibility(View.VISIBLE);
                switchView.setOnCheckedChangeListener(item.getSwitchListener());
            } else {
                switchView.setOnCheckedChangeListener(null);
                switchView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each append notifies only the new last position; for example, the third row added notifies
     * position 2.
     */
    private void appendItem(SettingItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public SettingItem addFooter(String title) {
        SettingItem item = new SettingItem(SettingItem.TYPE_FOOTER, title);
        appendItem(item);
        return item;
    }

    public SettingItem addHeader(String title) {
        SettingItem item = new SettingItem(SettingItem.TYPE_HEADER, title);
        appendItem(item);
        return item;
    }

    public SettingItem addItem(int itemId, String title) {
        SettingItem item = new SettingItem(SettingItem.TYPE_NORMAL, title);
        item.setId(itemId);
        appendItem(item);
        return item;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        SettingItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public SettingListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        // Reassigned each time a holder is created. bind sets whatever drawable the field holds at
        // that moment as a normal row's background.
        itemBackground = new DrawableBuilder().rectangle()
                .solidColor(Color.WHITE)
                .rippleColor(Color.LTGRAY)
                .ripple(true)
                .build();

        ConstraintLayout layout = new ConstraintLayout(ctx);
        TypedValue typedValue = new TypedValue();
        // The theme's selectable background is only the starting background; bind replaces it with
        // either transparent or itemBackground.
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        layout.setBackgroundResource(typedValue.resourceId);
        // viewType is not used, because every row uses the same holder layout.
        return new SettingListAdapter.ItemViewHolder(ctx, layout);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }
}
