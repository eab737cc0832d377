package com.facebook;

/**
 * Stand-in for the Facebook SDK's HttpMethod (facebook-core, given a stand-in here).
 */
public enum HttpMethod {
    GET, DELETE
}
