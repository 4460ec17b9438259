// Stand-in for a Google sign-in account: getEmail() is its e-mail, given on the stand-in sign-in
// screen.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
