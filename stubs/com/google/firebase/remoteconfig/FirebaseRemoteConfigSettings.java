// Stand-in for Firebase Remote Config's settings (not served).
package com.google.firebase.remoteconfig;

/**
 * Stores developer mode; unlike Firebase, it never changes fetching here.
 */
public class FirebaseRemoteConfigSettings {

    final boolean developerModeEnabled;

    FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class Builder {

        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerModeEnabled);
        }
    }
}
