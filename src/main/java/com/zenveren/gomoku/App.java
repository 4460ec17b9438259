/*
 * Sets up shared services once per process at startup: an AWS identity manager with Facebook,
 * Cognito user pool and Google sign-in providers, then Firebase. The sign-in screen settings and
 * the AWS configuration sit in static fields for other code to read.
 */
package com.zenveren.gomoku;

import android.app.Application;
import android.graphics.Color;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.facebook.FacebookButton;
import com.amazonaws.mobile.auth.facebook.FacebookSignInProvider;
import com.amazonaws.mobile.auth.google.GoogleButton;
import com.amazonaws.mobile.auth.google.GoogleSignInProvider;
import com.amazonaws.mobile.auth.ui.AuthUIConfiguration;
import com.amazonaws.mobile.auth.userpools.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.google.firebase.FirebaseApp;

public class App extends MultiDexApplication {
    /**
     * The tag is the simple name of android.app.Application, so log lines read "Application", not
     * this subclass's name.
     */
    private static final String TAG = Application.class.getSimpleName();

    /**
     * Null until onCreate runs initServices.
     */
    public static AWSConfiguration awsConfiguration;
    public static AuthUIConfiguration authUiConfiguration = new AuthUIConfiguration.Builder()
            .userPools(true)
            .signInButton(FacebookButton.class)
            .signInButton(GoogleButton.class)
            .backgroundColor(Color.TRANSPARENT)
            .isBackgroundColorFullScreen(true)
            .build();
    private void initServices() {
        awsConfiguration = new AWSConfiguration(this);
        // A default identity manager that is already registered is kept, so the providers below
        // are added to it rather than to a new one.
        if(IdentityManager.getDefaultIdentityManager()==null){
            IdentityManager.setDefaultIdentityManager(new IdentityManager(getApplicationContext(), awsConfiguration));
        }
        // Both social providers are limited to public_profile before they are registered.
        FacebookSignInProvider.setPermissions("public_profile");
        GoogleSignInProvider.setPermissions("public_profile");
        IdentityManager.getDefaultIdentityManager().addSignInProvider(FacebookSignInProvider.class);
        IdentityManager.getDefaultIdentityManager().addSignInProvider(CognitoUserPoolsSignInProvider.class);
        IdentityManager.getDefaultIdentityManager().addSignInProvider(GoogleSignInProvider.class);

        FirebaseApp.initializeApp(this);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Application.onCreate - Initializing application...");
        super.onCreate();
        initServices();
        Log.d(TAG, "Application.onCreate - Application initialized OK");
    }
}
