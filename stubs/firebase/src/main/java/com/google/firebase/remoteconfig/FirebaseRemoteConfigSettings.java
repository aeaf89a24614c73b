/* Stand-in for Firebase Remote Config's settings (not served here): only what ServerUrl.kt builds. */
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    /**
     * Never read back here, unlike Firebase, which throttles fetches by it.
     */
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static final class Builder {
        private long minimumFetchIntervalInSeconds = 43_200;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
