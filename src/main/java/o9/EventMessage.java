package o9;

import android.os.Bundle;

/**
 * The event the extras/ push service posts: a name, an action and its data.
 */
public class EventMessage {
    public final String name;
    public final String action;
    public final Bundle data;

    public EventMessage(String name, String action, Bundle data) {
        this.name = name;
        this.action = action;
        this.data = data;
    }
}
