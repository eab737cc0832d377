package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse (facebook-core, given a stand-in here): how a
 * Graph request ended; the error is null when it succeeded.
 */
public final class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
