/*
 * Shows a list of sponsor/sponsee relationships in a RecyclerView, taking parallel per-row lists
 * for title, icon, status, direction, timestamp, user id, transaction id and notification count,
 * all read at the same row position. onBindViewHolder picks the subtitle, action controls and
 * badge from the row's status (0 pending, 1 active) and direction. ViewHolder sends taps on
 * accept, delete, cancel or the row body to one ItemClickListener, with a Bundle that carries the
 * transaction id, the side and an action code.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class SponseeAdapter extends RecyclerView.Adapter<SponseeAdapter.ViewHolder> {

    private static final String TAG = "SponseeAdapter";
    /**
     * Row titles; its size sets the row count, so every other per-row list here must have at least
     * as many entries, or binding and clicking will go past its end.
     */
    private List<String> mData;
    private List<Integer> mIcon;
    private List<Integer> mStatus;
    private List<Integer> mDirection;
    private List<Integer> mUserID;
    private List<String> mTStamp;
    private List<Integer> mTransactionID;
    /**
     * When 1, pending direction codes are swapped before display; the value is also copied into
     * every click Bundle.
     */
    private int mSponsorOrSponsee;
    private LayoutInflater mInflater;
    private SponseeAdapter.ItemClickListener mClickListener;
    /**
     * Read on every bind, so it must be non-null and hold one count per row.
     */
    private List<Integer> notifications = null;
    private Context mContext;

    /**
     * Filled by the constructor with one colour per loop step; green and blue are fixed and only
     * red changes.
     */
    List<Integer> mColor = new ArrayList<>();

    // data is passed into the constructor
    SponseeAdapter(Context context, List<String> data, List<Integer> icon, List<Integer> users,
                   List<Integer> status, List<Integer> direction, List<String> tstamp, List<Integer> transactionid, int intSponsorOrSponsee,
                   List<Integer> notificationCount) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mIcon = icon;
        this.mStatus = status;
        this.mDirection = direction;
        this.mUserID = users;
        this.mTStamp = tstamp;
        this.mSponsorOrSponsee = intSponsorOrSponsee;
        this.mTransactionID = transactionid;
        this.notifications = notificationCount;
        this.mContext = context;

        // gradient of colors spread over the rows
        int y = 150;
        int z = 255;
        // getItemCount reads mData, so this must run after mData is assigned. With 10 rows the
        // step is 254/10 = 25, giving red 0, 25 … 250 (11 colours). With 0 rows the step is 254,
        // giving 2 colours. With 300 rows the integer division gives 0, which is raised to 1,
        // giving 255 colours.
        int increments = Math.max(1, 254 / Math.max(1, getItemCount()));
        for(int x=0;x<=254;x=x+increments){
            mColor.add(Color.rgb(x,y,z));
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public SponseeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = mInflater.inflate(R.layout.layout_sponsee, parent, false);
        return new SponseeAdapter.ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(SponseeAdapter.ViewHolder holder, int position) {
        String title = mData.get(position);
        holder.tvTitle.setText(title);
        int status = mStatus.get(position);
        // Stays blank for a status other than 0 or 1, or for a pending row whose direction is
        // neither 1 nor 2.
        String subtitle = "";
        if (status == 0) {
            //status 0 means PENDING...
            holder.imageViewChevron.setVisibility(View.GONE);
            // Example: viewed with mSponsorOrSponsee 1, a stored direction of 2 becomes 1, so the
            // row reads "Requested on …" and offers Cancel.
            int ActualDirection = mDirection.get(position);
            if (mSponsorOrSponsee == 1) {
                // the direction is flipped depending on which side the list is viewed from
                if (ActualDirection == 1) {
                    ActualDirection = 2;
                } else if (ActualDirection == 2) {
                    ActualDirection = 1;
                }
            }
            if (ActualDirection == 1) {
                // direction 1 is an outgoing pending request
                subtitle = "Requested on " + mTStamp.get(position);
                holder.layoutActionOut.setVisibility(View.VISIBLE);
                holder.layoutActionIn.setVisibility(View.GONE);
                holder.tvAction.setText("Cancel");
                holder.imageViewAction.setImageResource(R.drawable.v_account_pending_out);
            } else if (ActualDirection == 2) {
                // direction 2 is an incoming pending request
                subtitle = "Received on " + mTStamp.get(position);
                holder.layoutActionOut.setVisibility(View.GONE);
                holder.layoutActionIn.setVisibility(View.VISIBLE);
            }
        } else if (mStatus.get(position) == 1) {
            // Holders are reused, so each branch sets the visibility of every control again rather
            // than relying on the layout defaults.
            holder.imageViewChevron.setVisibility(View.VISIBLE);
            subtitle = "Sponsoring since " + mTStamp.get(position);
            holder.layoutActionOut.setVisibility(View.GONE);
            holder.layoutActionIn.setVisibility(View.GONE);
        }
        holder.tvSubTitle.setText(subtitle);

        int iconID = mIcon.get(position);

        // The icon id is turned into a drawable by the helper and set as the background, not as
        // the image content.
        holder.imageViewIcon.setBackgroundResource(_Functions.getDPIconFromID(mContext, iconID));

        // The badge shows only for active rows with a non-zero count; pending rows hide it
        // whatever their count.
        if (notifications.get(position) != 0&&status==1) {
            // Converted to text first, because setText(int) would treat the number as a string
            // resource id.
            holder.textViewNotificationCount.setText(notifications.get(position).toString());
            holder.layoutNotifictions.setVisibility(View.VISIBLE);
        } else {
            holder.layoutNotifictions.setVisibility(View.GONE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle;
        TextView tvSubTitle;
        TextView tvAction;
        TextView tvSerial;
        TextView textViewNotificationCount;
        Button buttonAccept;
        Button buttonDelete;
        ImageView imageViewIcon;
        ImageView imageViewAction;
        ImageView imageViewChevron;
        LinearLayout layoutActionIn;
        LinearLayout layoutActionOut;
        RelativeLayout layoutNotifictions;
        MaterialCardView cardView;

        /**
         * Accept, delete, the outgoing-action layout and the whole row all route to onClick, so
         * the row layout must contain each of these ids.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubTitle = itemView.findViewById(R.id.tvSubTitle);
            tvAction = itemView.findViewById(R.id.textViewAction);
            tvSerial = itemView.findViewById(R.id.tvSerial);
            textViewNotificationCount = itemView.findViewById(R.id.textViewNotificationCount);
            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            imageViewAction = itemView.findViewById(R.id.imageViewAction);
            imageViewChevron = itemView.findViewById(R.id.imageViewChevron);
            layoutActionIn = itemView.findViewById(R.id.layoutActionIn);
            layoutActionOut = itemView.findViewById(R.id.layoutActionOut);
            layoutNotifictions = itemView.findViewById(R.id.layoutNotifictions);
            buttonAccept = itemView.findViewById(R.id.buttonAccept);
            buttonDelete = itemView.findViewById(R.id.buttonDelete);
            buttonAccept.setOnClickListener(this);
            buttonDelete.setOnClickListener(this);
            layoutActionOut.setOnClickListener(this);

            cardView = itemView.findViewById(R.id.cardView);
            itemView.setOnClickListener(this);

            // MaterialCardView takes this width in pixels.
            cardView.setStrokeWidth(2);
        }

        @Override
        public void onClick(View view) {
            // Without a listener, or on a row no longer in the list, every click in the row is
            // ignored.
            if (mClickListener == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The transaction id and side go into every Bundle; "action" is 1 for accept, 2 for
            // delete or cancel, and -1 for opening the row.
            Bundle bundle = new Bundle();
            bundle.putInt("transactionid", mTransactionID.get(getAdapterPosition()));
            bundle.putInt("SponsorOrSponsee", mSponsorOrSponsee);
            if (view.getId() == buttonAccept.getId()) {
                bundle.putInt("action", 1);
                mClickListener.onItemClick(view, getAdapterPosition(), bundle);
            } else if (view.getId() == buttonDelete.getId()) {
                bundle.putInt("action", 2);
                mClickListener.onItemClick(view, getAdapterPosition(), bundle);
            } else if (view.getId() == layoutActionOut.getId()) {
                bundle.putInt("action", 2);
                mClickListener.onItemClick(view, getAdapterPosition(), bundle);
            } else if (mStatus.get(getAdapterPosition()) != 0) {
                bundle.putInt("action", -1);
                bundle.putInt("accountid", mUserID.get(getAdapterPosition()));
                mClickListener.onItemClick(view, getAdapterPosition(), bundle);
            }
        }
    }

    // allows clicks events to be caught
    void setClickListener(SponseeAdapter.ItemClickListener itemClickListener) {
        // Can be set or replaced after construction; until then, or if it is set to null, taps are
        // dropped.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        /**
         * position is the adapter position at the moment of the tap, matching the indices used to
         * fill the bundle.
         */
        void onItemClick(View view, int position, Bundle bundle);
    }
}
