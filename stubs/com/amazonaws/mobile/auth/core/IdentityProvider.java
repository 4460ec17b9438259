// Stand-in for AWS Mobile sign-in's identity provider: a provider that can sign a user in here.
package com.amazonaws.mobile.auth.core;

public interface IdentityProvider {
    /** The provider's login key, as Cognito names it. */
    String getCognitoLoginKey();

    /** The provider's name on the sign-in screen. */
    String getDisplayName();

    /** Takes the name or e-mail the user gave on the sign-in screen. */
    void signedIn(String account);
}
