package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.util.List;

/**
 * Rows of a saved night-time record. The title, subtitle and extra-info lists are parallel and
 * indexed by row position.
 */
public class NightTimeDetailAdapter extends RecyclerView.Adapter<NightTimeDetailAdapter.ViewHolder> {

        private List<String> mTitle;
        private List<String> mSubTitle;
        private List<String> mExtraInfo;
        private LayoutInflater mInflater;
        /**
         * Indexed by position, so a 13th row would throw ArrayIndexOutOfBoundsException in
         * onBindViewHolder.
         */
        private int[] mColorCode = {1, 1, 1, 1, 1, 1, 0, -1, 1, 0, 1, 1};
        private Context mContext;

        // data is passed into the constructor
        NightTimeDetailAdapter(Context context, List<String> title, List<String> subtitle, List<String> extrainfo) {
            this.mInflater = LayoutInflater.from(context);
            this.mTitle = title;
            this.mSubTitle = subtitle;
            this.mExtraInfo = extrainfo;
            mContext = context;
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.layout_nightime_detail, parent, false);
            return new NightTimeDetailAdapter.ViewHolder(view);
        }

        // binds the data to the textview
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String title = "";
            // guard against a missing title for this position
            try {
                // If the caught exception occurs, the title stays empty and the rest of the row
                // still binds.
                title = mTitle.get(position);
            } catch (IndexOutOfBoundsException ae) {
                // Let's catch and log to firebase crashlytics
                FirebaseCrashlytics.getInstance().log("MorningDetailFragment- Account ID - " + _Functions.getAccountID(mContext) + " / Record - ");
                FirebaseCrashlytics.getInstance().recordException(ae);
                Toasty.warning(mContext, "There was an error and we have been notified. Please try again or contact us for support", Toast.LENGTH_LONG).show();
            }
            holder.tvTitle.setText(title);
            if (!mSubTitle.isEmpty()) {
                holder.tvSubtitle.setVisibility(View.VISIBLE);
                String subTitle = mSubTitle.get(position);
                holder.tvSubtitle.setText(subTitle);
            } else {
                // hide the widget
                holder.tvSubtitle.setVisibility(View.GONE);
                // make main thing centre
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.tvTitle.setGravity(Gravity.CENTER);
                holder.tvTitle.setLayoutParams(params);
            }
            String extraInfo = mExtraInfo.get(position);

            holder.tvExtraInfo.setVisibility(View.VISIBLE);
            // "0" shows No, "1" shows Yes, "-1" hides the badge, and any other text is shown as
            // is.
            switch (extraInfo) {
                case "0":
                    holder.tvExtraInfo.setText("No");
                    break;
                case "1":
                    holder.tvExtraInfo.setText("Yes");
                    break;
                case "-1":
                    holder.tvExtraInfo.setVisibility(View.GONE);
                    break;
                default:
                    holder.tvExtraInfo.setText(extraInfo);
                    break;
            }

            String[] stringArray = mContext.getResources().getStringArray(R.array.inventory_colors);
            // The badge colour comes from comparing the shown word with "Yes". Every other value
            // takes the No colour for its code.
            if (extraInfo.equals("")) {
                holder.tvExtraInfo.setVisibility(View.GONE);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(10);
                // colour code 1: first colour for Yes, second for No
                if (mColorCode[position] == 1) {
                    if ("Yes".contentEquals(holder.tvExtraInfo.getText())) {
                        gd.setColor(Color.parseColor(stringArray[0]));
                    } else {
                        gd.setColor(Color.parseColor(stringArray[1]));
                    }
                } else {
                    // otherwise the colours are swapped
                    if ("Yes".contentEquals(holder.tvExtraInfo.getText())) {
                        gd.setColor(Color.parseColor(stringArray[1]));
                    } else {
                        gd.setColor(Color.parseColor(stringArray[0]));
                    }
                }

                holder.tvExtraInfo.setBackground(gd);
            }

        }

        // total number of rows
        @Override
        public int getItemCount() {
            // The row count comes from the subtitles, or from the titles when there are none (the
            // title-only rows), so the title and extra-info lists must be at least this long.
            return mSubTitle.isEmpty() ? mTitle.size() : mSubTitle.size();
        }


        // stores and recycles views as they are scrolled off screen
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvSubtitle;
            TextView tvExtraInfo;
            MaterialCardView cardView;
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.textViewTitle);
                tvSubtitle = itemView.findViewById(R.id.textViewSubTitle);
                tvExtraInfo = itemView.findViewById(R.id.textViewExtraInfo);
                cardView = itemView.findViewById(R.id.cardView);
                // Set once per holder, so every row, recycled or not, has the same 2 px stroke.
                cardView.setStrokeWidth(2);

            }


        }

    }
