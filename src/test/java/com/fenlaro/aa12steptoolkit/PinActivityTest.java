/*
 * Drives PinActivity by pressing the digit keys of pin_lock_view by their labels, starting it with
 * an action extra. Action 1 sets a PIN, which is typed twice; action 5 unlocks with the stored
 * PIN. The tests check the saved PIN, the wrong-PIN toast, that typed digits do not appear under
 * the activity's log tag, and that a mismatched confirmation returns to the first prompt.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PinActivityTest extends AppTestBase {

    private PinActivity open(int action) {
        Intent intent = new Intent(context, PinActivity.class).putExtra("action", action);
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    private static void type(PinActivity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each digit is pressed by clicking the key whose text matches it.
            clickText(activity.findViewById(R.id.pin_lock_view), String.valueOf(digit));
        }
    }

    @Test
    public void setsThenUnlocksAPin() {
        PinActivity set = open(1);
        type(set, "1234");
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals("1234", _Functions.getKeyData(context, "PIN"));

        PinActivity unlock = open(5);
        type(unlock, "9999");
        // A wrong PIN starts no activity and only shows a toast.
        assertNull(shadowOf(unlock).getNextStartedActivity());
        assertTrue(lastToast().contains("Incorrect PIN"));

        type(unlock, "1234");
        assertEquals(MainActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedPinIsNotLogged() {
        type(open(1), "2580");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PinActivity.TAG)) {
            // The check looks for the first three digits, so even a partial echo of the PIN fails
            // the test.
            assertFalse(item.msg, item.msg.contains("258"));
        }
    }

    @Test
    public void mismatchedConfirmationStartsOver() {
        PinActivity set = open(1);
        type(set, "1234");
        type(set, "4321");
        assertTrue(lastToast().contains("Did not match"));
        // After a mismatch, the stored PIN is not a 4-character value.
        assertTrue(_Functions.getKeyData(context, "PIN").length() != 4);
        assertEquals("Enter a new 4-digit PIN", ((android.widget.TextView) set.findViewById(R.id.profile_name)).getText().toString());
    }
}
