package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthResult (firebase-auth, not served here): what a successful
 * sign-in gives; the app reads nothing from it.
 */
public interface AuthResult {
}
