/*
 * Lists literature entries from three parallel lists of titles, subtitles and file names, all
 * indexed by row position, and the title list sets the row count. Each row gets a stroke color
 * from a gradient computed once in the constructor. A row's layout changes with whether it has a
 * subtitle and whether its file name is "reflections". Taps report the position to a listener,
 * which can then fetch the title and file name through getItem.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class LiteratureAdapter extends RecyclerView.Adapter<LiteratureAdapter.ViewHolder> {

    private List<String> mData;
    private List<String> mData2;
    private List<String> mData3;
    /**
     * Stroke colors by row, built once. The gradient changes only the red channel, while green and
     * blue stay at 150 and 255.
     */
    List<Integer> mColor = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    LiteratureAdapter(Context context, List<String> mData, List<String> mData2, List<String> mData3) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = mData;
        this.mData2 = mData2;
        this.mData3 = mData3;

        // Spreads red values from 0 to 254 in equal steps. With 10 items the step is 25, giving
        // reds 0, 25 … 250, which is 11 colors for 10 rows.
        int range = 254 / getItemCount();

        for (int i = 0; i <= 254; i += range) {
            mColor.add(Color.rgb(i, 150, 255));
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_literature, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String title = mData.get(position);
        holder.myTextView.setText(title);

        String subTitle = mData2.get(position);

        // The reflections entry gets a fixed subtitle in place of its own, and it also loses its
        // serial number below.
        if (mData3.get(position).equals("reflections")) {
            subTitle = "Opens in official A.A. website ↗";
        }

        holder.myTextView2.setText(subTitle);

        // Layout params are rebuilt on every bind because a recycled view may still carry the
        // other branch's rule and gravity. With no subtitle the title is centered and the serial
        // hidden; otherwise the title sits left of the serial, aligned top-start.
        if (subTitle.equals("")) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.myTextView.setGravity(Gravity.CENTER);

            holder.tvSerial.setVisibility(View.GONE);
            holder.myTextView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.tvSerial);
            holder.myTextView.setGravity(Gravity.TOP | Gravity.START);
            holder.myTextView.setLayoutParams(params);
            holder.tvSerial.setVisibility(View.VISIBLE);
            // One-based serial, so position 0 shows "#1".
            holder.tvSerial.setText("#" + (position + 1));
        }

        if (mData3.get(position).equals("reflections")) {
            holder.tvSerial.setVisibility(View.GONE);
        }

        holder.cardView.setStrokeColor(mColor.get(position));
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Returns the title and file name for a row. The id is a row position, not a stable ID.
     */
    Bundle getItem(int id) {
        Bundle theBundle = new Bundle();
        theBundle.putString("title", mData.get(id));
        theBundle.putString("filename", mData3.get(id));
        return theBundle;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        TextView myTextView2;
        TextView tvSerial;
        MaterialCardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.tvTitle);
            myTextView2 = itemView.findViewById(R.id.tvSubTitle);
            tvSerial = itemView.findViewById(R.id.tvSerial);
            cardView = itemView.findViewById(R.id.cardView);
            itemView.setOnClickListener(this);
            cardView.setStrokeWidth(2);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position at the moment of the tap.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the host will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
