/*
 * Shows the text passed in the "BIG_TEXT" intent extra and, when allowed, loads a banner and an
 * interstitial ad. The interstitial load callback stores the ad in mInterstitialAd, clears it on
 * failure, and attaches the full-screen callback that clears it again once shown. The close button
 * reads that shared field: if the interstitial has not finished loading yet, or loading failed,
 * the activity simply finishes without an ad.
 */
package com.fenlaro.aa12steptoolkit;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays one notification's long text; the only state kept across callbacks is the loaded
 * interstitial.
 */
public class ActivityNotifications extends AppCompatActivity {

    private static final String TAG = "ActivityNotifications";
    /**
     * Null until a load succeeds, and reset to null on load failure or after the ad is shown, so
     * the close handler's null check is the only guard needed.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        TextView tvBody = findViewById(R.id.textView);
        String inputString = getIntent().getStringExtra("BIG_TEXT");
        tvBody.setText(inputString);

        ImageView imageViewClose = findViewById(R.id.imageViewClose);

        // Both ads depend on this check; when it fails no interstitial is ever loaded, so closing
        // just finishes the activity.
        if(_Functions.canShowBanner(this, "")) {
            AdView adView = findViewById(R.id.adView);
            // Set your test devices. Check your logcat output for the hashed device ID to
            // get test ads on a physical device.
            List<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDeviceIds.add("AF35FCE66B481361598D6D7C5FC02E35");
            testDeviceIds.add("E441D7550E7A797A4A168517AB809370");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            // The request configuration is applied before any loadAd call so that both the banner
            // and the interstitial requests use it.
            MobileAds.setRequestConfiguration(configuration);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.loadAd(new AdRequest.Builder().build());

            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;
                            // Safe to call only from here, because setFullScreenContentCallback uses
                            // mInterstitialAd without a null check and it has just been set.
                            setFullScreenContentCallback();
                            Log.i(TAG, "onAdLoaded");
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error
                            Log.i(TAG, loadAdError.getMessage());
                            mInterstitialAd = null;
                        }
                    });
        }

        imageViewClose.setOnClickListener(
                v -> {
                    // A second, separate permission check: an interstitial may be loaded under
                    // canShowBanner yet still be withheld here.
                    if(_Functions.canShowAdvert(this, "")) {
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(this);
                        }
                    }
                    // Runs whether or not an ad was shown, so the activity closes behind the
                    // full-screen ad.
                    finish();
                }
        );
    }

    /**
     * Assumes mInterstitialAd is non-null; it is only called from onAdLoaded right after the field
     * is assigned.
     */
    private void setFullScreenContentCallback(){
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("TAG", "The ad was dismissed.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Falls through to the default behaviour; the field is not cleared here, so a
                // failed show leaves the ad reference in place.
                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                mInterstitialAd = null;
                Log.d("TAG", "The ad was shown.");
            }

        });
    }

}
