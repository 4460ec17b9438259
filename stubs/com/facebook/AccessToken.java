// Stand-in for Facebook's access token: getCurrentAccessToken() is the current one, for the name
// given on the stand-in sign-in screen.
package com.facebook;

public class AccessToken {
    public static AccessToken current;
    final String name;

    public AccessToken(String name) {
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }
}
