/*
 * Lets the user pick a profile picture from a flexbox grid of 40 icon drawables. onCreateView
 * builds the list of drawable IDs, the lady icons 1 to 20 followed by the man icons 1 to 20, and
 * hands it to IconsAdapter with this fragment as click listener. A click stores the icon number
 * locally and posts it to the server. A success reply navigates back, and any other reply or a
 * network error shows a warning toast.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import network.AppConfig;

public class DPFragment extends Fragment implements IconsAdapter.ItemClickListener {
    private static final String TAG = "DPFragment";

    private View root;
    private Context mContext;

    private ArrayList<Integer> mIcon;

    /**
     * The list lives as long as the fragment instance, which is why onCreateView clears it before
     * refilling. Otherwise a re-created view would double the icons.
     */
    public DPFragment() {
        mIcon = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_notifications_and_icon, container, false);
        mContext = root.getContext();

        _Functions.setupExtraLightToolbar(root, getActivity(), "Profile Picture");
        RecyclerView rvIcon = root.findViewById(R.id.rvNotifications);

        String resourceName;
        String pack;

        // collect the drawable ids of all selectable profile icons
        mIcon.clear();
        // getIdentifier returns 0 when no drawable has that name. The 0 is still added, which
        // keeps list positions matched to icon numbers.
        for (int i = 1; i <= 20; i++) {
            resourceName = "ic_lady_" + i;
            pack = mContext.getPackageName();
            int res = mContext.getResources().getIdentifier(resourceName, "drawable", pack);
            mIcon.add(res);
        }

        // The man icons follow the lady icons, so they occupy positions 20 to 39.
        for (int i = 1; i <= 20; i++) {
            resourceName = "ic_man_" + i;
            pack = mContext.getPackageName();
            int res = mContext.getResources().getIdentifier(resourceName, "drawable", pack);
            mIcon.add(res);
        }

        // set up the RecyclerView
        IconsAdapter adapter = new IconsAdapter(mContext, mIcon);
        adapter.setClickListener(this);
        rvIcon.setAdapter(adapter);
        // Row direction with FLEX_START lays the icons left to right and wraps them onto new
        // lines.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(mContext);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rvIcon.setLayoutManager(layoutManager);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions are 0-based and icon numbers 1-based. Position 0 saves icon 1 (ic_lady_1), and
        // position 25 saves icon 26 (ic_man_6). The local save happens before the request, so it
        // stays even if the post fails.
        int iconToSave = position + 1;
                _Functions.putIcon(mContext, iconToSave);
                saveData(iconToSave);
    }

    private void saveData(int iconToSave) {

        @SuppressWarnings("unchecked")
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, AppConfig.getInstance().baseUrl + "writerecord.php", response -> {
            // Success is any reply that contains the text success. findNavController throws
            // IllegalStateException when the view has no NavController, and that case is logged to
            // Crashlytics instead of crashing.
            if (response.contains("success")) {
                try {
                    Navigation.findNavController(root).navigateUp();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("DPFragment IllegalStateException "+e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                Toasty.warning(mContext, "Error, please try again...", Toast.LENGTH_SHORT, true).show();
            }
        }, error -> Toasty.warning(mContext, "Error, please try again...", Toast.LENGTH_SHORT, true).show()){
            @Override
            protected Map<String, String> getParams() {
                // Posted as form fields: the account ID, the chosen icon number and a fixed type
                // value.
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(com.fenlaro.aa12steptoolkit._Functions.getAccountID(mContext)));
                params.put("icon", String.valueOf(iconToSave));
                params.put("type", "98");
                return params;
            }
        };

        // A new queue is made for each save. The finished listener stops it once this request
        // completes, so its threads do not stay running.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        stringRequest.setShouldCache(false);
        // 5000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // 5000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

}
