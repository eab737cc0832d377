/*
 * Shows seven notification rows, each with an on/off flag and, for some rows, start and end times
 * read from stored key data with built-in defaults. onCreate builds parallel lists indexed by row
 * and hands them to NotificationsAdapter, and onCreateView registers this fragment for the
 * adapter's toggle, click and time-error callbacks. When a row is toggled or clicked, the adapter
 * passes back its id and times, and setupReminder sets the alarm through Schedule. It then saves
 * the flag and times under keys made from "notification" plus the id, the same keys onCreate
 * reads.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationsFragment extends Fragment implements NotificationsAdapter.ItemCheckedChanged, NotificationsAdapter.ItemClickListener, NotificationsAdapter.TimeError {
    private NotificationsAdapter adapter;
    private Context mContext;
    /**
     * Parallel per-row lists: index 0 is row 1, and an empty string means the row has no time.
     */
    private ArrayList<String> mStartTime = new ArrayList<>();
    private ArrayList<String> mEndTime = new ArrayList<>();
    private ArrayList<Boolean> mFlag = new ArrayList<>();
    /**
     * Ids 1 to 7 line up with the numbered keys read in onCreate, so id 3 reads and writes
     * "notification3" keys.
     */
    private int[] NOTIFICATION_CONSTANTS = {1, 2, 3, 4, 5, 6, 7};

    public NotificationsFragment() {
        //Required Empty Constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        final ArrayList<String> titleData = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.notif_titles)));
        final ArrayList<String> subData = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.notif_subtitles)));

        mFlag.add(_Functions.getFlag(mContext, "notification1"));
        mFlag.add(_Functions.getFlag(mContext, "notification2"));
        mFlag.add(_Functions.getFlag(mContext, "notification3"));
        mFlag.add(_Functions.getFlag(mContext, "notification4"));
        mFlag.add(_Functions.getFlag(mContext, "notification5"));
        mFlag.add(_Functions.getFlag(mContext, "notification6"));
        mFlag.add(_Functions.getFlag(mContext, "notification7"));

        // "0" means no time has been stored yet, so the default is used
        String StartTime1 = _Functions.getKeyData(mContext, "notification1START_TIME");
        StartTime1 = (StartTime1.equals("0"))?"8:15":StartTime1;

        mStartTime.add(StartTime1);

        String StartTime2 = _Functions.getKeyData(mContext, "notification2START_TIME");
        StartTime2 = (StartTime2.equals("0"))?"8:00":StartTime2;

        mStartTime.add(StartTime2);

        String StartTime3 = _Functions.getKeyData(mContext, "notification3START_TIME");
        StartTime3 = (StartTime3.equals("0"))?"22:00":StartTime3;

        mStartTime.add(StartTime3);

        // Rows 4 to 7 get empty start times, so onItemCheckedChanged saves only their flag and
        // never sets an alarm.
        mStartTime.add("");
        mStartTime.add("");
        mStartTime.add("");
        mStartTime.add("");

        String EndTime1 = _Functions.getKeyData(mContext, "notification1END_TIME");
        EndTime1 = (EndTime1.equals("0"))?"22:15":EndTime1;

        mEndTime.add(EndTime1);

        // Only row 1 has an end time; rows 2 to 7 get empty strings here.
        mEndTime.add("");
        mEndTime.add("");
        mEndTime.add("");
        mEndTime.add("");
        mEndTime.add("");
        mEndTime.add("");

        // onCreateView uses this adapter, so it has to exist before the view is built.
        adapter = new NotificationsAdapter(mContext, titleData, subData, mStartTime, mEndTime, mFlag, NOTIFICATION_CONSTANTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View childView = inflater.inflate(R.layout.fragment_notifications_and_icon, container, false);
        _Functions.setupExtraLightToolbar(childView, getActivity(), "Notifications");

        RecyclerView recyclerView = childView.findViewById(R.id.rvNotifications);

        // From here on, this fragment receives the adapter's toggle, click and time-error events.
        adapter.setCheckedChanged(this);
        adapter.setClickListener(this);
        adapter.setTimeError(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        return childView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemCheckedChanged(CompoundButton buttonView, int position, boolean isChecked, int id, String nStartTime, String nEndTime) {
        //do something when item selected(checked/unchecked)
        if (!nStartTime.isEmpty()) {
            setupReminder(isChecked, nStartTime, nEndTime, id);
        }

        // For rows with times, setupReminder has already written this flag, so the same value is
        // written twice.
        _Functions.setFlag(mContext, "notification" + id, isChecked);
    }

    // Schedules or cancels the alarm and stores the notification's state and times
    private void setupReminder(boolean on, String nStartTime, String nEndTime, int id) {

        Schedule schedule = new Schedule();
        schedule.setAlarm(mContext, on, nStartTime, nEndTime, id);

        _Functions.setFlag(mContext, "notification" + id, on);

        // With id 2 the key is "notification2START_TIME", so the next onCreate shows this time
        // instead of the "8:00" default.
        _Functions.setKeyData(mContext, "notification" + id + "START_TIME", nStartTime);

        _Functions.setKeyData(mContext, "notification" + id + "END_TIME", nEndTime);
    }

    @Override
    public void onItemClick(View view, int position, int id, String nStartTime, String nEndTime) {
        // A click always turns the reminder on and saves the times passed in, whatever the switch
        // showed before.
        setupReminder(true, nStartTime, nEndTime, id);
    }

    @Override
    public void onError(Boolean error) {
        // A false value shows nothing.
        if(error){
            Toast.makeText(mContext, "End time cannot be before start time!", Toast.LENGTH_LONG).show();
        }
    }
}
