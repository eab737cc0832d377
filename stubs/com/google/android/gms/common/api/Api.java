package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api (play-services-base; here only for the sign-in stand-ins): names
 * a service a GoogleApiClient is built with, and the type of its options.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
