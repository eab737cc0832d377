/*
 * Runs a four-digit PIN pad whose behaviour is chosen by the integer "action" intent extra. Mode 1
 * asks for a new PIN, 2 confirms it, 3 checks the stored PIN and clears it, 4 checks the stored
 * PIN before moving on to a new one, and 5 checks it and opens MainActivity. The value stored
 * under key "PIN" is read once into currentPIN. The listener's onComplete advances mAction as a
 * small state machine, and refreshUI updates the prompt after every entry. Failed checks shake the
 * pad, show a warning toast and clear the dots.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import es.dmoral.toasty.Toasty;

public class PinActivity extends AppCompatActivity {

    public static final String TAG = "PinLockView";

    private PinLockView mPinLockView;

    /**
     * First entry, held between the new-PIN step (action 1) and the confirmation step (action 2).
     */
    private String mPin = "";
    private TextView tvProfileName;
    private Context mContext;

    /**
     * Current mode. It starts from the intent extra and is changed by onComplete: 4 becomes 1 once
     * the old PIN matches, and 1 becomes 2 after the first entry.
     */
    private int mAction = 0;

    /**
     * Snapshot of the stored PIN taken in onCreate. It is not re-read after this activity writes a
     * new value.
     */
    private String currentPIN = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pin);

        ImageView imageViewClose = findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(view1 -> finish());

        mContext = this;
        currentPIN = _Functions.getKeyData(PinActivity.this,"PIN");
        mAction = getIntent().getIntExtra("action", 0);

        mPinLockView = findViewById(R.id.pin_lock_view);
        IndicatorDots mIndicatorDots = findViewById(R.id.indicator_dots);

        tvProfileName = findViewById(R.id.profile_name);

        TextView textViewForgot = findViewById(R.id.textViewForgot);
        textViewForgot.setOnClickListener(v -> {
            new MaterialDialog.Builder(mContext)
                    .title("Clear Your Cache")
                    .titleColor(getResources().getColor(R.color.PastelRed))
                    .dividerColor(Color.RED)
                    .content(Html.fromHtml(
                            "You will have to reset your apps local data by clearing it's cache. Look up <b>'clear app cache android'</b> on Google.<br/><br/>Don't worry, your inventories are all safe on our servers.<br/><br/>Just remember to sign in back with your original method.<br/><br/>For further help, email us at help@support.example"))
                    .backgroundColor(Color.WHITE)
                    .contentColor(getResources().getColor(R.color.coal))
                    .positiveColor(getResources().getColor(R.color.colorAccent))
                    .negativeColor(getResources().getColor(R.color.gray))
                    .positiveText("Got It")
                    .icon(getResources().getDrawable(R.drawable.v_reset))
                    .maxIconSize(100)
                    .show();
            Log.d(TAG, "onCreate: Forgot");
        });

        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);

        // onComplete fires once four digits are entered, so every branch below compares four-digit
        // strings.
        mPinLockView.setPinLength(4);

        // handle button presses
        mPinLockView.setDeleteButtonPressedColor(getResources().getColor(R.color.coal));


        refreshUI();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("MESSAGE", "message");
        // The result code 999 with a MESSAGE extra is set up front. Whichever path finishes the
        // activity, including the close icon, returns this same result.
        setResult(999, returnIntent);


    }

    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            Log.d(TAG, "onComplete");
            // With action 0 or any value not handled here, a completed entry only refreshes the
            // prompt.
            if (mAction == 1) {
                mPin = pin;
                mPinLockView.resetPinLockView();
                mAction = 2;
            } else if (mAction == 2) {
                // Example: 1234 entered in action 1 is kept in mPin, and entering 1234 again saves
                // it and finishes. Entering 1243 instead drops back to action 1, so both entries
                // must be repeated.
                if (mPin.equals(pin)) {
                    _Functions.setKeyData(mContext, "PIN", pin);
                    Toasty.normal(mContext, "PIN Set", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    shakeItUp();
                    Toasty.warning(mContext, "Did not match, try again!", Toast.LENGTH_LONG, false).show();
                    mPinLockView.resetPinLockView();
                    mAction = 1;
                }
            } else if (mAction == 3) {
                if (currentPIN.equals(pin)) {
                    Toasty.normal(mContext, "PIN Disabled", Toast.LENGTH_SHORT).show();
                    // Disabling stores an empty string under the same key rather than removing it.
                    _Functions.setKeyData(mContext, "PIN", "");
                    finish();
                } else {
                    shakeItUp();
                    Toasty.warning(mContext, "Incorrect PIN, try again!", Toast.LENGTH_SHORT, false).show();
                    mPinLockView.resetPinLockView();
                }
            } else if (mAction == 4) {
                if (currentPIN.equals(pin)) {
                    mPinLockView.resetPinLockView();
                    mAction = 1;
                } else {
                    shakeItUp();
                    Toasty.warning(mContext, "Incorrect PIN, try again!", Toast.LENGTH_SHORT, false).show();
                    mPinLockView.resetPinLockView();
                }
            } else if (mAction == 5) {
                if (currentPIN.equals(pin)) {
                    // On a match MainActivity is started; this activity is neither finished nor
                    // reset here.
                    startActivity(new Intent(mContext, MainActivity.class));
                } else {
                    shakeItUp();
                    Toasty.warning(mContext, "Incorrect PIN, try again!", Toast.LENGTH_SHORT, false).show();
                    mPinLockView.resetPinLockView();
                }
            }

            refreshUI();
        }

        @Override
        public void onEmpty() {
            Log.d(TAG, "Pin empty");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            Log.d(TAG, "Pin changed, new length " + pinLength);
        }
    };

    /**
     * The default prompt is written first and only actions 1 and 2 override it. Actions 0, 3, 4
     * and 5 all show the plain entry prompt.
     */
    private void refreshUI() {
        tvProfileName.setText("Enter your 4-digit PIN");
        if (mAction == 1) {
            tvProfileName.setText("Enter a new 4-digit PIN");
        } else if (mAction == 2) {
            tvProfileName.setText("Reconfirm your PIN");
        }
    }

    /**
     * Plays a 700 ms Tada animation on the PIN pad as feedback for a rejected entry.
     */
    private void shakeItUp() {
        YoYo.with(Techniques.Tada)
                .duration(700)
                .playOn(findViewById(R.id.pin_lock_view));

    }

}
