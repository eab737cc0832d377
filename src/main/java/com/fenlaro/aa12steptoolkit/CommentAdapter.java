/*
 * Shows one chat conversation in a RecyclerView from seven parallel lists, where index i of each
 * list describes message i. The direction value picks the row layout through getItemViewType and
 * onCreateViewHolder. onBindViewHolder then styles deleted messages, shows or hides the date
 * header and tints the read icon. A long press on a message that is not direction 1 and not
 * deleted passes its record ID to the registered ItemLongClickListener.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    /**
     * The row count comes from this list, so every other list must be at least as long or
     * get(position) throws IndexOutOfBoundsException.
     */
    private List<String> mComment;
    /**
     * A value of 1 selects the left layout and blocks long-click; any other value selects the
     * right layout.
     */
    private List<Integer> mDirection;
    private List<Integer> mRecordID;
    /**
     * A value of 1 marks the message as deleted, which replaces its text and blocks long-click.
     */
    private List<Integer> mDeleted;
    private List<Integer> mSeen;
    private List<String> mTimeData;
    private List<String> mDateData;
    private LayoutInflater mInflater;
    private ItemLongClickListener mLongClickListener;
    private Context mContext;

    // data is passed into the constructor
    CommentAdapter(Context context, List<String> comment, List<String> time, List<Integer> direction, List<Integer> recordID, List<Integer> deleted, List<Integer> seen, List<String> date) {
        // The lists are stored as references, so changes the caller makes to them appear on later
        // binds once the adapter is notified.
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mComment = comment;
        this.mTimeData = time;
        this.mDateData = date;
        this.mDirection = direction;
        this.mRecordID = recordID;
        this.mDeleted = deleted;
        this.mSeen = seen;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        // viewType is the value getItemViewType returns, which is always 1 or 2, so anything but 1
        // takes the right-hand layout.
        if (viewType == 1) {
            view = mInflater.inflate(R.layout.layout_chat_left, parent, false);
        } else {
            view = mInflater.inflate(R.layout.layout_chat_right, parent, false);
        }
        return new ViewHolder(view);
    }

    // binds the data to the Views in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        String typedComment;
        // Both branches set colour, size and typeface because holders are reused. Without the
        // reset, a deleted row's gray italic 14sp style would carry over to a normal message bound
        // later into the same holder.
        if (mDeleted.get(position) == 1) {
            holder.tvComment.setTextColor(ContextCompat.getColor(mContext, R.color.gray));
            holder.tvComment.setTextSize(14);
            holder.tvComment.setTypeface(null, Typeface.ITALIC);
            typedComment = "This message was deleted!";
        } else {
            holder.tvComment.setTextColor(ContextCompat.getColor(mContext, R.color.charcoal));
            typedComment = mComment.get(position);
            holder.tvComment.setTextSize(16);
            holder.tvComment.setTypeface(null, Typeface.NORMAL);
        }

        // An empty date string hides the header with GONE, so the row takes no space for it.
        if (mDateData.get(position).isEmpty()) {
            holder.textViewDate.setVisibility(View.GONE);
        } else {
            holder.textViewDate.setVisibility(View.VISIBLE);
            holder.textViewDate.setText(mDateData.get(position));
        }

        // For example, direction 2 with seen 1 tints the icon BlueTint, while direction 1, or seen
        // 0, tints it gray. SRC_ATOP keeps the icon's shape and replaces its colour.
        if (mDirection.get(position) == 2 && mSeen.get(position) ==1) {
            holder.is_Read_iv.setColorFilter(mContext.getResources().getColor(R.color.BlueTint), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.is_Read_iv.setColorFilter(mContext.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        }

        holder.tvComment.setText(typedComment);
        String currentTimeData = mTimeData.get(position);
        holder.tvTime.setText(currentTimeData);

        // The row container's width is set to the full screen width in pixels on every bind.
        holder.layoutChat.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels;

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mComment.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView tvComment;
        TextView tvTime;
        TextView textViewDate;
        ImageView is_Read_iv;
        RelativeLayout layoutChat;

        /**
         * Views are looked up once per holder, so both chat layouts need these IDs or binding hits
         * a null view.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvComment = itemView.findViewById(R.id.text);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            tvTime = itemView.findViewById(R.id.msg_time);
            layoutChat = itemView.findViewById(R.id.layoutChat);
            is_Read_iv = itemView.findViewById(R.id.is_Read_iv);

            itemView.setOnLongClickListener(this);

        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long press unconsumed for direction-1 or deleted rows.
            // Other rows consume it even when no listener is set.
            if (mDirection.get(getAdapterPosition()) == 1 || mDeleted.get(getAdapterPosition()) == 1) {
                return false;
            } else {
                if (mLongClickListener != null) mLongClickListener.onItemLongClick(view, mRecordID.get(getAdapterPosition()));
            }
            return true;
        }
    }

    // allows long click events to be caught
    void setOnLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.mLongClickListener = itemLongClickListener;
    }

    // receives the record ID of a long-clicked message
    public interface ItemLongClickListener {
        void onItemLongClick(View view, int recordId);
    }

    // Override getItemViewType to return the correct layout based on the data at the current position
    @Override
    public int getItemViewType(int position) {
        // Any direction other than 1, including 0, maps to view type 2.
        if (mDirection.get(position) == 1) {
            return 1;
        } else {
            return 2;
        }
    }

}
