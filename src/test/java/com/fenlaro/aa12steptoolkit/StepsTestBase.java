package com.fenlaro.aa12steptoolkit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Drives the step screens of a MainActivity: waits for a screen or a text, taps and confirms.
 */
public abstract class StepsTestBase extends AppTestBase {
    protected MainActivity activity;

    protected NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_container);
    }

    protected void waitOn(int destination) {
        waitFor(() -> nav().getCurrentDestination().getId() == destination);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits until the view shows the text; on time-out says what it showed. */
    protected void waitText(int id, String expected) {
        try {
            waitFor(() -> view(id) != null && text(id).equals(expected));
        } catch (AssertionError e) {
            throw new AssertionError("expected \"" + expected + "\" but saw \"" + (view(id) == null ? null : text(id))
                    + "\"; last toast \"" + lastToast() + "\"");
        }
    }

    /** A tap a second after the last, past the app's double-tap guard. */
    protected void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        waitFor(() -> true);
    }

    protected RecyclerView rows() {
        return activity.findViewById(R.id.rvList);
    }

    protected void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);
    }
}
