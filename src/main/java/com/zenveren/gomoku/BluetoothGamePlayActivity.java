/*
 * Runs a two-player gomoku game over a Bluetooth RFCOMM link, on top of PlayActivity's board,
 * stone and turn logic. onCreate picks the role: with no device passed in, this side is the server
 * and AcceptThread waits for a peer; otherwise ConnectThread dials that device. If Bluetooth is
 * off, the connection starts only after the user enables it. Whichever thread connects hands its
 * socket to ConnectedThread, which hides the waiting screen, resumes the turn and forwards each
 * incoming read to the UI-thread handler. Moves travel as JSON text with row, column and timeout
 * fields, and the two bytes {1, 2} end the session. TimerThread only displays the opponent's
 * remaining time, and move handling, dialogs and closing all lock on gameState.
 */
package com.zenveren.gomoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belverex.Sprite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 블루투스멀티플레이 중 메인 액티비티. 여기서 대국이 행해진다.
 * */
public class BluetoothGamePlayActivity extends PlayActivity {
    /**
     * Both roles use this UUID: the server listens under it and the client creates its socket to
     * it, so it must be identical on both devices.
     */
    private static final UUID uuid = UUID.fromString("14fadfc9-f5a3-4cc1-b61a-d6a21f97b563");
    /**
     * Request code that onActivityResult matches to recognise the enable-Bluetooth prompt's
     * answer.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Only one of acceptThread and connectThread is set, depending on the role.
     */
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    /**
     * Assigned from the accept or connect background thread once a socket exists, and null until
     * then, which is why every write checks it first.
     */
    private ConnectedThread connectedThread;

    /**
     * Null selects the server role in onCreate; a device selects the client role and is the peer
     * to dial.
     */
    private BluetoothDevice bluetoothDevice;
    private LinearLayout waitLayout;

    private boolean isClient;
    /**
     * True means this device plays black. Own turn is detected as playerStone ==
     * gameState.blackTurn, and result 1 (black wins) is shown as a win when this is true.
     */
    private boolean playerStone;

    /**
     * Created in onCreate on the main thread, so handleMessage runs there even though
     * ConnectedThread posts from its reader thread.
     */
    private Handler handler;
    private TimerThread timerThread; //상대의 턴 동안 남은 시간을 표시한다.

    /**
     * Flattens the 15x15 board row-major, so cell (i, j) lands at index i*15+j (row 2, column 3
     * becomes 33), passes it with the names, rule and result text to GamePlayResultActivity, and
     * closes this screen.
     */
    private void openResultActivity(String resultText) {
        Intent intent = new Intent(this, GamePlayResultActivity.class);
        int[] transferBoard=new int[225];
        for(int i=0;i<15;i++){
            for(int j=0;j<15;j++){
                transferBoard[i*15+j]=gameState.board[i][j];
            }
        }

        intent.putExtra("board", transferBoard);
        intent.putExtra("result_text", resultText);
        intent.putExtra("player_black", playerBlack);
        intent.putExtra("player_white", playerWhite);
        intent.putExtra("rule", rule);

        startActivity(intent);
        finish();
    }

    //블루투스 연결을 시작한다.
    private void startConnection() {
        // Reached from onCreate when Bluetooth is already on, or from onActivityResult after the
        // user turns it on.
        if (isClient) {
            connectThread = new ConnectThread(bluetoothDevice);
            connectThread.start();
        } else {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    //블루투스 연결이 죽을시 실행되는 다이얼로그.
    private void showConnectionDeadDialog() {
        // Called from background threads as well, so the dialog is built on the UI thread. It is
        // skipped once the activity is finishing, and any dismissal, including OK, finishes the
        // activity.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BluetoothGamePlayActivity.this);
                    builder.setMessage(isClient ? R.string.bluetooth_connection_dead_client : R.string.bluetooth_connection_dead_server);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).create().show();
                }
            });
        }
    }

    //블루투스 연결 에러시 실행되는 다이얼로그
    private void showConnectionStartError() {
        // Same pattern as the dead-connection dialog, but for failures while opening or accepting
        // the connection; dismissing it finishes the activity.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BluetoothGamePlayActivity.this);
                    builder.setMessage(isClient ? R.string.bluetooth_connection_start_error_client : R.string.bluetooth_connection_start_error_server);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).create().show();
                }
            });
        }
    }

    /**
     * First called from ConnectedThread.run once the link is up, then after every opponent move.
     */
    @Override
    void resumeTurn() {
        //자신의 턴이라면 super.resumeTurn()가 그대로 동작한다.
        if (playerStone == gameState.blackTurn) {
            // On this device's turn, the opponent timer bar (secondary progress) is cleared and
            // the parent's own timer and input handling take over. On the opponent's turn, only a
            // display timer runs.
            turnTimeProgressBar.setSecondaryProgress(0);
            super.resumeTurn();
        } else //상대의 턴인 경우
        {
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    @Override
    //proceedAfterHelp : 블루투스 모드에서는 아무 동작도 하지 않는다.
    void proceedAfterHelp() {
    }

    @Override
    //onTimeOut : 시간초과를 알린다.
    void onTimeOut(int turn) {
        // Only a timeout for the move now due counts, since turn must equal moveCount + 1, so a
        // timer left from an earlier move is ignored.
        if (turn == gameState.moveCount + 1) {
            if (connectedThread != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // row and column of -1 mark a timeout message; the receiver skips the range
                    // check when timeout is true.
                    jsonObject.put("row", -1);
                    jsonObject.put("column", -1);
                    jsonObject.put("timeout", true); //시간초과일때는 row, column값이 필요가 없다.
                } catch (JSONException e) {
                    showConnectionDeadDialog();
                }
                connectedThread.write(jsonObject.toString().getBytes());
            }
            turnTimeProgressBar.setProgress(0);
            gameState.inputEnabled = false;
            // Odd turns are black's, so black timing out gives result 2 and names playerBlack; for
            // example, turn 1 running out gives white the win.
            showResult((turn % 2 == 1) ? 2 : 1, getString(R.string.play_activity_time_out, (turn % 2 == 1) ? playerBlack : playerWhite));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the enable-Bluetooth prompt is handled. Agreeing starts the connection, and
        // refusing shows a dialog whose dismissal closes the screen.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                startConnection();
            } else //resultCode == RESULT_CANCEL
            {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BluetoothGamePlayActivity.this);
                builder.setMessage(R.string.bluetooth_activity_without_bluetooth);
                builder.setPositiveButton(R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).create().show();
            }
        }
    }

    /**
     * Result codes are 1 for black wins, 2 for white wins, and anything else for a draw.
     */
    @Override
    void showResult(final int result, final String text) {
        if (connectedThread != null) {
            // Sends the {1, 2} end signal first. disconnect sets closing, so the peer's resulting
            // disconnect does not pop the dead-connection dialog. Pending accept and connect
            // attempts are then cancelled.
            connectedThread.disconnect();
        }
        if (acceptThread != null) {
            acceptThread.cancel();
        }
        if (connectThread != null) {
            connectThread.cancel();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds the dialog under the same gameState lock that incoming-move handling and
                // closing use.
                synchronized (gameState) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothGamePlayActivity.this);
                    if (result == 1) {
                        // Titles are relative to this device: result 1 is a win when playing
                        // black, and a loss otherwise.
                        builder.setTitle(playerStone ? R.string.you_win : R.string.you_lose);
                    } else if (result == 2) {
                        builder.setTitle(playerStone ? R.string.you_lose : R.string.you_win);
                    } else //draw
                    {
                        builder.setTitle(R.string.draw);
                    }

                    builder.setMessage(text);
                    builder.setPositiveButton(R.string.check_result, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (gameState) {
                                openResultActivity(text);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.quit_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // Not cancelable, so the user must pick either the result screen or quitting.
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        });
    }

    @Override
    void placeStone(int row, int col) {
        super.placeStone(row, col);
        // Only stones of this device's colour are sent. The handler places the opponent's stone
        // before calling switchTurn, so at that point blackTurn is still the opponent's colour and
        // the stone is not echoed back.
        if (gameState.blackTurn == playerStone) {
            //플레이 결과를 알림.
            if (connectedThread != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("row", row);
                    jsonObject.put("column", col);
                    jsonObject.put("timeout", false);
                } catch (JSONException e) {
                    showConnectionDeadDialog();
                }

                connectedThread.write(jsonObject.toString().getBytes());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the role and colour across activity recreation; onCreate reads these before
        // falling back to the intent extras.
        outState.putParcelable("bluetooth_device", bluetoothDevice);
        outState.putBoolean("player_stone", playerStone);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //서버 대기 화면을 만든다.
        waitLayout = new LinearLayout(this);
        // The waiting screen is built in code, centred over the content frame, and stays until
        // ConnectedThread hides it.
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.CENTER;
        waitLayout.setLayoutParams(layoutParams1);
        waitLayout.setOrientation(LinearLayout.VERTICAL);
        // Saving is not offered in Bluetooth games.
        saveButton.setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(layoutParams2);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
        TextView textView = new TextView(this);
        textView.setLayoutParams(layoutParams3);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        waitLayout.addView(progressBar);
        waitLayout.addView(textView);
        ((FrameLayout) findViewById(android.R.id.content)).addView(waitLayout);

        if (savedInstanceState != null) {
            bluetoothDevice = savedInstanceState.getParcelable("bluetooth_device");
            playerStone = savedInstanceState.getBoolean("player_stone");
        } else {
            bluetoothDevice = getIntent().getParcelableExtra("bluetooth_device");
            playerStone = getIntent().getBooleanExtra("player_stone", false);
        }
        // The own name is listed first: black's name when playing black, otherwise white's.
        setTitle(getString(R.string.bluetooth_game_play_title, playerStone ? playerBlack : playerWhite, playerStone ? playerWhite : playerBlack));

        //client모드가 아니면 서버동작 (서버를 사용한다.)
        if (bluetoothDevice == null) {
            isClient = false;
            textView.setText(R.string.bluetooth_game_play_activity_wait_for_client);
        }
        //connect
        else {
            // Client role: the wait text says the server is being reached, and ConnectThread will
            // dial bluetoothDevice.
            isClient = true;
            textView.setText(R.string.bluetooth_game_play_activity_accessing_server);
        }

        //초기 gameState.isPlaying는 false이다.

        gameState.inputEnabled = false;

        // Input stays off until the connection is made. Messages with what == 1 carry the received
        // bytes in obj and their count in arg1; other codes return false so they are not treated
        // as handled.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                //msg.what==1인경우, obj는 블루투스 byte값이다.
                if (msg.what == 1) {
                    byte[] buffer = (byte[]) msg.obj;
                    int bytes = msg.arg1; // 수신된 데이터가 들어있는 'buffer' byte 수

                    // 수신된 데이터 중 데이터가 포함된 부분만 임시 buffer에 복사한 후 buffer의 내용을 문자열로 변환
                    byte[] temp = new byte[bytes];
                    for (int i = 0; i < bytes; i++) {
                        temp[i] = buffer[i];
                    }
                    try {
                        // Each read is parsed as exactly one JSON object. A read holding a
                        // partial, joined or non-JSON payload throws and ends in the
                        // dead-connection dialog below.
                        String data = new String(temp, "UTF-8");
                        JSONObject jsonObject = new JSONObject(data);

                        final int row = jsonObject.getInt("row");
                        final int column = jsonObject.getInt("column");
                        final boolean timeout = jsonObject.getBoolean("timeout");
                        // Timeout messages carry -1/-1 and skip the range check. Any other
                        // out-of-board cell is turned into a JSONException, so it goes through the
                        // same catch as malformed data.
                        if (!timeout && (row < 0 || row >= gameState.board.length
                                || column < 0 || column >= gameState.board[row].length)) {
                            throw new JSONException("row/column out of range");
                        }

                        synchronized (gameState) {
                            // blackTurn is the side that ran out, so black's timeout gives result
                            // 2 (white wins), mirroring onTimeOut on the sender.
                            if (timeout) {
                                turnTimeProgressBar.setSecondaryProgress(0);
                                gameState.inputEnabled = false;
                                showResult(gameState.blackTurn ? 2 : 1, getString(R.string.play_activity_time_out, gameState.blackTurn ? playerBlack : playerWhite));
                            }
                            else //timeout이 아닌경우
                            {
                                // The opponent display timer is stopped before the stone is drawn.
                                // stopTimer waits for the thread to end, so at most one
                                // TimerThread runs.
                                if (timerThread != null) {
                                    timerThread.stopTimer();
                                    timerThread = null;
                                }
                                // It is still the opponent's turn here, so blackTurn gives the
                                // colour of the stone they just played.
                                boolean isBlack = gameState.blackTurn;

                                //상대가 놓은 돌의 스프라이트를 만든다.
                                final StoneSprite stoneSprite = new StoneSprite(isBlack ? blackStoneImage : whiteStoneImage, isBlack);
                                //돌 스프라이트를 row, column 위치에 추가한다.
                                stage.setCell(stoneSprite, row, column);
                                //돌 애니메이션에 인터렉티브 돌 스프라이트를 담아 애니매이션을 실행한다.
                                TimedEffect currentAnimation = new TimedEffect(stoneSprite, 0, new TimedEffect.EffectListener() {
                                    @Override
                                    public void onStart(Sprite sprite) {
                                    }

                                    @Override
                                    public void onEnd(Sprite sprite) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                synchronized (gameState) {
                                                    // placeStone runs while blackTurn is the opponent's
                                                    // colour, so the move is recorded but not sent back.
                                                    // Note that evaluateMove takes column before row.
                                                    placeStone(row, column);
                                                    int stdout = evaluateMove(gameState.board, column, row);
                                                    // Outcome codes: 2 is an overlong line (shown as a
                                                    // toast, and play continues); 1 is five in a row,
                                                    // and the mover (current blackTurn) wins; 0 is a
                                                    // normal move; 3 is double-three, and the mover
                                                    // loses; -1 is a full board, which is a draw. Any
                                                    // other value also continues play.
                                                    if (stdout == 2) {
                                                        //장목
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(BluetoothGamePlayActivity.this, R.string.long_stone, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });

                                                        switchTurn();
                                                        resumeTurn();
                                                    } else if (stdout == 1) {
                                                        gameState.inputEnabled = false;
                                                        showResult(gameState.blackTurn ? 1 : 2, getString(R.string.five_stones_in_a_row, gameState.blackTurn ? playerBlack : playerWhite));
                                                    } else if (stdout == 0) //correct
                                                    {
                                                        switchTurn();
                                                        resumeTurn();
                                                    } else if (stdout == 3) //double-three
                                                    {
                                                        gameState.inputEnabled = false;
                                                        // The mover loses: if black made the double-three,
                                                        // blackTurn is true and the result is 2.
                                                        showResult(!gameState.blackTurn ? 1 : 2, getString(R.string.placed_double_three, gameState.blackTurn ? playerBlack : playerWhite));
                                                    } else if (stdout == -1) {
                                                        //무승부(빈 자리가 없음)
                                                        gameState.inputEnabled = false;
                                                        showResult(0, getString(R.string.there_is_no_empty_place));
                                                    } else {
                                                        switchTurn();
                                                        resumeTurn();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                                // Registered with the parent's animation list, which drives the
                                // effect.
                                animations.add(currentAnimation);
                            }
                        }return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        showConnectionDeadDialog();
                        return true;
                    }
                }return false; //default
            }
        });

        // No adapter means the device has no Bluetooth, and OK closes the screen. A disabled
        // adapter triggers the system enable prompt, and the game continues in onActivityResult.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BluetoothGamePlayActivity.this);
            builder.setMessage(R.string.no_bluetooth_adapter);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            startConnection();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bluetooth_game_play_activity_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Tears down every thread. close marks the connected thread as closing, so the read
        // failure caused by the closed socket shows no dialog.
        if (acceptThread != null) {
            acceptThread.cancel();
        }
        if (connectThread != null) {
            connectThread.cancel();
        }
        if (connectedThread != null) {
            connectedThread.close();
        }
        if (timerThread!=null){
            timerThread.stopTimer();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.close_button) {
            // Finishing under the gameState lock keeps it from interleaving with a move being
            // applied in the handler.
            synchronized (gameState) {
                finish();
            }
        }

        // Returns true for every item, including ones other than the close button.
        return true;
    }

    //서버 모드에서 operate한다.
    private class AcceptThread extends Thread {
        /**
         * Null when listening failed, in which case the error dialog has already been shown and
         * run returns at once.
         */
        private final BluetoothServerSocket serverSocket;
        private boolean cancelled = false;

        AcceptThread() {
            BluetoothServerSocket tmp = null;

            try {
                // The listen call uses the shared UUID, so the client's
                // createRfcommSocketToServiceRecord with the same UUID finds this socket.
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("gomoku_board_bluetooth", uuid);
            } catch (IOException e) {
                e.printStackTrace();
                showConnectionStartError();
            }
            serverSocket = tmp;
        }

        void cancel() {
            // Set before closing so the IOException that accept then throws is treated as
            // intentional and shows no error.
            cancelled = true;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            BluetoothSocket socket;
            if (serverSocket == null) {
                return;
            }
            while (true) {
                try {
                    // Each accept waits up to 30 seconds. A timeout surfaces as an IOException, so
                    // without a client in that time the start-error dialog appears and the thread
                    // ends. The loop repeats only on a null socket.
                    socket = serverSocket.accept(30000); //30초 기다린다
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!cancelled) {
                        showConnectionStartError();
                    }
                    return;
                }
                if (socket != null) {
                    break;
                }
            }
            // A single peer is served: after the first connection the server socket is closed, so
            // no further clients are accepted.
            connectedThread = new ConnectedThread(socket);
            connectedThread.start();

            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //client모드에서 operate한다.
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private boolean cancelled = false;

        ConnectThread(BluetoothDevice device) {
            // Use a temporary object that is later assigned to socket,
            // because socket is final
            BluetoothSocket tmp = null;
            try {
                // uuid가 같은 소켓에 접속하여 통신을 시작하게된다.
                tmp = device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
                showConnectionStartError();
            }
            socket = tmp;
        }

        void cancel() {
            // cancelled is read after connect fails, so a cancel during connect ends the thread
            // without an error dialog.
            cancelled = true;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            // Null when socket creation failed; the start-error dialog was already shown from the
            // constructor.
            if (socket == null) {
                return;
            }
            // 디바이스 검색을 중지한다.
            bluetoothAdapter.cancelDiscovery();

            try {
                Thread.sleep(3000); //연결 전에 3초 기다린다.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // connect blocks until the link is up or fails. Closing the socket from cancel
                // makes it throw.
                socket.connect();
            } catch (IOException connectException) {
                if (!cancelled) {
                    // Unable to connect; close the socket and get out
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    } finally {
                        showConnectionStartError();
                    }
                }
                return;
            }
            // From here on, moves can be written, because connectedThread is no longer null.
            connectedThread = new ConnectedThread(socket);
            connectedThread.start();
        }
    }

    //서버 클라 자원 생성 및 데이터통신을 수행한다.
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        private boolean closing = false;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            // 상대 디바이스와의 통신에 사용될 inputStream, outputStream을 초기화
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                // On failure, a stream stays null and run returns immediately, so the waiting
                // screen stays up behind the error dialog.
                showConnectionStartError();
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        //상대에게 연결 종료 신호 {1, 2}를 보낸다.
        void disconnect() {
            closing = true;
            // Every move message is JSON text starting with '{', so no move can equal these two
            // bytes. The reader uses that to recognise the end signal.
            byte[] bytes = {1, 2};
            write(bytes);
        }

        void write(byte[] bytes) {
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                // While closing, a failed write is expected (the peer may already be gone), so
                // only unexpected failures report the connection as dead.
                if (!closing) {
                    showConnectionDeadDialog();
                }
            }
        }

        void close() {
            closing = true;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // One read takes at most 1024 bytes; each read is forwarded as one message.
            byte[] buffer = new byte[1024];  // 데이터 임시 저장공간
            int bytes; // 데이터 사이즈

            if (inputStream == null || outputStream == null) {
                return;
            }

            // View changes must happen on the UI thread, while run itself executes on the reader
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitLayout.setVisibility(View.GONE);
                }
            });

            //resume timer the first time.
            resumeTurn();

            while (true) {
                try {
                    // InputStream으로부터 값을 읽는다.
                    bytes = inputStream.read(buffer); // 데이터 읽은 수
                    // -1 is the end of the stream: the other side has gone, as when the read fails.
                    if (bytes < 0) throw new IOException("the other device closed the connection");
                    // An exact two-byte read of {1, 2} is the peer ending the game, so the link is
                    // closed quietly with no dialog.
                    if (bytes == 2 && buffer[0] == 1 && buffer[1] == 2) {
                        close();
                        return;
                    }
                    // The buffer is reused for every read, so the handler gets a copy of the bytes
                    // read, which the next read can't overwrite.
                    handler.obtainMessage(1, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                } catch (IOException e) {
                    // A failure after close or disconnect is expected; otherwise the peer or link
                    // is lost, and the user is told.
                    if (!closing) {
                        showConnectionDeadDialog();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Display-only countdown for the opponent's turn. It never ends the game itself; a timeout
     * arrives as the opponent's timeout message.
     */
    class TimerThread extends Thread {
        private volatile boolean stopped = false;

        TimerThread() {
            // Runs on the creating thread: the own-turn bar is zeroed and the opponent bar starts
            // full at 1000.
            turnTimeProgressBar.setProgress(0);
            turnTimeProgressBar.setSecondaryProgress(1000);
        }

        /**
         * Sets the flag, then waits for run to see it, up to one 100 ms sleep. Because it is
         * called from the handler, the UI thread can block that long. Runnables already posted
         * check stopped, so late progress updates are dropped.
         */
        public void stopTimer() {
            stopped = true;
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.interrupt();
        }

        @Override
        public void run() {
            int ellapsedTime = 0;
            while (true) {
                if (stopped) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    if (stopped) {
                        return;
                    }
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BluetoothGamePlayActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                ellapsedTime += 1;
                // Each loop sleeps 100 ms, so ellapsedTime tenths are seconds. For example, with
                // timeLimit 30, thread time near zero and 50 ticks: 30 - 0 - 5.0 = 25 seconds
                // left.
                float remainingTime = timeLimit - SystemClock.currentThreadTimeMillis() / 1000f - ellapsedTime * 0.1f;
                // At or below zero, the bar is cleared and the thread ends without signalling
                // anything else.
                if (remainingTime <= 0) //시간이 모두 지난 경우(타임아웃)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (stopped) {
                                return;
                            }
                            turnTimeProgressBar.setSecondaryProgress(0);
                        }
                    });
                    return;
                }
                // The cast happens before the division, so the division is integer: 25 seconds
                // with timeLimit 30 gives 25000 / 30 = 833 out of 1000.
                final int progress = (int) (remainingTime * 1000) / timeLimit;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped) {
                            return;
                        }
                        turnTimeProgressBar.setSecondaryProgress(progress);
                    }
                });
            }
        }
    }
}
