// Stand-in for a Cognito user pool user: getDetailsInBackground(handler) fetches its details.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;

import java.util.Collections;

public class CognitoUser {
    private final String email;

    CognitoUser(String email) {
        this.email = email;
    }

    /**
     * Calls the handler at once on the calling thread, whereas the SDK fetches the details on a
     * background thread.
     */
    public void getDetailsInBackground(GetDetailsHandler handler) {
        if (email == null)
            handler.onFailure(new IllegalStateException("no user signed in to the pool"));
        else
            handler.onSuccess(new CognitoUserDetails(new CognitoUserAttributes(Collections.singletonMap("email", email))));
    }
}
