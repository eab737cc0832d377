package com.andrognito.pinlockview;

/**
 * Stand-in for PinLockView's listener (com.andrognito.pinlockview, not served here): what the
 * keypad reports as the PIN is typed.
 */
public interface PinLockListener {

    /** The PIN has reached the set length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted and the PIN is not yet complete. */
    void onPinChange(int pinLength, String intermediatePin);
}
