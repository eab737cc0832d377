/*
 * Binds user detail rows in a RecyclerView from three parallel string lists and a list of
 * notification counts. Each row shows a title, an HTML subtitle, an optional "Pending Sponsor
 * Review" line and a notification badge. A tap on the row or its nudge image builds a Bundle with
 * a "step" value, looked up by adapter position in a fixed array, and passes it to the listener
 * set through setClickListener. The row count comes from the subtitle list, so every other list
 * needs at least that many entries.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class UserDetailAdapter extends RecyclerView.Adapter<UserDetailAdapter.ViewHolder>
{

    private List<String> mTitle;
    private List<String> mSubTitle;
    private List<String> mExtraInfo;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;
    /**
     * Must hold one non-null count per row, because onBindViewHolder unboxes each entry with no
     * null check.
     */
    private List<Integer> notifications = null;


    /**
     * Step sent per row position: positions 0 to 3 give 1 to 4, position 4 gives 67, 5 gives 89, 6
     * gives 10 and 7 gives 11; only eight positions have entries.
     */
    private int step[] = new int[]{1,2,3,4,67,89,10,11};




    // data is passed into the constructor
    UserDetailAdapter(Context context, List<String> title,  List<String> subtitle, List<String> extraInfo, List<Integer> notificationCount)
    {
        this.mInflater       = LayoutInflater.from(context);
        this.mTitle          = title;
        this.mSubTitle       = subtitle;
        this.mExtraInfo      = extraInfo;
        this.mContext        = context;
        this.notifications   = notificationCount;


    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.layout_user_detail, parent, false);
        return new ViewHolder(view);
    }


    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        String title = mTitle.get(position);
        holder.tvTitle.setText(title);

        String subtitle = mSubTitle.get(position);
        // Html.fromHtml renders markup in the subtitle, so the stored text may carry tags.
        holder.tvSubtitle.setText(Html.fromHtml(subtitle));

        String extraInfo = mExtraInfo.get(position);
        holder.tvExtraInfo.setVisibility(View.VISIBLE);
        // Empty or "0" hides the line; for example "3" shows "Pending Sponsor Review : 3".
        if (!extraInfo.isEmpty() && !extraInfo.equals("0"))
        {
            holder.tvExtraInfo.setVisibility(View.VISIBLE);
            holder.tvExtraInfo.setText("Pending Sponsor Review : " + extraInfo);
        }
        else
        {
            holder.tvExtraInfo.setVisibility(View.GONE);
        }


        // A count of 0 hides the badge; for example 5 shows the badge with the text "5".
        if (notifications.get(position) != 0) {
            holder.textViewNotificationCount.setText(notifications.get(position).toString());
            holder.layoutNotifictions.setVisibility(View.VISIBLE);
        } else {
            holder.layoutNotifictions.setVisibility(View.GONE);
        }


    }



    // total number of rows
    @Override
    public int getItemCount()
    {
        // Row count follows the subtitle list, so the title, extra-info and notification lists
        // must be at least as long.
        return mSubTitle.size();
    }


    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView  tvTitle;
        TextView  tvSubtitle;
        TextView  tvExtraInfo;
        ImageView imageViewNudge;
        ImageView imageViewChevron;
        MaterialCardView cardView;

        RelativeLayout layoutNotifictions;
        TextView textViewNotificationCount;


        ViewHolder(View itemView)
        {
            super(itemView);



            tvTitle         = itemView.findViewById(R.id.textViewTitle);
            tvSubtitle      = itemView.findViewById(R.id.textViewSubTitle);
            tvExtraInfo     = itemView.findViewById(R.id.textViewExtraInfo);
            imageViewNudge  = itemView.findViewById(R.id.imageViewNudge);
            imageViewChevron= itemView.findViewById(R.id.imageViewChevron);
            // The nudge image and the whole row share one onClick, so both taps send the same step
            // bundle.
            imageViewNudge.setOnClickListener(this);
            itemView.setOnClickListener(this);
            layoutNotifictions = itemView.findViewById(R.id.layoutNotifictions);
            textViewNotificationCount = itemView.findViewById(R.id.textViewNotificationCount);
            cardView        = itemView.findViewById(R.id.cardView);

            // Gives every card a 2-unit outline, set once when the holder is created rather than
            // on each bind.
            cardView.setStrokeWidth(2);

        }


        @Override
        public void onClick(View view)
        {
            String answer = mTitle.get(getAdapterPosition());

            if (view.getId()==imageViewNudge.getId())
            {
            }

                Bundle b = new Bundle();
                // Example: a tap on the row at position 4 puts step 67 in the bundle.
                b.putInt("step", step[getAdapterPosition()]);
                // With no listener set, the tap is dropped after the bundle is built.
                if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition(), b);

            


        }
    }


    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener)
    {
        this.mClickListener = itemClickListener;
    }


    // implemented by the caller to respond to click events
    public interface ItemClickListener
    {
        /**
         * Receives the tapped view, its adapter position and the bundle holding that row's step.
         */
        void onItemClick(View view, int position, Bundle b);
    }
}
