/*
 * Drives the resend button's countdown for OTPFragment: each tick relabels it with whole seconds
 * left, and on finish restores the plain label and enables the button.
 */
package com.fenlaro.aa12steptoolkit;

import android.os.CountDownTimer;

class CountdownResendTimer extends CountDownTimer {

    final OTPFragment fragment;

    CountdownResendTimer(OTPFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onFinish() {
        fragment.resendButton.setText("Resend Code");
        fragment.resendButton.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops the fraction, so 29400 ms left shows as "Resend Code (29)".
        fragment.resendButton.setText("Resend Code (" + millisUntilFinished / 1000 + ")");
    }
}
