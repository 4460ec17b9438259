// Stand-in for AWS Mobile sign-in's user-pool provider: the account is the e-mail given on the
// stand-in sign-in screen; the login key names the pool of res/raw/awsconfiguration.json.
package com.amazonaws.mobile.auth.userpools;

import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.zenveren.gomoku.App;

import org.json.JSONException;

public class CognitoUserPoolsSignInProvider implements IdentityProvider {
    @Override
    public String getCognitoLoginKey() {
        try {
            return "cognito-idp.ap-northeast-2.amazonaws.com/" + App.awsConfiguration.optJsonObject("CognitoUserPool").getString("PoolId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getDisplayName() {
        return "E-mail";
    }

    @Override
    public void signedIn(String account) {
        CognitoUserPool.email = account;
    }
}
