/*
 * Resumes the saved sign-in session and, once a user is known, sends the device's Firebase
 * messaging token to the game backend to decide where the user goes next. onCreate asks the
 * identity manager to resume the session, which calls back onComplete. A signed-in user goes
 * straight to fetchUserProfile; otherwise the sign-in UI is started with a handler that calls
 * fetchUserProfile after a successful sign-in. fetchUserProfile gets the token, then a worker
 * thread calls updateFcmToken. SUCCESS opens the online screen, NOT_EXIST opens profile creation
 * with the token attached, and anything else shows an error and closes the screen.
 */
package com.zenveren.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.auth.core.DefaultSignInResultHandler;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.amazonaws.mobile.auth.core.StartupAuthResult;
import com.amazonaws.mobile.auth.core.StartupAuthResultHandler;
import com.amazonaws.mobile.auth.ui.SignInActivity;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenveren.api.GameApi;
import com.zenveren.api.model.UpdateFcmTokenRequest;

// 로그인해서 유저아이디를 받아오기만 하는 액티비티
public class LoginActivity extends Activity implements StartupAuthResultHandler {
    /**
     * The activity argument is the screen that starts the next activity and is then finished. It
     * is this activity on a resumed session, or the one passed to the sign-in success callback.
     */
    private void fetchUserProfile(final Activity activity){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // If the token request fails, only a toast is shown and the backend is
                        // never called.
                        if(!task.isSuccessful()){
                            Toast.makeText(LoginActivity.this,R.string.error,Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final String token=task.getResult().getToken();
                        // Task listeners added without an executor run on the main thread, so the
                        // blocking API Gateway call is moved to a new thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    final AWSCredentialsProvider credentialsProvider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                                    // Use a api gateway client factory to connect to the backend with IAM authentication
                                    GameApi gameApi = new ApiClientFactory()
                                            .credentialsProvider(credentialsProvider)
                                            .build(GameApi.class);
                                    UpdateFcmTokenRequest updateFcmTokenRequest=new UpdateFcmTokenRequest();
                                    updateFcmTokenRequest.setFcmToken(token);
                                    // A null result would throw from the switch and end up in the
                                    // catch, the same as an unknown value.
                                    String result = gameApi.updateFcmToken(updateFcmTokenRequest).getResult();
                                    switch (result){
                                        case "SUCCESS":
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent=new Intent(activity,OnlineActivity.class);
                                                    activity.startActivity(intent);
                                                    activity.finish();
                                                }
                                            });
                                            break;
                                        // No profile exists for this identity yet, so the token is
                                        // forwarded as the "fcm_token" extra, which the profile
                                        // creation screen sends along with its registration.
                                        case "NOT_EXIST":
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent=new Intent(activity,CreateUserActivity.class);
                                                    intent.putExtra("fcm_token",token);
                                                    activity.startActivity(intent);
                                                    activity.finish();
                                                }
                                            });
                                            break;
                                        default:
                                            // Thrown so that unknown results share the error path:
                                            // a toast, then the screen closes.
                                            throw new RuntimeException();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast=Toast.makeText(activity, R.string.login_activity_failed_to_get_user_profile,Toast.LENGTH_SHORT);
                                            toast.show();
                                            activity.finish();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
    }

    @Override
    public void onComplete(StartupAuthResult startupAuthResult) {
        // Check if the user is already signed-in. If so, fetch the user profile.
        final IdentityManager identityManager = startupAuthResult.getIdentityManager();
        // A session restored without prompting skips the sign-in UI entirely.
        if (startupAuthResult.isUserSignedIn()) {
            fetchUserProfile(this);
            return;
        }

        // User is not signed-in, kick off the Sign-in UI.
        identityManager.setUpToAuthenticate(this, new DefaultSignInResultHandler() {
            @Override
            public void onSuccess(Activity callingActivity, IdentityProvider provider) {
                fetchUserProfile(callingActivity);
            }

            @Override
            public boolean onCancel(Activity callingActivity) {
                return true;
            }
        });

        // This activity finishes right after launching the sign-in screen, so on success
        // fetchUserProfile receives the sign-in flow's activity instead of this one.
        SignInActivity.startSignInActivity(this,
                App.authUiConfiguration);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        IdentityManager identityManager = IdentityManager.getDefaultIdentityManager();

        // Passing this as the handler makes onComplete run once the stored session has been
        // checked.
        identityManager.resumeSession(this, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on this screen ends the identity manager's sign-in wait and is consumed by
        // returning true.
        IdentityManager.getDefaultIdentityManager().expireSignInTimeout();
        return true;
    }
}
