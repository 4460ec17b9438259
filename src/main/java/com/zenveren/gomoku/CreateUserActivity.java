/*
 * Lets a signed-in user choose a display name and registers it with the game backend, together
 * with the messaging token passed in by the login screen. The create button checks the name on the
 * UI thread. A worker thread then builds an API client from the current identity's credentials and
 * calls registerUser. The result string decides whether the user opens the online screen, returns
 * to login, or sees a failure toast. The logout button signs out and goes back to login.
 */
package com.zenveren.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenveren.api.GameApi;
import com.zenveren.api.model.RegisterUserRequest;

public class CreateUserActivity extends android.support.v7.app.AppCompatActivity {
    private AdView adView;
    private EditText nameEdit;
    /**
     * Set once in onCreate from the "fcm_token" extra and sent unchanged with the registration;
     * getStringExtra gives null when the starting intent has no such extra.
     */
    private String fcmToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        adView=findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        fcmToken=getIntent().getStringExtra("fcm_token");
        Button logoutButton=findViewById(R.id.log_out_button);
        Button createButton=findViewById(R.id.create_button);
        nameEdit=findViewById(R.id.created_user_name_edit_text);

        //초기화
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IdentityManager identityManager = IdentityManager.getDefaultIdentityManager();
                // When no user is signed in, the tap does nothing and the screen stays open.
                if (identityManager.isUserSignedIn()) {
                    identityManager.signOut();
                    identityManager.getUserID(null);
                    Intent intent=new Intent(CreateUserActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared final so the worker thread can read the name as it was at tap time,
                // even if the field is edited afterward.
                final String name=nameEdit.getText().toString();
                // An empty field is rejected before any network call is made.
                if(name.length()<=0){
                    Toast.makeText(CreateUserActivity.this, R.string.user_name_empty,Toast.LENGTH_SHORT).show();
                    return;
                }
                // Length counts UTF-16 chars, so a 32-char name passes, while a 33-char name shows
                // the naming-rule toast and stops here.
                if(name.length()>32){
                    Toast.makeText(CreateUserActivity.this, R.string.create_user_activity_user_name_desc,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The backend call runs off the main thread, where Android forbids network access,
                // so every UI change below is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The credentials come from the default identity manager, so
                            // registration runs under whichever identity is signed in at tap time.
                            final AWSCredentialsProvider credentialsProvider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                            GameApi gameApi = new ApiClientFactory()
                                    .credentialsProvider(credentialsProvider)
                                    .build(GameApi.class);
                            RegisterUserRequest registerUserRequest=new RegisterUserRequest();
                            registerUserRequest.setName(name);
                            registerUserRequest.setFcmToken(fcmToken);
                            String result=gameApi.registerUser(registerUserRequest).getResult();
                            // A null result would make this string switch throw a
                            // NullPointerException, which the catch turns into the failure toast,
                            // just like the default case.
                            switch (result){
                                case "SUCCESS":
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent=new Intent(CreateUserActivity.this,OnlineActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    break;
                                // The user is sent back to the login screen, which repeats the
                                // token update and, on SUCCESS, opens the online screen.
                                case "ALREADY_EXIST":
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CreateUserActivity.this, R.string.already_created_profile,Toast.LENGTH_SHORT).show();
                                            Intent intent=new Intent(CreateUserActivity.this,LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    break;
                                default:
                                    // Any other result is thrown on purpose so it takes the same
                                    // path as a network error: a stack trace and the failure
                                    // toast, with the user left here to retry.
                                    throw new RuntimeException();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CreateUserActivity.this, R.string.create_user_activity_failed_to_create_user,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }
}
