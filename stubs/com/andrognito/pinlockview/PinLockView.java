package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for PinLockView (com.andrognito.pinlockview, not served here): a keypad of the digits
 * 1-9 and 0 and a delete key (text "DEL"). Digits build a PIN of the set length; each change fills
 * the attached IndicatorDots and is reported to the PinLockListener: onPinChange while the PIN is
 * short, onComplete when it reaches the length (further digits are ignored until it is reset or a
 * digit deleted), onEmpty when the last digit is deleted.
 */
public class PinLockView extends LinearLayout {
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "DEL"};

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;
    private Button deleteButton;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button key = new Button(context);
            key.setText(KEYS[i]);
            key.setAllCaps(false);
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (KEYS[i].isEmpty()) {
                key.setVisibility(INVISIBLE);
            } else if (KEYS[i].equals("DEL")) {
                deleteButton = key;
                key.setContentDescription("Delete");
                key.setOnClickListener(v -> deleteDigit());
            } else {
                String digit = KEYS[i];
                key.setOnClickListener(v -> addDigit(digit));
            }
        }
    }

    private void addDigit(String digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        updateDots();
        if (listener == null) {
            return;
        }
        if (pin.length() == pinLength) {
            listener.onComplete(pin.toString());
        } else {
            listener.onPinChange(pin.length(), pin.toString());
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.setLength(pin.length() - 1);
        updateDots();
        if (listener == null) {
            return;
        }
        if (pin.length() == 0) {
            listener.onEmpty();
        } else {
            listener.onPinChange(pin.length(), pin.toString());
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.setPinLength(pinLength);
        updateDots();
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        if (indicatorDots != null) {
            indicatorDots.setPinLength(pinLength);
        }
        resetPinLockView();
    }

    /** The delete key's text takes this colour while pressed. */
    public void setDeleteButtonPressedColor(int color) {
        int normal = deleteButton.getCurrentTextColor();
        deleteButton.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{color, normal}));
    }

    /** Clears the PIN typed so far, without telling the listener. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }
}
