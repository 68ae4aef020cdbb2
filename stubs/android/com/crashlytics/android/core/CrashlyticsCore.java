package com.crashlytics.android.core;

/**
 * Stand-in for Crashlytics' core kit, a crash reporting service that can't be had here.
 */
public class CrashlyticsCore {

    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
