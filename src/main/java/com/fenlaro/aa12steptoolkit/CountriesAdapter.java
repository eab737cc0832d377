package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Parallel lists share one row index. After any click, at most one entry of mSelected is true.
 */
public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> {

    private static final String TAG = "CountriesAdapter";

    private List<String> mFlag;
    private List<String> mCount;
    private List<String> mCountryName;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;
    private List<Boolean> mSelected;

    // data is passed into the constructor
    CountriesAdapter(Context context, List<String> flag, List<String> countryName, List<String> count, List<Boolean> selected) {
        this.mInflater = LayoutInflater.from(context);
        this.mFlag = flag;
        this.mCountryName = countryName;
        this.mCount = count;
        this.mSelected = selected;
        this.mContext = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_countries, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the Views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvCountry.setText(mCountryName.get(position));
        holder.tvCount.setText(mCount.get(position));
        holder.tvFlag.setText(_Functions.getFlagFromCountryCode(mFlag.get(position)));

        // INVISIBLE rather than GONE keeps the check mark's space, so rows line up whether
        // selected or not.
        if (mSelected.get(position)) {
            holder.imageViewSelected.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewSelected.setVisibility(View.INVISIBLE);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mCountryName.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvFlag;
        TextView tvCountry;
        TextView tvCount;
        ImageView imageViewSelected;

        ViewHolder(View itemView) {
            super(itemView);
            tvFlag = itemView.findViewById(R.id.tvFlag);
            tvCountry = itemView.findViewById(R.id.tvCountry);
            tvCount = itemView.findViewById(R.id.tvCount);
            imageViewSelected = itemView.findViewById(R.id.imageViewSelected);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, a click does nothing and the selection does not change.
            if (mClickListener == null) return;

            String countryCode;
            // Clicking the selected row deselects it and reports an empty code. Clicking any other
            // row selects it and reports its country code.
            if (mSelected.get(getAdapterPosition())) {
                mSelected.set(getAdapterPosition(), false);
                countryCode = "";
            } else {
                mSelected.set(getAdapterPosition(), true);
                countryCode = mFlag.get(getAdapterPosition());
            }
            // The listener runs before the other rows are cleared, so during the callback
            // mSelected can still show the previous selection as true.
            mClickListener.onItemClick(view, countryCode);

            notifyItemChanged(getAdapterPosition());
            // Every other row is cleared and rebound, which keeps the selection single-choice.
            for (int i = 0; i < mSelected.size(); i++) {
                if (i != getAdapterPosition()) {
                    mSelected.set(i, false);
                    notifyItemChanged(i);
                }
            }

        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives the selected country code, or an empty string when deselected
    public interface ItemClickListener {
        void onItemClick(View view, String countryCode);
    }



}
