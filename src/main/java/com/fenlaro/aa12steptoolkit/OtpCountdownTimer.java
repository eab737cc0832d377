/*
 * Counts down the resend delay for OTP, showing the whole seconds left on its resend button and
 * enabling the button when time runs out.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

class OtpCountdownTimer extends CountDownTimer {
    OTP owner;

    OtpCountdownTimer(OTP owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 29600 ms shows as 29.
        owner.btnResendCode.setText("Resend Code " + "(" + millisUntilFinished / 1000 + ")");
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onFinish() {
        owner.btnResendCode.setText("Resend Code");
        owner.btnResendCode.setEnabled(true);
    }
}
