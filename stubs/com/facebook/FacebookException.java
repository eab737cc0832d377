package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException (facebook-core, given a stand-in here).
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
