// Stand-in for AWS Mobile sign-in's Facebook provider: the account is the name given on the
// stand-in sign-in screen.
package com.amazonaws.mobile.auth.facebook;

import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.facebook.AccessToken;

public class FacebookSignInProvider implements IdentityProvider {
    /**
     * Ignored here; the SDK requests these permissions.
     */
    public static void setPermissions(String... permissions) {
    }

    @Override
    public String getCognitoLoginKey() {
        return "graph.facebook.com";
    }

    @Override
    public String getDisplayName() {
        return "Facebook";
    }

    @Override
    public void signedIn(String account) {
        AccessToken.current = new AccessToken(account);
    }
}
