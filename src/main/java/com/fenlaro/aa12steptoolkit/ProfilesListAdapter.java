/*
 * Binds one profile row per position of several parallel lists handed in by the caller. Nickname,
 * sobriety date, country, country code, icon id, last-seen value, account id and extra label all
 * share the same index. RecyclerView inflates a row through onCreateViewHolder and fills it in
 * onBindViewHolder by reading every list at that position. A row tap is forwarded to the
 * registered ItemClickListener with the row's account id.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class ProfilesListAdapter extends RecyclerView.Adapter<ProfilesListAdapter.ViewHolder> {

    Context mContext;
    /**
     * All these lists are read by the same position, so each must hold at least getItemCount()
     * entries in matching order; the constructor keeps the caller's list references as given.
     */
    private List<String> mCountryCodes, mCountries, mSobrietyDates, mNicknames;
    private List<String> mExtraInfo;
    /**
     * mIDs supplies the account id passed to clicks and used as the nickname fallback; mIcons
     * holds numbers passed to _Functions.getDPIconFromID to pick a drawable.
     */
    private List<Integer> mIDs,mLastSeens,mIcons;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    ProfilesListAdapter(Context context, List<String> nicknames, List<String> sobrietyDates, List<String> country, List<String> countrycodes,List<Integer> icons, List<Integer> lastSeens, List<Integer> ids,  List<String> extraInfo) {
        this.mInflater = LayoutInflater.from(context);
        this.mNicknames = nicknames;
        this.mSobrietyDates = sobrietyDates;
        this.mCountryCodes = countrycodes;
        this.mCountries = country;
        this.mLastSeens = lastSeens;
        this.mIcons = icons;
        this.mIDs = ids;
        this.mExtraInfo = extraInfo;
        this.mContext = context;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to parent, because RecyclerView attaches rows
        // itself.
        View view = mInflater.inflate(R.layout.layout_profiles_list, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A nickname that is empty or only whitespace is replaced by the text _Functions.encodeID
        // builds from the row's account id.
        if(mNicknames.get(position).trim().length()==0){
            holder.tvNickName.setText(_Functions.encodeID(mContext,mIDs.get(position)));
        } else{
            holder.tvNickName.setText(mNicknames.get(position));
        }

        holder.tvSobrietyDate.setText(_Functions.getFormattedDate(mSobrietyDates.get(position)));
        // The last-seen text is parsed as HTML, so markup in the string built for this value is
        // rendered rather than shown literally.
        holder.tvLastSeen.setText(Html.fromHtml( _Functions.getLastSeen(mLastSeens.get(position))));
        holder.tvExtraInfo.setText(mExtraInfo.get(position));
        holder.tvCountryFlag.setText(_Functions.getFlagFromCountryCode(mCountryCodes.get(position)));
        holder.tvCountry.setText(mCountries.get(position));

        // The stored icon number is mapped to a drawable resource first, then wrapped as a rounded
        // drawable before display.
        int icon = _Functions.getDPIconFromID(mContext,mIcons.get(position));
        holder.imageViewIcon.setImageDrawable(_Functions.getRoundedIcon(mContext, icon, true, true));

    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count comes from the country-code list alone; onBindViewHolder indexes every
        // other list up to this size.
        return mCountryCodes.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvNickName, tvExtraInfo,tvLastSeen, tvSobrietyDate, tvCountry,tvCountryFlag;
        ImageView  imageViewIcon;

        MaterialCardView cardView;

        ViewHolder(View itemView) {
            super(itemView);

            tvNickName = itemView.findViewById(R.id.tvNickName);
            tvExtraInfo = itemView.findViewById(R.id.tvExtraInfo);
            tvLastSeen = itemView.findViewById(R.id.tvLastSeen);
            tvSobrietyDate = itemView.findViewById(R.id.tvSobrietyDate);
            tvCountry = itemView.findViewById(R.id.tvCountry);
            tvCountryFlag = itemView.findViewById(R.id.tvCountryFlag);
            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            tvLastSeen = itemView.findViewById(R.id.tvLastSeen);
            cardView = itemView.findViewById(R.id.cardView);


            // The whole row is clickable, and taps reach onClick below.
            itemView.setOnClickListener(this);
            // Each row's card outline is given a stroke width of 2.
            cardView.setStrokeWidth(2);
        }

        @Override
        public void onClick(View view) {
            // Taps that arrive before setClickListener has been called are ignored.
            if (mClickListener == null) return;
            // The current adapter position picks the account id from mIDs, and the listener
            // receives it along with the position.
            mClickListener.onItemClick(view, getAdapterPosition(), mIDs.get(getAdapterPosition()));
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the listener implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position, int accountid);
    }
}
