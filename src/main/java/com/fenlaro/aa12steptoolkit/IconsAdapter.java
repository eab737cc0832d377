/*
 * Shows a grid or list of drawable icons, each on a card labelled with a 1-based serial number.
 * The card stroke colour comes from a precomputed red gradient, indexed by position. Taps anywhere
 * on a card report its adapter position to the registered listener.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class IconsAdapter extends RecyclerView.Adapter<IconsAdapter.ViewHolder> {

    private static final String TAG = "LiteratureAdapter";

    private List<Integer> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    List<Integer> mColor = new ArrayList<>();
    // data is passed into the constructor
    IconsAdapter(Context context, List<Integer> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        int red = 0;
        int blue = 255;
        int green = 150;

        // The icon count must be between 1 and 254, or the loop divides by zero or never advances.
        // There is always at least one more colour than icons, so mColor.get(position) stays in
        // range. For example, with 5 icons the increment is 50, red runs 0 to 250, and 6 colours
        // are added.
        int rIncrement = 254/getItemCount();

        while (red <= 254) {
            mColor.add(Color.rgb(red, green, blue));
            red += rIncrement;
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_icons, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the RecyclerView row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Each entry of mData is used directly as a drawable resource id for the icon background.
        holder.mIcon.setBackgroundResource(mData.get(position));
        holder.tvSerial.setVisibility(View.VISIBLE);
        // The position is 0-based, so the first row reads "#1".
        holder.tvSerial.setText("#"+(position+1));
        holder.cardView.setStrokeColor(mColor.get(position));

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvSerial;
        ImageView mIcon;
        MaterialCardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.imageViewIcon);
            tvSerial = itemView.findViewById(R.id.tvSerial);
            cardView = itemView.findViewById(R.id.cardView);
            // The whole card view is the click target, so any tap on it reaches onClick.
            itemView.setOnClickListener(this);

            cardView.setStrokeWidth(2);

        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);

    }
}
