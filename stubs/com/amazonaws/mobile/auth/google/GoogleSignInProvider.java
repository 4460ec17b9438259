// Stand-in for AWS Mobile sign-in's Google provider: the account is the e-mail given on the
// stand-in sign-in screen.
package com.amazonaws.mobile.auth.google;

import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleSignInProvider implements IdentityProvider {
    private GoogleSignInAccount account;

    /**
     * Ignored here; the SDK requests these permissions.
     */
    public static void setPermissions(String... permissions) {
    }

    public GoogleSignInAccount getSignedInAccount() {
        return account;
    }

    @Override
    public String getCognitoLoginKey() {
        return "accounts.google.com";
    }

    @Override
    public String getDisplayName() {
        return "Google";
    }

    @Override
    public void signedIn(String account) {
        this.account = new GoogleSignInAccount(account);
    }
}
