package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's PhoneAuthCredential (firebase-auth, not served here): a
 * verification id with the code the user typed for it.
 */
public class PhoneAuthCredential {
    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
