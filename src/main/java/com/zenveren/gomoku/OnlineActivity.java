/*
 * Shows the online lobby: a pull-to-refresh list of open games loaded page by page, plus controls
 * to search by keyword, create a game, join a listed game, and open a menu with profile and
 * sign-out. Every list load goes through loader id 1, and the bundle flags passed to restartLoader
 * decide whether paging starts over or continues. SearchLoaderCallbacks keeps the last page result
 * so the next "expand" continues from its last key, and appends each page to the games list that
 * the adapter displays. Each resume fetches the signed-in user's name from the DynamoDB user table
 * and reloads the list from the front. Creating and joining call GameApi on worker threads and
 * report back through runOnUiThread, opening OnlineGamePlayHomeActivity on success.
 */
package com.zenveren.gomoku;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenveren.api.GameApi;
import com.zenveren.api.model.CreateGameRequest;
import com.zenveren.api.model.CreateGameResponse;
import com.zenveren.api.model.JoinGameRequest;
import com.zenveren.api.model.JoinGameResponse;
import com.zenveren.component.actionbutton.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OnlineActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, GameListAdapter.ItemClickListener {
    private Button profileNameButton;
    private ActionButton userButton;
    private AdView adView;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchEdit;
    /**
     * Raw DynamoDB items for every page loaded so far; onLoadFinished appends to it and
     * onCreateLoader clears it when a load starts from the front.
     */
    private ArrayList<Map<String, AttributeValue>> games;

    //프로필, 로그아웃 메뉴 항목
    private CharSequence[] menuItems;
    /**
     * One callbacks instance is reused for every restartLoader call, so its lastResult paging
     * state carries over from one page to the next.
     */
    private SearchLoaderCallbacks loaderCallbacks;
    /**
     * Built in onCreate around the games list; it is told about appended items through
     * notifyItemsAdded and emptied with clearItems.
     */
    private GameListAdapter adapter;
    /**
     * 아이디에 맞는 유저 이름을 불러들입니다
     */
    private void loadUserName(){
        // Runs on a new thread because the DynamoDB getItem call blocks on the network; all view
        // changes are posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The client uses the current identity's credentials, and its region is set
                    // explicitly before the request is made.
                    AmazonDynamoDBClient client = new AmazonDynamoDBClient(IdentityManager.getDefaultIdentityManager().getCredentialsProvider());
                    client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
                    Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
                    // The user_table key is the "id" string attribute, filled with the cached user
                    // id of the signed-in identity.
                    key.put("id", new AttributeValue().withS(IdentityManager.getDefaultIdentityManager().getCachedUserID()));
                    final GetItemResult result = client.getItem(new GetItemRequest().withTableName("user_table").withKey(key));
                    // A missing user record is handled like a sign-out: a toast is shown and the
                    // lobby closes.
                    if(result.getItem() != null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the record's "name" string attribute on the profile
                                // button.
                                profileNameButton.setText(result.getItem().get("name").getS());
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //로그아웃되었음
                                Toast.makeText(OnlineActivity.this, R.string.signed_out, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, such as a network or credentials error, also ends in the
                    // signed-out toast and closes the lobby.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //로그아웃되었음
                            Toast.makeText(OnlineActivity.this, R.string.signed_out, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 버튼 클릭 리스너입니다
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Only the two branches that break assign dialog; every other branch returns before the
        // dialog.show call at the end.
        android.support.v7.app.AlertDialog dialog;
        switch (v.getId()){
            // The profile name button and the user button both open the same profile and sign-out
            // menu.
            case R.id.profile_name_button:
            case R.id.user_button:

                android.support.v7.app.AlertDialog.Builder menuBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                menuBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            Intent i = new Intent(OnlineActivity.this, ProfileActivity.class);
                            // Request code 1 is checked in onActivityResult, where a RESULT_OK
                            // from the profile screen closes this lobby as well.
                            startActivityForResult(i, 1);
                        }else{

                            //로그아웃
                            IdentityManager manager = IdentityManager.getDefaultIdentityManager();
                            // Sign-out, the login screen and finish happen only while a user is
                            // signed in; otherwise choosing the item only closes the menu.
                            if(manager.isUserSignedIn()){
                                manager.signOut();
                                manager.getUserID(null);
                                Intent i = new Intent(OnlineActivity.this, LoginActivity.class);
                                startActivity(i);
                                // Finishing the lobby keeps it out of the back stack behind the
                                // login screen.
                                finish();
                            }
                        }
                    }
                });
                dialog = menuBuilder.create();
                break;
            case R.id.search_button:
                // Returns at once because no dialog is shown; the list restarts from its first
                // page with the current search text.
                reloadGames();
                return;
            case R.id.create_game_button:
                LayoutInflater dialogInflater = getLayoutInflater();
                View dialogLayout = dialogInflater.inflate(R.layout.dialog_create_online_game, null);
                final Button dialogCreateButton = (Button)dialogLayout.findViewById(R.id.dialog_create_online_game_button);
                final EditText titleEditText = (EditText)dialogLayout.findViewById(R.id.title_edit_text);
                final EditText passwordEditText = (EditText)dialogLayout.findViewById(R.id.password_edit_text);
                final CheckBox enablePasswordCheckBox = (CheckBox)dialogLayout.findViewById(R.id.enable_password_check_box);
                final TextView passLabel = (TextView)dialogLayout.findViewById(R.id.password_edit_label_text_view);
                android.support.v7.app.AlertDialog.Builder createGameDialogBuilder = new android.support.v7.app.AlertDialog.Builder(OnlineActivity.this);
                createGameDialogBuilder.setView(dialogLayout);
                dialog = createGameDialogBuilder.create();
                enablePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The password field and its label are visible only while the checkbox is
                        // ticked.
                        if(isChecked){
                            passwordEditText.setVisibility(View.VISIBLE);
                            passLabel.setVisibility(View.VISIBLE);
                        }else{
                            passwordEditText.setVisibility(View.GONE);
                            passLabel.setVisibility(View.GONE);
                        }
                    }
                });

                // A final copy of the dialog so the anonymous listeners below can dismiss it.
                final android.support.v7.app.AlertDialog createDialog = dialog;
                dialogCreateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String title = titleEditText.getText().toString();
                        // The title must be 1 to 32 characters; for example, a 33-character title
                        // gets the title_desc toast and no request is sent.
                        if(title.length() <= 0) {
                            Toast.makeText(OnlineActivity.this, R.string.online_activity_make_game_title_empty, Toast.LENGTH_LONG).show();
                            return;
                        }else if(title.length() > 32){
                            Toast.makeText(OnlineActivity.this, R.string.online_activity_make_game_title_desc, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The password stays null when the checkbox is not ticked; when it is
                        // ticked the text must be 1 to 16 characters.
                        String password = null;
                        if(enablePasswordCheckBox.isChecked()){
                            password = passwordEditText.getText().toString();
                            if(password.length() <= 0){
                                Toast.makeText(OnlineActivity.this, R.string.online_activity_make_game_password_empty, Toast.LENGTH_LONG).show();
                                return;
                            }else if(password.length() > 16){
                                Toast.makeText(OnlineActivity.this, R.string.online_activity_make_game_password_desc, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        final String passwordValue = password;
                        // The create request is a blocking API call, so it runs on its own thread
                        // while the dialog stays on screen.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AWSCredentialsProvider p = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                                    GameApi api = new ApiClientFactory().credentialsProvider(p).build(GameApi.class);
                                    CreateGameRequest request = new CreateGameRequest();
                                    request.setPassword(passwordValue);
                                    request.setTitle(title);
                                    final CreateGameResponse response = api.createGame(request);
                                    // Only SUCCESS and ALREADY_EXIST have branches here, and the
                                    // dialog is dismissed only on SUCCESS or on an exception.
                                    switch (response.getResult()){
                                        case "SUCCESS":
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent i = new Intent(OnlineActivity.this, OnlineGamePlayHomeActivity.class);
                                                    // The play screen is opened as host with the host
                                                    // name and title from the response, and the create
                                                    // dialog is closed after it starts.
                                                    i.putExtra("host_name", response.getHostName());
                                                    i.putExtra("title", response.getTitle());
                                                    startActivity(i);
                                                    createDialog.dismiss();
                                                }
                                            });
                                            break;
                                        case "ALREADY_EXIST":
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog stays open so a different title can be
                                                    // tried.
                                                    Toast.makeText(OnlineActivity.this, R.string.online_activity_game_already_exist, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            break;

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(OnlineActivity.this, R.string.failed_to_create_online_game, Toast.LENGTH_SHORT).show();
                                            // On any exception the failure toast is shown and the
                                            // create dialog closes.
                                            createDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });


                break;
            case R.id.expend_button:
                Bundle readMore = new Bundle();
                // The keyword is added only when the box is not empty, so the loader reads a null
                // keyword for an empty search box.
                if(searchEdit.getText().toString().length() > 0){
                    readMore.putString("keyword", searchEdit.getText().toString());
                }
                // read_front false keeps lastResult, so the loader continues from
                // lastResult.lastKey with lastResult.keyword, ignoring any new text in the box;
                // swipe false makes onCreateLoader show the refresh spinner.
                readMore.putBoolean("read_front", false);
                readMore.putBoolean("swipe", false);

                // restartLoader drops any load already running under id 1 and calls onCreateLoader
                // again with these arguments.
                getSupportLoaderManager().restartLoader(1, readMore, loaderCallbacks);

                return;
            default:
                return;
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online);
        // The screen is kept on while the lobby is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //광고 설정
        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The lookups below must run before loaderCallbacks, games and adapter are used, because
        // the loader callbacks read searchEdit, swipeRefresh, games and adapter.
        userButton = (ActionButton)findViewById(R.id.user_button);
        Button createGameButton = (Button)findViewById(R.id.create_game_button);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        Button searchButton = (Button)findViewById(R.id.search_button);
        searchEdit = (EditText)findViewById(R.id.search_edit_text);
        profileNameButton = (Button)findViewById(R.id.profile_name_button);
        ImageButton expendButton = (ImageButton)findViewById(R.id.expend_button);
        loaderCallbacks = new SearchLoaderCallbacks();
        expendButton.setOnClickListener(this);
        profileNameButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        createGameButton.setOnClickListener(this);
        // The list must exist before the adapter is built, because the adapter is given this list.
        games = new ArrayList<Map<String, AttributeValue>>();
        adapter = new GameListAdapter(games, this);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe bundle has no "swipe" key, so getBoolean reads false and
                // onCreateLoader sets the spinner on again while the gesture already shows it.
                Bundle readFront = new Bundle();
                if(searchEdit.getText().toString().length() > 0){
                    readFront.putString("keyword", searchEdit.getText().toString());
                }
                readFront.putBoolean("read_front", true);
                getSupportLoaderManager().restartLoader(1, readFront, loaderCallbacks);
            }
        });

        menuItems = new CharSequence[]{getString(R.string.profile), getString(R.string.log_out)};

        userButton.setOnClickListener(this);
    }

    /**
     * 게임 목록 불러오기 위한 로더 콜백입니다
     */
    private class SearchLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks<GameListLoader.ScanResultData> {
        /**
         * The last page delivered; null means the next loader starts from the first page using the
         * bundle's keyword.
         */
        private GameListLoader.ScanResultData lastResult;
        @Override
        public android.support.v4.content.Loader<GameListLoader.ScanResultData> onCreateLoader(int id, Bundle args) {
            // A front load resets paging state and empties both the list and the adapter before
            // the new loader is built.
            if(args.getBoolean("read_front")){
                lastResult = null;
                games.clear();
                adapter.clearItems();
            }
            // The spinner is started here only when the swipe flag is false or absent in args.
            if(!args.getBoolean("swipe"))
                swipeRefresh.setRefreshing(true);
            // Continuing uses the stored keyword rather than args. Example: after searching "abc",
            // typing "xyz" and pressing expand still fetches the next "abc" page from lastKey.
            if(lastResult == null){
                return new GameListLoader(OnlineActivity.this, args.getString("keyword"));
            }else{
                return new GameListLoader(OnlineActivity.this, lastResult.keyword, lastResult.lastKey);
            }
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<GameListLoader.ScanResultData> loader, GameListLoader.ScanResultData data) {
            // A null result keeps the previous lastResult and adds nothing, and the spinner stops
            // in both cases.
            if(data != null){
                lastResult = data;
                games.addAll(lastResult.items);
                // The first new index is the old size; for example, 10 items plus a page of 5
                // gives size 15, so the adapter is told items were added from index 10.
                adapter.notifyItemsAdded(games.size()-lastResult.items.size());
            }
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<GameListLoader.ScanResultData> loader) {

        }
    }

    @Override
    protected void onResume() {
        // Each return to the lobby, including back from a game or the profile screen, refreshes
        // the user name and reloads the list from its first page.
        super.onResume();
        //사용자 이름 읽기
        loadUserName();
        //게임 목록 초기화
        reloadGames();
    }

    /**
     * 게임 리스트를 불러들입니다
     */
    private void reloadGames(){
        Bundle arg = new Bundle();
        if(searchEdit.getText().toString().length() > 0){
            arg.putString("keyword", searchEdit.getText().toString());
        }
        // read_front true clears the old list and paging state before loading, and swipe false
        // shows the spinner.
        arg.putBoolean("read_front", true);
        arg.putBoolean("swipe", false);
        getSupportLoaderManager().restartLoader(1, arg, loaderCallbacks);
    }

    @Override
    public void onItemClick(final Map<String, AttributeValue> value) {
        // The item's "pwd_required" boolean attribute decides whether a password prompt comes
        // before the join request.
        if(value.get("pwd_required").getBOOL()){
            View passDialogInflater = View.inflate(OnlineActivity.this, R.layout.dialog_enter_password, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilderPassword = new android.support.v7.app.AlertDialog.Builder(this);
            dialogBuilderPassword.setCustomTitle((View) null);
            dialogBuilderPassword.setView(passDialogInflater);
            final android.support.v7.app.AlertDialog dialog = dialogBuilderPassword.create();
            Button submit = (Button)passDialogInflater.findViewById(R.id.button);
            final EditText passwordEdit = (EditText)passDialogInflater.findViewById(R.id.edit_text);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = passwordEdit.getText().toString();
                    // An empty password is rejected here; a non-empty one goes to the server,
                    // which replies PWD_ERROR when it does not match.
                    if(password.length() <= 0){
                        Toast.makeText(OnlineActivity.this, R.string.online_activity_password_empty, Toast.LENGTH_SHORT).show();
                    }else{
                        // The join runs on its own thread and the prompt closes right away; the
                        // outcome arrives later as a toast or a new screen.
                        new JoinGameThread(value, password).start();
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();

        }else{
            // Games without a password are joined at once with a null password.
            new JoinGameThread(value, null).start();
        }

    }
    /**
     * Sends one join request for a listed game and turns the server's result string into a screen
     * change or a toast.
     */
    class JoinGameThread extends Thread{
        private Map<String, AttributeValue> value;
        private String password;

        /**
         * password is null for games that do not need one.
         */
        private JoinGameThread(Map<String, AttributeValue> value, String password) {
            this.value = value;
            this.password = password;
        }

        @Override
        public void run() {
            try {
                final AWSCredentialsProvider p = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                final GameApi api = new ApiClientFactory().credentialsProvider(p).build(GameApi.class);
                final JoinGameRequest joinGameRequest = new JoinGameRequest();
                // The game is picked out by the host_id string attribute of the list item.
                joinGameRequest.setHostId(value.get("host_id").getS());
                joinGameRequest.setPassword(password);
                final JoinGameResponse joinGameResponse = api.joinGame(joinGameRequest);
                // Each result string has its own branch; result strings without a case do nothing.
                switch (joinGameResponse.getResult()){
                    case "SUCCESS":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(OnlineActivity.this, OnlineGamePlayHomeActivity.class);
                                // The guest name and rule come from the join response; host id,
                                // host name and title come from the list item.
                                i.putExtra("guest_name", joinGameResponse.getGuestName());
                                i.putExtra("rule", joinGameResponse.getRule());
                                i.putExtra("host_id", value.get("host_id").getS());
                                i.putExtra("host_name", value.get("host_name").getS());
                                i.putExtra("title", value.get("title").getS());
                                startActivity(i);
                            }
                        });
                        break;
                    case "ALREADY_JOIN":
                        break;
                    case "OTHER_JOIN":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineActivity.this, R.string.already_has_other_guest, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "YOU_ARE_HOST":
                        // When the caller hosts this game, the play screen is opened with the host
                        // name and title only, as in the create path.
                        Intent i = new Intent(OnlineActivity.this, OnlineGamePlayHomeActivity.class);
                        i.putExtra("host_name", value.get("host_name").getS());
                        i.putExtra("title", value.get("title").getS());
                        startActivity(i);
                        break;
                    case "PWD_ERROR":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineActivity.this, R.string.online_activity_password_not_match, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineActivity.this, R.string.online_game_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                // Any exception, including a list item that lacks one of the attributes read
                // above, ends in a generic error toast.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the profile screen, is handled here; a RESULT_OK from it closes the
        // lobby.
        switch (requestCode){
            case 1:
                if(resultCode == RESULT_OK){
                    finish();
                }
                break;
        }
    }
}
