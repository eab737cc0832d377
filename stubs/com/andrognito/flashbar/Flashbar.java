/*
 * Builder collects the settings, and show() builds a horizontal bar (optional app icon, bold white
 * title over white message, optional action button) and adds it to the activity's content view at
 * the top or bottom. It then runs the enter animation and, if the duration is positive, posts
 * dismiss; the default duration of 0 keeps the bar until it is dismissed. dismiss() clears the bar
 * field first, so later calls do nothing, then either hands removal to the exit animation as its
 * callback or removes the bar at once. A sideways swipe longer than a third of the bar's width
 * dismisses it, and a shorter one snaps it back.
 */
package com.andrognito.flashbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andrognito.flashbar.anim.FlashAnim;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Flashbar (com.andrognito.flashbar, not served here): a bar laid over the activity's
 * content at its top or bottom, with icon, title, message and one action button whose taps go to
 * the primary action listener. It goes away after its duration, on dismiss(), or when swiped
 * sideways if swipe-to-dismiss is on.
 */
public class Flashbar {

    public enum Gravity {TOP, BOTTOM}

    public enum Vibration {SHOW, DISMISS}

    public interface OnActionTapListener {
        void onActionTapped(Flashbar bar);
    }

    private final Builder builder;
    private LinearLayout bar;

    private Flashbar(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Activity activity = builder.activity;
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackgroundColor(builder.backgroundColorRes != 0
                ? activity.getResources().getColor(builder.backgroundColorRes) : Color.DKGRAY);
        if (builder.shadow) {
            bar.setElevation(builder.shadowStrength * density);
        }
        if (builder.showIcon) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(activity.getApplicationInfo().icon);
            icon.setColorFilter(builder.iconColorFilter);
            bar.addView(icon, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        TextView title = new TextView(activity);
        title.setText(builder.title);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView message = new TextView(activity);
        message.setText(builder.message);
        message.setTextColor(Color.WHITE);
        texts.addView(title);
        texts.addView(message);
        bar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (builder.actionText != null) {
            Button action = new Button(activity);
            action.setText(builder.actionText);
            action.setOnClickListener(v -> {
                if (builder.actionListener != null) {
                    builder.actionListener.onActionTapped(this);
                }
            });
            bar.addView(action);
        }
        if (builder.swipeToDismiss) {
            bar.setOnTouchListener(new SwipeToDismiss());
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                builder.gravity == Gravity.TOP ? android.view.Gravity.TOP : android.view.Gravity.BOTTOM);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar, params);
        if (builder.vibrations.contains(Vibration.SHOW)) {
            bar.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (builder.enterAnimation != null) {
            builder.enterAnimation.run(bar, true, null);
        }
        if (builder.duration > 0) {
            bar.postDelayed(this::dismiss, builder.duration);
        }
    }

    public void dismiss() {
        LinearLayout shown = bar;
        if (shown == null) {
            return;
        }
        bar = null;
        if (builder.vibrations.contains(Vibration.DISMISS)) {
            shown.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        Runnable remove = () -> {
            if (shown.getParent() != null) {
                ((ViewGroup) shown.getParent()).removeView(shown);
            }
        };
        if (builder.exitAnimation != null) {
            builder.exitAnimation.run(shown, false, remove);
        } else {
            remove.run();
        }
    }

    private class SwipeToDismiss implements View.OnTouchListener {
        private float downX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    v.setTranslationX(event.getRawX() - downX);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (Math.abs(event.getRawX() - downX) > v.getWidth() / 3f) {
                        dismiss();
                    } else {
                        v.setTranslationX(0);
                    }
                    return true;
            }
            return false;
        }
    }

    public static class Builder {
        private final Activity activity;
        private Gravity gravity = Gravity.BOTTOM;
        private String title;
        private String message;
        private List<Vibration> vibrations = Arrays.asList();
        private int backgroundColorRes;
        private boolean showIcon;
        private int iconColorFilter;
        private long duration;
        private boolean swipeToDismiss;
        private String actionText;
        private OnActionTapListener actionListener;
        private FlashAnim enterAnimation;
        private FlashAnim exitAnimation;
        private boolean shadow;
        private int shadowStrength;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder gravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder vibrateOn(Vibration... vibrations) {
            this.vibrations = Arrays.asList(vibrations);
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            this.backgroundColorRes = colorRes;
            return this;
        }

        public Builder showIcon() {
            this.showIcon = true;
            return this;
        }

        public Builder iconColorFilter(int color) {
            this.iconColorFilter = color;
            return this;
        }

        /** How long the bar stays, in milliseconds. */
        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder enableSwipeToDismiss() {
            this.swipeToDismiss = true;
            return this;
        }

        public Builder primaryActionText(String text) {
            this.actionText = text;
            return this;
        }

        public Builder primaryActionTapListener(OnActionTapListener listener) {
            this.actionListener = listener;
            return this;
        }

        public Builder enterAnimation(FlashAnim animation) {
            this.enterAnimation = animation;
            return this;
        }

        public Builder exitAnimation(FlashAnim animation) {
            this.exitAnimation = animation;
            return this;
        }

        /** A shadow of the given strength (elevation in dp) under the bar. */
        public Builder castShadow(boolean shadow, int strength) {
            this.shadow = shadow;
            this.shadowStrength = strength;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }
}
