/*
 * Shows the signed-in player's profile: name, login provider, and win and loss counts with win
 * rates for black and for white. It also has a button that opens the last game's record and one
 * that deletes the profile. onCreate wires the views, starts the provider lookup and starts a
 * thread that reads the user_table row keyed by the cached user ID; results are posted back to the
 * UI thread and drawn by showProfile. A missing row or a failed read shows a toast and closes the
 * screen. Deleting removes the player's game_table row, then the user_table row, and on success
 * finishes with RESULT_OK.
 */
package com.zenveren.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.amazonaws.mobile.auth.google.GoogleSignInProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private LinearLayout nameContainer;
    private LinearLayout providerContainer;
    private ConstraintLayout blackWinLoseContainer;
    private ConstraintLayout whiteWinLoseContainer;

    private TextView nameTextView;
    private TextView blackWinTextView;
    private TextView blackLoseTextView;
    private TextView blackRate;
    private TextView whiteWinTextView;
    private TextView whiteLoseTextView;
    private TextView whiteRate;
    private TextView providerTextView;

    private Button gotoRecordButton;
    private ProgressBar progressBar;

    /**
     * Game ID of the player's last game, set by showProfile only when the profile has one; the
     * record button sends it along.
     */
    private String lastGameId;
    private AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
        // The banner ad is requested with a default AdRequest as soon as the layout is set.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        nameContainer = findViewById(R.id.profile_name_container);
        providerContainer = findViewById(R.id.profile_provider_container);
        blackWinLoseContainer = findViewById(R.id.profile_black_win_lose_container);
        whiteWinLoseContainer = findViewById(R.id.profile_white_win_lose_container);
        nameTextView = findViewById(R.id.profile_name_text_view);
        blackWinTextView = findViewById(R.id.black_win_text_view);
        blackLoseTextView = findViewById(R.id.black_lose_text_view);
        blackRate = findViewById(R.id.black_rate);
        whiteWinTextView = findViewById(R.id.white_win_text_view);
        whiteLoseTextView = findViewById(R.id.white_lose_text_view);
        whiteRate = findViewById(R.id.white_rate);
        providerTextView = findViewById(R.id.profile_provider_text_view);
        Button deleteButton = findViewById(R.id.delete_button);
        gotoRecordButton = findViewById(R.id.goto_record_button);
        progressBar = findViewById(R.id.progress_bar);
        gotoRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, OnlineGamePlayResultActivity.class);
                intent.putExtra("game_id", lastGameId);
                startActivity(intent);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network calls run on their own thread, since Android forbids network access on
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The hosted game is keyed by host_id in game_table; a failure here is
                        // only printed, so the user row is still deleted.
                        try {
                            AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                            AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(provider);
                            ddbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
                            Map<String, AttributeValue> key = new HashMap<>();
                            key.put("host_id", new AttributeValue().withS(IdentityManager.getDefaultIdentityManager().getCachedUserID()));
                            ddbClient.deleteItem(new DeleteItemRequest()
                                    .withTableName("game_table").withKey(key));
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // The user row's outcome alone decides the result: success closes the
                        // screen with RESULT_OK, and failure shows a toast and keeps it open.
                        try {
                            AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                            AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(provider);
                            ddbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
                            Map<String, AttributeValue> key = new HashMap<>();
                            key.put("id", new AttributeValue().withS(IdentityManager.getDefaultIdentityManager().getCachedUserID()));
                            ddbClient.deleteItem(new DeleteItemRequest()
                                    .withTableName("user_table").withKey(key));
                            // setResult and finish run on the UI thread, posted from this worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }catch(Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ProfileActivity.this, R.string.profile_activity_failed_to_delete_user_profile, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // The provider text is filled in separately from the stats, by whichever branch of
        // loadProviderName matches the login.
        loadProviderName(this, new ProfileCallback(){
            @Override
            public void onFailure() {
                providerTextView.setText(R.string.failed_to_load_provider_id);
            }

            @Override
            public void onProviderLoaded(String providerName) {
                providerTextView.setText(providerName);
            }
        });
        // Reads the player's row off the main thread; every outcome is posted back with
        // runOnUiThread before any view is touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                    AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(provider);
                    ddbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
                    Map<String, AttributeValue> key = new HashMap<>();
                    key.put("id", new AttributeValue().withS(IdentityManager.getDefaultIdentityManager().getCachedUserID()));

                    // getItem yields a null item, not an exception, when no row has this id, which
                    // the check below handles.
                    final Map<String, AttributeValue> item = ddbClient.getItem(new GetItemRequest()
                            .withTableName("user_table")
                            .withKey(key)).getItem();
                    if(item != null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProfile(item);
                            }
                        });

                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ProfileActivity.this, R.string.profile_activity_failed_to_get_user_profile, Toast.LENGTH_SHORT).show();
                                // Without a profile row the screen has nothing to show, so it
                                // closes.
                                finish();
                            }
                        });

                    }
                }catch(Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ProfileActivity.this, R.string.profile_activity_failed_to_get_user_profile, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reveals the name, provider and stats containers, fills them from the user_table row and
     * hides the progress bar. The four counters are DynamoDB numbers that getN returns as strings.
     * They are parsed for the rate math, while the raw strings are shown as the counts.
     */
    private void showProfile(final Map<String, AttributeValue> item){
        blackWinLoseContainer.setVisibility(View.VISIBLE);
        whiteWinLoseContainer.setVisibility(View.VISIBLE);
        nameContainer.setVisibility(View.VISIBLE);
        providerContainer.setVisibility(View.VISIBLE);
        nameTextView.setText(item.get("name").getS());
        int blackWin =  Integer.parseInt(item.get("black_win").getN());
        int blackLose =  Integer.parseInt(item.get("black_lose").getN());
        int whiteWin =  Integer.parseInt(item.get("white_win").getN());
        int whiteLose =  Integer.parseInt(item.get("white_lose").getN());
        blackWinTextView.setText(item.get("black_win").getN());
        whiteWinTextView.setText(item.get("white_win").getN());
        blackLoseTextView.setText(item.get("black_lose").getN());
        whiteLoseTextView.setText(item.get("white_lose").getN());
        // The 0.001 in the divisor keeps zero games from dividing by zero and makes the division
        // float math: 3 wins and 1 loss give 300/4.001, about 74.98, shown as 75%; 0 and 0 give
        // 0%.
        blackRate.setText(Math.round(100*blackWin/(blackWin+blackLose+0.001f))+"%");
        whiteRate.setText(Math.round(100*whiteWin/(whiteWin+whiteLose+0.001f))+"%");

        // last_game is a map attribute whose game_id string is kept for the record button, which
        // is shown only when it exists.
        if(item.get("last_game")!=null){
            lastGameId = item.get("last_game").getM().get("game_id").getS();
            gotoRecordButton.setVisibility(View.VISIBLE);
        }
        // The progress bar is hidden only once data arrives; a failed read finishes the screen
        // instead.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Works out which sign-in the current identity uses by comparing its Cognito login key, then
     * reports a display name with a bracketed tag through the callback. The user-pool and Facebook
     * lookups finish asynchronously, while Google answers at once. A login key that matches none
     * of the three branches never calls the callback.
     */
    private void loadProviderName(Context context, final ProfileCallback callback){
        final IdentityProvider identityProvider = IdentityManager.getDefaultIdentityManager().getCurrentIdentityProvider();
        try {
            // The user-pool key is the region's cognito-idp host followed by the PoolId from
            // App.awsConfiguration; a missing PoolId inside that object throws JSONException,
            // which is handled below as a failure.
            if(identityProvider.getCognitoLoginKey().equals("cognito-idp.ap-northeast-2.amazonaws.com/"+App.awsConfiguration.optJsonObject("CognitoUserPool").getString("PoolId"))){
                CognitoUserPool pool = new CognitoUserPool(context.getApplicationContext(), App.awsConfiguration);

                pool.getCurrentUser().getDetailsInBackground(new GetDetailsHandler() {
                    @Override
                    public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                        // The e-mail comes from the current user's user-pool attributes; the
                        // provider label is that address followed by [e-mail].
                        String userPoolEmail = cognitoUserDetails.getAttributes().getAttributes().get("email");
                        String providerName = userPoolEmail + "[e-mail]";
                        callback.onProviderLoaded(providerName);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        callback.onFailure();
                    }
                });
            }else if(identityProvider.getCognitoLoginKey().equals("accounts.google.com")){
                // For Google the identity provider is a GoogleSignInProvider, whose signed-in
                // account supplies the e-mail.
                GoogleSignInAccount account = ((GoogleSignInProvider)identityProvider).getSignedInAccount();
                String providerName = account.getEmail()+"[google]";
                callback.onProviderLoaded(providerName);
            }else if(identityProvider.getCognitoLoginKey().equals("graph.facebook.com")){
                // Facebook's Graph me request returns the user's profile; its name field becomes
                // the label, with a [facebook] suffix.
                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    String providerName = object.get("name").toString()+"[facebook]";
                                    callback.onProviderLoaded(providerName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.onFailure();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Only id and name are requested, and name is all the callback reads.
                parameters.putString("fields", "id,name");
                request.setParameters(parameters);
                request.executeAsync();
            }
        }catch(JSONException e){
            // Reached when the pool ID cannot be read from the configuration.
            e.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Carries the provider label or a failure from loadProviderName to onCreate, which shows
     * either one on providerTextView.
     */
    private interface ProfileCallback{
        void onProviderLoaded(String providerName);
        void onFailure();
    }

}
