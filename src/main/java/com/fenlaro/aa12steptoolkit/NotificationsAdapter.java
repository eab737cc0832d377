/*
 * Shows notification settings as RecyclerView rows backed by parallel lists (titles, subtitles,
 * start times, end times and on flags) and the NOTIFICATION_TAG array, all indexed by row
 * position. Each row's switch turns a notification on or off and reveals its start and end time
 * boxes. Tapping a box opens a 24-hour TimePickerDialog; the chosen time is checked against the
 * other time by hour, written into the lists and reported through ItemClickListener. updateTime is
 * a second way in that compares full "HH:mm" times and reports a rejection through TimeError. The
 * isLoading flag keeps switch changes made during binding from being handled as user toggles.
 */
package com.fenlaro.aa12steptoolkit;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import es.dmoral.toasty.Toasty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * The lists are held by reference and updated in place, so the caller sees every change.
     * getItemCount uses mTitles, so every other list and NOTIFICATION_TAG must be at least as
     * long.
     */
    private List<String> mTitles, mSubTitles;
    private List<String> mStartTime, mEndTime;
    private List<Boolean> mFlag;
    Context mContext;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private ItemCheckedChanged mItemCheckedChanged;
    private TimeError timeError;
    private int[] NOTIFICATION_TAG;
    /**
     * True only while onBindViewHolder runs, so onCheckedChanged ignores the setChecked it makes
     * on a recycled row.
     */
    private boolean isLoading = false;
    private static final String TAG = "NotificationsAdapter";

    // data is passed into the constructor
    NotificationsAdapter(Context context, List<String> titles, List<String> subTitles, List<String> startTime, List<String> endTime, List<Boolean> flag, int[] NOTIFICATION_TAG) {
        this.mInflater = LayoutInflater.from(context);
        this.mTitles = titles;
        this.mSubTitles = subTitles;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
        this.mFlag = flag;
        this.mContext = context;
        this.NOTIFICATION_TAG = NOTIFICATION_TAG;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_notifications, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        isLoading = true;
        holder.aSwitch.setChecked(mFlag.get(position));
        holder.tvTitles.setText(mTitles.get(position));
        holder.tvSubTitles.setText(mSubTitles.get(position));
        // When the row is on, each time box shows only if its string is non-empty, and the "to"
        // label goes with the end box; when it is off, all three are hidden.
        if (mFlag.get(position)) {
            if (mEndTime.get(position).length() > 0) {
                holder.tv2.setText(mEndTime.get(position));
                holder.layout2.setVisibility(View.VISIBLE);
                holder.tvTo.setVisibility(View.VISIBLE);
            } else {
                holder.tvTo.setVisibility(View.GONE);
                holder.layout2.setVisibility(View.GONE);
            }
            if (mStartTime.get(position).length() > 0) {
                holder.tv1.setText(mStartTime.get(position));
                holder.layout1.setVisibility(View.VISIBLE);
            } else {
                holder.layout1.setVisibility(View.GONE);
            }
        } else {
            holder.layout1.setVisibility(View.GONE);
            holder.layout2.setVisibility(View.GONE);
            holder.tvTo.setVisibility(View.GONE);
        }
        isLoading = false;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mTitles.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {
        TextView tvTitles, tvSubTitles;
        TextView tv1, tv2, tvTo;
        LinearLayout layout1, layout2;
        Switch aSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitles = itemView.findViewById(R.id.tvTitle);
            tvSubTitles = itemView.findViewById(R.id.tvSubTitle);
            tvTo = itemView.findViewById(R.id.tvTO);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
            aSwitch = itemView.findViewById(R.id.switch1);
            layout1 = itemView.findViewById(R.id.layoutHeader);
            layout2 = itemView.findViewById(R.id.layoutNotes);

            layout1.setOnClickListener(this);
            layout2.setOnClickListener(this);
            aSwitch.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(final View view) {
            // time stays " : " unless a click listener is set and the tap landed on one of the two
            // boxes.
            String time = " : ";
            final int position = getAdapterPosition();

            if (mClickListener != null) {
                if (view.getId() == layout1.getId()) {
                    time = tv1.getText().toString();
                } else if (view.getId() == layout2.getId()) {
                    time = tv2.getText().toString();
                }
            }

            // The box text must be "H:M" digits. For example, "07:30" opens the picker at hour 7,
            // minute 30.
            String[] times = time.split(":");
            int hour = Integer.valueOf(times[0]);
            int minute = Integer.valueOf(times[1]);

            TimePickerDialog.OnTimeSetListener mTimeSetListener =
                    (view1, hourOfDay, minute1) -> {
                        // the end hour must be later than the start hour
                        if (view.getId() == layout2.getId()) {
                            // Only hours are compared, so with a start of "07:30" an end of 07:45
                            // is rejected and 08:00 accepted. A rejected choice shakes the box for
                            // 700 ms and changes nothing.
                            String[] temp = mStartTime.get(getAdapterPosition()).split(":");
                            int tempHour = Integer.valueOf(temp[0]);
                            if (tempHour >= hourOfDay) {
                                YoYo.with(Techniques.Tada)
                                        .duration(700)
                                        .playOn(view);
                                Log.d(TAG, "onClick: Invalid");
                                return;
                            }
                        } else if (mEndTime.get(getAdapterPosition()).length() > 0) {
                            // A new start hour must be below a non-empty end hour; when the end
                            // time is empty, any start is accepted.
                            int endHour = Integer.valueOf(mEndTime.get(getAdapterPosition()).split(":")[0]);
                            if (hourOfDay >= endHour) {
                                YoYo.with(Techniques.Tada)
                                        .duration(700)
                                        .playOn(view);
                                Log.d(TAG, "onClick: Invalid");
                                return;
                            }
                        }
                        // Zero-pads both parts, so 9 and 5 become "09:05", the same "HH:mm" form
                        // that updateTime parses.
                        String value = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute1);
                        if (view.getId() == layout1.getId()) {
                            mStartTime.set(getAdapterPosition(), value);
                        } else {
                            mEndTime.set(getAdapterPosition(), value);
                        }
                        // Rebinds all rows, and then the listener receives the row's tag and its
                        // current start and end strings.
                        notifyDataSetChanged();
                        int tag = NOTIFICATION_TAG[position];
                        mClickListener.onItemClick(view, position, tag, mStartTime.get(position), mEndTime.get(position));
                    };
            // The final true makes the picker use a 24-hour clock.
            TimePickerDialog dialog = new TimePickerDialog(mContext, android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                    mTimeSetListener, hour, minute, true);

            dialog.setTitle("Choose hour:");
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();

        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Skips the callback caused by setChecked in onBindViewHolder.
            if (isLoading) {
                return;
            }

            // Without an ItemCheckedChanged listener the new state is not stored, and the rebind
            // below restores the switch from mFlag.
            if (mItemCheckedChanged != null) {
                mFlag.set(getAdapterPosition(), isChecked);
                int tag = NOTIFICATION_TAG[getAdapterPosition()];
                // Rows tagged 6 or 7 cannot be switched without the "subscribed" flag. The switch
                // is forced back on, entries 5 and 6 of mFlag are set on, a warning is shown and
                // the listener is not told.
                if ((tag == 7 || tag == 6) && !_Functions.getFlag(mContext, "subscribed")) {
                    Log.d(TAG, "onItemCheckedChanged: ON");
                    compoundButton.setChecked(true);
                    mFlag.set(5, true);
                    mFlag.set(6, true);

                    Toasty.warning(mContext, "You need a subscription to disable this notification.", Toast.LENGTH_SHORT).show();

                } else {
                    Log.d(TAG, "onItemCheckedChanged: ELSE");
                    mItemCheckedChanged.onItemCheckedChanged(compoundButton, getAdapterPosition(), isChecked, tag, mStartTime.get(getAdapterPosition()), mEndTime.get(getAdapterPosition()));
                }
            }
            // Rebinding shows or hides the time boxes to match the new flag.
            notifyDataSetChanged();
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    void setCheckedChanged(ItemCheckedChanged checkedChanged) {
        this.mItemCheckedChanged = checkedChanged;
    }

    void setTimeError(TimeError timeError) {
        this.timeError = timeError;
    }

    /**
     * which is 1 to replace the start time and 2 to replace the end time; any other value only
     * re-checks and rebinds. The end must be strictly after the start: with a start of "09:00", a
     * new end of "09:00" calls timeError.onError(true) and keeps the old values, while "10:30" is
     * stored. If either string fails to parse, the check is skipped and the value is still stored.
     */
    void updateTime(String inputTime, int which, int position) {
        try {
            String start = mStartTime.get(position);
            String end = mEndTime.get(position);

            if (which == 1) {
                start = inputTime;
            } else if (which == 2) {
                end = inputTime;
            }

            Date start1 = new SimpleDateFormat("HH:mm").parse(start);
            Date end1 = new SimpleDateFormat("HH:mm").parse(end);

            if (!end1.after(start1)) {
                Log.d(TAG, "updateTime: NO");
                timeError.onError(true);
                return;
            } else {
                Log.d(TAG, "updateTime: YES");
            }

        } catch (ParseException e) {
            Log.d(TAG, "updateTime: " + e.toString());
            e.printStackTrace();
        }

        if (which == 1) {
            mStartTime.set(position, inputTime);
        } else if (which == 2) {
            mEndTime.set(position, inputTime);
        }

        // row 2 keeps the same minutes for start and end time
        if (position == 2) {
            // The minutes of inputTime are put onto the other time's hour. At row 2, a new start
            // of "08:15" turns an end of "20:00" into "20:15".
            String[] temp = inputTime.split(":");
            if (which == 1) {
                String a = mEndTime.get(position);
                String[] temp1 = a.split(":");
                a = temp1[0] + ":" + temp[1];
                mEndTime.set(position, a);
            } else if (which == 2) {
                String a = mStartTime.get(position);
                String[] temp1 = a.split(":");
                a = temp1[0] + ":" + temp[1];
                mStartTime.set(position, a);
            }

        }

        notifyDataSetChanged();
    }

    // tag is the NOTIFICATION_TAG value of the clicked row
    public interface ItemClickListener {
        void onItemClick(View view, int position, int tag, String startHour, String endHour);
    }

    /**
     * Receives the row, its new switch state, its tag and its current times whenever a user toggle
     * is passed on.
     */
    public interface ItemCheckedChanged {
        void onItemCheckedChanged(CompoundButton view, int position, boolean flag, int tag, String startHour, String endHour);
    }

    /**
     * updateTime calls this with true when the end time would not be after the start time.
     */
    public interface TimeError {
        void onError(Boolean error);
    }
}
