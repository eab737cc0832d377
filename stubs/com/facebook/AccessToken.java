package com.facebook;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken (facebook-core, given a stand-in here): a random
 * token for one Facebook user, the permissions it was granted, and that user's email (what the
 * Graph API would show). Revoking its permissions makes it invalid.
 */
public final class AccessToken {
    private static AccessToken current;

    final String token;
    final String userId;
    final String email;
    final Set<String> permissions;
    boolean revoked;

    public AccessToken(String token, String userId, String email, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.permissions = permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
