// Stand-in for AWS Mobile sign-in's screen settings; the stand-in screen uses the background
// colour.
package com.amazonaws.mobile.auth.ui;

public class AuthUIConfiguration {
    final int backgroundColor;

    private AuthUIConfiguration(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Only backgroundColor is kept; the SDK's Builder also keeps the other settings.
     */
    public static class Builder {
        private int backgroundColor;

        public Builder userPools(boolean enabled) {
            return this;
        }

        public Builder signInButton(Class<?> button) {
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder isBackgroundColorFullScreen(boolean fullScreen) {
            return this;
        }

        public AuthUIConfiguration build() {
            return new AuthUIConfiguration(backgroundColor);
        }
    }
}
