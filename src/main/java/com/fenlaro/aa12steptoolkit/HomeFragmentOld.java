/*
 * Builds the home screen: a list of rows whose icons, titles and link data share one index, with
 * row 1 showing the sober-for count, row 2 the sober-since date, and rows from 3 on opening
 * literature pages. onCreateView fills the list, then on a network connection getData fetches the
 * user's record, rewrites titles 1 and 2, stores the date in shared preferences and rebuilds the
 * list. A tap on a literature row stores its target in bundleToExecute and either runs
 * startNextAction at once or waits for an ADMOB/FINISHED EventBus message after an interstitial. A
 * newsletter card is shown or hidden from the fetched record and from preference flags, and its
 * button posts a subscription request.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

public class HomeFragmentOld extends Fragment {

    /**
     * Used as the log tag and as the prefix of the Crashlytics log line in getData.
     */
    private static final String TAG = "HomeFragment";

    /**
     * Key under which newInstance stores the section number; nothing in this class reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private View root;
    private ListView lv;
    /**
     * Replaced by each generateListView call; getData and setMyFields notify whichever adapter is
     * current when they run.
     */
    private HomeFragmentListAdapter adapter;

    private Context mContext;
    private SharedPreferences preferences;
    /**
     * Shared by the close-button listener and getData; getData swaps in a fresh editor before
     * writing the sobriety date.
     */
    private SharedPreferences.Editor editor;
    private RequestQueue requestQueue;

    /**
     * Row text loaded from resources; indexes 1 and 2 are overwritten in place with status text
     * such as "fetching..." or the computed date.
     */
    private String[] titles;
    /**
     * Prefixes for row 1 and row 2, kept so every rewrite of those rows keeps the same label.
     */
    private String cell1, cell2;

    /**
     * One icon per row, matched to titles[i] by index in generateListView, so it must have at
     * least as many entries as the titles array.
     */
    private int[] imgaa = {R.drawable.ic_blank, R.drawable.ic_sobersince, R.drawable.ic_calendar, R.drawable.ic_pray, R.drawable.ic_blank, R.drawable.ic_peace, R.drawable.ic_3, R.drawable.ic_7, R.drawable.ic_11, R.drawable.ic_pray, R.drawable.ic_blank, R.drawable.ic_question, R.drawable.ic_12, R.drawable.ic_promises, R.drawable.ic_preamble, R.drawable.ic_jft, R.drawable.icon_on_awakening, R.drawable.ic_nighttime, R.drawable.ic_vision};
    private int[] img;

    /**
     * Pairs of {title, filename} per row; only rows from 3 on read them, and the filename
     * "reflections" is a marker that startNextAction handles apart from asset paths.
     */
    private String[][] linksaa = {{"", ""}, {"", ""}, {"", ""}, {"Daily Reflections", "reflections"}, {"", ""}, {"Serenity Prayer", "aa/serenity.html"}, {"3rd Step Prayer", "aa/3rdstep.html"}, {"7th Step Prayer", "aa/7thstep.html"}, {"11th Step Prayer", "aa/11thstep.html"}, {"The Lord's Prayer", "aa/lordsprayer.html"}, {"", ""}, {"How It Works", "aa/howitworks.html"}, {"AA 12 Traditions", "aa/traditions.html"}, {"The Promises", "aa/promises.html"}, {"AA Preamble", "aa/preamble.html"}, {"Just For Today", "aa/justfortoday.html"}, {"On Awakening", "aa/onawakening.html"}, {"When We Retire", "aa/onretiring.html"}, {"A Vision For You", "aa/avisionforyou.html"}};
    private String[][] links;

    private CardView cardViewNewsletterSubscribe;
    /**
     * How many times the newsletter card was closed; getData hides the card once this reaches 2.
     */
    private int mCardViewShownCount;
    /**
     * The subscribe and subscribing layouts are toggled as a pair: the button hides the first and
     * shows the second, and a failed request swaps them back.
     */
    private RelativeLayout relativeSubscribe;
    private RelativeLayout relativeSubscribing;

    //===========================================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Resumes the literature action left pending when an interstitial was shown; any other
        // message or action is ignored, and MAIN thread mode makes navigation run on the UI
        // thread.
        if (event.message.equals("ADMOB") && event.action.equals("FINISHED")) {
            startNextAction();
        }
    }

    /**
     * Standard fragment factory that passes the section number through the arguments bundle.
     */
    public static HomeFragmentOld newInstance(int sectionNumber) {
        HomeFragmentOld fragment = new HomeFragmentOld();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Plays the bundled cheer sound from assets; on IOException the trace is printed and nothing
     * plays.
     */
    private void startSound() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = Objects.requireNonNull(getActivity()).getAssets().openFd("aa/cheer.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Releasing the player when playback ends frees its native resources, since no field
            // keeps a reference to it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //================================================================================================================================================================
    // ON CREATE VIEW METHOD
    //================================================================================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // root is kept in a field because list clicks and startNextAction use it to find the
        // navigation controller.
        root = inflater.inflate(R.layout.fragment_home_old, container, false);
        mContext = root.getContext();

        // EventBus throws if the same subscriber registers twice, so registration is guarded;
        // onDestroyView unregisters, so a recreated view registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Posts a BOTTOM_NAV_SHOW message with empty action and bundle for other subscribers to
        // handle.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        requestQueue = Volley.newRequestQueue(FacebookSdk.getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        editor = preferences.edit();

        lv = root.findViewById(R.id.listView);

        // Binds the working arrays to the AA data sets; the titles array is reloaded from
        // resources each time the view is created.
        img = imgaa;
        titles = getResources().getStringArray(R.array.homestringsaa);
        cell1 = "Sober For: ";
        cell2 = "Sober Since: ";
        links = linksaa;

        // First build shows the resource text before the network status is known.
        generateListView();

        // When online, rows 1 and 2 show "fetching..." until getData's response rebuilds the list;
        // when offline no request is made and the rows stay at the "Check Internet" text.
        if (NetStatus.getInstance(mContext).isOnline()) {
            titles[1] = cell1 + "fetching...";
            titles[2] = cell2 + "fetching...";

            generateListView();
            getData();
        } else {
            titles[1] = cell1 + "Check Internet";
            titles[2] = cell2 + "---";

            generateListView();
        }

        // Read once per view creation; the close listener writes this value plus one back.
        mCardViewShownCount = preferences.getInt("cardViewShownCount_12StepToolkit", 0);
        relativeSubscribe = root.findViewById(R.id.layoutSubscribe);
        relativeSubscribing = root.findViewById(R.id.layoutSubscribing);

        Button buttonSubscribe = root.findViewById(R.id.buttonSubscribe);
        // Sends the stored email and swaps to the in-progress layout; newsletterSubscribe's
        // response handlers either hide the card or swap the layouts back.
        buttonSubscribe.setOnClickListener(v -> {
            newsletterSubscribe(_Functions.getKeyData(mContext, "email"));
            relativeSubscribe.setVisibility(View.GONE);
            relativeSubscribing.setVisibility(View.VISIBLE);
        });

        cardViewNewsletterSubscribe = root.findViewById(R.id.cardViewSubscribe);
        ImageView imageViewSubscribeClose = root.findViewById(R.id.imageViewCloseButtonSubscribe);
        // Closing hides the card and sets the shown flag, which getData checks so the card stays
        // hidden on later fetches.
        imageViewSubscribeClose.setOnClickListener(view1 -> {
            Toasty.info(mContext, "Please consider subscribing in the future").show();
            cardViewNewsletterSubscribe.setVisibility(View.GONE);
            editor.putInt("cardViewShownCount_12StepToolkit", mCardViewShownCount + 1);
            editor.putBoolean("newsletterCardViewShown_12StepToolkit", true);
            editor.apply();
        });
        return root;
    }

    //================================================================================================================================================================
    // NEWSLETTER SUBSCRIBE
    //================================================================================================================================================================

    private void newsletterSubscribe(String email) {
        // POSTs the subscription; success is decided by matching text in the response, and both a
        // new and an existing subscription count as success.
        String URL = AppConfig.getInstance().baseUrl + "newsletter_subscribe.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            if (response.contains("You're subscribed!") || response.contains("You're already subscribed!")) {
                Toasty.success(mContext, "Thank you for subscribing").show();
                cardViewNewsletterSubscribe.setVisibility(View.GONE);
            } else {
                Toasty.warning(mContext, "Error, please try subscribing again").show();
                relativeSubscribe.setVisibility(View.VISIBLE);
                relativeSubscribing.setVisibility(View.GONE);
            }
        }, error -> {
            Toasty.warning(mContext, "Server error, contact developers!").show();
            relativeSubscribe.setVisibility(View.VISIBLE);
            relativeSubscribing.setVisibility(View.GONE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                data.put("email", email);
                data.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                return data;
            }
        };

        stringRequest.setShouldCache(false);
        // Five-second socket timeout with Volley's default retry count and backoff multiplier.
        int socketTimeout = 5000;//5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        // A separate queue is made for this one request and stopped once it finishes, so its
        // worker threads do not stay alive; getData instead uses the shared requestQueue.
        RequestQueue queue = Volley.newRequestQueue(FacebookSdk.getApplicationContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        queue.add(stringRequest);
    }

    //================================================================================================================================================================
    // SET LISTVIEW
    //================================================================================================================================================================

    private void generateListView() {
        // A new adapter is created on every call, so rebuilding the list never duplicates rows;
        // each row carries img[i], titles[i] and its index.
        adapter = new HomeFragmentListAdapter(mContext, R.layout.list_view_items_bubble_1_rows);
        lv.setAdapter(adapter);

        for (int i = 0; i < titles.length; i++) {
            HomeFragmentListData provider = new HomeFragmentListData(img[i], titles[i], i, 1);
            adapter.add(provider);
            adapter.notifyDataSetChanged();
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a tap that _Functions.doubleClicked reports as a repeat.
                if (_Functions.doubleClicked(mContext)) {
                    return;
                }

                // Signup Check
                if (_Functions.getAccountID(mContext) <= 0 && (position == 1 || position == 2)) {
                    new MaterialDialog.Builder(mContext)
                            .title("Sign Up")
                            .titleColor(getResources().getColor(R.color.PastelRed))
                            .dividerColor(Color.RED)
                            .content("Please sign in to get started. This is a multi-platform app that stores your data on our encrypted & secure servers. ")
                            .backgroundColor(Color.WHITE)
                            .contentColor(getResources().getColor(R.color.coal))
                            .positiveColor(getResources().getColor(R.color.colorAccent))
                            .negativeColor(getResources().getColor(R.color.gray))
                            .positiveText("Sign Up")
                            .negativeText("Not Now")
                            .cancelable(false)
                            .onPositive((dialog, which) ->
                                    Navigation.findNavController(root).navigate(R.id.action_home_to_settings))
                            .icon(getResources().getDrawable(R.drawable.login))
                            .maxIconSize(100)
                            .show();
                    return;
                }

                // Row 0 only shows a toast.
                if (position == 0) {
                    Toasty.success(mContext, "Subscribe").show();
                }

                if (position == 1) {
                    // canplayaudio is set true by getData only when a sobriety date exists, so row
                    // 1 plays the cheer when a date is known and otherwise opens the step detail
                    // screen.
                    if (preferences.getBoolean("canplayaudio", false)) {
                        startSound();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("step", 1);
                        bundle.putBoolean("isSponsor", false);
                        bundle.putInt("userid", _Functions.getAccountID(mContext));
                        bundle.putInt("icon", _Functions.getIcon(mContext));
                        bundle.putString("nickname", _Functions.getKeyData(mContext, "nickname"));
                        bundle.putString("stepTitle", "Step 1");
                        bundle.putString("stepData", "xx");
                        Navigation.findNavController(root).navigate(R.id.action_homeOLD_to_stepDetailFragment, bundle);
                    }
                } else if (position == 2) {
                    // Row 2 always opens the step detail screen with the same step 1 bundle as row
                    // 1's fallback.
                    Bundle bundle = new Bundle();
                    bundle.putInt("step", 1);
                    bundle.putBoolean("isSponsor", false);
                    bundle.putInt("userid", _Functions.getAccountID(mContext));
                    bundle.putInt("icon", _Functions.getIcon(mContext));
                    bundle.putString("nickname", _Functions.getKeyData(mContext, "nickname"));
                    bundle.putString("stepTitle", "Step 1");
                    bundle.putString("stepData", "xx");
                    Navigation.findNavController(root).navigate(R.id.action_homeOLD_to_stepDetailFragment, bundle);

                } else if (position >= 3) {

                    // The target is stored in a field because, when an ad is shown, it is used
                    // later from onMessageEvent instead of in this call; rows whose link pair is
                    // empty also pass through here.
                    bundleToExecute = new Bundle();
                    bundleToExecute.putString("filename", links[position][1]);
                    bundleToExecute.putString("title", links[position][0]);

                    // If an ad may be shown, the activity's interstitial is started and the action
                    // waits for the ADMOB/FINISHED message; otherwise it runs at once.
                    if (_Functions.canShowLiteratureAdvert(mContext)) {
                        Log.d(TAG, "onItemClick: Can Show");
                        ((MainActivity) Objects.requireNonNull(getActivity())).showInterstitial();
                    } else {
                        Log.d(TAG, "onItemClick: Cannot Show");
                        startNextAction();
                    }
                }
            }
        });
    }

    /**
     * Pending literature target; null until a row from 3 on is tapped, and startNextAction reads
     * it without a null check.
     */
    private Bundle bundleToExecute;

    private void startNextAction() {
        // The "reflections" marker opens a web page through ACTION_VIEW; the catch covers a device
        // with no app able to handle the intent.
        if (Objects.equals(bundleToExecute.getString("filename"), "reflections")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aa.org/pages/en_US/daily-reflection")));
            } catch (Exception e) {
                Toasty.warning(mContext, "Please install an Internet Browser on your device", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            try {
                // Any other filename is passed with its title to the navigation action; a failure
                // is shown through the shared unexpected-error toast.
                Navigation.findNavController(root).navigate(R.id.action_leaderboard_to_userProfileOLD, bundleToExecute);
            } catch (Exception e) {
                _Functions.toastyUnexpectedError(mContext, e);
                e.printStackTrace();
            }
        }
    }

    //================================================================================================================================================================
    // GET DATA // TYPE 5
    //================================================================================================================================================================

    private void getData() {
        // The account id for the request comes straight from preferences, with 0 when none is
        // stored.
        int accountid = preferences.getInt("accountid", 0);

        String url = AppConfig.getInstance().baseUrl + "getrecorddetail.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // A response of five characters or fewer is treated as no record; then only a
            // signed-out user gets the "Please sign in" text, and a signed-in user keeps
            // "fetching...".
            if (response.length() > 5) {
                try {
                    // The server replies with a JSON array whose first object holds the record
                    // fields.
                    JSONArray a = new JSONArray(response);
                    JSONObject obj = a.getJSONObject(0);

                    // Indexed by day of month, 1 to 31; for example day 22 gives "nd" and day 13
                    // gives "th".
                    String[] suffixes =
                            //    0     1     2     3     4     5     6     7     8     9
                            {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
                                    //    10    11    12    13    14    15    16    17    18    19
                                    "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
                                    //    20    21    22    23    24    25    26    27    28    29
                                    "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
                                    //    30    31
                                    "th", "st"};
                    String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
                    String sobriety = obj.getString("sobrietydate");
                    // Turns slashes into dashes so a date such as "05/03/2020" becomes
                    // "05-03-2020" and matches the dd-MM-yyyy pattern below.
                    sobriety = sobriety.replace("/", "-");

                    int isNewsletterSubscribed = Integer.valueOf(obj.getString("newsletter_subscribed"));
                    // The card is hidden if the server reports a subscription, if the user closed
                    // it before, or if it was closed twice; otherwise it appears only for a valid
                    // stored email, which is appended to the card text.
                    if (isNewsletterSubscribed == 1 || preferences.getBoolean("newsletterCardViewShown_12StepToolkit", false) || mCardViewShownCount >= 2) {
                        cardViewNewsletterSubscribe.setVisibility(View.GONE);
                    } else {
                        String email = preferences.getString("email", "");
                        if (email.length() > 0 && _Functions.isEmailValid(email)) {
                            ((TextView) root.findViewById(R.id.tv_Newsletter)).setText(getResources().getString(R.string.newsletter_subscribe) + " (" + email + ")");
                            cardViewNewsletterSubscribe.setVisibility(View.VISIBLE);
                        }
                    }

                    //If Sobriety is not blank
                    if (sobriety.length() > 6) {
                        Date d1 = null;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        try {
                            d1 = dateFormat.parse(sobriety);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        Calendar mydate = Calendar.getInstance();
                        Objects.requireNonNull(d1);
                        mydate.setTime(d1);
                        // Calendar months are 0-based, so mon indexes months[] directly and is
                        // stored as mon + 1 below.
                        final int mon = mydate.get(Calendar.MONTH);
                        final int day = mydate.get(Calendar.DAY_OF_MONTH);
                        final int year = mydate.get(Calendar.YEAR);

                        // Writes the sober-for text into titles[1].
                        setMyFields((long) day, (long) mon, (long) year);

                        // For "05-03-2020": mon 2, day 5, year 2020, giving "Sober Since: March
                        // 5th, 2020".
                        titles[2] = cell2 + months[mon] + " " + day + suffixes[day] + ", " + year;
                        adapter.notifyDataSetChanged();

                        // Stores the date with a 1-based month, e.g. day 5, month 3, year 2020,
                        // and enables the cheer sound for row 1.
                        editor = preferences.edit();
                        editor.putLong("myAppDay", day);
                        editor.putLong("myAppMonth", mon + 1);
                        editor.putLong("myAppYear", year);
                        editor.putBoolean("canplayaudio", true);
                        editor.apply();

                    } else {
                        // No date: the stored fields are cleared, rows 1 and 2 show the prompt
                        // text, and canplayaudio is turned off so row 1 opens the step screen.
                        editor.remove("myAppDay");
                        editor.remove("myAppMonth");
                        editor.remove("myAppYear");
                        editor.apply();

                        titles[2] = cell2 + "Tap to set";
                        titles[1] = cell1 + "Not set";

                        editor.putBoolean("canplayaudio", false);
                        editor.apply();
                    }

                    // Marks the fetch as done and rebuilds the list so the new titles appear.
                    editor.putBoolean("datafetched", true);
                    editor.apply();
                    generateListView();
                } catch (JSONException | IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().log(TAG + " onResponse" + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    generateListView();
                }
            } else {
                if (_Functions.getAccountID(mContext) <= 0) {
                    titles[2] = cell2 + "---";
                    titles[1] = cell1 + "Please sign in";
                }
                generateListView();
            }
        }, error -> Log.d(TAG, "onErrorResponse: " + error.toString())) {
            @Override
            protected String getParamsEncoding() {
                return super.getParamsEncoding();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                // Record type 5 for the given account id, plus the server secret.
                data.put("id", String.valueOf(accountid));
                data.put("type", "5");
                data.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                return data;
            }
        };

        stringRequest.setShouldCache(false);
        int socketTimeout = 5000;//5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Goes through the queue created in onCreateView, unlike the subscription request.
        requestQueue.add(stringRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from the current titles each time the fragment returns to the
        // foreground.
        generateListView();
    }

    //================================================================================================================================================================
    // SET DATE
    //================================================================================================================================================================

    // Shows the number of days between the given date (month is 0-based) and today
    private void setMyFields(Long daym, Long monthm, Long yearm) {
        // Both dates are built as midnight strings in MM-dd-yyyy HH:mm:ss and parsed with the same
        // format, so the difference counts whole days; e.g. from March 5, 2020 to March 8, 2020
        // the difference is 3 days.
        Calendar today = Calendar.getInstance();

        final int c_year = today.get(Calendar.YEAR);
        final int c_month = today.get(Calendar.MONTH);
        final int c_day = today.get(Calendar.DAY_OF_MONTH);

        final int year = (int) (long) yearm;
        final int month = (int) (long) monthm;
        final int day = (int) (long) daym;

        // monthm is 0-based, so 1 is added to match the MM pattern; March arrives as 2 and is
        // written as 3.
        String date = (month + 1) + "-" + day + "-" + year + " 00:00:00";
        String date2 = (c_month + 1) + "-" + (c_day + 0) + "-" + c_year + " 00:00:00";
        String dateFormat = "MM-dd-yyyy HH:mm:ss";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        ParsePosition pos = new ParsePosition(0);
        ParsePosition pos2 = new ParsePosition(0);

        Date da = sdf.parse(date, pos);
        Date da2 = sdf.parse(date2, pos2);

        long diff = da2.getTime() - da.getTime();
        // Rounded so that a daylight saving shift does not drop a day
        long days = Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
        String diffDays;

        // Picks the singular form only for exactly 1, giving "Sober For: 1 day", and otherwise
        // e.g. "Sober For: 3 days".
        if (days == 0) {
            diffDays = cell1 + "0 days";
        } else if (days == 1) {
            diffDays = cell1 + "1 day";
        } else {
            diffDays = cell1 + days + " days";
        }

        // Updates row 1 and notifies the current adapter; getData rebuilds the list afterwards as
        // well.
        titles[1] = diffDays;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView so events stop reaching this fragment once
        // its view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
