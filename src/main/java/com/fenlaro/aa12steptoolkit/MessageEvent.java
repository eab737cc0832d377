/*
 * Immutable EventBus payload carrying a message topic, an action within it and a Bundle of extra
 * data.
 */
package com.fenlaro.aa12steptoolkit;

import android.os.Bundle;

public class MessageEvent {
    public final String message;
    public final String action;
    public final Bundle bundle;

    public MessageEvent(String message, String action, Bundle bundle) {
        this.message = message;
        this.action = action;
        this.bundle = bundle;
    }
}
