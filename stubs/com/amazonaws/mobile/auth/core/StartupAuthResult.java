// Stand-in for AWS Mobile sign-in's startup result: whether a session was resumed.
package com.amazonaws.mobile.auth.core;

public class StartupAuthResult {
    private final IdentityManager identityManager;

    StartupAuthResult(IdentityManager identityManager) {
        this.identityManager = identityManager;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public boolean isUserSignedIn() {
        return identityManager.isUserSignedIn();
    }
}
