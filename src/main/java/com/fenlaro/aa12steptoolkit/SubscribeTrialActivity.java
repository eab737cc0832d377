/*
 * Shows a full-screen, untitled offer for the annual plan with a free trial. It displays the
 * stored annual price with a trial note, and tapping continue requests the "annual" purchase
 * through MainActivity. Closing sets result code 999 with a MESSAGE extra and finishes.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class SubscribeTrialActivity extends AppCompatActivity {

    private static final String TAG = "SubscribeTrialActivity";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Both window changes come before setContentView, because requestWindowFeature must be
        // called before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_subscribe_trial);

        findViewById(R.id.imageViewClose).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("MESSAGE", "message");
            setResult(999, intent);
            finish();
        });

        String annualprice = _Functions.getKeyData(mContext, "annualprice");
        annualprice += " / year after FREE 7-day trial";

        TextView tv_SKUDetails = findViewById(R.id.tv_SKUDetails);
        tv_SKUDetails.setText(annualprice);

        LinearLayout layout_Continue = findViewById(R.id.layout_Continue);
        layout_Continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: Clicked");
                ((MainActivity) Objects.requireNonNull(mContext)).attemptPurchase("annual");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the fullscreen flag before the activity's window is torn down.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onDestroy();
    }
}
