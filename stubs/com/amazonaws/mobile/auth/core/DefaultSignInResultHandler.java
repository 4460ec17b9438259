// Stand-in for AWS Mobile sign-in's result handler, called by the sign-in screen.
package com.amazonaws.mobile.auth.core;

import android.app.Activity;

public abstract class DefaultSignInResultHandler {
    public abstract void onSuccess(Activity callingActivity, IdentityProvider provider);

    /** Returns whether the sign-in screen may close. */
    public abstract boolean onCancel(Activity callingActivity);
}
