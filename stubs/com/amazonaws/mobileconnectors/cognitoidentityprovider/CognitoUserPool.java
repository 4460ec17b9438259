// Stand-in for the Cognito user pool: getCurrentUser() is the signed-in user, whose e-mail is the
// one given on the stand-in sign-in screen.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;

public class CognitoUserPool {
    public static String email;

    /**
     * Both arguments are ignored in this stub; the SDK reads the pool's id and client from the
     * configuration.
     */
    public CognitoUserPool(Context context, AWSConfiguration configuration) {
    }

    public CognitoUser getCurrentUser() {
        return new CognitoUser(email);
    }
}
