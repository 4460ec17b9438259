/*
 * Runs the lobby for a two-device Bluetooth game. The side started with a device extra joins as
 * client over RFCOMM; the other becomes discoverable and accepts one guest while a two-minute
 * countdown runs. Once a socket exists, ConnectedThread splits incoming bytes into JSON objects
 * and posts each to the handler, which applies them on the UI thread. Every message carries
 * host_stone, guest_stone, guest_state, rule and timer. The client sends 0 for fields it isn't
 * changing, and the host applies each change and sends back its full state. When the host presses
 * start, guest_state 3 is sent and both sides open BluetoothGamePlayActivity and finish.
 */
package com.zenveren.gomoku;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the RadioGroup listener so the rule and timer groups share one callback,
 * onCheckedChanged, which tells them apart by group id.
 */
public class BluetoothRoomActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the enable-Bluetooth answer from the discoverable answer.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int DISCOVERABLE_REQUEST_CODE = 2;
    /**
     * The what of every handler message posted by ConnectedThread, each holding one complete JSON
     * object.
     */
    private static final int MESSAGE_READ = 1;
    // discoverable duration in seconds
    private static final int DISCOVERABLE_DURATION = 120;
    // waiting time for a client in milliseconds
    private static final int DISCOVERABLE_TIME = 120000;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only on the host, after the discoverable request is granted; the countdown cancels it on
     * timeout.
     */
    private AcceptThread acceptThread;
    /**
     * Set only on the client, by startConnection.
     */
    private ConnectThread connectThread;
    /**
     * Non-null once either side has a socket; every control listener checks it and sends nothing
     * before then. It is assigned on a worker thread and read on the UI thread.
     */
    private ConnectedThread connectedThread;
    /**
     * Counts down the host's wait; cancelled by ConnectedThread once a guest connects, and by
     * onDestroy.
     */
    private TimerThread timerThread;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
     */
    private Handler handler;
    /**
     * True when the intent carried a device to connect to; it decides which fields each control
     * sends and how received state is applied.
     */
    private boolean isClient;

    private LinearLayout waitingContainer;
    private TextView waitingTextView;
    private ConstraintLayout selectOptionPanel;
    private ConstraintLayout statusPanel;
    private ConstraintLayout rulePanel;
    private Button startButton;
    private ToggleButton readyToggle;
    private TextView hostNameTextView;
    private TextView guestNameTextView;
    private TextView gameTimerTextView;
    /**
     * The host device the client connects to; null on the host.
     */
    private BluetoothDevice device;
    /**
     * Stones use 1 for black and 2 for white. guestState is 1 not ready, 2 ready and 3 game
     * starting. rule is 1 for the gomoku rule and 2 for the omok rule. In received messages, 0
     * means no change.
     */
    private int guestState, hostStone, guestStone, rule;
    private String guestName, hostName;
    private ImageView hostStoneImage;
    private ImageView guestStoneImage;
    private Switch stoneSwitch;
    private RadioGroup ruleRadioGroup;
    private RadioButton gomokuRadioButton, omokRadioButton;
    /**
     * Its tag holds the chosen timer code: 1 for 15 seconds, 2 for 30 and 3 for no limit.
     * startGame turns this code into the time limit.
     */
    private RadioGroup timerRadioGroup;
    private TextView gameRuleTextView;

    /**
     * The client starts connecting at once. The host first asks the user to make the device
     * discoverable and starts listening only in onActivityResult. Called from onCreate when
     * Bluetooth is already on, or after the user enables it.
     */
    private void startConnection() {
        if(isClient) {
            connectThread = new ConnectThread(device);
            connectThread.start();
        } else {
            requestDiscoverable();
        }
    }

    /**
     * Asks for DISCOVERABLE_DURATION seconds of visibility; the answer arrives in onActivityResult
     * under DISCOVERABLE_REQUEST_CODE.
     */
    private void requestDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);

        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);

        startActivityForResult(discoverableIntent, DISCOVERABLE_REQUEST_CODE);
    }

    /**
     * Hands the agreed settings to the game screen and closes the lobby. player_stone is true when
     * this side plays black. With hostStone 1 and guestStone 2, the host gets true and the client
     * false, player_black is the host's name and player_white the guest's.
     */
    private void startGame() {
        Intent intent = new Intent(BluetoothRoomActivity.this, BluetoothGamePlayActivity.class);

        if(isClient) {
            // Only the client passes the host device along; the host's intent has no
            // bluetooth_device extra.
            intent.putExtra("bluetooth_device", device);
        }

        intent.putExtra("player_stone",
                isClient ? (guestStone == 1) : (hostStone == 1));
        intent.putExtra("player_white", hostStone == 2 ? hostName : guestName);
        intent.putExtra("player_black", hostStone == 1 ? hostName : guestName);
        intent.putExtra("rule", rule);

        // Tag 1 gives 15, tag 2 gives 30 and tag 3, the no-limit choice, gives 0; a tag outside 1
        // to 3 adds no time_limit extra.
        switch((int)timerRadioGroup.getTag()) {
            case 1: intent.putExtra("time_limit", 15);break;
            case 2: intent.putExtra("time_limit", 30);break;
            case 3: intent.putExtra("time_limit", 0);break;
        }

        startActivity(intent);

        // Finishing runs onDestroy, which cancels every thread of this lobby, including the
        // connected one.
        finish();
    }

    /**
     * Called from worker threads and listeners alike, so the dialog is built on the UI thread;
     * dismissing it closes the lobby. It is skipped once the activity is finishing, so a failure
     * during shutdown raises no dialog.
     */
    private void showConnectionDeadDialog() {
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                    builder.setMessage(isClient ? R.string.bluetooth_connection_dead_client : R.string.bluetooth_connection_dead_server);
                    builder.setPositiveButton(R.string.ok,null);
                    builder.setOnDismissListener((new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface v) {
                            finish();
                        }
                    })).create().show();
                }
            });
        }
    }

    /**
     * Same flow as showConnectionDeadDialog, with messages for a connection that never got
     * established; dismissing it also finishes the activity.
     */
    private void showConnectionStartError() {
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                    builder.setMessage(isClient ? R.string.bluetooth_connection_start_error_client : R.string.bluetooth_connection_start_error_server);
                    builder.setPositiveButton(R.string.ok,null);
                    builder.setOnDismissListener((new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface v) {
                            finish();
                        }
                    })).create().show();
                }
            });
        }
    }

    /**
     * Client side: opens an RFCOMM socket to the host under the same service UUID the host listens
     * on, then hands the socket to a ConnectedThread.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        /**
         * Set before cancel closes the socket, so the IOException this causes in connect is not
         * shown as an error.
         */
        private boolean cancelled = false;

        /**
         * Runs on the caller's thread; on failure socket stays null, the error dialog is posted
         * and run returns at once.
         */
        ConnectThread(BluetoothDevice device) {
            BluetoothSocket temp = null;
            try {
                temp = device.createRfcommSocketToServiceRecord(UUID.fromString("14fadfc9-f5a3-4cc1-b61a-d6a21f97b563"));
            } catch(IOException e) {
                e.printStackTrace();
                showConnectionStartError();
            }

            socket = temp;
        }

        /**
         * Closing the socket makes a blocked connect throw, which ends run.
         */
        void cancel() {
            cancelled = true;
            try {
                if(socket != null) {
                    socket.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            if(socket == null) {
                return;
            }

            // 여기도 반드시 disoverying 종료.
            bluetoothAdapter.cancelDiscovery();

            try {
                // Blocks until the host accepts or the attempt fails, which is why it runs on this
                // thread and not the UI thread.
                socket.connect();
            } catch(IOException e) {
                // A failure after cancel is expected and ends quietly; any other failure closes
                // the socket and tells the user.
                if(!cancelled) {
                    try{
                        socket.close();

                    } catch(IOException e2) {
                        e2.printStackTrace();
                    } finally {
                        showConnectionStartError();
                    }
                    return;
                } else {
                    return;
                }
            }

            // From here the connected thread owns the socket, and this thread ends.
            connectedThread = new ConnectedThread(socket);
            connectedThread.start();
        }
    }

    /**
     * Host side: listens under the service UUID until one guest connects, then closes the server
     * socket so no second device can join.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        /**
         * Lets run tell an accept failure caused by cancel, from onDestroy or the countdown's
         * timeout, from a real one.
         */
        private boolean cancelled = false;

        /**
         * On failure serverSocket stays null, the error dialog is posted and run returns at once.
         */
        AcceptThread() {
            BluetoothServerSocket temp = null;
            try {
                temp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("gomoku_board_bluetooth", UUID.fromString("14fadfc9-f5a3-4cc1-b61a-d6a21f97b563"));
            } catch(IOException e) {
                e.printStackTrace();
                showConnectionStartError();
            }

            serverSocket = temp;
        }

        void cancel() {
            cancelled = true;
            try {
                if(serverSocket != null) {
                    serverSocket.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            if (serverSocket == null) {
                return;
            }

            BluetoothSocket socket = null;
            try {
                // accept blocks until a client connects; closing the server socket from cancel
                // makes it throw.
                while (socket == null) {
                    socket = serverSocket.accept();
                }
            } catch(IOException e) {
                e.printStackTrace();
                if(!cancelled) {
                    showConnectionStartError();
                }
                return;
            }

            // The guest's name comes from the connected device, since the client never sends it.
            guestName = socket.getRemoteDevice().getName();
            // The accept thread may not touch views: the name is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    guestNameTextView.setText(guestName);
                }
            });

            connectedThread = new ConnectedThread(socket);
            connectedThread.start();

            // Messages already flow on the connected thread; closing the listening socket only
            // stops further accepts.
            try {
                serverSocket.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Owns the open socket. On start it swaps the waiting screen for the lobby controls, then
     * reads until the stream ends or fails, cutting the bytes into JSON objects for the handler.
     * send writes on the caller's thread, which for every listener here is the UI thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private boolean cancelled = false;

        /**
         * If either stream can't be had, the error is posted and run returns without showing the
         * lobby controls.
         */
        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;

            InputStream temp1 = null;
            OutputStream temp2 = null;

            try {
                temp1 = socket.getInputStream();
                temp2 = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                showConnectionStartError();
            }

            inputStream = temp1;
            outputStream = temp2;
        }

        @Override
        public void run() {

            if(inputStream == null) {
                return;
            }

            if(outputStream == null) {
                return;
            }

            // A guest has arrived, so the host's countdown stops; the client has none and skips
            // this.
            if(timerThread != null) {
                timerThread.cancel();
            }

            // Views change only on the UI thread: the host sees the start button and the client
            // the ready toggle.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitingContainer.setVisibility(View.GONE);
                    selectOptionPanel.setVisibility(View.VISIBLE);
                    rulePanel.setVisibility(View.VISIBLE);
                    if (isClient) {
                        readyToggle.setVisibility(View.VISIBLE);
                    }
                    else {
                        startButton.setVisibility(View.VISIBLE);
                    }

                    // Help appears on connect unless the user chose never to see it again; that
                    // flag lives in this activity's private preferences.
                    boolean show = getPreferences(MODE_PRIVATE).getBoolean("show", true);

                    if(show) {
                        View view = getLayoutInflater().inflate(R.layout.bluetooth_room_activity_help, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                        builder.setTitle(R.string.help);
                        builder.setView(view);
                        builder.setPositiveButton(R.string.close, null);
                        builder.setNegativeButton(R.string.never_see_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getPreferences(MODE_PRIVATE).edit().putBoolean("show", false).apply();
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            // Each read takes at most 1024 bytes; a longer message builds up in pending across
            // reads.
            byte[] buffer = new byte[1024];
            int bytes;
            // The bytes of a message whose end has not arrived yet.
            ByteArrayOutputStream pending = new ByteArrayOutputStream();

            while(true) {
                try {
                    // read() returns -1 at end of stream rather than throwing: the other side
                    // has gone, as when the read fails.
                    bytes = inputStream.read(buffer);
                    if(bytes < 0) throw new IOException("the other device closed the connection");
                    // A read can end inside a message or hold several: each complete JSON object
                    // goes to the handler in an array of its own, which the next read can't
                    // overwrite.
                    pending.write(buffer, 0, bytes);
                    byte[] data = pending.toByteArray();
                    // depth counts unmatched opening braces from start; when a closing brace
                    // brings it back to 0, the bytes from start to i form one object. For a read
                    // holding {"a":1}{"b", the first object is sent and {"b" is kept. The messages
                    // built here hold only integer values, so every brace is structural.
                    int start = 0, depth = 0;
                    for(int i = 0; i < data.length; i++) {
                        if(data[i] == '{') {
                            depth++;
                        } else if(data[i] == '}' && --depth == 0) {
                            // arg1 carries the object's length, which the handler uses to copy it.
                            handler.obtainMessage(MESSAGE_READ, i + 1 - start, -1, Arrays.copyOfRange(data, start, i + 1)).sendToTarget();
                            start = i + 1;
                        }
                    }
                    // Keeps only the unfinished tail for the next read; after a read that ends
                    // exactly on an object, pending is left empty.
                    pending.reset();
                    pending.write(data, start, data.length - start);
                } catch (IOException e) {
                    // Reads fail after cancel closes the socket; only an unexpected failure shows
                    // the dialog. Either way the loop ends, and with it the thread.
                    if(!cancelled) {
                        showConnectionDeadDialog();
                    }
                    break;
                }
            }
        }

        /**
         * Closing the socket ends a blocked read in run.
         */
        void cancel() {
            cancelled = true;
            try{
                socket.close();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * A failed write shows the dialog unless the thread was cancelled; the caller gets no
         * other sign of the failure.
         */
        void send(byte[] bytes) {
            try{
                outputStream.write(bytes);

            } catch(IOException e) {
                e.printStackTrace();
                if(!cancelled) {
                    showConnectionDeadDialog();
                }
            }
        }
    }

    /**
     * Handles the answers to the two system requests this screen makes: discoverability and
     * enabling Bluetooth.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case DISCOVERABLE_REQUEST_CODE:
                // Android returns RESULT_CANCELED when the user refuses discoverability and the
                // granted duration otherwise, so any other result counts as accepted.
                if(resultCode == RESULT_CANCELED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                    builder.setMessage(R.string.discoverable_fail);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setOnDismissListener((new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface v) {
                            finish();
                        }
                    })).create().show();
                }
                else {
                    // The listener and the countdown start together, so the wait for a guest
                    // matches the discoverable window: DISCOVERABLE_DURATION and DISCOVERABLE_TIME
                    // are both 120 seconds.
                    acceptThread = new AcceptThread();
                    acceptThread.start();
                    timerThread = new TimerThread();
                    timerThread.start();
                }
                break;
            case REQUEST_ENABLE_BLUETOOTH:
                // The lobby can't work with Bluetooth off, so a refusal closes it once the dialog
                // is dismissed.
                if(resultCode != RESULT_OK) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                    builder.setMessage(R.string.bluetooth_activity_without_bluetooth);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setOnDismissListener((new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface v) {
                            finish();
                        }
                    })).create().show();
                 }
                else {
                    // Bluetooth is on now, so the same start path as in onCreate runs.
                    startConnection();
                }
                break;
        }
    }

    /**
     * Shows the host's remaining wait once a second and gives up after DISCOVERABLE_TIME. cancel
     * only sets a flag, so the thread stops at its next check, up to a second later.
     */
    private class TimerThread extends Thread {
        boolean cancelled = false;
        private void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Matches the starting count: 120000 ms gives 120 seconds, shown as 2:00.
                    waitingTextView.setText(getString(R.string.wait_for_client, "2:00"));
                }
            });
            // Counts i from 120 down to 1; each pass sleeps one second, then shows i - 1 seconds
            // left.
            for(int i = DISCOVERABLE_TIME / 1000; i > 0;i--) {

                if(cancelled) {
                    break;
                }
                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted sleep ends the wait and is reported as a failed start.
                    showConnectionStartError();
                    return;
                }
                // seconds left after this second has passed
                final int iFin = i - 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Formats seconds as m:ss. For 75: 75 / 60 = 1, 75 % 60 / 10 = 1 and 75 %
                        // 10 = 5, giving 1:15. For 9 it gives 0:09.
                        waitingTextView.setText(getString(R.string.wait_for_client,(iFin / 60) + ":" + (iFin % 60 / 10) + (iFin % 10)));
                    }
                });
            }

            // Time ran out with no guest. Cancelling the accept thread first makes its failing
            // accept end quietly; then the user is told and the lobby closes.
            if(!cancelled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        acceptThread.cancel();
                        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                        builder.setMessage(R.string.no_client_time_out);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setOnDismissListener((new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface v) {
                                finish();
                            }
                        })).create().show();
                    }
                });
            }
        }
    }

    /**
     * Shared by the rule and timer groups; only the changed group's code is set and the other
     * stays 0. The client only asks: it sends the code with zeros elsewhere, and its labels change
     * when the host's echo comes back through the handler. The host applies the choice, rechecks
     * the start button and sends its full state.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int tmpRule = 0;
        int tmpTimer = 0;

        if(group.getId() == R.id.rule_radio) {
            if(checkedId == R.id.gomoku_radio_button) {
                tmpRule = 1;
            }
            else if(checkedId == R.id.omok_radio_button) {
                tmpRule = 2;
            }

        } else {
            // Timer codes: 30 seconds is 2, 15 seconds is 1, and any other choice, such as the
            // no-limit button, is 3.
            if(checkedId == R.id.s30_radio_button) {
                tmpTimer = 2;
            } else if(checkedId == R.id.s15_radio_button) {
                tmpTimer = 1;
            } else {
                tmpTimer = 3;
            }

        }

        // Before a connection exists, nothing is sent or applied.
        if(connectedThread != null) {
            JSONObject json = new JSONObject();
            JSONException err = null;
            try {

                if(isClient) {
                    json.put("host_stone", 0);
                    json.put("guest_stone", 0);
                    json.put("guest_state", 0);
                    json.put("rule", tmpRule);
                    json.put("timer", tmpTimer);
                } else {
                    if(tmpRule == 1) {
                        rule = 1;
                        gameRuleTextView.setText(R.string.gomoku_rule);
                    }
                    else if(tmpRule == 2) {
                        rule = 2;
                        gameRuleTextView.setText(R.string.omok_rule);
                    }

                    if(tmpTimer == 1) {
                        gameTimerTextView.setText(R.string.s15_text);
                        timerRadioGroup.setTag(tmpTimer);
                    }else if(tmpTimer == 2) {
                        gameTimerTextView.setText(R.string.s30_text);
                        timerRadioGroup.setTag(tmpTimer);
                    }else if(tmpTimer == 3) {
                        gameTimerTextView.setText(R.string.time_free_text);
                        timerRadioGroup.setTag(tmpTimer);
                    }

                    json.put("host_stone", hostStone);
                    json.put("guest_stone", guestStone);
                    json.put("guest_state", guestState);
                    // Normalises rule to 1 or 2 before sending.
                    json.put("rule", rule == 1 ? 1 : 2);
                    json.put("timer", (int)timerRadioGroup.getTag());
                    // Start is enabled only for a ready guest on the other stone. guestState 2
                    // with guest 2 and host 1 enables it; equal stones or an unready guest disable
                    // it.
                    if (!(guestState == 2 && guestStone != hostStone)) {
                        startButton.setAlpha(0.5f);
                        startButton.setClickable(false);
                    } else {
                        startButton.setAlpha(1.0f);
                        startButton.setClickable(true);
                    }
                }

            } catch(JSONException e) {
                err = e;
                e.printStackTrace();
            }

            if(err != null) {
                showConnectionDeadDialog();
            }

            byte[] byteArray;

            try {
                byteArray = json.toString().getBytes("UTF-8");
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
                showConnectionDeadDialog();
                return;
            }

            connectedThread.send(byteArray);

        }
    }

    /**
     * Binds views, sets defaults, wires listeners for this side's role and builds the handler. It
     * then checks Bluetooth, and either starts the connection or asks to enable Bluetooth first.
     * The role follows the device extra: if present, this side is the client.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_bluetooth_room);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        waitingContainer = (LinearLayout)findViewById(R.id.waiting_container);
        waitingTextView = (TextView)findViewById(R.id.waiting_text_view);

        selectOptionPanel = (ConstraintLayout)findViewById(R.id.select_option_panel);

        statusPanel = (ConstraintLayout)findViewById(R.id.status_panel);

        rulePanel = (ConstraintLayout)findViewById(R.id.rule_panel);

        hostStoneImage = (ImageView)findViewById(R.id.host_stone);

        guestStoneImage = (ImageView)findViewById(R.id.guest_stone);

        stoneSwitch = (Switch)findViewById(R.id.stone_switch);

        startButton = (Button)findViewById(R.id.start_button);

        readyToggle = (ToggleButton)findViewById(R.id.ready_toggle);

        hostNameTextView = (TextView)findViewById(R.id.host_name_text_view);

        guestNameTextView = (TextView)findViewById(R.id.guest_name_text_view);

        TextView titleTextView = (TextView)findViewById(R.id.title_text_view);

        ruleRadioGroup = (RadioGroup)findViewById(R.id.rule_radio);

        gomokuRadioButton = (RadioButton)findViewById(R.id.gomoku_radio_button);

        omokRadioButton = (RadioButton)findViewById(R.id.omok_radio_button);

        gameRuleTextView = (TextView)findViewById(R.id.game_rule_text_view);

        timerRadioGroup = (RadioGroup)findViewById(R.id.timer_radio);

        // The tag is set and the button checked before the listener is attached, so the default
        // 30-second choice sends nothing.
        timerRadioGroup.setTag(2);

        timerRadioGroup.check(R.id.s30_radio_button);

        timerRadioGroup.setOnCheckedChangeListener(this);

        gameTimerTextView = (TextView)findViewById(R.id.game_timer_text_view);

        ImageButton helpButton = (ImageButton)findViewById(R.id.help_button);

        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View dialogBody = getLayoutInflater().inflate(R.layout.bluetooth_room_activity_help, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                builder.setTitle(R.string.help);
                builder.setView(dialogBody);
                builder.setPositiveButton(R.string.close, null);
                builder.create().show();
            }
        });

        Button gomokuRuleHelpButton = (Button)findViewById(R.id.gomoku_rule_help);

        gomokuRuleHelpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                builder.setTitle(R.string.gomoku_rule);
                builder.setMessage(R.string.gomoku_rule_desc);
                builder.setPositiveButton(R.string.close, null);
                builder.create().show();
            }
        });

        final Button omokRuleDescButton = (Button)findViewById(R.id.omok_rule_help);

        omokRuleDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View dialogBody = getLayoutInflater().inflate(R.layout.omok_rule_desc_dialog, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
                builder.setTitle(R.string.omok_rule);
                builder.setView(dialogBody);
                builder.setPositiveButton(R.string.close,null);
                builder.create().show();
            }
        });

        // Defaults: host black, guest white, guest not ready, gomoku rule.
        guestStone = 2;
        hostStone = 1;
        guestState = 1;
        rule = 1;
        gameRuleTextView.setText(R.string.gomoku_rule);
        ruleRadioGroup.setOnCheckedChangeListener(this);

        // The switch picks this side's stone, with checked meaning white. The client sends only
        // guest_stone and waits for the host's echo to update its own image. The host sets
        // hostStone and its image at once, rechecks the start button and sends its full state.
        stoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(connectedThread != null) {
                   JSONObject json = new JSONObject();
                   try {
                       if(isClient) {
                           json.put("host_stone", 0);
                           json.put("guest_stone", isChecked ? 2 : 1);
                           json.put("guest_state", 0);
                           json.put("rule", 0);
                           json.put("timer", 0);
                       } else {
                           json.put("host_stone", isChecked ? 2 : 1);
                           json.put("guest_stone", guestStone);
                           json.put("guest_state", guestState);
                           json.put("rule", rule == 1 ? 1 : 2);
                           json.put("timer", (int)timerRadioGroup.getTag());
                           hostStone = isChecked ? 2 : 1;
                           hostStoneImage.setImageResource(isChecked ? R.drawable.white : R.drawable.black);
                           if (!(guestState == 2 && guestStone != hostStone)) {
                               startButton.setAlpha(0.5f);
                               startButton.setClickable(false);
                           } else {
                               startButton.setAlpha(1.0f);
                               startButton.setClickable(true);
                           }
                       }
                   } catch(JSONException e) {
                       e.printStackTrace();
                       showConnectionDeadDialog();
                   }

                   byte[] byteArray;

                   try {
                       byteArray = json.toString().getBytes("UTF-8");
                   } catch(UnsupportedEncodingException e) {
                       e.printStackTrace();
                       showConnectionDeadDialog();
                       return;
                   }
                   connectedThread.send(byteArray);
               }
            }
        });

        // A device extra makes this side the client connecting to that host; without it, this side
        // hosts.
        device = getIntent().getParcelableExtra("device");

        if(device != null) {

            isClient = true;

            hostName = device.getName();

            titleTextView.setText(getString(R.string.server_name, hostName));

            hostNameTextView.setText(hostName);

            // Matches the default guestStone of 2, white. connectedThread is still null here, so
            // the switch listener sends nothing.
            stoneSwitch.setChecked(true);

            readyToggle.setChecked(false);

            // Ready sends guest_state 2 when checked and 1 when not, with every other field 0.
            readyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(connectedThread != null) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("host_stone", 0);
                            json.put("guest_stone", 0);
                            json.put("guest_state", isChecked ? 2 : 1);
                            json.put("rule", 0);
                            json.put("timer", 0);

                            byte[] byteArray;

                            byteArray = json.toString().getBytes("UTF-8");

                            connectedThread.send(byteArray);

                        } catch(Exception e) {
                            e.printStackTrace();
                            showConnectionDeadDialog();
                        }

                    }
                }
            });

        } else {
            isClient = false;

            titleTextView.setText(R.string.create_server);

            startButton.setText(R.string.start);

            // Start sets the guest state to 3 and sends it so the client starts its game too, then
            // opens the game on this side.
            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        if(connectedThread != null) {
                            guestState = 3;
                            JSONObject json = new JSONObject();
                            try {
                                json.put("host_stone", hostStone);
                                json.put("guest_stone", guestStone);
                                json.put("guest_state", guestState);
                                json.put("rule", rule == 1 ? 1 : 2);
                                json.put("timer", (int)timerRadioGroup.getTag());
                                byte[] bytes = json.toString().getBytes("UTF-8");
                                connectedThread.send(bytes);
                            }catch(Exception e) {
                                showConnectionDeadDialog();
                            }
                           startGame();
                        }
                }
            });
            // Start stays disabled until a ready guest with a different stone is reported; this
            // comes after setOnClickListener, which makes the button clickable.
            startButton.setClickable(false);

            startButton.setAlpha(0.5f);
        }

        // Runs on the UI thread for each object ConnectedThread posts. Nonzero fields replace
        // local state and views. The host then rechecks start and echoes its full state; the
        // client mirrors guest_state into its ready toggle and panels.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch(message.what) {
                    case MESSAGE_READ:
                        byte[] tempBuffer = (byte[])message.obj;
                        // Copies the arg1 bytes of the object; the array it comes in already has
                        // exactly that length.
                        byte[] tempBuffer2 = new byte[message.arg1];
                        int rHostStone = 0;
                        int rGuestStone = 0;
                        int rGuestState = 0;
                        int rRule = 0;
                        int rTimer = 0;

                        // Each message is one whole JSON object (see ConnectedThread.run); one that
                        // fails to parse leaves every field at 0, which the checks below treat as
                        // no change.
                        for(int i = 0; i < message.arg1; i++) {
                            tempBuffer2[i] = tempBuffer[i];
                        }

                        try {
                            String jsonStr = new String(tempBuffer2, "UTF-8");
                            JSONObject json = new JSONObject(jsonStr);
                            rHostStone = json.getInt("host_stone");
                            rGuestStone = json.getInt("guest_stone");
                            rGuestState = json.getInt("guest_state");
                            rRule = json.getInt("rule");
                            rTimer = json.getInt("timer");
                        } catch(UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }

                        if(rHostStone != 0) {
                            hostStone = rHostStone;
                            hostStoneImage.setImageResource(rHostStone == 1 ? R.drawable.black : R.drawable.white);
                        }

                        if(rGuestStone != 0) {
                            guestStone = rGuestStone;
                            guestStoneImage.setImageResource(rGuestStone == 1 ? R.drawable.black : R.drawable.white);
                        }

                        if(rRule == 1) {
                            rule = 1;
                            // The group listener is detached while checking, so setting the button
                            // from a received message doesn't run onCheckedChanged and send the
                            // choice back.
                            ruleRadioGroup.setOnCheckedChangeListener(null);
                            ruleRadioGroup.check(R.id.gomoku_radio_button);
                            ruleRadioGroup.setOnCheckedChangeListener(BluetoothRoomActivity.this);
                            gameRuleTextView.setText(R.string.gomoku_rule);
                        }
                        else if (rRule == 2) {
                            rule = 2;
                            ruleRadioGroup.setOnCheckedChangeListener(null);
                            ruleRadioGroup.check(R.id.omok_radio_button);
                            ruleRadioGroup.setOnCheckedChangeListener(BluetoothRoomActivity.this);
                            gameRuleTextView.setText(R.string.omok_rule);
                        }

                        if(rTimer != 0) {
                            // The tag is updated first, so startGame and later messages read the
                            // received timer; the listener is detached during check for the same
                            // reason as the rule group's.
                            timerRadioGroup.setTag(rTimer);
                            timerRadioGroup.setOnCheckedChangeListener(null);
                            switch(rTimer) {
                                case 1:
                                    timerRadioGroup.check(R.id.s15_radio_button);
                                    gameTimerTextView.setText(R.string.s15_text);
                                    break;
                                case 2:
                                    timerRadioGroup.check(R.id.s30_radio_button);
                                    gameTimerTextView.setText(R.string.s30_text);
                                    break;
                                case 3:
                                    timerRadioGroup.check(R.id.time_free_radio_button);
                                    gameTimerTextView.setText(R.string.time_free_text);
                                    break;

                            }
                            timerRadioGroup.setOnCheckedChangeListener(BluetoothRoomActivity.this);
                        }

                        if(rGuestState != 0) {
                            guestState = rGuestState;
                            // On the host, a ready guest locks the rule and timer choices at half
                            // opacity; any other state unlocks them.
                            if(!isClient) {
                                if(guestState == 2) {
                                    ruleRadioGroup.setAlpha(0.5f);
                                    gomokuRadioButton.setClickable(false);
                                    omokRadioButton.setClickable(false);
                                    timerRadioGroup.setAlpha(0.5f);
                                    timerRadioGroup.findViewById(R.id.s30_radio_button).setClickable(false);
                                    timerRadioGroup.findViewById(R.id.s15_radio_button).setClickable(false);
                                    timerRadioGroup.findViewById(R.id.time_free_radio_button).setClickable(false);
                                } else {
                                    ruleRadioGroup.setAlpha(1.0f);
                                    gomokuRadioButton.setClickable(true);
                                    omokRadioButton.setClickable(true);
                                    timerRadioGroup.setAlpha(1.0f);
                                    timerRadioGroup.findViewById(R.id.s30_radio_button).setClickable(true);
                                    timerRadioGroup.findViewById(R.id.s15_radio_button).setClickable(true);
                                    timerRadioGroup.findViewById(R.id.time_free_radio_button).setClickable(true);
                                }
                            }
                        }

                        if(!isClient) {
                            if(!(guestState == 2 && guestStone != hostStone)) {
                                startButton.setAlpha(0.5f);
                                startButton.setClickable(false);
                            } else {
                                startButton.setAlpha(1.0f);
                                startButton.setClickable(true);
                            }
                            // The echo keeps the client in step: it carries the host's value for
                            // every field, including ones the client just asked to change.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("host_stone", hostStone);
                                json.put("guest_stone", guestStone);
                                json.put("guest_state", guestState);
                                json.put("rule", rule == 1 ? 1 : 2);
                                json.put("timer", (int)timerRadioGroup.getTag());
                                byte[] bytes = json.toString().getBytes("UTF-8");
                                connectedThread.send(bytes);
                            }catch(Exception e) {
                                e.printStackTrace();
                                showConnectionDeadDialog();
                            }

                            // The host stops here; the rest applies only to the client.
                            return true;
                        }

                        // Mirrors the state the host reports, so the toggle shows what the host
                        // accepted.
                        readyToggle.setChecked(guestState == 2);

                        // A ready guest sees the status panel in place of the option panels.
                        selectOptionPanel.setVisibility(guestState == 2 ? View.GONE : View.VISIBLE);
                        rulePanel.setVisibility(guestState == 2 ? View.GONE : View.VISIBLE);
                        statusPanel.setVisibility(guestState == 2 ? View.VISIBLE : View.GONE);

                        // guest_state 3 is sent only by the host's start button, so receiving it
                        // starts the client's game.
                        if(guestState == 3) {
                            startGame();
                        }
                        return true;

                }

                return false;
            }
        });

        // A null adapter means the device has no Bluetooth: the lobby shows a message and closes
        // on OK, before any name or connection is set up.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRoomActivity.this);
            builder.setMessage(R.string.no_bluetooth_adapter);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.create().show();
            return;
        }

        // Each side names itself from its own adapter. The client took the host's name from the
        // device extra, and the host gets the guest's name in AcceptThread.
        if(isClient) {
            guestName = bluetoothAdapter.getName();
            guestNameTextView.setText(guestName);
        } else {
            hostName = bluetoothAdapter.getName();
            hostNameTextView.setText(hostName);
        }

        // With Bluetooth off, the system asks the user first, and onActivityResult then continues
        // to startConnection.
        if(!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            startConnection();
        }
    }

    /**
     * Each cancel sets its thread's flag before closing sockets, so the failures this causes end
     * quietly without dialogs.
     */
    protected void onDestroy() {
        if(timerThread != null) {
            timerThread.cancel();
        }

        if(acceptThread != null) {
            acceptThread.cancel();
        }

        if(connectThread != null) {
            connectThread.cancel();
        }

        if(connectedThread != null) {
            connectedThread.cancel();
        }

        super.onDestroy();
    }
}
