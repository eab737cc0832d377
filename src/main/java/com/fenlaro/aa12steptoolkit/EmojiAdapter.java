package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {

    private List<String> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;
    private List<Boolean> mSelected;
    private List<Integer> mIcons = new ArrayList<>();
    private List<Integer> mColor = new ArrayList<>();

    // data is passed into the constructor
    EmojiAdapter(Context context, List<String> data, List<Boolean> selected) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mSelected = selected;
        this.mContext = context;

        // The more the icons the smaller the step between stroke colors
        int colorStep = 254/getItemCount();

        // Loop the color transition
        for(int red = 0; red <= 254; red = red + colorStep) {
            mColor.add(Color.rgb(red, 150, 255));
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_emoji, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the Views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String emojiName = mData.get(position);
        holder.myTextView.setText(emojiName);

        // From here position is 1-based. It matches the icon_emoji_N drawable names and the
        // numbers kept in mIcons, so list lookups subtract 1.
        position++;

        String resourceName = "icon_emoji_"+position;
        String pack = mContext.getPackageName();
        int res = mContext.getResources().getIdentifier(resourceName, "drawable", pack);
        holder.mIcon.setImageResource(res);
        // The tag holds the drawable id, which is 0 when no drawable matches the name.
        holder.mIcon.setTag(res);

        holder.cardView.setStrokeColor(mColor.get(position-1));

        // Binding also updates mIcons: a deselected row removes its number, and a selected row
        // appends it unless it is already there.
        if (!mSelected.get(position-1)) {
            holder.layout.setSelected(false);
            mSelected.set(position - 1, false);
            holder.cardView.setStrokeColor(mColor.get(position-1));

            // Remove the icon and maintain the order
            for (int a = 0; a < mIcons.size(); a++) {
                if (mIcons.get(a) == position) mIcons.remove(a);
            }

        } else {
            holder.cardView.setStrokeColor(Color.DKGRAY);

            mSelected.set(position - 1, true);
            holder.layout.setSelected(true);

            if (!mIcons.contains(position)) mIcons.add(position);
        }

    }



    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * icon is 1-based, so setSelected(1) marks the first item. No rebind is requested, so the row
     * shows the change on its next bind.
     */
    void setSelected(int icon) {
        mSelected.set(icon-1, true);
    }

    int getSelectedIconCount() {
        int count = 0;
        for (int i = 0; i <mSelected.size(); i++) {
            if (mSelected.get(i)) count++;
        }
        return count;

    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        ImageView mIcon;
        RelativeLayout layout;
        MaterialCardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.tvTitle);
            mIcon = itemView.findViewById(R.id.imageViewIcon);
            layout = itemView.findViewById(R.id.layoutEmoji);
            cardView = itemView.findViewById(R.id.cardView);
            itemView.setOnClickListener(this);
            // The stroke width is set once per holder, and the stroke colour on every bind or
            // click.
            this.cardView.setStrokeWidth(2);
        }

        public void onClick(View view) {
            int position = getAdapterPosition();

            // Toggles the row. mIcons holds 1-based icon numbers in selection order.
            if (mSelected.get(position)) {
                layout.setSelected(false);
                mSelected.set(position, false);
                cardView.setStrokeColor(mColor.get(position));

                // Remove the icon and maintain the order
                for (int a = 0; a < mIcons.size(); a++) {
                    if (mIcons.get(a) == position + 1) mIcons.remove(a);
                }
            } else {
                cardView.setStrokeColor(Color.DKGRAY);
                mSelected.set(position, true);
                layout.setSelected(true);
                mIcons.add(position + 1);
            }

            // The listener gets the 0-based position and the adapter's own mIcons list.
            if (mClickListener != null) mClickListener.onItemClick(view, position, mIcons);
        }
    }

    // receives the clicked position and the currently selected icons
    public interface ItemClickListener {
            void onItemClick(View view, int position, List<Integer> selectedIcons);
    }

    // allows click events to be caught
        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
    }


}
