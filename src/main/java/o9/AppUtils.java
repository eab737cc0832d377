package o9;

import android.content.Context;
import android.util.Log;

import com.fenlaro.aa12steptoolkit._Functions;

/**
 * The helpers the extras/ versions of the push service and reminder receiver call; each does what
 * the root versions do with _Functions at the same points.
 */
public class AppUtils {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void rescheduleReminders(Context context) {
        _Functions.runAfter(context);
    }

    public static int getNotificationIcon(Context context, int icon) {
        return _Functions.getDPIconFromID(context, icon);
    }

    public static boolean readBoolean(Context context, String key) {
        return _Functions.getFlag(context, key);
    }

    public static boolean isRecordOpen(Context context, int step, int recordId) {
        return _Functions.getCurrentRecord(context, step, recordId);
    }

    public static boolean isAppInForeground(Context context) {
        return _Functions.applicationInForeground(context);
    }

    /**
     * The comment jingle, played when a comment arrives on the record open on screen.
     */
    public static void playNotificationSound(Context context) {
        _Functions.playJingleSound(context, 2);
    }
}
