package com.fenlaro.aa12steptoolkit;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.greenrobot.eventbus.EventBus;
import org.hashids.Hashids;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import es.dmoral.toasty.Toasty;
import network.AppConfig;

/**
 * The app's static helpers: local storage, account id and user codes, time and date texts,
 * avatars, the advert gates, dialogs, tips and toasts, and the background calls to the server.
 *
 * Storage is the default SharedPreferences. Flags, ints and longs are kept under
 * key + "_12StepToolkit" (First.java tests "notification6_12StepToolkit", SettingsFragment reads
 * "displayPicture_12StepToolkit"); strings are kept under the plain key (HomeFragmentOld reads
 * "email"), and the account id is the plain int "accountid" that the sign-in screens write.
 */
public class _Functions {

    private static final String SUFFIX = "_12StepToolkit";
    private static final String SERVER_SECRET = "YOUR_SERVER_SECRET";

    // One salt for every user code; codes are at least 8 characters (AddUserFragment accepts 8).
    private static final String HASHIDS_SALT = "aa12steptoolkit";
    private static final int HASHIDS_MIN_LENGTH = 8;

    private static final String DATE_TIME_FORMAT = "MMMM d, yyyy hh:mm aa EEEE";
    private static final String DATE_FORMAT = "MMMM d, yyyy";
    private static final String TIME_FORMAT = "hh:mm aa";

    // A second tap within this time counts as a double click.
    private static final long DOUBLE_CLICK_MS = 1000L;

    // An interstitial at most once in this time, unless enough records were opened meanwhile.
    private static final long ADVERT_INTERVAL_MS = 5 * 60 * 1000L;
    private static final int TAPS_PER_ADVERT = 5;

    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    // Night-time inventory questions (NightTimeAddFragment.totalQuestions).
    private static final int NIGHT_TIME_QUESTIONS = 12;

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    //==============================================================================================
    // STORAGE
    //==============================================================================================

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // A key that already carries the suffix ("FLAG_FCM_TOKEN_12StepToolkit") is kept as it is.
    private static String suffixed(String key) {
        return key.endsWith(SUFFIX) ? key : key + SUFFIX;
    }

    public static void setFlag(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(suffixed(key), value).apply();
    }

    public static boolean getFlag(Context context, String key) {
        return prefs(context).getBoolean(suffixed(key), false);
    }

    public static void setKeyData(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * "0" when nothing is stored (NotificationsFragment and the parseInt readers rely on it).
     */
    public static String getKeyData(Context context, String key) {
        return prefs(context).getString(key, "0");
    }

    public static void setKeyDataInt(Context context, String key, int value) {
        prefs(context).edit().putInt(suffixed(key), value).apply();
    }

    public static int getKeyDataInt(Context context, String key) {
        return prefs(context).getInt(suffixed(key), 0);
    }

    public static void setKeyDataLong(Context context, String key, long value) {
        prefs(context).edit().putLong(suffixed(key), value).apply();
    }

    private static long getKeyDataLong(Context context, String key) {
        return prefs(context).getLong(suffixed(key), 0L);
    }

    public static int getAccountID(Context context) {
        return prefs(context).getInt("accountid", 0);
    }

    public static int getSponsorID(Context context) {
        return getKeyDataInt(context, "sponsorid");
    }

    /**
     * Stored as "displayPicture_12StepToolkit", which SettingsFragment reads directly.
     */
    public static void putIcon(Context context, int iconNumber) {
        setKeyDataInt(context, "displayPicture", iconNumber);
    }

    /**
     * The drawable of the user's own avatar.
     */
    public static int getIcon(Context context) {
        return getDPIconFromID(context, getKeyDataInt(context, "displayPicture"));
    }

    public static void addToLaunchCount(Context context) {
        setKeyDataInt(context, "launch_count", getKeyDataInt(context, "launch_count") + 1);
    }

    /**
     * The record open on screen; (0, 0) means none. Kept in storage, so the push service finds it.
     */
    public static void setCurrentRecord(Context context, int step, int recordId) {
        setKeyDataInt(context, "current_record_step", step);
        setKeyDataInt(context, "current_record_id", recordId);
    }

    public static boolean getCurrentRecord(Context context, int step, int recordId) {
        return getKeyDataInt(context, "current_record_step") == step
                && getKeyDataInt(context, "current_record_id") == recordId;
    }

    public static void setLastNotified(Context context, String key) {
        setKeyDataLong(context, "lastnotified_" + key, System.currentTimeMillis());
    }

    /**
     * True if key was never notified, or at least the given minutes have passed since.
     */
    public static boolean getCanNotifyAgain(Context context, String key, int minutes) {
        long last = getKeyDataLong(context, "lastnotified_" + key);
        return last == 0L || System.currentTimeMillis() - last >= minutes * 60 * 1000L;
    }

    //==============================================================================================
    // FIRST RUN AND REMINDERS
    //==============================================================================================

    /**
     * The first launch after install: the comment and sponsorship pushes (rows 4 and 5) start on,
     * as First.java turns on rows 6 and 7.
     */
    public static void firstRun(Context context) {
        setFlag(context, "notification4", true);
        setFlag(context, "notification5", true);
        setFlag(context, "first_run", true);
    }

    /**
     * Re-arms the reminders that are switched on (rows 1 to 3), with the times stored by
     * NotificationsFragment or its defaults. The alarms fire once, so this runs at each launch and
     * after each reminder.
     */
    public static void runAfter(Context context) {
        String[] defaultStart = {"8:15", "8:00", "22:00"};
        String[] defaultEnd = {"22:15", "", ""};
        for (int id = 1; id <= 3; id++) {
            if (!getFlag(context, "notification" + id)) continue;
            String startTime = getKeyData(context, "notification" + id + "START_TIME");
            if (startTime.equals("0")) startTime = defaultStart[id - 1];
            String endTime = getKeyData(context, "notification" + id + "END_TIME");
            if (endTime.equals("0")) endTime = defaultEnd[id - 1];
            new Schedule().setAlarm(context, true, startTime, endTime, id);
        }
    }

    //==============================================================================================
    // SERVER
    //==============================================================================================

    // The request is queued after the caller's current work on the main thread, so values the
    // caller stores right after the call (sign-in stores "accountid" last) are in its params.
    private static void send(Context context, StringRequest request) {
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        new Handler(Looper.getMainLooper()).post(() -> {
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(request);
        });
    }

    /**
     * Refreshes the account's local data from getcounts.php, stored as First.java stores it, then
     * posts COMMENT/REFRESHHOME so an open settings screen redraws. The account id is read when
     * the request is sent, since sign-in calls this before it stores the id.
     */
    public static void getData(Context context) {
        final Context appContext = context.getApplicationContext();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getcounts.php", response -> {
            if (response.length() <= 5) return;
            try {
                JSONObject json = new JSONArray(response).getJSONObject(0);
                JSONArray names = json.names();
                if (names == null) return;
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    String value = String.valueOf(json.get(key));
                    if (key.contains("sponsor_online")) {
                        if (value.contains("null")) value = "0";
                        setKeyDataInt(appContext, "sponsor_online", Integer.parseInt(value));
                    } else if (key.contains("sponsorid")) {
                        if (value.contains("null")) value = "0";
                        setKeyDataInt(appContext, "sponsorid", Integer.parseInt(value));
                    } else if (key.equals("icon")) {
                        if (value.contains("null")) value = "0";
                        putIcon(appContext, Integer.parseInt(value));
                    } else if (!key.equals("id")) {
                        if (value.contains("null")) value = "";
                        setKeyData(appContext, key, value);
                    }
                }
                EventBus.getDefault().post(new MessageEvent("COMMENT", "REFRESHHOME", new Bundle()));
            } catch (JSONException | NumberFormatException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }, error -> FirebaseCrashlytics.getInstance().log("getData: " + error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("accountid", String.valueOf(getAccountID(appContext)));
                params.put("serversecret", SERVER_SECRET);
                params.put("sponsorid", String.valueOf(getKeyDataInt(appContext, "sponsorid")));
                params.put("type", "1");
                return params;
            }
        };
        send(appContext, stringRequest);
    }

    /**
     * Sends one account option to updatedetails.php and keeps it locally once the server has it.
     */
    public static void updateDetails(Context context, String optionName, String optionValue) {
        final Context appContext = context.getApplicationContext();
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "updatedetails.php",
                response -> {
                    if (response.contains("success")) {
                        setKeyData(appContext, optionName, optionValue);
                    }
                },
                error -> FirebaseCrashlytics.getInstance().log("updateDetails: " + error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", SERVER_SECRET);
                params.put("accountid", String.valueOf(getAccountID(appContext)));
                params.put("option_name", optionName);
                params.put("option_value", optionValue);
                return params;
            }
        };
        send(appContext, postRequest);
    }

    /**
     * Keeps the device's Firebase token as "FCM_TOKEN" (the login request sends it as "fcm") and
     * sends a signed-in account's token to the server as its "fcm" detail. With register true the
     * token is sent once per signed-in account: FLAG_FCM_TOKEN_12StepToolkit is set once it is
     * sent, and sign-out clears that flag. The token arrives after the caller's work on the main
     * thread, so an account id that sign-in stores after this call is there.
     */
    public static void checkFCMToken(Context context, boolean register) {
        final Context appContext = context.getApplicationContext();
        if (register && getFlag(appContext, "FLAG_FCM_TOKEN_12StepToolkit")) return;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) return;
            setKeyData(appContext, "FCM_TOKEN", task.getResult());
            if (getAccountID(appContext) <= 0) return;
            updateDetails(appContext, "fcm", task.getResult());
            if (register) setFlag(appContext, "FLAG_FCM_TOKEN_12StepToolkit", true);
        });
    }

    /**
     * Server settings for the app. The code names no request for them, so there is nothing to do
     * here.
     */
    public static void getServerSettings(Context context) {
    }

    /**
     * Reports the device's own address (its first non-loopback IPv4 address) as the account's
     * "ipaddress" detail.
     */
    public static void updateIPAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        updateDetails(context, "ipaddress", address.getHostAddress());
                        return;
                    }
                }
            }
        } catch (SocketException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reports the device type as the account's "devicetype" detail: 2, Android, as sign-up sends.
     */
    public static void updateDeviceType(Context context) {
        updateDetails(context, "devicetype", "2");
    }

    //==============================================================================================
    // USER CODES
    //==============================================================================================

    public static String encodeID(Context context, int accountId) {
        return new Hashids(HASHIDS_SALT, HASHIDS_MIN_LENGTH).encode(accountId);
    }

    public static String encodeAccountID(Context context) {
        return encodeID(context, getAccountID(context));
    }

    /**
     * The account id of a user code, or -1 if the code is not valid.
     */
    public static int decodeAccountID(String code) {
        long[] ids = new Hashids(HASHIDS_SALT, HASHIDS_MIN_LENGTH).decode(code);
        if (ids.length != 1 || ids[0] > Integer.MAX_VALUE) return -1;
        return (int) ids[0];
    }

    //==============================================================================================
    // TIME AND DATES
    //==============================================================================================

    /**
     * Now, in Unix seconds, as sent in every "tstamp".
     */
    public static String getTStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    public static String getCurrentTimeStampString() {
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
    }

    // Unix seconds as text to the pattern; text that is not a number is given back unchanged.
    private static String formatSeconds(String seconds, String pattern) {
        try {
            return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(seconds.trim()) * 1000L));
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    public static String getTimeStampString(String tstamp) {
        return formatSeconds(tstamp, DATE_TIME_FORMAT);
    }

    public static String getTimeStampStringDateOnly(String tstamp) {
        return formatSeconds(tstamp, DATE_FORMAT);
    }

    public static String getTimeStampStringTimeOnly(String tstamp) {
        return formatSeconds(tstamp, TIME_FORMAT);
    }

    public static String getDateStampString(String tstamp) {
        return formatSeconds(tstamp, DATE_FORMAT);
    }

    /**
     * Date and time of a record: from "tstamp", or the server's "timestamp" text when it has none.
     */
    public static String getTimtStampFromJSON(JSONObject json) {
        String tstamp = json.optString("tstamp");
        if (!tstamp.isEmpty()) return getTimeStampString(tstamp);
        return json.optString("timestamp");
    }

    /**
     * The date of a record, from "tstamp" or else from the date part of the "timestamp" text.
     */
    public static String getDatetStampFromJSON(JSONObject json) {
        String tstamp = json.optString("tstamp");
        if (!tstamp.isEmpty()) return getTimeStampStringDateOnly(tstamp);
        String timestamp = json.optString("timestamp");
        try {
            Date date = new SimpleDateFormat(DATE_TIME_FORMAT).parse(timestamp);
            return new SimpleDateFormat(DATE_FORMAT).format(Objects.requireNonNull(date));
        } catch (ParseException e) {
            return timestamp;
        }
    }

    /**
     * A stored day-month-year date ("5-3-2020", or with slashes) as "March 5th, 2020"; "" when the
     * value is not a date ("", "0").
     */
    public static String getFormattedDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date d;
        try {
            d = dateFormat.parse(date.replace("/", "-"));
        } catch (ParseException e) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Objects.requireNonNull(d));
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String suffix = "th";
        if (day == 1 || day == 21 || day == 31) suffix = "st";
        else if (day == 2 || day == 22) suffix = "nd";
        else if (day == 3 || day == 23) suffix = "rd";
        return MONTHS[calendar.get(Calendar.MONTH)] + " " + day + suffix + ", " + calendar.get(Calendar.YEAR);
    }

    /**
     * "Last seen" as HTML, from Unix seconds; "" when never seen.
     */
    public static String getLastSeen(int lastseen) {
        if (lastseen <= 0) return "";
        long minutes = Math.max(0L, System.currentTimeMillis() / 1000L - lastseen) / 60L;
        if (minutes < 1) return "Last seen <b>just now</b>";
        if (minutes < 60) return "Last seen <b>" + minutes + " min</b> ago";
        if (minutes < 24 * 60) return "Last seen <b>" + minutes / 60 + " h</b> ago";
        if (minutes < 30 * 24 * 60) return "Last seen <b>" + minutes / (24 * 60) + " days</b> ago";
        return "Last seen on <b>" + getDateStampString(String.valueOf(lastseen)) + "</b>";
    }

    public static int getNightTimeTotalQuestions(int recordID) {
        return NIGHT_TIME_QUESTIONS;
    }

    //==============================================================================================
    // AVATARS, FLAGS, LAYOUT
    //==============================================================================================

    /**
     * Avatar number to drawable: 1-20 are ic_lady_1..20, 21-40 ic_man_1..20, anything else (0 = no
     * picture) the plain ic_dp_none.
     */
    public static int getDPIconFromID(Context context, int iconNumber) {
        String name = null;
        if (iconNumber >= 1 && iconNumber <= 20) name = "ic_lady_" + iconNumber;
        else if (iconNumber >= 21 && iconNumber <= 40) name = "ic_man_" + (iconNumber - 20);
        int res = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return res != 0 ? res : R.drawable.ic_dp_none;
    }

    /**
     * The drawable as a rounded image: circular when circular is true, smoothed when antiAlias is.
     */
    public static Drawable getRoundedIcon(Context context, int drawableRes, boolean circular, boolean antiAlias) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes != 0 ? drawableRes : R.drawable.ic_dp_none);
        Objects.requireNonNull(drawable);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : dpToPx(48);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : dpToPx(48);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        rounded.setCircular(circular);
        rounded.setAntiAlias(antiAlias);
        return rounded;
    }

    /**
     * The flag emoji of a two-letter country code; "" for anything else.
     */
    public static String getFlagFromCountryCode(String countryCode) {
        if (countryCode == null || countryCode.trim().length() != 2) return "";
        String code = countryCode.trim().toUpperCase();
        if (!Character.isLetter(code.charAt(0)) || !Character.isLetter(code.charAt(1))) return "";
        return new String(Character.toChars(0x1F1E6 + code.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + code.charAt(1) - 'A'));
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A vertical list that does not scroll by itself, for lists inside a scrolling screen.
     */
    public static RecyclerView.LayoutManager getNoScrollLinearLayoutManager(Context context) {
        return new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    public static void setBlueTint(Context context, ImageView imageView) {
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.functions_blue), PorterDuff.Mode.SRC_IN);
    }

    public static void setGrayTint(Context context, ImageView imageView) {
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.functions_gray), PorterDuff.Mode.SRC_IN);
    }

    /**
     * The light toolbar of a screen: the bottom navigation is hidden, the toolbar becomes the
     * action bar with a back arrow, and the title goes in textViewTitleToolBarLight.
     */
    public static void setupExtraLightToolbar(View root, Activity activity, String title) {
        TextView textViewTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);

        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        textViewTitleToolBarLight.setText("");
        try {
            ((AppCompatActivity) Objects.requireNonNull(activity)).setSupportActionBar(toolbar);
            Objects.requireNonNull(((AppCompatActivity) activity).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(ContextCompat.getColor(activity, R.color.functions_coal), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        textViewTitleToolBarLight.setText(title);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //==============================================================================================
    // TAPS, CHECKS, FOREGROUND
    //==============================================================================================

    /**
     * True for a tap that follows the last accepted one too closely; the caller then ignores it.
     */
    public static boolean doubleClicked(Context context) {
        long now = SystemClock.elapsedRealtime();
        long last = getKeyDataLong(context, "last_click_time");
        // A clock behind the stored time (the device restarted) starts afresh.
        if (last != 0L && now >= last && now - last < DOUBLE_CLICK_MS) return true;
        setKeyDataLong(context, "last_click_time", now);
        return false;
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True while the app's UI is in night mode.
     */
    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean applicationInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the open form as having unsaved changes when the user edits the field.
     */
    public static void addCustomTextViewChangedListener(Context context, TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set by the screen itself (loading a record) comes while the field has no
                // focus, so only typing marks the form.
                if (textView.hasFocus()) setFlag(context, "has_not_saved_notes_data", true);
            }
        });
    }

    //==============================================================================================
    // ADVERTS
    //==============================================================================================

    // Bought: the whole app ("subscribed"), or the feature of this sku.
    private static boolean hasPurchased(Context context, String sku) {
        if (getFlag(context, "subscribed")) return true;
        return sku != null && !sku.isEmpty()
                && (getFlag(context, sku) || getFlag(context, sku + "purchased"));
    }

    // An interstitial is due when the interval has passed since the last one, or enough records
    // were opened since; a due advert starts the count again.
    private static boolean advertDue(Context context) {
        long now = System.currentTimeMillis();
        if (now - getKeyDataLong(context, "last_advert_time") < ADVERT_INTERVAL_MS
                && getKeyDataInt(context, "tap_count") < TAPS_PER_ADVERT) {
            return false;
        }
        setKeyDataLong(context, "last_advert_time", now);
        setKeyDataInt(context, "tap_count", 0);
        return true;
    }

    public static void addToTapCount(Context context) {
        setKeyDataInt(context, "tap_count", getKeyDataInt(context, "tap_count") + 1);
    }

    public static boolean canShowAdvert(Context context, String sku) {
        return !hasPurchased(context, sku) && advertDue(context);
    }

    public static boolean canShowLiteratureAdvert(Context context) {
        return !hasPurchased(context, null) && advertDue(context);
    }

    public static boolean canShowBanner(Context context, String sku) {
        return !hasPurchased(context, sku);
    }

    /**
     * Loads a banner into container (the layout's own R.id.adView if it has one). The container
     * shows once an advert has loaded, and content then keeps clear of it; if none loads, the
     * banner and the container are hidden.
     */
    public static void showAdvertBanner(View root, View content, Context context, LinearLayout container) {
        AdView adView = root.findViewById(R.id.adView);
        if (adView == null) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(BANNER_AD_UNIT_ID);
            container.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final AdView banner = adView;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
                banner.post(() -> content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                        content.getPaddingRight(), banner.getHeight()));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                banner.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    //==============================================================================================
    // SOUND AND ANIMATION
    //==============================================================================================

    /**
     * 1: a notify, nudge or wave went out; 2: a comment came in; 3: a thumbs up.
     */
    public static void playJingleSound(Context context, int which) {
        int res;
        if (which == 1) res = R.raw.jingle_1;
        else if (which == 2) res = R.raw.jingle_2;
        else if (which == 3) res = R.raw.jingle_3;
        else return;
        MediaPlayer mediaPlayer = MediaPlayer.create(context, res);
        if (mediaPlayer == null) return;
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    /**
     * Draws the eye to a view: a strong shake after a successful action, a gentle swing otherwise.
     */
    public static void shakeItUp(Context context, View view, boolean strong) {
        ObjectAnimator animator = strong
                ? ObjectAnimator.ofFloat(view, View.ROTATION, 0f, -15f, 15f, -15f, 15f, -10f, 10f, 0f)
                : ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 10f, -10f, 5f, -5f, 0f);
        animator.setDuration(700);
        animator.start();
    }

    //==============================================================================================
    // DIALOGS, TIPS AND TOASTS
    //==============================================================================================

    public static void showDialog(Context context, String title, String message) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .backgroundColor(Color.WHITE)
                .titleColor(ContextCompat.getColor(context, R.color.functions_coal))
                .contentColor(ContextCompat.getColor(context, R.color.functions_coal))
                .positiveColor(ContextCompat.getColor(context, R.color.functions_coal))
                .positiveText(R.string.functions_ok)
                .show();
    }

    private static int noticeText(int noticeId) {
        switch (noticeId) {
            case 1:
                return R.string.functions_notice_1;
            case 2:
                return R.string.functions_notice_2;
            case 5:
                return R.string.functions_notice_5;
            case 6:
                return R.string.functions_terms_6;
            case 7:
                return R.string.functions_notice_7;
            default:
                return 0;
        }
    }

    /**
     * Shows notice noticeId the first time only.
     */
    public static void showNoticeOnce(Context context, int noticeId) {
        int text = noticeText(noticeId);
        if (text == 0 || getFlag(context, "notice_shown_" + noticeId)) return;
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        setFlag(context, "notice_shown_" + noticeId, true);
        showDialog(context, context.getString(R.string.functions_notice_title), context.getString(text));
    }

    /**
     * Asks the user to accept the terms of notice noticeId; the answer is posted as ACCEPTED or
     * NOT_ACCEPTED for the sponsorship screens.
     */
    public static void showAcceptanceNotice(Context context, int noticeId) {
        int text = noticeText(noticeId);
        if (text == 0) return;
        new MaterialDialog.Builder(context)
                .title(R.string.functions_terms_title)
                .content(text)
                .backgroundColor(Color.WHITE)
                .titleColor(ContextCompat.getColor(context, R.color.functions_coal))
                .contentColor(ContextCompat.getColor(context, R.color.functions_coal))
                .positiveColor(ContextCompat.getColor(context, R.color.functions_blue))
                .negativeColor(ContextCompat.getColor(context, R.color.functions_coal))
                .positiveText(R.string.functions_accept)
                .negativeText(R.string.functions_decline)
                .cancelable(false)
                .onPositive((dialog, which) -> EventBus.getDefault().post(
                        new MessageEvent("ACCEPTED", String.valueOf(noticeId), new Bundle())))
                .onNegative((dialog, which) -> EventBus.getDefault().post(
                        new MessageEvent("NOT_ACCEPTED", String.valueOf(noticeId), new Bundle())))
                .show();
    }

    /**
     * Shows the user's own code with a button that shares it.
     */
    public static void showShareCodeDialog(Context context, Activity activity) {
        String code = encodeAccountID(context);
        new MaterialDialog.Builder(context)
                .title(R.string.functions_share_code_title)
                .content(context.getString(R.string.functions_share_code_content, code))
                .backgroundColor(Color.WHITE)
                .titleColor(ContextCompat.getColor(context, R.color.functions_coal))
                .contentColor(ContextCompat.getColor(context, R.color.functions_coal))
                .positiveColor(ContextCompat.getColor(context, R.color.functions_blue))
                .negativeColor(ContextCompat.getColor(context, R.color.functions_coal))
                .positiveText(R.string.functions_share)
                .negativeText(R.string.functions_close)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.functions_share_code_text, code));
                    activity.startActivity(Intent.createChooser(intent, context.getString(R.string.functions_share_with)));
                })
                .show();
    }

    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    /**
     * A tip next to anchor, shown once per text: it goes on a tap or after a few seconds.
     */
    public static void showTip(Context context, View anchor, String text) {
        String key = "tip_shown_" + Integer.toHexString(text.hashCode());
        if (anchor == null || getFlag(context, key)) return;
        anchor.post(() -> {
            if (anchor.getWindowToken() == null || getFlag(context, key)) return;
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.functions_coal));
            textView.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
            textView.setMaxWidth(dpToPx(260));
            PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setOutsideTouchable(true);
            Runnable dismiss = () -> {
                if (popupWindow.isShowing() && textView.isAttachedToWindow()) popupWindow.dismiss();
            };
            textView.setOnClickListener(v -> dismiss.run());
            popupWindow.showAsDropDown(anchor);
            setFlag(context, key, true);
            textView.postDelayed(dismiss, 5000);
        });
    }

    /**
     * A message along the bottom of the screen that holds view (MyProfileFragment, after the
     * account is deleted).
     */
    public static void showSnackbar(Context context, View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void toastyWarning(Context context) {
        Toasty.warning(context, context.getString(R.string.functions_warning), Toast.LENGTH_SHORT, true).show();
    }

    public static void toastyUnexpectedError(Context context, Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        Toasty.error(context, context.getString(R.string.functions_unexpected_error), Toast.LENGTH_SHORT, true).show();
    }
}
