package com.andrognito.flashbar.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Stand-in for Flashbar's animation builder (com.andrognito.flashbar.anim, not served here): how a
 * Flashbar comes in or goes out, a fade over the set duration, with an overshoot if asked.
 */
public class FlashAnim {
    private long duration = 500;
    private boolean alpha;
    private boolean overshoot;

    private FlashAnim() {
    }

    public static FlashAnim with(Context context) {
        return new FlashAnim();
    }

    /** The whole bar is animated. */
    public FlashAnim animateBar() {
        return this;
    }

    public FlashAnim duration(long duration) {
        this.duration = duration;
        return this;
    }

    public FlashAnim alpha() {
        alpha = true;
        return this;
    }

    public FlashAnim overshoot() {
        overshoot = true;
        return this;
    }

    /** Runs this animation on the bar (used by Flashbar), then endAction if any. */
    public void run(View bar, boolean entering, Runnable endAction) {
        if (alpha) {
            bar.setAlpha(entering ? 0f : 1f);
        }
        bar.animate()
                .alpha(entering || !alpha ? 1f : 0f)
                .setDuration(duration)
                .setInterpolator(overshoot ? new OvershootInterpolator() : null)
                .withEndAction(endAction);
    }
}
