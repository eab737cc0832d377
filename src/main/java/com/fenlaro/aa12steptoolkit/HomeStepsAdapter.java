/*
 * Feeds a RecyclerView whose first row is a recovery calculator card and whose later rows are step
 * cards. Several parallel lists, indexed by row position, supply the row's title, two HTML text
 * blocks, two step labels and a notification count. mTitle sets the row count, so every other list
 * and the step-number array must be at least that long. setCalculatorData fills the first card,
 * and updateData swaps the texts and counts. Taps are passed to one ItemClickListener with a type
 * code, and the action button on the first card also saves a PNG of that card to the app cache.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomeStepsAdapter extends RecyclerView.Adapter<HomeStepsAdapter.ViewHolder> {

    private static final String TAG = "HomeStepsAdapter";

    private List<String> mTitle;
    private List<String> mText1;
    private List<String> mText2;
    private List<String> mStep1;
    private List<String> mStep2;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private List<String> calculatorData = null;
    private List<Integer> notifications;
    int[] mStepNumber;
    boolean mShowSteps;
    Context mContext;
    /**
     * Set to the first row's layout1x the first time row 0 is bound, and kept after that.
     */
    private LinearLayout layoutToShare = null;


    /**
     * Gradient from blue-green toward purple, one colour per step of red, filled by the
     * constructor.
     */
    List<Integer> mColor = new ArrayList<>();

    // data is passed into the constructor
    HomeStepsAdapter(Context context, List<String> titleList, List<String> text1List, List<String> text2List,
                     List<String> stepL1, List<String> stepL2, int[] stepsList, boolean showSteps, List<Integer> notificationCountList) {
        // getItemCount() reads mTitle, so the lists must be stored before the colour loop below.
        // The title count must be between 1 and 254: zero titles divides by zero, and above 254
        // the increment is 0 and red never grows. With 12 titles the increment is 21, so red runs
        // 0, 21, …, 252 and 13 colours are added.
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.notifications = notificationCountList;
        this.mTitle = titleList;
        this.mText1 = text1List;
        this.mText2 = text2List;
        this.mStep1 = stepL1;
        this.mStep2 = stepL2;
        this.mStepNumber = stepsList;
        this.mShowSteps = showSteps;
        int red = 0;
        int blue = 200;
        int green = 100;

        int rIncrement = 254 / getItemCount();

        while (red <= 254) {
            mColor.add(Color.rgb(red, green, blue));
            red += rIncrement;
        }


    }


    /**
     * Only swaps the list references and the titles stay the same. Rows already on screen keep the
     * old text until the RecyclerView is told to rebind them.
     */
    public void updateData(List<String> text1List, List<String> text2List, List<Integer> notificationCountList) {
        this.mText1 = text1List;
        this.mText2 = text2List;
        this.notifications = notificationCountList;

    }


    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 comes only from row 0 (see getItemViewType), so only the first row uses the
        // calculator layout. Both layouts must contain the ids that ViewHolder registers click
        // listeners on, or the constructor fails on a null view.
        View view;
        if (viewType == 1) {
            Log.d(TAG, "onCreateViewHolder: Calculator");
            view = mInflater.inflate(R.layout.layout_calculator, parent, false);
            Log.d(TAG, "onCreateViewHolder: Calculator Loaded");
        } else {
            Log.d(TAG, "onCreateViewHolder: Steps");
            view = mInflater.inflate(R.layout.layout_steps, parent, false);
        }
        return new ViewHolder(view);

    }


    // binds the data to the RecyclerView row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (layoutToShare == null) {
            // Remember the layout of the first row
            if (position == 0) {
                layoutToShare = holder.layout1x;
            }
        }

        holder.tvTitle.setText(mTitle.get(position));
        holder.tv1.setText(Html.fromHtml(mText1.get(position)));
        holder.tvStep1.setText(mStep1.get(position));

        // The notes block and its divider appear only for text longer than one character, so an
        // empty or one-character entry hides them.
        if (mText2.get(position).length() > 1) {
            holder.tv2.setText(Html.fromHtml(mText2.get(position)));
            holder.layout2.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.layout2.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }

        // Both step labels follow the flag first. tvStep2 is then narrowed further below.
        if (!mShowSteps) {
            holder.tvStep1.setVisibility(View.GONE);
            holder.tvStep2.setVisibility(View.GONE);
        } else {
            holder.tvStep1.setVisibility(View.VISIBLE);
            holder.tvStep2.setVisibility(View.VISIBLE);
        }

        // The second step label needs both a text longer than one character and the flag to be
        // set.
        if (mStep2.get(position).length() > 1 && mShowSteps) {
            holder.tvStep2.setText(mStep2.get(position));
            holder.tvStep2.setVisibility(View.VISIBLE);
        } else {
            holder.tvStep2.setVisibility(View.GONE);
        }

        int stepNum = mStepNumber[position];

        // The step number decides which action areas show: step 1 shows both, step 12 neither,
        // steps 2, 3 and 6 only the second, and every other number only the first.
        if (stepNum == 1) {
            holder.layoutAction.setVisibility(View.VISIBLE);
            holder.layoutAction2.setVisibility(View.VISIBLE);
        } else if (stepNum == 12) {
            holder.layoutAction.setVisibility(View.GONE);
            holder.layoutAction2.setVisibility(View.GONE);
        } else if (stepNum == 2 || stepNum == 3 || stepNum == 6) {
            holder.layoutAction.setVisibility(View.GONE);
            holder.layoutAction2.setVisibility(View.VISIBLE);
        } else {
            holder.layoutAction.setVisibility(View.VISIBLE);
            holder.layoutAction2.setVisibility(View.GONE);
        }
        // The icon comes from the drawable name built from the step number, so step 4 looks up
        // "icon_step4". Row 0 keeps the icon from its layout.
        if (position >= 1) {
            String step = "icon_step" + mStepNumber[position];
            int iconID = mContext.getResources().getIdentifier(step, "drawable", mContext.getPackageName());
            holder.mIcon.setImageResource(iconID);
        }


        // Only the calculator card gets the primary-colour stroke. The stroke width is set in
        // ViewHolder.
        if (position < 1) {
            holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        }


        // Index order for calculatorData: 0 to 2 are the three heading lines, 3 to 6 are days,
        // hours, minutes and seconds, 7 and 8 are the chip number and text, and 9 is a drawable
        // resource id written as a decimal string. There must be at least ten entries.
        if (position == 0) {
            if (calculatorData == null) {
                holder.tvTime1.setText("Your Recovery");
                holder.tvTime2.setText("Date & Time Not Set");
                holder.tvTime3.setText("");
                holder.tvDays.setText("---");
                holder.tvHours.setText("---");
                holder.tvMinutes.setText("---");
                holder.tvSeconds.setText("---");
                holder.tvChipNumber.setText("");
                holder.tvChipText.setText("");
            } else {
                holder.tvTime1.setText(calculatorData.get(0));
                holder.tvTime2.setText(calculatorData.get(1));
                holder.tvTime3.setText(calculatorData.get(2));
                holder.tvDays.setText(calculatorData.get(3));
                holder.tvHours.setText(calculatorData.get(4));
                holder.tvMinutes.setText(calculatorData.get(5));
                holder.tvSeconds.setText(calculatorData.get(6));
                holder.tvChipNumber.setText(calculatorData.get(7));
                holder.tvChipText.setText(calculatorData.get(8));
                holder.layoutChip.setBackgroundResource(Integer.valueOf(calculatorData.get(9)));

            }
        }


        // A count of zero hides the badge, and any other value is shown as its decimal text.
        if (notifications.get(position) != 0) {
            holder.textViewNotificationCount.setText(notifications.get(position).toString());
            holder.layoutNotifictions.setVisibility(View.VISIBLE);
        } else {
            holder.layoutNotifictions.setVisibility(View.GONE);
        }


    }


    // total number of rows
    @Override
    public int getItemCount() {
        return mTitle.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The time, chip and countdown fields are filled only for row 0.
         */
        TextView tvTitle, tv1, tv2, tvStep1, tvStep2, tvTime1, tvTime2, tvTime3, tvChipNumber, tvChipText;
        TextView tvHours, tvMinutes, tvSeconds, tvDays, textViewNotificationCount;
        MaterialCardView cardView;
        LinearLayout layoutAction, layoutAction2, layout1x;
        RelativeLayout layout1, layout2, layoutChip, layoutNotifictions;
        View divider;
        ImageView mIcon;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
            tvStep1 = itemView.findViewById(R.id.tvStep1);
            tvStep2 = itemView.findViewById(R.id.tvStep2);
            textViewNotificationCount = itemView.findViewById(R.id.textViewNotificationCount);
            layout1 = itemView.findViewById(R.id.layoutHeader);
            layout2 = itemView.findViewById(R.id.layoutNotes);
            layoutChip = itemView.findViewById(R.id.relativeLayoutChip);
            layoutNotifictions = itemView.findViewById(R.id.layoutNotifictions);
            layout1x = itemView.findViewById(R.id.layout1x);
            layoutAction = itemView.findViewById(R.id.layoutAction);
            layoutAction2 = itemView.findViewById(R.id.layoutAction2);
            divider = itemView.findViewById(R.id.divider);
            mIcon = itemView.findViewById(R.id.imageViewIcon);
            cardView = itemView.findViewById(R.id.cardView);
            layout1.setOnClickListener(this);
            layout2.setOnClickListener(this);
            layoutAction.setOnClickListener(this);
            layoutAction2.setOnClickListener(this);


            tvTime1 = itemView.findViewById(R.id.textViewTime1);
            tvTime2 = itemView.findViewById(R.id.textViewTime2);
            tvTime3 = itemView.findViewById(R.id.textViewTime3);
            tvChipNumber = itemView.findViewById(R.id.textViewChipNumber);
            tvChipText = itemView.findViewById(R.id.textViewChipText);

            tvHours = itemView.findViewById(R.id.textViewHours);
            tvMinutes = itemView.findViewById(R.id.textViewMinutes);
            tvSeconds = itemView.findViewById(R.id.textViewSeconds);
            tvDays = itemView.findViewById(R.id.textViewDays);

            // Every card gets a 2-pixel stroke, but only row 0 sets its colour.
            cardView.setStrokeWidth(2);

        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // On the calculator card, the first action area reports type 0 and the second
                // reports type 1. On step cards, the header or notes report type 0 and either
                // action area reports type 1.
                if (getAdapterPosition() == 0) {
                    if (view.getId() == layoutAction.getId()) {
                        mClickListener.onItemClick(view, getAdapterPosition(), 0);

                        // take a screenshot of main card


                        layout1x.setDrawingCacheEnabled(true);
                        // The drawing cache is built from layout1x as it is now drawn, so the PNG
                        // shows the card's current text.
                        layout1x.buildDrawingCache();
                        Bitmap b = layout1x.getDrawingCache();
                        try {

                            // Creates the images folder inside the app cache if it does not exist.
                            // Every tap overwrites the same image.png there.
                            File imagePath = new File(mContext.getCacheDir(), "images");
                            imagePath.mkdirs();
                            FileOutputStream fos = new FileOutputStream(imagePath + "/image.png");
                            // PNG is lossless, so the quality argument of 100 does not change the
                            // output.
                            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                            Log.d(TAG, "onClick: Saved " + imagePath + "/image.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Turning the cache off frees the bitmap, so the next tap captures a fresh
                        // image.
                        layout1x.setDrawingCacheEnabled(false); // clear drawing cache
                        // END OF SCREEN SHOT CODE


                    } else if (view.getId() == layoutAction2.getId()) {
                        mClickListener.onItemClick(view, getAdapterPosition(), 1);
                    }

                } else {
                    if (view.getId() == layout1.getId() || view.getId() == layout2.getId()) {
                        mClickListener.onItemClick(view, getAdapterPosition(), 0);
                    } else if (view.getId() == layoutAction.getId() || view.getId() == layoutAction2.getId()) {
                        mClickListener.onItemClick(view, getAdapterPosition(), 1);
                    }

                }


            }


        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position, int type);
    }

    /**
     * Bind row 0 again after calling this for the new values to appear, since the list is read
     * only in onBindViewHolder.
     */
    public void setCalculatorData(List<String> texts) {
        calculatorData = texts;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the calculator card at row 0, and type 2 is every step card.
        return position == 0 ? 1 : 2;
    }
}
