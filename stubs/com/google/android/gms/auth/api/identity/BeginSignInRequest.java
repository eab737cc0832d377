package com.google.android.gms.auth.api.identity;

/**
 * Stand-in for one-tap sign-in's request (play-services-auth, given a stand-in here): whether
 * Google accounts may be offered, and whether only those already used to sign in to this app.
 */
public class BeginSignInRequest {
    final boolean googleIdTokensSupported;
    final boolean filterByAuthorizedAccounts;

    private BeginSignInRequest(Builder b) {
        googleIdTokensSupported = b.googleIdTokens != null && b.googleIdTokens.supported;
        filterByAuthorizedAccounts = b.googleIdTokens != null && b.googleIdTokens.filterByAuthorizedAccounts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private GoogleIdTokenRequestOptions googleIdTokens;

        private Builder() {
        }

        /** Saved passwords to offer; none are saved here. */
        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            return this;
        }

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            googleIdTokens = options;
            return this;
        }

        /** Signing in without asking when only one account fits; the chooser here never asks. */
        public Builder setAutoSelectEnabled(boolean enabled) {
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(this);
        }
    }

    public static final class PasswordRequestOptions {

        private PasswordRequestOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            public Builder setSupported(boolean supported) {
                return this;
            }

            public PasswordRequestOptions build() {
                return new PasswordRequestOptions();
            }
        }
    }

    public static final class GoogleIdTokenRequestOptions {
        final boolean supported;
        final boolean filterByAuthorizedAccounts;

        private GoogleIdTokenRequestOptions(Builder b) {
            supported = b.supported;
            filterByAuthorizedAccounts = b.filterByAuthorizedAccounts;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private boolean supported;
            private boolean filterByAuthorizedAccounts = true;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            /** The server's OAuth client id the id token is for; this stand-in issues no id token. */
            public Builder setServerClientId(String serverClientId) {
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filter) {
                this.filterByAuthorizedAccounts = filter;
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(this);
            }
        }
    }
}
