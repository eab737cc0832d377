/*
 * Reports whether the device's active network is available and connected. It uses one shared
 * instance, and getInstance stores the application context in a static field that isOnline then
 * reads.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class NetStatus {
    private static NetStatus instance = new NetStatus();
    static Context context;
    ConnectivityManager connectivityManager;
    NetworkInfo wifiInfo, mobileInfo;
    boolean connected = false;

    /**
     * Storing the application context rather than the caller's keeps the static field from holding
     * an Activity; each call replaces the stored context.
     */
    public static NetStatus getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        return instance;
    }

    public boolean isOnline() {
        try {
            connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            connected = info != null && info.isAvailable() && info.isConnected();
            return connected;

        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return connected;
    }

    public void showToast(Context context) {
        Toasty.warning(context, "Internet Error!", Toast.LENGTH_SHORT, true).show();
    }
}
