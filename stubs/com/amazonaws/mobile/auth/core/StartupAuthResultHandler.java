// Stand-in for AWS Mobile sign-in's startup handler.
package com.amazonaws.mobile.auth.core;

public interface StartupAuthResultHandler {
    void onComplete(StartupAuthResult startupAuthResult);
}
