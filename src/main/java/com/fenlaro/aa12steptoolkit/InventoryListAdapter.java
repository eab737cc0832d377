/*
 * Shows inventory records in a RecyclerView from parallel lists that share one index per row, and
 * the title list sets the row count. Each bind reads the row's values to show a subtitle, an icon,
 * a colored rank or type badge, a completion tick, a serial number and a notification count.
 * Delete mode can be entered by long press or by deleteMode(true); in it, taps toggle per-row
 * flags kept in mToDelete. Outside it, a tap builds a Bundle with the step and record ID and hands
 * it to the click listener.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class InventoryListAdapter extends RecyclerView.Adapter<InventoryListAdapter.ViewHolder> {

    /**
     * Title list. Its size is the item count, so every other non-empty list must have at least as
     * many entries.
     */
    private List<String> mTitle;
    private List<String> mSubTitle;
    private List<Integer> mIcon;
    private List<Integer> mExtraInfo1;
    private List<Integer> mExtraInfo2;
    private List<Integer> mRecordID;
    private List<Integer> notifications;
    private int mStep;
    /**
     * Badge labels indexed by the value in mExtraInfo1. Index 0 is blank, so type values run from
     * 1 to 4.
     */
    private String[] mInventoryTypes = {"", "Resentment", "Fear", "Harm", "Sex Conduct"};

    /**
     * One selection flag per row, filled with false in the constructor. It keeps that size
     * afterwards, so it matches the row count only while the lists do not grow.
     */
    public List<Boolean> mToDelete = new ArrayList<>();
    public boolean deleteMode = false;
    /**
     * When set, rows already marked for deletion fade their card out on the next bind.
     */
    public boolean animateMode = false;
    /**
     * Sponsors get no long-click handler, so they cannot enter delete mode by long press.
     */
    public boolean isSponsor = false;
    private LayoutInflater mInflater;

    private Context mContext;
    private ItemClickListener mClickListener;
    private ItemLongClickListener mLongClickListener;

    InventoryListAdapter(Context context, List<String> title, List<String> subtitle, List<Integer> icon, List<Integer> extraInfo1, List<Integer> extraInfo2, List<Integer> recordID, int step, List<Integer> notifications, boolean isSponsor) {
        this.mInflater = LayoutInflater.from(context);
        this.mTitle = title;
        this.mSubTitle = subtitle;
        this.mIcon = icon;
        this.mExtraInfo1 = extraInfo1;
        this.mExtraInfo2 = extraInfo2;
        this.mRecordID = recordID;
        this.mStep = step;
        this.mContext = context;
        this.notifications = notifications;
        this.isSponsor = isSponsor;

        // getItemCount reads mTitle, so mTitle must be assigned above before this loop runs.
        for (int i = 0; i < getItemCount(); i++) {
            mToDelete.add(false);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_inventory_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String title = mTitle.get(position);
        holder.tvTitle.setText(title);
        // An empty subtitle list means no row has a subtitle, so the view is hidden instead of
        // being indexed.
        if (!mSubTitle.isEmpty()) {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            String subTitle = mSubTitle.get(position);
            holder.tvSubtitle.setText(subTitle);
        } else {
            holder.tvSubtitle.setVisibility(View.GONE);
            holder.tvSerial.setVisibility(View.GONE);
        }

        holder.imageViewIcon.setImageResource(mIcon.get(position));

        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.RECTANGLE);
        bubble.setCornerRadius(10);

        // mExtraInfo1 holds either a numeric rank or an inventory type; which one is shown depends
        // on mExtraInfo2 and the step.
        if (!mExtraInfo1.isEmpty()) {
            if (!mExtraInfo2.isEmpty()) {
                // A positive mExtraInfo2 outside steps 4 and 5 shows mExtraInfo1 as a plain number
                // on an olive badge, padded with spaces.
                if (mExtraInfo2.get(position) > 0 && mStep != 4 && mStep != 5) {
                    holder.tvExtraInfo.setVisibility(View.VISIBLE);

                    int rank = mExtraInfo1.get(position);

                    holder.tvExtraInfo.setText("   " + rank + "   ");
                    bubble.setColor(mContext.getResources().getColor(R.color.Olive));
                    holder.tvExtraInfo.setBackground(bubble);
                } else {

                    holder.tvExtraInfo.setVisibility(View.VISIBLE);

                    // Type badge: the value picks both a label and a color. Colors are offset by
                    // one because the label table starts with a blank entry, so 2 gives "Fear" and
                    // the color at index 1.
                    String[] mColorsString = mContext.getResources().getStringArray(R.array.inventory_colors);

                    int rank = mExtraInfo1.get(position);
                    String rankString = mInventoryTypes[rank];

                    holder.tvExtraInfo.setText(rankString);
                    bubble.setColor(Color.parseColor(mColorsString[rank - 1]));
                    holder.tvExtraInfo.setBackground(bubble);
                }

            } else {
                // Without mExtraInfo2 the badge shows the inventory type.
                holder.tvExtraInfo.setVisibility(View.VISIBLE);

                String[] mColorsString = mContext.getResources().getStringArray(R.array.inventory_colors);

                int rank = mExtraInfo1.get(position);
                String rankString = mInventoryTypes[rank];

                holder.tvExtraInfo.setText(rankString);
                bubble.setColor(Color.parseColor(mColorsString[rank - 1]));
                holder.tvExtraInfo.setBackground(bubble);
            }
        } else {
            holder.tvExtraInfo.setVisibility(View.GONE);
        }

        // A value of 1 or less in mExtraInfo2 is a completion state: -1 hides the tick, 0 tints it
        // gray and 1 tints it blue.
        if (!mExtraInfo2.isEmpty() && mExtraInfo2.get(position) <= 1) {
            holder.imageViewTick.setVisibility(View.VISIBLE);

            int completePercentage = mExtraInfo2.get(position);

            if (completePercentage == -1) {
                holder.imageViewTick.setVisibility(View.GONE);
            } else if (completePercentage == 0) {
                holder.imageViewTick.setVisibility(View.VISIBLE);
                holder.imageViewTick.setColorFilter(ContextCompat.getColor(mContext, R.color.gray), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (completePercentage == 1) {
                holder.imageViewTick.setVisibility(View.VISIBLE);
                holder.imageViewTick.setColorFilter(ContextCompat.getColor(mContext, R.color.BlueTint), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        } else {
            holder.imageViewTick.setVisibility(View.GONE);
        }

        // The serial is the one-based position, so row 0 reads "#1". Values above 1 in mExtraInfo2
        // hide it.
        holder.tvSerial.setVisibility(View.VISIBLE);
        holder.tvSerial.setText("#" + (position + 1));
        if (!mExtraInfo2.isEmpty() && mExtraInfo2.get(position) > 1) {
            holder.tvSerial.setVisibility(View.GONE);
        }

        // A non-zero count shows the notification badge with the number; zero hides it.
        if (notifications.get(position) != 0) {
            holder.textViewNotificationCount.setText(notifications.get(position).toString());
            holder.layoutNotifictions.setVisibility(View.VISIBLE);
        } else {
            holder.layoutNotifictions.setVisibility(View.GONE);
        }

        // In delete mode a marked row shows a green filled tick and an unmarked row shows a gray
        // empty tick. Outside delete mode the marker is hidden.
        if (deleteMode) {
            holder.imageViewDelete.setVisibility(View.VISIBLE);

            if (mToDelete.get(position)) {
                holder.imageViewDelete.setImageResource(R.drawable.v_tick);
                holder.imageViewDelete.setColorFilter(mContext.getResources().getColor(R.color.green_500), PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.imageViewDelete.setColorFilter(mContext.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                holder.imageViewDelete.setImageResource(R.drawable.v_tick_empty);
            }
        } else {
            holder.imageViewDelete.setVisibility(View.GONE);
        }

        if (animateMode && mToDelete.get(position)) {
            holder.cardView.animate().alpha(0);
        }

    }

    @Override
    public int getItemCount() {
        return mTitle.size();
    }

    /**
     * Sets the mode and clears every selection flag, so entering and leaving both start with
     * nothing marked.
     */
    public void deleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;

        for (int i = 0; i < mToDelete.size(); i++) {
            mToDelete.set(i, false);
        }
    }

    /**
     * Caches the row's views once per inflated layout and routes taps and long presses to the
     * adapter's shared state.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvExtraInfo;
        ImageView imageViewIcon;
        ImageView imageViewTick;
        ImageView imageViewDelete;
        RelativeLayout layoutNotifictions;
        TextView textViewNotificationCount;
        TextView tvSerial;
        MaterialCardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.textViewTitle);
            tvSubtitle = itemView.findViewById(R.id.textViewSubTitle);
            tvExtraInfo = itemView.findViewById(R.id.textViewExtraInfo);
            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            imageViewTick = itemView.findViewById(R.id.imageViewTick);
            imageViewDelete = itemView.findViewById(R.id.imageViewDelete);
            tvSerial = itemView.findViewById(R.id.tvSerial);
            cardView = itemView.findViewById(R.id.cardView);
            itemView.setOnClickListener(this);
            // isSponsor belongs to the outer adapter, and its constructor sets it before any
            // holder is created.
            if (!isSponsor) {
                itemView.setOnLongClickListener(this);
            }
            cardView.setStrokeWidth(2);

            layoutNotifictions = itemView.findViewById(R.id.layoutNotifictions);
            textViewNotificationCount = itemView.findViewById(R.id.textViewNotificationCount);
        }

        @Override
        public void onClick(View view) {

            // Outside delete mode, a tap packs the step, the record ID and theMode 2 into a Bundle
            // for the listener. At step 0 the record ID also serves as the step value.
            if (!deleteMode) {
                final Bundle bundle = new Bundle();
                if (mStep == 0) {
                    bundle.putInt("step", mRecordID.get(getAdapterPosition()));
                } else {
                    bundle.putInt("step", mStep);
                }
                bundle.putInt("recordID", mRecordID.get(getAdapterPosition()));
                bundle.putInt("theMode", 2);

                if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition(), bundle);
            } else {
                // In delete mode a tap flips this row's flag and rebinds only this row to update
                // its marker.
                if (!mToDelete.get(getAdapterPosition())) {
                    mToDelete.set(getAdapterPosition(), true);
                } else {
                    mToDelete.set(getAdapterPosition(), false);
                }
                notifyItemChanged(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press marks the pressed row, turns on delete mode and redraws all rows so
            // each shows its marker. It then tells the long-click listener, and any exception from
            // that call is logged with the account ID and reported instead of propagating.
            mToDelete.set(getAdapterPosition(), true);
            notifyDataSetChanged();
            deleteMode = true;
            try {
                mLongClickListener.onItemLongClick(view, getAdapterPosition());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("onLongClick Account ID = " + _Functions.getAccountID(mContext));
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            // Returning true consumes the long press, so no normal click follows.
            return true;
        }
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    void setLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.mLongClickListener = itemLongClickListener;
    }

    /**
     * Receives the tapped position and a Bundle holding step, recordID and theMode.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position, Bundle bundle);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
