/*
 * Runs the lobby of an online two-player board game, where host and guest see names, stone colors,
 * the chosen rule, a chat and countdowns until the game screen opens. The role is fixed in
 * onCreate: a missing host_id extra makes this device the host. Three polling AsyncTasks read the
 * game item from a DynamoDB table keyed by host id, feed GameInfo snapshots to updateState, and on
 * ending pick the next poller from which of wfg_end, wfr_end, wfs_end or ht_end/gt_end the item
 * holds. Pushed events restart pollers, patch views or close the screen, and button clicks start
 * threads that call the game API.
 */
package com.zenveren.gomoku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.zenveren.api.GameApi;
import com.zenveren.api.model.BoardResponse;
import com.zenveren.api.model.CreateBoardRequest;
import com.zenveren.api.model.GuestChatRequest;
import com.zenveren.api.model.GuestChatResponse;
import com.zenveren.api.model.HostChatRequest;
import com.zenveren.api.model.HostChatResponse;
import com.zenveren.api.model.KickGuestRequest;
import com.zenveren.api.model.SetReadyRequest;
import com.zenveren.api.model.SetRuleRequest;
import com.zenveren.api.model.UpdateGuestRequest;
import com.zenveren.api.model.UpdateHostRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Much of the lobby state lives in view tags rather than fields. ruleDescText holds the rule code,
 * and hostStoneView and guestStoneView hold a Boolean color where true draws black. On the host
 * device guestText holds the current guest id, and startButton holds its mode string. Reads of the
 * rule and stone tags cast and unbox them, so those tags must be set before any update runs;
 * onCreate sets them.
 */
public class OnlineGamePlayHomeActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    /**
     * Backs the chat ListView; it is cleared whenever the shown guest changes, so the chat follows
     * the current guest.
     */
    private ChatAdapter chatAdapter;
    private InputMethodManager inputManager;
    /**
     * True when no host_id extra arrived, meaning this device created the game. It decides which
     * views are shown and which API call each button makes.
     */
    private boolean isHost;
    /**
     * guestText's tag carries the guest id that HostChatTask, StartGameTask and the event checks
     * compare against.
     */
    private TextView titleText, hostText, guestText, guestProgressText, startText, ruleDescText;
    /**
     * The clickable flag of these buttons is the in-flight guard for their request threads; the
     * enabled flag is the phase-driven availability set by updateState and events.
     */
    private Button startButton, hostColorButton, guestColorButton, chatSendButton;
    private ImageView hostStoneView, guestStoneView;
    /**
     * Each progress bar is shown while its button's request thread runs and hidden by that
     * thread's final UI post.
     */
    private ProgressBar guestProgress, startProgress, guestColorProgress, hostColorProgress, chatSendProgress;
    /**
     * Registered in onCreate and unregistered in onDestroy; it must stay paired with that
     * unregister call.
     */
    private BroadcastReceiver stateReceiver;
    /**
     * Checked from ruleDescText's tag, both by setRule and by RuleChangeTask when a change is
     * refused.
     */
    private RadioGroup ruleGroup;
    private RadioButton omokRadio, gomokuRadio;
    /**
     * The three pollers. Each clears its own field when it ends or is cancelled, and most places
     * that start one cancel the previous instance first.
     */
    private StoneWaitTask stoneWaitTask;
    private ReadyWaitTask readyWaitTask;
    private GuestWaitTask guestWaitTask;
    /**
     * The host's user id as passed in the intent. It is null on the host device, where the pollers
     * fall back to the cached identity id as the table key.
     */
    private String hostId;
    private EditText chatInput;
    /**
     * Epoch-millisecond deadlines copied from the latest full snapshot. Timeout events carry an
     * end value and are acted on only when it equals the matching deadline, which filters out
     * events from earlier rounds.
     */
    private long guestDeadline, readyDeadline, stoneDeadline;

    /**
     * Rule codes sent to the server and kept in ruleDescText's tag; setRule treats any value other
     * than gomokuRule as omok.
     */
    private final int gomokuRule = 1,omokRule = 2;


    /**
     * Syncs the radio group and the description with a rule code. It does nothing when the tag
     * already holds that code, so repeated snapshots with the same rule do not reset the
     * description's scroll position.
     */
    private void setRule(int rule){
        if((int)ruleDescText.getTag() != rule) {
            ruleDescText.setTag(rule);
            if(rule == gomokuRule) {
                ruleGroup.check(R.id.gomoku_radio_button);
                ruleDescText.setText(R.string.gomoku_rule_desc);
            } else {
                ruleGroup.check(R.id.omok_radio_button);
                ruleDescText.setText(R.string.omok_rule_desc);
            }
            // A new description starts at its top rather than at the offset where the previous
            // text was scrolled.
            ruleDescText.setScrollY(0);
        }
    }

    /**
     * Hands a started game to the game screen as intent extras, then closes the lobby. The event
     * path and StartGameTask pass a null board and a resultCode of 7. The pollers pass the stored
     * board and the stored result_code.
     */
    private void startGame(String hostName, String guestName, boolean hostStone,
                          int timeLimit, int rule, String turnId, long htEnd, long gtEnd, String gameId, List<AttributeValue> board, int resultCode){
        Intent intent = new Intent(this, OnlineGamePlayActivity.class);
        // Only the guest sends host_id, matching how this screen marks the host by its absence.
        if (!isHost) {
            intent.putExtra("host_id", hostId);
        }
        intent.putExtra("host_name", hostName);
        intent.putExtra("guest_name", guestName);
        intent.putExtra("ht_end", htEnd);
        intent.putExtra("gt_end", gtEnd);
        intent.putExtra("host_stone", hostStone);
        intent.putExtra("time_limit", timeLimit);
        intent.putExtra("rule", rule);
        intent.putExtra("turn_id", turnId);
        intent.putExtra("game_id", gameId);
        // With no board, no stage extra is added.
        if(board != null){

            // Packs the 15x15 board row-major into 225 bytes; the cell at row 2, column 3 lands at
            // index 2*15+3 = 33. Each cell is a number attribute parsed to int and narrowed to a
            // byte. The list must hold at least 225 numeric entries, or get or parseInt throws.
            byte[] boardBytes = new byte[15 * 15];
            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 15; j++) {
                    boardBytes[i * 15 + j] = (byte)Integer.parseInt(board.get(i * 15 + j).getN());
                }
            }
            // Base64.DEFAULT inserts line breaks into the encoded text; decoding with the same
            // flag accepts them.
            intent.putExtra("stage", Base64.encodeToString(boardBytes, Base64.DEFAULT));
        }
        intent.putExtra("result_code", resultCode);
        startActivity(intent);
        // Finishing the lobby also leads to onDestroy, which cancels the pollers and unregisters
        // the receiver.
        finish();
    }

    /**
     * Redraws only when the color changes; true maps to the black drawable and false to white. The
     * cast unboxes the tag, which onCreate sets to true before any caller runs.
     */
    private void setHostStone(boolean stone){
        if((boolean) hostStoneView.getTag() != stone){
            hostStoneView.setImageResource(stone?R.drawable.black:R.drawable.white);
            hostStoneView.setTag(stone);
        }
    }

    /**
     * Same as setHostStone, for the guest's stone view.
     */
    private void setGuestStone(boolean stone){
        if((boolean) guestStoneView.getTag() != stone){
            guestStoneView.setImageResource(stone?R.drawable.black:R.drawable.white);
            guestStoneView.setTag(stone);
        }
    }

    /**
     * Applies a poller's GameInfo to the views. A full snapshot (partial false) resets the
     * deadlines and every section, while a partial one only refreshes the countdown text. The
     * phase is read from the countdowns in order. If guestCountdown is above zero, the lobby is
     * waiting for a guest. Otherwise, if readyCountdown is above zero, it is waiting for the guest
     * to ready. Otherwise the start countdown runs.
     */
    void updateState(GameInfo info){

        if (!info.partial) {
            // Each poller fills only its own deadline, so a full snapshot sets the other two to
            // zero. For example, a ReadyWaitTask snapshot leaves guestDeadline and stoneDeadline
            // at 0 until another poller reports.
            guestDeadline = info.guestDeadline;
            readyDeadline = info.readyDeadline;
            stoneDeadline = info.stoneDeadline;
            if (!titleText.getText().equals(info.title)) {
                titleText.setText(info.title);
            }
            if (!hostText.getText().equals(info.hostName)) {
                hostText.setText(info.hostName);
            }

            //update guest
            if (info.guestCountdown > 0) {
                // While no guest is present the guest name is hidden rather than removed, so the
                // layout does not shift.
                if (guestText.getVisibility() != View.INVISIBLE) {
                    guestText.setVisibility(View.INVISIBLE);
                }
                // A non-null tag means a guest was shown before, so the name and chat are dropped;
                // only the host clears the tag.
                if (guestText.getTag() != null) {
                    guestText.setText(null);
                    if (isHost) {
                        guestText.setTag(null);
                    }
                    chatAdapter.clear();
                }
            } else {
                if (guestText.getVisibility() != View.VISIBLE) {
                    guestText.setVisibility(View.VISIBLE);
                }
                if (!guestText.getText().equals(info.guestName)) {
                    guestText.setText(info.guestName);
                }
                // A different or first-seen guest id clears the chat. The host records the id in
                // the tag. The guest device does not set the tag here, so while it stays null each
                // full snapshot clears the chat and the history step below reloads it.
                if (guestText.getTag() == null || !guestText.getTag().equals(info.guestId)) {
                    if (isHost) {
                        guestText.setTag(info.guestId);
                    }
                    chatAdapter.clear();
                }
            }

            // The host's stone is shown in every phase; the guest's stone appears only once a
            // guest is present.
            setHostStone(info.hostStone);

            //update guest stone viewer
            if (info.guestCountdown > 0) {
                if(guestStoneView.getVisibility() != View.INVISIBLE) {
                    guestStoneView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (guestStoneView.getVisibility() != View.VISIBLE) {
                    guestStoneView.setVisibility(View.VISIBLE);
                }
                setGuestStone(info.guestStone);
            }

            //update visibility of guest color button
            if (info.guestCountdown > 0) {
                if (guestColorButton.getVisibility() != View.INVISIBLE) {
                    guestColorButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if (isHost) {
                    //do nothing
                } else if (guestColorButton.getVisibility() != View.VISIBLE) {
                    guestColorButton.setVisibility(View.VISIBLE);
                }
            }

            setRule(info.rule);

            //update start_or_ready_button
            if (info.guestCountdown > 0) {
                if(startButton.isEnabled()){
                    startButton.setEnabled(false);
                }
                if(!startButton.getTag().equals("start_button")){
                    startButton.setTag("start_button");
                    startButton.setText(R.string.online_game_play_home_activity_start_button_text);
                }
            } else if (info.readyCountdown > 0 && isHost) {
                if(startButton.isEnabled()){
                    startButton.setEnabled(false);
                }
                if(!startButton.getTag().equals("start_button")){
                    startButton.setTag("start_button");
                    startButton.setText(R.string.online_game_play_home_activity_start_button_text);
                }
            } else if (info.readyCountdown > 0 && !isHost) {
                if(!startButton.isEnabled()){
                    startButton.setEnabled(true);
                }
                if(!startButton.getTag().equals("ready")){
                    startButton.setTag("ready");
                    startButton.setText(R.string.online_game_play_home_activity_ready_button_text);
                }
            } else if (isHost) {
                if(!startButton.isEnabled()){
                    startButton.setEnabled(true);
                }
                if(!startButton.getTag().equals("start_button")){
                    startButton.setTag("start_button");
                    startButton.setText(R.string.online_game_play_home_activity_start_button_text);
                }
            } else {
                //not hosted
                if (!startButton.isEnabled()) {
                    startButton.setEnabled(true);
                }
                if(!startButton.getTag().equals("undo_ready")){
                    startButton.setTag("undo_ready");
                    startButton.setText(R.string.online_game_play_home_activity_undo_ready_button_text);
                }
            }

            //update chat button
            if (info.guestCountdown > 0) {
                // Chat sending is possible only while a guest is present.
                if(chatSendButton.isEnabled()){
                    chatSendButton.setEnabled(false);
                }
            } else if (!chatSendButton.isEnabled()) {
                chatSendButton.setEnabled(true);
            }

            //update chat message
            if(info.guestCountdown <= 0) {
                // History replaces the list only when the server holds more messages than are
                // shown. For example, 3 local and 5 stored reloads all 5, while equal counts keep
                // the messages already appended from events.
                if (chatAdapter.getCount() < info.chat.size()) {
                    chatAdapter.setHistory(info.chat);
                }
            }

            //update progress
            if (info.guestCountdown > 0) {
                if (guestProgress.getVisibility() != View.VISIBLE) {
                    guestProgress.setVisibility(View.VISIBLE);
                    guestProgressText.setVisibility(View.VISIBLE);
                }
            } else if (guestProgress.getVisibility() != View.GONE) {
                guestProgress.setVisibility(View.GONE);
                guestProgressText.setVisibility(View.GONE);
            }

            //update text_view
            if (info.guestCountdown > 0) {
                // The start/ready text is hidden while waiting for a guest. Otherwise it shows the
                // start countdown once readyCountdown is zero or less, and the ready countdown
                // before that.
                if (startText.getVisibility() != View.GONE) {
                    startText.setVisibility(View.GONE);
                }
            } else if(info.readyCountdown <= 0) {
                if (startText.getVisibility() != View.VISIBLE) {
                    startText.setVisibility(View.VISIBLE);
                }
                // Milliseconds are split into minutes and seconds. 125300 ms gives 125300/60000 =
                // 2 minutes and (125300/1000)%60 = 5 seconds.
                startText.setText(getString(R.string.online_game_play_home_activity_wait_for_start_text,info.startCountdown/60000,(info.startCountdown/1000)%60));

            } else {
                if (startText.getVisibility() != View.VISIBLE) {
                    startText.setVisibility(View.VISIBLE);
                }
                startText.setText(getString(R.string.online_game_play_home_activity_wait_for_ready_text,info.readyCountdown/60000,(info.readyCountdown/1000)%60));
            }
        } else {
            // Partial ticks only refresh the countdown text; the pollers recompute it from the
            // same deadline every 500 ms.
            if (info.guestCountdown > 0) {
                guestProgressText.setText(getString(R.string.online_game_play_home_activity_wait_for_guest_text,info.guestCountdown/60000,(info.guestCountdown/1000)%60));
            } else if(info.readyCountdown <= 0) {
                startText.setText(getString(R.string.online_game_play_home_activity_wait_for_start_text,info.startCountdown/60000,(info.startCountdown/1000)%60));
            } else {
                startText.setText(getString(R.string.online_game_play_home_activity_wait_for_ready_text,info.readyCountdown/60000,(info.readyCountdown/1000)%60));
            }
        }
    }

    /**
     * Does not call super, so back alone does not close the lobby; it closes only if the server
     * call's result leads to finish. The host deletes the game, and the guest leaves it by calling
     * kickGuest with the host's id.
     */
    @Override
    public void onBackPressed() {
        if(isHost){
            new DeleteGameTask().start();
        } else {
            new LeaveGameTask(hostId).start();
        }
    }

    /**
     * Each control uses its clickable flag, or the radios' enabled flags, as an in-flight guard.
     * The flag is turned off before a request thread starts and turned back on by that thread's UI
     * post, so a second tap while a request runs does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_send_button:
                if (chatSendButton.isClickable()) {
                    if (inputManager != null) {
                        // Hides the keyboard whether or not the message is then sent.
                        inputManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
                    }

                    if (isHost) {
                        String message = chatInput.getText().toString();
                        // Accepts 1 to 60 characters; empty or longer text only shows a toast and
                        // keeps the input as typed.
                        if (message.length() > 0 && message.length() <= 60) {
                            chatSendButton.setClickable(false);
                            chatSendProgress.setVisibility(View.VISIBLE);
                            chatInput.setText(null);
                            // The host addresses the guest by the id held in guestText's tag.
                            HostChatTask task = new HostChatTask(message, (String) guestText.getTag());
                            task.start();
                        } else {
                            Toast.makeText(this, R.string.online_game_play_home_activity_chat_length, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String message = chatInput.getText().toString();
                        if (message.length() > 0 && message.length() <= 60) {
                            chatSendButton.setClickable(false);
                            chatSendProgress.setVisibility(View.VISIBLE);
                            chatInput.setText(null);
                            // The guest addresses the game by the host's id.
                            GuestChatTask task = new GuestChatTask(message, hostId);
                            task.start();
                        } else {
                            Toast.makeText(this, R.string.online_game_play_home_activity_chat_length, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.guest_change_color_button:
                if(guestColorButton.isClickable()) {
                    guestColorButton.setClickable(false);
                    guestColorProgress.setVisibility(View.VISIBLE);
                    // Requests the opposite of the color currently shown. The view changes only
                    // when the server answers SUCCESS or a GS_UPDATE event arrives.
                    GuestStoneTask task = new GuestStoneTask(!(boolean) guestStoneView.getTag(), hostId);
                    task.start();
                }
                break;
            case R.id.host_change_color_button:
                if (hostColorButton.isClickable()) {
                    hostColorButton.setClickable(false);
                    hostColorProgress.setVisibility(View.VISIBLE);
                    // Requests the opposite of the host color shown; the view changes on SUCCESS
                    // or an HS_UPDATE event.
                    HostStoneTask task = new HostStoneTask(!(boolean)hostStoneView.getTag());
                    task.start();
                }
                break;
            case R.id.start_or_ready_button:
                if (startButton.isClickable()) {
                    startButton.setClickable(false);
                    startProgress.setVisibility(View.VISIBLE);
                    // The action is chosen by the button's current label, not its tag. The start
                    // label starts the game, the ready label sets ready, and any other label (undo
                    // ready) clears it.
                    if (startButton.getText().equals(getString(R.string.online_game_play_home_activity_start_button_text))) {
                        // The request is built from what the views show. The guest id comes from
                        // guestText's tag, the host color and rule from their view tags, and both
                        // names from the name texts.
                        StartGameTask task = new StartGameTask(
                                (String) guestText.getTag(),
                                (boolean) hostStoneView.getTag(),
                                (int) ruleDescText.getTag(),
                                hostText.getText().toString(),
                                guestText.getText().toString()
                        );
                        task.start();
                    } else {
                        ReadyTask task;
                        if (startButton.getText().equals(getString(R.string.online_game_play_home_activity_ready_button_text))) {
                            task = new ReadyTask(true, hostId);
                        } else {
                            task = new ReadyTask(false, hostId);
                        }
                        task.start();
                    }
                }
                break;
            case R.id.omok_radio_button:
                // Both radios enabled means no rule change is in flight; they stay disabled until
                // RuleChangeTask answers. The guest's radios are disabled in onCreate, so only the
                // host gets past this check.
                if (omokRadio.isEnabled() && gomokuRadio.isEnabled()) {
                    omokRadio.setEnabled(false);
                    gomokuRadio.setEnabled(false);
                    RuleChangeTask task = new RuleChangeTask(omokRule);
                    task.start();
                }
                break;
            case R.id.gomoku_radio_button:
                if (omokRadio.isEnabled() && gomokuRadio.isEnabled()) {
                    omokRadio.setEnabled(false);
                    gomokuRadio.setEnabled(false);
                    RuleChangeTask task = new RuleChangeTask(gomokuRule);
                    task.start();
                }
                break;
        }
    }


    /**
     * Binds views, seeds the view tags that later casts rely on, decides the role from the host_id
     * extra, starts the first poller and registers the event receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_game_play_home);
        // Keeps the screen awake while the players wait through the countdowns.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        titleText = (TextView) findViewById(R.id.game_title_text_view);
        hostText = (TextView) findViewById(R.id.host_text_view);
        guestText = (TextView) findViewById(R.id.guest_text_view);
        startButton = (Button) findViewById(R.id.start_or_ready_button);
        hostColorButton = (Button) findViewById(R.id.host_change_color_button);
        guestColorButton = (Button) findViewById(R.id.guest_change_color_button);
        hostStoneView = (ImageView) findViewById(R.id.host_stone_image_view);
        guestStoneView = (ImageView) findViewById(R.id.guest_stone_image_view);
        guestProgress = (ProgressBar) findViewById(R.id.guest_progress_bar);
        ruleGroup = (RadioGroup) findViewById(R.id.choose_rule_radio_group);
        guestProgressText = (TextView) findViewById(R.id.guest_progress_text_view);
        startText = (TextView) findViewById(R.id.start_or_ready_text_view);
        ListView chatList = (ListView) findViewById(R.id.chat_list_view);
        chatInput = (EditText) findViewById(R.id.chat_edit_text);
        chatSendButton = (Button) findViewById(R.id.chat_send_button);
        ruleDescText = (TextView) findViewById(R.id.rule_desc_text_view);
        omokRadio = (RadioButton) findViewById(R.id.omok_radio_button);
        gomokuRadio = (RadioButton) findViewById(R.id.gomoku_radio_button);
        startProgress = (ProgressBar) findViewById(R.id.start_or_ready_progress_bar);
        chatSendProgress = (ProgressBar) findViewById(R.id.chat_send_button_progress_bar);
        guestColorProgress = (ProgressBar) findViewById(R.id.guest_change_color_button_progress_bar);
        hostColorProgress = (ProgressBar) findViewById(R.id.host_change_color_button_progress_bar);
        chatAdapter = new ChatAdapter();
        chatList.setAdapter(chatAdapter);
        ruleDescText.setMovementMethod(new ScrollingMovementMethod());
        // Seeds the state tags before any snapshot or click reads them: the rule starts as gomoku
        // and both stones as black (true).
        ruleDescText.setTag(gomokuRule);
        hostStoneView.setTag(true);
        guestStoneView.setTag(true);
        hostColorButton.setOnClickListener(this);
        guestColorButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        omokRadio.setOnClickListener(this);
        gomokuRadio.setOnClickListener(this);
        chatSendButton.setOnClickListener(this);
        startText.setVisibility(View.GONE);
        hostId = getIntent().getStringExtra("host_id");
        hostText.setText(getIntent().getStringExtra("host_name"));
        titleText.setText(getIntent().getStringExtra("title"));
        // A missing host_id marks the device that created the game.
        isHost = (hostId == null);

        // The host starts waiting for a guest with the guest views hidden and start and chat
        // disabled. The poller gets the null hostId and reads the item under the cached user id.
        if(isHost) {
            guestColorButton.setVisibility(View.INVISIBLE);
            guestStoneView.setVisibility(View.INVISIBLE);
            startButton.setEnabled(false);
            chatSendButton.setEnabled(false);
            guestWaitTask = new GuestWaitTask(this, hostId);
            guestWaitTask.execute();

        } else {
            // The guest has already joined, so it shows its own name and a ready label, cannot
            // change the host color or the rule, and polls the ready phase under the host's id.
            hostColorButton.setVisibility(View.INVISIBLE);
            guestProgressText.setVisibility(View.GONE);
            guestProgress.setVisibility(View.GONE);
            guestText.setText(getIntent().getStringExtra("guest_name"));
            startButton.setText(R.string.online_game_play_home_activity_ready_button_text);
            hostColorButton.setEnabled(false);
            omokRadio.setEnabled(false);
            gomokuRadio.setEnabled(false);

            readyWaitTask = new ReadyWaitTask(this, hostId, isHost);
            readyWaitTask.execute();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenveren.gomoku.MESSAGE_RECEIVED");
        stateReceiver = new GameEventReceiver();
        // Only this app, which holds the signature permission, can send these events.
        registerReceiver(stateReceiver, filter, "com.zenveren.gomoku.permission.MESSAGE_RECEIVED", null);
    }

    /**
     * Reacts to pushed game events. Most cases first compare the event's host_id or guest_id with
     * this screen's, so events for other games or former guests are ignored. The timeout cases
     * also compare the end value with the stored deadline, so late events from a previous round
     * have no effect.
     */
    private class GameEventReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra("eventType")){
                // A guest joined. All pollers are cancelled, the guest's name and id are shown,
                // the chat is cleared and the guest stone resets to black. The ready-phase poller
                // then starts from the host's point of view, with a null host id and isHost true.
                case "GUEST_IN":
                    if(guestWaitTask != null){
                        guestWaitTask.cancel(true);
                    }
                    if(readyWaitTask != null){
                        readyWaitTask.cancel(true);
                    }
                    if(stoneWaitTask != null){
                        stoneWaitTask.cancel(true);
                    }
                    guestProgressText.setVisibility(View.GONE);
                    guestProgress.setVisibility(View.GONE);
                    guestText.setText(intent.getStringExtra("guest_name"));
                    guestText.setTag(intent.getStringExtra("guest_id"));
                    chatAdapter.clear();
                    guestText.setVisibility(View.VISIBLE);
                    guestStoneView.setVisibility(View.VISIBLE);
                    setGuestStone(true);
                    readyWaitTask = new ReadyWaitTask(OnlineGamePlayHomeActivity.this, null, true);
                    readyWaitTask.execute();
                    break;
                case "GUEST_OUT":
                    // Only the departure of the guest currently shown counts; the lobby then
                    // returns to waiting for a guest.
                    if(intent.getStringExtra("guest_id").equals(guestText.getTag())){
                        if(guestWaitTask != null){
                            guestWaitTask.cancel(true);
                        }
                        if(readyWaitTask != null){
                            readyWaitTask.cancel(true);
                        }
                        if(stoneWaitTask != null){
                            stoneWaitTask.cancel(true);
                        }
                        guestWaitTask = new GuestWaitTask(OnlineGamePlayHomeActivity.this, null);
                        guestWaitTask.execute();
                    }
                    break;
                case "HOST_CHAT":
                    if(intent.getStringExtra("host_id").equals(hostId)){
                        // Appends only when the event's size is exactly one more than the shown
                        // count, for example 4 shown and size 5. Any gap leaves the list as is
                        // until a snapshot or a chat reply replaces it. Host messages are stored
                        // with the host flag.
                        if(Integer.parseInt(intent.getStringExtra("size")) == chatAdapter.getCount()+1){
                            chatAdapter.addMessage(true, intent.getStringExtra("chat"));
                        }
                    }
                    break;
                case "GUEST_CHAT":
                    // Same as HOST_CHAT, keyed by the guest id in guestText's tag and stored with
                    // the guest flag.
                    if(intent.getStringExtra("guest_id").equals(guestText.getTag())){
                        if(Integer.parseInt(intent.getStringExtra("size")) == chatAdapter.getCount()+1){
                            chatAdapter.addMessage(false, intent.getStringExtra("chat"));
                        }
                    }
                    break;
                case "WFR_TIMEOUT":
                    // A guest_id marks the host-side form. If it names the current guest and the
                    // ready deadline matches, the host goes back to waiting for a guest. Without
                    // it, the guest device closes the lobby when both host and deadline match.
                    if(intent.getStringExtra("guest_id")!= null){
                        if(intent.getStringExtra("guest_id").equals(guestText.getTag())) {
                            if(Long.parseLong(intent.getStringExtra("wfr_end")) == readyDeadline) {
                                if (guestWaitTask != null) {
                                    guestWaitTask.cancel(true);
                                }
                                if (readyWaitTask != null) {
                                    readyWaitTask.cancel(true);
                                }
                                if (stoneWaitTask != null) {
                                    stoneWaitTask.cancel(true);
                                }
                                guestWaitTask = new GuestWaitTask(OnlineGamePlayHomeActivity.this, null);
                                guestWaitTask.execute();
                            }
                        }
                    } else {
                        if(intent.getStringExtra("host_id").equals(hostId)){
                            if(Long.parseLong(intent.getStringExtra("wfr_end")) == readyDeadline) {
                                OnlineGamePlayHomeActivity.this.finish();
                            }
                        }
                    }
                    break;
                case "WFG_TIMEOUT":
                    // The guest-wait deadline passed with nobody joining, so the lobby closes;
                    // only the deadline is compared here, not an id.
                    if(Long.parseLong(intent.getStringExtra("wfg_end")) == guestDeadline) {
                        OnlineGamePlayHomeActivity.this.finish();
                    }
                    break;
                case "WFS_TIMEOUT":
                    // The stone-phase timeout closes the lobby on a deadline match, checking the
                    // host id only when the event carries one.
                    if(intent.getStringExtra("host_id")!= null) {
                        if (intent.getStringExtra("host_id").equals(hostId)) {
                            if(Long.parseLong(intent.getStringExtra("wfs_end")) == stoneDeadline) {
                                OnlineGamePlayHomeActivity.this.finish();
                            }
                        }
                    } else {
                        if (Long.parseLong(intent.getStringExtra("wfs_end")) == stoneDeadline) {
                            OnlineGamePlayHomeActivity.this.finish();
                        }
                    }
                    break;
                case "READY_UPDATE":
                    // The current guest toggled ready. A value of T moves to the stone-phase
                    // poller and enables the host's start button. Any other value returns to the
                    // ready-phase poller and disables the button.
                    if(intent.getStringExtra("guest_id").equals(guestText.getTag())) {
                        if(readyWaitTask != null){
                            readyWaitTask.cancel(true);
                        }
                        if(stoneWaitTask != null){
                            stoneWaitTask.cancel(true);
                        }
                        if(guestWaitTask != null){
                            guestWaitTask.cancel(true);
                        }
                        if(intent.getStringExtra("ready").equals("T")){
                            stoneWaitTask = new StoneWaitTask(OnlineGamePlayHomeActivity.this, null, true);
                            stoneWaitTask.execute();

                            if(!startButton.isEnabled()){
                                startButton.setEnabled(true);
                            }
                        } else {
                            readyWaitTask = new ReadyWaitTask(OnlineGamePlayHomeActivity.this, null, true);
                            readyWaitTask.execute();

                            if(startButton.isEnabled()){
                                startButton.setEnabled(false);
                            }
                        }
                    }
                    break;
                case "HS_UPDATE":
                    if(intent.getStringExtra("host_id").equals(hostId)){
                        // Color B maps to true, the black image.
                        setHostStone(intent.getStringExtra("color").equals("B"));
                    }
                    break;
                case "GS_UPDATE":
                    if(intent.getStringExtra("guest_id").equals(guestText.getTag())) {
                        setGuestStone(intent.getStringExtra("color").equals("B"));
                    }
                    break;
                case "RULE_UPDATE":
                    if(intent.getStringExtra("host_id").equals(hostId)){
                        setRule(Integer.parseInt(intent.getStringExtra("rule")));
                    }
                    break;
                case "START_GAME":
                    if(intent.getStringExtra("host_id").equals(hostId)) {
                        // A started game carries its settings in extras. An absent ht_end or
                        // gt_end becomes 0, and no board is passed, so no stage extra is sent.
                        startGame(intent.getStringExtra("host_name"), intent.getStringExtra("guest_name"),
                                intent.getStringExtra("color").equals("W"), Integer.parseInt(intent.getStringExtra("time_limit")),
                                Integer.parseInt(intent.getStringExtra("rule")), intent.getStringExtra("turn_id"),
                                intent.getStringExtra("ht_end")!= null?Long.parseLong(intent.getStringExtra("ht_end")):0,
                                intent.getStringExtra("gt_end")!=null?Long.parseLong(intent.getStringExtra("gt_end")):0,
                                intent.getStringExtra("game_id"),
                                null, 7);
                        setRule(Integer.parseInt(intent.getStringExtra("rule")));
                    }
                    break;
            }
        }
    }

    /**
     * Cancels the pollers before unregistering the receiver. Each cancelled poller clears its own
     * field through onCancelled rather than running its hand-off in onPostExecute.
     */
    @Override
    protected void onDestroy() {
        if(stoneWaitTask != null){
            stoneWaitTask.cancel(true);
        }
        if(readyWaitTask != null){
            readyWaitTask.cancel(true);
        }
        if(guestWaitTask != null){
            guestWaitTask.cancel(true);
        }
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    /**
     * The guest's leave request, sent from the back button. Each request builds a new API client
     * from the current identity credentials. Results other than the four handled ones do nothing,
     * and on ALREADY_STARTED or an exception the lobby stays open.
     */
    private class LeaveGameTask extends Thread {
        private String hostId;

        LeaveGameTask(String hostId){
            this.hostId = hostId;
        }

        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                KickGuestRequest request = new KickGuestRequest();
                request.setHostId(hostId);
                String result = api.kickGuest(request).getResult();
                switch (result){
                    case "SUCCESS":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                return;
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                        });
                        break;
                    case "ALREADY_OUT":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                return;
                            }
                        });
                        break;
                    // The lobby stays open; a START_GAME event or a poller's status 3 moves on to
                    // the game screen.
                    case "ALREADY_STARTED":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            return;
        }
    }

    /**
     * The host's back-button request; deleteGame takes no arguments. Success or a game that no
     * longer exists closes the lobby. ALREADY_STARTED keeps it open with a toast, and an exception
     * shows a delete-failed toast.
     */
    private class DeleteGameTask extends Thread {

        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                String result = api.deleteGame().getResult();
                switch (result) {
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                return;
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                return;
                            }
                        });
                        break;
                    case "ALREADY_STARTED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_game_game_delete_failed, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * The host's start request. When the server answers HOST_STONE_CHANGED or RULE_CHANGED, it
     * returns its stored value, which is applied here so the next attempt sends it. Every path
     * ends by re-enabling the start button.
     */
    class StartGameTask extends Thread {
        String guestId, hostName, guestName;
        int rule;
        boolean hostStone;
        StartGameTask(String guestId, boolean hostStone, int rule, String hostName, String guestName){
            this.guestId = guestId;
            this.hostStone = hostStone;
            this.rule = rule;
            this.hostName = hostName;
            this.guestName = guestName;
        }
        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                CreateBoardRequest request = new CreateBoardRequest();
                request.setGuestId(guestId);
                request.setHostStone(hostStone);
                request.setRule(rule);
                BoardResponse response = api.createBoard(request);
                final BoardResponse finalResponse = response;

                switch (finalResponse.getResult()){
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The host color, rule and names come from this task. The time
                                // limit, turn id, game id and end times come from the response,
                                // with null end times passed as 0.
                                startGame(hostName, guestName, hostStone, finalResponse.getTimeLimit(), rule,
                                        finalResponse.getTurnId(),
                                        finalResponse.getHtEnd()!= null?finalResponse.getHtEnd().longValue():0,
                                        finalResponse.getGtEnd()!=null?finalResponse.getGtEnd().longValue():0,
                                        finalResponse.getGameId(), null, 7);
                                return;
                            }
                        });
                        break;
                    case "HOST_STONE_CHANGED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_failed_by_host_stone_changed, Toast.LENGTH_SHORT).show();
                                setHostStone(finalResponse.getHostStone());
                                return;
                            }
                        });
                        break;
                    case "RULE_CHANGED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_failed_by_rule_changed, Toast.LENGTH_SHORT).show();
                                setRule(finalResponse.getRule());
                                return;
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_game_game_deleted, Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                        });
                        break;
                    case "GUEST_OUT":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.guest_out, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                    case "NOT_READY":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.guest_not_ready, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                    case "ALREADY_STARTED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                    case "STONE_ERROR":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.stone_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
            // Posted after any result runnable, so the main thread runs it afterwards, even after
            // a successful start has called finish.
            OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startButton.setClickable(true);
                    startProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The guest's color change, keyed by the id handed in from onClick, which is the host's id.
     * Success applies the requested color locally.
     */
    class GuestStoneTask extends Thread {
        boolean newStone;
        String guestId;
        GuestStoneTask(boolean newStone, String guestId){
            this.newStone = newStone;
            this.guestId = guestId;
        }
        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                UpdateGuestRequest request = new UpdateGuestRequest();
                // The constructor's guestId field carries the host's id here, so it is what goes
                // out as the host id.
                request.setHostId(guestId);
                request.setGuestStone(newStone);
                String result = api.updateGuest(request).getResult();
                switch (result){
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setGuestStone(newStone);
                                return;
                            }
                        });
                        break;
                    // NOT_JOIN means this user is no longer the guest of that game, so the lobby
                    // closes. READY and SAME_STONE only show a toast and leave the color as shown.
                    case "NOT_JOIN":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.you_are_not_join_the_game, Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                        });
                        break;
                    case "READY":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_game_guest_can_change_stone_not_ready, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                    case "SAME_STONE":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_already_changed, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            // Re-enables the color button and hides its spinner whatever the outcome, including
            // after an exception.
            OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    guestColorButton.setClickable(true);
                    guestColorProgress.setVisibility(View.GONE);
                    return;
                }
            });
        }
    }

    /**
     * The host's color change; the request carries only the new color. GAME_NOT_EXIST closes the
     * lobby, and the other refusals only show a toast.
     */
    class HostStoneTask extends Thread {
        boolean newStone;
        HostStoneTask(boolean newStone){
            this.newStone = newStone;
        }
        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                UpdateHostRequest request = new UpdateHostRequest();
                request.setHostStone(newStone);
                String result = api.updateHost(request).getResult();
                switch (result){
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setHostStone(newStone);
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    case "ALREADY_STARTED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "SAME_STONE":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_already_changed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
            OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hostColorButton.setClickable(true);
                    hostColorProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The host's rule change. Unlike the other request threads it has no shared final step; each
     * handled result re-enables the radios itself.
     */
    class RuleChangeTask extends Thread {
        private int rule;
        RuleChangeTask(int rule){
            this.rule = rule;
        }
        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                SetRuleRequest request = new SetRuleRequest();
                request.setRule(rule);
                String result = api.setRule(request).getResult();
                switch (result){
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setRule moves the tag and the description to the new rule, so
                                // later refusals compare against it.
                                setRule(rule);
                                omokRadio.setEnabled(true);
                                gomokuRadio.setEnabled(true);
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tap has already moved the radio selection, so on refusal the
                                // group is re-checked from ruleDescText's tag, the last rule
                                // applied.
                                ruleGroup.check((int)ruleDescText.getTag()==gomokuRule?R.id.gomoku_radio_button:R.id.omok_radio_button);
                                omokRadio.setEnabled(true);
                                gomokuRadio.setEnabled(true);
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    case "ALREADY_STARTED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ruleGroup.check((int)ruleDescText.getTag()==gomokuRule?R.id.gomoku_radio_button:R.id.omok_radio_button);
                                omokRadio.setEnabled(true);
                                gomokuRadio.setEnabled(true);
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "SAME_RULE":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ruleGroup.check((int)ruleDescText.getTag()==gomokuRule?R.id.gomoku_radio_button:R.id.omok_radio_button);
                                omokRadio.setEnabled(true);
                                gomokuRadio.setEnabled(true);
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_already_changed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ruleGroup.check((int)ruleDescText.getTag()==gomokuRule?R.id.gomoku_radio_button:R.id.omok_radio_button);
                        omokRadio.setEnabled(true);
                        gomokuRadio.setEnabled(true);
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * The host's chat send. On success the server returns the whole chat, which replaces the local
     * list.
     */
    class HostChatTask extends Thread {
        String message, guestId;
        HostChatTask(String message, String guestId){
            this.message = message;
            this.guestId = guestId;
        }
        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                HostChatRequest request = new HostChatRequest();
                request.setMessage(message);
                request.setGuestId(guestId);
                HostChatResponse response = api.sendHostChat(request);

                final HostChatResponse finalResponse = response;
                switch (response.getResult()){
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reply is applied only if the shown guest is still the one
                                // the message went to, so a reply that lands after the guest
                                // changed does not load the old conversation.
                                if(guestText.getTag()!=null)
                                    if(guestText.getTag().equals(guestId)) {
                                        chatAdapter.replaceItems(finalResponse.getChat());
                                    }
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    case "ALREADY_STARTED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "NOT_JOIN":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_game_no_guest, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Runs after every outcome and restores the send button and its spinner.
            OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatSendButton.setClickable(true);
                    chatSendProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The guest's chat send, keyed by the host id given in userId.
     */
    private class GuestChatTask extends Thread {
        String message, userId;
        GuestChatTask(String message, String userId){
            this.message = message;
            this.userId = userId;
        }
        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                GuestChatRequest request = new GuestChatRequest();
                request.setMessage(message);
                request.setHostId(userId);
                GuestChatResponse response = api.sendGuestChat(request);

                final GuestChatResponse finalResponse1 = response;
                switch (response.getResult()){
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success replaces the list with the returned chat without any
                                // guest check.
                                chatAdapter.replaceItems(finalResponse1.getChat());
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    case "ALREADY_STARTED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "NOT_JOIN":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_game_no_guest, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatSendButton.setClickable(true);
                    chatSendProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The guest's ready toggle. On success every poller is cancelled and the poller for the new
     * phase starts: ready moves to the stone-phase poller, and undo moves back to the ready-phase
     * one.
     */
    private class ReadyTask extends Thread {
        boolean ready;
        String hostId;
        ReadyTask(boolean ready, String hostId){
            this.ready = ready;
            this.hostId = hostId;
        }
        @Override
        public void run() {
            try {
                AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                GameApi api = new ApiClientFactory().credentialsProvider(provider).build(GameApi.class);
                SetReadyRequest request = new SetReadyRequest();
                request.setReady(ready);
                request.setHostId(hostId);
                String result = api.setReady(request).getResult();
                switch(result){
                    case "SUCCESS":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(readyWaitTask != null){
                                    readyWaitTask.cancel(true);
                                }
                                if(stoneWaitTask != null){
                                    stoneWaitTask.cancel(true);
                                }
                                if(guestWaitTask != null){
                                    guestWaitTask.cancel(true);
                                }
                                if(ready){
                                    // Passes the host's id and the activity's role on, so the new
                                    // poller reads the same item as before.
                                    stoneWaitTask = new StoneWaitTask(OnlineGamePlayHomeActivity.this, hostId, isHost);
                                    stoneWaitTask.execute();
                                } else {
                                    readyWaitTask = new ReadyWaitTask(OnlineGamePlayHomeActivity.this, hostId, isHost);
                                    readyWaitTask.execute();
                                }
                            }
                        });
                        break;
                    case "SAME_READY":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.online_game_play_home_activity_already_changed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "ALREADY_STARTED":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.game_already_started, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "NOT_JOIN":
                        OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.you_are_not_join_the_game, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayHomeActivity.this, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            OnlineGamePlayHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startButton.setClickable(true);
                    startProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Outcome of a poller. Status -1 is a read failure and 0 ends the wait. Statuses 1 and 2 hand
     * off to another poller, and which one depends on the task. Status 3 means the game has
     * started and carries its settings for startGame.
     */
    private class LoadResult{
        int status;
        String guestName;
        String hostName;
        boolean hostStone;
        int rule, timeLimit;
        String turnId;
        long hostEnd, guestEnd;
        String gameId;
        List<AttributeValue> board;
        int resultCode;

        /**
         * Status-only form; all game fields stay empty.
         */
        LoadResult(int status){
            this.status = status;
            guestName = null;
            hostStone = false;
            rule = 0;
            timeLimit = 0;
            hostName = null;
            turnId = null;
            hostEnd = 0;
            guestEnd = 0;
            gameId = null;
            board = null;
            resultCode = 0;
        }
        /**
         * Filled only for status 3. One of hostEnd and guestEnd is taken from the item and the
         * other is 0, chosen by whether the item has ht_end.
         */
        LoadResult(int status, String guestName, String hostName, boolean hostStone,
                   int rule, int timeLimit, String turnId, long hostEnd, long guestEnd, String gameId, List<AttributeValue> board, int resultCode){
            this.status = status;
            this.guestName = guestName;
            this.hostStone = hostStone;
            this.rule = rule;
            this.timeLimit = timeLimit;
            this.hostName = hostName;
            this.turnId = turnId;
            this.hostEnd = hostEnd;
            this.guestEnd = guestEnd;
            this.gameId = gameId;
            this.board = board;
            this.resultCode = resultCode;
        }
    }

    /**
     * One poller snapshot. Each poller sets only its own deadline and countdown and leaves the
     * others at 0, which is how updateState tells the phases apart. partial marks later ticks that
     * carry only a fresh countdown.
     */
    class GameInfo {
        String guestName = null;
        String guestId = null;
        String hostName = null;
        String title = null;
        boolean hostStone = true;
        boolean guestStone = true;
        int rule = 0;
        /**
         * Left null by GuestWaitTask. updateState reads it only when guestCountdown is 0 or less,
         * and that task publishes only positive guestCountdown values.
         */
        List<AttributeValue> chat = null;
        boolean guestReady = false;
        /**
         * Milliseconds left, computed as the deadline minus the device clock, so a skewed device
         * clock shifts the shown countdowns.
         */
        long guestCountdown = 0;
        long readyCountdown = 0;
        long startCountdown = 0;
        boolean partial = false;
        long guestDeadline = 0;
        long readyDeadline = 0;
        long stoneDeadline = 0;
    }

    /**
     * Polls the ready phase. Each round makes a consistent read of the game item. While wfr_end is
     * set, it then publishes a full snapshot and ten partial ticks 500 ms apart before reading
     * again. Up to 15 rounds give about 15 x 5 s = 75 s, plus request time, before it gives up
     * with status 0.
     */
    private class ReadyWaitTask extends AsyncTask<Void, GameInfo, LoadResult> {
        /**
         * The weak reference lets the activity be collected while the task runs; each callback
         * checks it for null before touching the activity.
         */
        WeakReference<OnlineGamePlayHomeActivity> activityRef;
        String hostId;
        boolean isHost;

        ReadyWaitTask(OnlineGamePlayHomeActivity context, String hostId, boolean isHost){
            this.isHost = isHost;
            this.hostId = hostId;
            activityRef = new WeakReference<OnlineGamePlayHomeActivity>(context);
        }

        @Override
        protected LoadResult doInBackground(Void... voids) {
            // The loop also stops once cancelled, and an empty read breaks out to the final status
            // 0.
            for (int i = 0; i < 15 && !isCancelled(); i++) {
                Map<String, AttributeValue> result;
                try {
                    AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient(IdentityManager.getDefaultIdentityManager().getCredentialsProvider());
                    dbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));

                    GetItemRequest getItemRequest = new GetItemRequest();
                    getItemRequest.withTableName("game_table");
                    HashMap<String, AttributeValue> keyMap = new HashMap<>();
                    // The key is the host's id; when hostId is null, as on the host device, it is
                    // this user's cached id.
                    keyMap.put("host_id", new AttributeValue().withS(hostId == null ? IdentityManager.getDefaultIdentityManager().getCachedUserID() : hostId));
                    getItemRequest.withKey(keyMap);
                    // A strongly consistent read, so the phase fields written just before the call
                    // are seen.
                    getItemRequest.withConsistentRead(true);
                    result = dbClient.getItem(getItemRequest).getItem();
                    // No item means the game is gone, which ends the wait.
                    if (result == null) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new LoadResult(-1);
                }

                // On the guest device, an item whose guest_id is not this user ends the wait with
                // 0, which closes the lobby in onPostExecute.
                if (!isHost && (result.get("guest_id").getS() == null || !result.get("guest_id").getS().equals(IdentityManager.getDefaultIdentityManager().getCachedUserID()))) {
                    return new LoadResult(0);
                }

                GameInfo state = new GameInfo();

                // The checks run in order. wfg_end sends the lobby back to guest waiting (status
                // 1), and wfr_end continues this wait. wfs_end moves on to the stone phase (status
                // 2), and anything else means the game started (status 3).
                if (result.get("wfg_end") != null) {
                    return new LoadResult(1);
                }
                if (result.get("wfr_end") != null) {
                    state.readyDeadline = Long.valueOf(result.get("wfr_end").getN(), 10);
                    state.readyCountdown = state.readyDeadline - System.currentTimeMillis();

                    state.hostName = result.get("host_name").getS();
                    state.hostStone = result.get("host_stone").getBOOL();
                    state.guestName = result.get("guest_name").getS();
                    state.guestId = result.get("guest_id").getS();
                    state.guestStone = result.get("guest_stone").getBOOL();
                    state.hostStone = result.get("host_stone").getBOOL();
                    state.rule = Integer.valueOf(result.get("rule").getN(),10);
                    state.title = result.get("title").getS();
                    state.chat = result.get("chat").getL();

                    // The full snapshot is published before the expiry check, so the views update
                    // even when the deadline has already passed.
                    publishProgress(state);

                    if (state.readyCountdown <= 0) {
                        return new LoadResult(0);
                    }

                    // Ten 500 ms ticks reuse the same GameInfo with partial set and recompute only
                    // the countdown. For a deadline 3200 ms away, the seventh tick finds 3200 -
                    // 3500 = -300 and ends with 0.
                    for(int j=0;j<10;j++){
                        try {
                            // cancel(true) interrupts this sleep. The returned 0 is then
                            // discarded, because a cancelled task runs onCancelled instead of
                            // onPostExecute.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return new LoadResult(0);
                        }
                        state.readyCountdown = state.readyDeadline - System.currentTimeMillis();
                        state.partial = true;

                        if(state.readyCountdown <= 0){
                            return new LoadResult(0);
                        }
                        publishProgress(state);
                    }
                    // Starts the next round with a fresh read, so a phase change on the server is
                    // seen within about 5 s.
                    continue;
                }
                if (result.get("wfs_end") != null) {
                    return new LoadResult(2);
                }
                // When ht_end is present it fills hostEnd and leaves guestEnd at 0; otherwise
                // gt_end fills guestEnd.
                if (result.get("ht_end") != null) {
                    return new LoadResult(3, result.get("guest_name").getS(), result.get("host_name").getS(),
                            result.get("host_stone").getBOOL(), Integer.parseInt(result.get("rule").getN()),
                            Integer.parseInt(result.get("time_limit").getN()), result.get("turn_id").getS(),
                            Long.parseLong(result.get("ht_end").getN()), 0,
                            result.get("game_id").getS(), result.get("board").getL(), Integer.parseInt(result.get("result_code").getN()));
                } else {
                    return new LoadResult(3, result.get("guest_name").getS(), result.get("host_name").getS(),
                            result.get("host_stone").getBOOL(), Integer.parseInt(result.get("rule").getN()),
                            Integer.parseInt(result.get("time_limit").getN()), result.get("turn_id").getS(),
                            0, Long.parseLong(result.get("gt_end").getN()),
                            result.get("game_id").getS(), result.get("board").getL(), Integer.parseInt(result.get("result_code").getN()));
                }

            }

            // Reached when the rounds run out, the item is missing, or the task was cancelled
            // between rounds.
            return new LoadResult(0);
        }

        @Override
        protected void onCancelled() {
            final OnlineGamePlayHomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.readyWaitTask = null;
            }
            return;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            OnlineGamePlayHomeActivity activity = activityRef.get();
            if(activity != null){
                activity.readyWaitTask = null;

                // A failed read only shows a toast. No further poller is started, so the lobby
                // stops polling until an event starts one.
                if(result.status == -1){
                    Toast.makeText(activity, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    return;
                } else if(result.status == 0){
                    // For the host, both an ended ready wait and a return to guest waiting restart
                    // the guest poller. For the guest these statuses fall through to finish.
                    if(isHost){
                        if(activity.guestWaitTask != null){
                            activity.guestWaitTask.cancel(true);
                        }
                        activity.guestWaitTask = new GuestWaitTask(activity, hostId);
                        activity.guestWaitTask.execute();
                        return;
                    }
                } else if(result.status == 1){
                    if(isHost){
                        if(activity.guestWaitTask != null){
                            activity.guestWaitTask.cancel(true);
                        }
                        activity.guestWaitTask = new GuestWaitTask(activity, hostId);
                        activity.guestWaitTask.execute();
                        return;
                    }
                } else if(result.status == 2){
                    if(activity.stoneWaitTask != null){
                        activity.stoneWaitTask.cancel(true);
                    }
                    activity.stoneWaitTask = new StoneWaitTask(activity, hostId, isHost);
                    activity.stoneWaitTask.execute();
                    return;
                } else if (result.status == 3){
                    // Calls the enclosing activity's startGame with the stored board and result
                    // code.
                    startGame(result.hostName, result.guestName, result.hostStone,
                            result.timeLimit, result.rule, result.turnId, result.hostEnd, result.guestEnd,
                            result.gameId, result.board, result.resultCode);
                    return;
                }
                activity.finish();
            }
        }

        @Override
        protected void onProgressUpdate(GameInfo... state) {
            if (isCancelled()) {
                return;
            }
            final OnlineGamePlayHomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateState(state[0]);
            }
            return;
        }
    }

    /**
     * Polls for a guest to join, using the same round structure as ReadyWaitTask. It runs up to 39
     * rounds of about 5 s each, around 195 s in all. It reads the item under the cached user id
     * when given null, and its role check uses the activity's isHost field.
     */
    private class GuestWaitTask extends AsyncTask<Void, GameInfo, LoadResult> {
        WeakReference<OnlineGamePlayHomeActivity> activityRef;
        String hostId;

        GuestWaitTask(OnlineGamePlayHomeActivity context, String hostId){
            this.hostId = hostId;
            activityRef = new WeakReference<OnlineGamePlayHomeActivity>(context);
        }

        @Override
        protected LoadResult doInBackground(Void... voids) {
            for (int i = 0; i < 39 && !isCancelled(); i++) {
                Map<String, AttributeValue> result;
                try {
                    AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient(IdentityManager.getDefaultIdentityManager().getCredentialsProvider());
                    dbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));

                    GetItemRequest getItemRequest = new GetItemRequest();
                    getItemRequest.withTableName("game_table");
                    HashMap<String, AttributeValue> keyMap = new HashMap<>();
                    keyMap.put("host_id", new AttributeValue().withS(hostId == null ? IdentityManager.getDefaultIdentityManager().getCachedUserID() : hostId));
                    getItemRequest.withKey(keyMap);
                    getItemRequest.withConsistentRead(true);
                    result = dbClient.getItem(getItemRequest).getItem();
                    if (result == null) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new LoadResult(-1);
                }

                if (!isHost && (result.get("guest_id").getS() == null || !result.get("guest_id").getS().equals(IdentityManager.getDefaultIdentityManager().getCachedUserID()))) {
                    return new LoadResult(0);
                }

                GameInfo state = new GameInfo();

                // Only the host-side fields are filled; a guestCountdown above zero makes
                // updateState show the waiting progress.
                if (result.get("wfg_end") != null) {
                    state.guestDeadline = Long.valueOf(result.get("wfg_end").getN(), 10);
                    state.guestCountdown = state.guestDeadline - System.currentTimeMillis();

                    state.hostStone = result.get("host_stone").getBOOL();
                    state.hostName = result.get("host_name").getS();
                    state.rule = Integer.valueOf(result.get("rule").getN(), 10);
                    state.title = result.get("title").getS();

                    // Unlike the other pollers, this one checks expiry before publishing, so every
                    // snapshot it sends has a positive guestCountdown.
                    if (state.guestCountdown <= 0) {
                        return new LoadResult(0);
                    }

                    publishProgress(state);

                    for(int j=0;j<10;j++){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return new LoadResult(0);
                        }
                        state.guestCountdown = state.guestDeadline - System.currentTimeMillis();
                        state.partial = true;

                        if(state.guestCountdown <= 0){
                            return new LoadResult(0);
                        }
                        publishProgress(state);
                    }
                    continue;
                }
                // A ready deadline means a guest is already in, so status 1 hands off to the ready
                // poller, and wfs_end (status 2) hands off to the stone poller.
                if(result.get("wfr_end") != null){
                    return new LoadResult(1);
                }
                if(result.get("wfs_end") != null){
                    return new LoadResult(2);
                }
                if(result.get("ht_end") != null){
                    return new LoadResult(3, result.get("guest_name").getS(), result.get("host_name").getS(),
                            result.get("host_stone").getBOOL(), Integer.parseInt(result.get("rule").getN()),
                            Integer.parseInt(result.get("time_limit").getN()), result.get("turn_id").getS(),
                            Long.parseLong(result.get("ht_end").getN()), 0,
                            result.get("game_id").getS(), result.get("board").getL(), Integer.parseInt(result.get("result_code").getN()));
                } else {
                    return new LoadResult(3, result.get("guest_name").getS(), result.get("host_name").getS(),
                            result.get("host_stone").getBOOL(), Integer.parseInt(result.get("rule").getN()),
                            Integer.parseInt(result.get("time_limit").getN()), result.get("turn_id").getS(),
                            0, Long.parseLong(result.get("gt_end").getN()),
                            result.get("game_id").getS(), result.get("board").getL(), Integer.parseInt(result.get("result_code").getN()));
                }

            }

            return new LoadResult(0);
        }

        @Override
        protected void onCancelled() {
            final OnlineGamePlayHomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.guestWaitTask = null;
            }
            return;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            OnlineGamePlayHomeActivity activity = activityRef.get();
            if(activity != null){
                activity.guestWaitTask = null;

                if(result.status == -1){
                    Toast.makeText(activity, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    return;
                } else if(result.status == 0){
                    // Status 0 closes the lobby for both roles. This covers an expired guest wait,
                    // a missing item, or a failed guest check.
                    activity.finish();
                } else if(result.status == 1){
                    if(activity.readyWaitTask != null){
                        activity.readyWaitTask.cancel(true);
                    }
                    // Hands the same hostId on, so the next poller reads the same item.
                    activity.readyWaitTask = new ReadyWaitTask(activity, hostId, activity.isHost);
                    activity.readyWaitTask.execute();
                } else if(result.status == 2){
                    if(activity.stoneWaitTask != null){
                        activity.stoneWaitTask.cancel(true);
                    }
                    activity.stoneWaitTask = new StoneWaitTask(activity, hostId, activity.isHost);
                    activity.stoneWaitTask.execute();
                } else if (result.status == 3){
                    startGame(result.hostName, result.guestName, result.hostStone,
                            result.timeLimit, result.rule, result.turnId, result.hostEnd, result.guestEnd,
                            result.gameId, result.board, result.resultCode);
                }
            }
            return;
        }

        @Override
        protected void onProgressUpdate(GameInfo... state) {
            if (isCancelled()) {
                return;
            }
            final OnlineGamePlayHomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateState(state[0]);
            }
            return;
        }
    }

    /**
     * Polls the phase after the guest readied, counting down stoneDeadline until the game starts.
     * It uses the same round structure as ReadyWaitTask, with up to 15 rounds.
     */
    private class StoneWaitTask extends AsyncTask<Void, GameInfo, LoadResult> {
        String hostId;
        WeakReference<OnlineGamePlayHomeActivity> activityRef;
        boolean isHost;

        StoneWaitTask(OnlineGamePlayHomeActivity context, String hostId, boolean isHost){
            this.isHost = isHost;
            this.hostId = hostId;
            activityRef = new WeakReference<OnlineGamePlayHomeActivity>(context);
        }

        @Override
        protected LoadResult doInBackground(Void... voids) {
            for (int i = 0; i < 15 && !isCancelled(); i++) {
                Map<String, AttributeValue> result;
                try {
                    AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient(IdentityManager.getDefaultIdentityManager().getCredentialsProvider());
                    dbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));

                    GetItemRequest getItemRequest = new GetItemRequest();
                    getItemRequest.withTableName("game_table");
                    HashMap<String, AttributeValue> keyMap = new HashMap<>();
                    keyMap.put("host_id", new AttributeValue().withS(hostId == null ? IdentityManager.getDefaultIdentityManager().getCachedUserID() : hostId));
                    getItemRequest.withKey(keyMap);
                    getItemRequest.withConsistentRead(true);
                    result = dbClient.getItem(getItemRequest).getItem();
                    if (result == null) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new LoadResult(-1);
                }

                GameInfo state = new GameInfo();

                if(!isHost && (result.get("guest_id").getS() == null || !result.get("guest_id").getS().equals(IdentityManager.getDefaultIdentityManager().getCachedUserID()))){
                    return new LoadResult(0);
                }
                // wfg_end sends the lobby back to guest waiting (status 1), and wfr_end sends it
                // back to ready waiting (status 2).
                if (result.get("wfg_end") != null) {
                    return new LoadResult(1);
                }
                if (result.get("wfr_end") != null) {
                    return new LoadResult(2);
                }
                if (result.get("wfs_end") != null) {
                    state.stoneDeadline = Long.valueOf(result.get("wfs_end").getN(), 10);
                    // The countdown goes into startCountdown, which updateState shows with the
                    // wait-for-start text because readyCountdown stays 0.
                    state.startCountdown = state.stoneDeadline - System.currentTimeMillis();

                    state.hostName = result.get("host_name").getS();
                    state.hostStone = result.get("host_stone").getBOOL();
                    state.guestName = result.get("guest_name").getS();
                    state.guestId = result.get("guest_id").getS();
                    state.guestStone = result.get("guest_stone").getBOOL();
                    state.hostStone = result.get("host_stone").getBOOL();
                    state.rule = Integer.valueOf(result.get("rule").getN(),10);
                    state.title = result.get("title").getS();
                    state.chat = result.get("chat").getL();

                    publishProgress(state);

                    if (state.startCountdown <= 0) {
                        return new LoadResult(0);
                    }

                    for(int j=0;j<10;j++){
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return new LoadResult(0);
                        }
                        state.startCountdown = state.stoneDeadline - System.currentTimeMillis();
                        state.partial = true;

                        if(state.startCountdown <= 0){
                            return new LoadResult(0);
                        }
                        publishProgress(state);
                    }
                    continue;
                }
                if(result.get("ht_end") != null){
                    return new LoadResult(3, result.get("guest_name").getS(), result.get("host_name").getS(),
                            result.get("host_stone").getBOOL(), Integer.parseInt(result.get("rule").getN()),
                            Integer.parseInt(result.get("time_limit").getN()), result.get("turn_id").getS(),
                            Long.parseLong(result.get("ht_end").getN()), 0,
                            result.get("game_id").getS(), result.get("board").getL(), Integer.parseInt(result.get("result_code").getN()));
                } else {
                    return new LoadResult(3, result.get("guest_name").getS(), result.get("host_name").getS(),
                            result.get("host_stone").getBOOL(), Integer.parseInt(result.get("rule").getN()),
                            Integer.parseInt(result.get("time_limit").getN()), result.get("turn_id").getS(),
                            0, Long.parseLong(result.get("gt_end").getN()),
                            result.get("game_id").getS(), result.get("board").getL(), Integer.parseInt(result.get("result_code").getN()));
                }

            }

            return new LoadResult(0);
        }

        @Override
        protected void onCancelled() {
            final OnlineGamePlayHomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.stoneWaitTask = null;
            }
            return;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            OnlineGamePlayHomeActivity activity = activityRef.get();
            if(activity != null){
                activity.stoneWaitTask = null;
                if(result.status == -1){
                    Toast.makeText(activity, R.string.connection_unstable, Toast.LENGTH_SHORT).show();
                    return;
                } else if(result.status == 0){
                    activity.finish();
                } else if(result.status == 1){
                    // Back to guest waiting: the host polls for a new guest, while the guest
                    // device closes the lobby.
                    if(isHost){
                        if(activity.guestWaitTask != null){
                            activity.guestWaitTask.cancel(true);
                        }
                        activity.guestWaitTask = new GuestWaitTask(activity, hostId);
                        activity.guestWaitTask.execute();
                    } else {
                        activity.finish();
                    }
                } else if(result.status == 2){
                    if(activity.readyWaitTask != null){
                        activity.readyWaitTask.cancel(true);
                    }
                    activity.readyWaitTask = new ReadyWaitTask(activity, hostId, isHost);
                    activity.readyWaitTask.execute();
                } else if (result.status == 3){
                    startGame(result.hostName, result.guestName, result.hostStone,
                            result.timeLimit, result.rule, result.turnId, result.hostEnd, result.guestEnd,
                            result.gameId, result.board, result.resultCode);
                }
                return;
            }
            return;
        }

        @Override
        protected void onProgressUpdate(GameInfo... state) {
            if (isCancelled()) {
                return;
            }
            final OnlineGamePlayHomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateState(state[0]);
            }
            return;
        }
    }

    /**
     * Chat rows are strings whose first character marks the sender, 0 for host and 1 for guest,
     * followed by the text. History entries and server replies are stored as given, so getView
     * splits them the same way.
     */
    class ChatAdapter extends BaseAdapter {
        private List<String> items;
        ChatAdapter(){
            items = new ArrayList<>();
        }
        void clear(){
            items.clear();
            notifyDataSetChanged();
        }
        /**
         * Converts the stored string attributes and replaces the list in one step.
         */
        void setHistory(List<AttributeValue> items){
            List<String> newItems = new ArrayList<>();
            for(AttributeValue i:items){
                newItems.add(i.getS());
            }
            replaceItems(newItems);
        }
        /**
         * The prefix marks the sender; for example, a guest's "hi" becomes "1hi".
         */
        void addMessage(boolean isHost, String str){
            if(isHost){
                items.add("0"+str);
            } else {
                items.add("1"+str);
            }

            notifyDataSetChanged();
        }
        /**
         * Clears before adding, so the list matches the new items exactly.
         */
        void replaceItems(List<String> newItems){
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return items==null?0:items.size();
        }

        @Override
        public Object getItem(int i) {
            return items==null?null:items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids; every id is 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when the list hands one in.
            if(view == null){
                view = View.inflate(OnlineGamePlayHomeActivity.this, R.layout.chat_item, null);
            }
            TextView userNameText = (TextView) view.findViewById(R.id.user_name_text);
            TextView textContent = (TextView) view.findViewById(R.id.text_content);
            // The name is read from the name views at draw time, so rows show the current names. A
            // row "1hi" renders the guest's name with the text "hi".
            userNameText.setText(items.get(i).substring(0,1).equals("0")? hostText.getText():guestText.getText());
            textContent.setText(items.get(i).substring(1));
            return view;
        }
    }
}
