package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase Auth's PhoneAuthProvider (firebase-auth, not served here). Verifying a
 * number issues a fresh random 6-digit code under a new verification id and "sends" it: the SMS
 * lands in this process, where a run or test reads it with getLastSmsCode() / getLastSmsNumber(),
 * as it would reach the phone. Then onCodeSent is called on the main thread. A number that is not
 * a "+"-prefixed international number of 7 to 15 digits (spaces, dashes, brackets allowed) gets
 * onVerificationFailed with FirebaseAuthInvalidCredentialsException. FirebaseAuth checks codes
 * against the ones issued here.
 */
public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> issuedCodes = new HashMap<>();
    private static String lastSmsNumber;
    private static String lastSmsCode;

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Handed out with each code sent; passing it back asks for a fresh code. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        send(phoneNumber, activity, callbacks);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        send(phoneNumber, activity, callbacks);
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        send(options.phoneNumber, options.activity, options.callbacks);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null || verificationId.isEmpty() || smsCode == null || smsCode.isEmpty()) {
            throw new IllegalArgumentException("Verification id and code must not be empty");
        }
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The code in the last SMS sent, or null if none was sent. */
    public static synchronized String getLastSmsCode() {
        return lastSmsCode;
    }

    /** The number the last SMS went to, or null if none was sent. */
    public static synchronized String getLastSmsNumber() {
        return lastSmsNumber;
    }

    /** True once for the code issued under verificationId; a used code is gone. */
    static synchronized boolean useCode(String verificationId, String code) {
        if (!code.equals(issuedCodes.get(verificationId))) {
            return false;
        }
        issuedCodes.remove(verificationId);
        return true;
    }

    private static void send(String phoneNumber, Activity activity, OnVerificationStateChangedCallbacks callbacks) {
        Runnable report;
        if (!isPhoneNumber(phoneNumber)) {
            report = () -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "Not a valid phone number: " + phoneNumber));
        } else {
            String verificationId = UUID.randomUUID().toString();
            String code = String.format("%06d", random.nextInt(1_000_000));
            synchronized (PhoneAuthProvider.class) {
                issuedCodes.put(verificationId, code);
                lastSmsNumber = phoneNumber;
                lastSmsCode = code;
            }
            report = () -> callbacks.onCodeSent(verificationId, new ForceResendingToken());
        }
        // Callbacks scoped to an activity are dropped once it is gone.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null || !activity.isDestroyed()) {
                report.run();
            }
        });
    }

    private static boolean isPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || !phoneNumber.startsWith("+")) {
            return false;
        }
        String digits = phoneNumber.substring(1).replaceAll("[\\s()-]", "");
        return digits.matches("[0-9]{7,15}");
    }
}
