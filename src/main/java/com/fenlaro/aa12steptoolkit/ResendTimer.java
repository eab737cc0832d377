/*
 * Counts down the resend delay on the login screen, writing the remaining whole seconds into the
 * activity's timer text on each tick, then hiding that text and re-enabling the resend control at
 * full opacity.
 */
package com.fenlaro.aa12steptoolkit;

import android.os.CountDownTimer;
import android.view.View;

class ResendTimer extends CountDownTimer {
    private final OB3LoginActivity activity;

    ResendTimer(OB3LoginActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops the remainder, so 4600 ms left shows "( 4 )".
        activity.resendTimerText.setText("( " + millisUntilFinished / 1000 + " )");
    }

    @Override
    public void onFinish() {
        activity.resendTimerText.setText("");
        activity.resendTimerText.setVisibility(View.GONE);

        activity.resendLayout.setEnabled(true);
        activity.resendLayout.setAlpha(1);
    }
}
