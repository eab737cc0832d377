/*
 * Turns HomeFragmentListData items into list rows; the adapter starts empty, items are added
 * through ArrayAdapter's own methods, and each row is inflated from the layout id given to the
 * constructor.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Rows of the legacy home and toolkit lists, each drawn from the row layout given by the list.
 */
public class HomeFragmentListAdapter extends ArrayAdapter<HomeFragmentListData> {
    private final int resource;

    public HomeFragmentListAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as it is, and only its icon and title are set again.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        HomeFragmentListData data = getItem(position);
        ((ImageView) row.findViewById(R.id.imageViewRowIcon)).setImageResource(data.icon);
        ((TextView) row.findViewById(R.id.textViewRowTitle)).setText(data.title);
        return row;
    }
}
