package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookCallback (facebook-core, given a stand-in here): how a
 * login ends.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
