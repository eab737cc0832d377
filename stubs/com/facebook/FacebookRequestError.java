package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookRequestError (facebook-core, given a stand-in here):
 * why a Graph request failed.
 */
public final class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
