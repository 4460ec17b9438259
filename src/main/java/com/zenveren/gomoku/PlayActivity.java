/*
 * Runs a gomoku game on a 15x15 board drawn by a tile grid in a render view, with both sides
 * moving by tapping. A first tap marks a cell with a pointer and a second tap on it drops a stone.
 * Once the drop animation ends on the render thread, placeStone records the move number and
 * afterMove asks evaluateMove whether the move wins, makes an overline, makes a double three or
 * fills the board, then shows the result dialog or switches turn and starts a new TurnTimer.
 * GameState's board of move numbers is shared by every step, and its inputEnabled flag gates taps
 * while a move is resolved or a dialog is open. Boards travel as Base64 of one byte per cell
 * through intent extras, saved instance state and preferences, and play only starts once the help
 * dialog is dismissed or skipped.
 */
package com.zenveren.gomoku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belverex.Animation;
import com.belverex.Graphic2dRenderView;
import com.belverex.GraphicsCanvas;
import com.belverex.Scene;
import com.belverex.Sprite;
import com.belverex.Texture;
import com.belverex.TileGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as both the render callback (attachCanvas, attachScene, update) and the grid's cell
 * listener; onCellClicked posts its work to the UI thread before it touches game state or views.
 */
public class PlayActivity extends android.support.v7.app.AppCompatActivity implements Graphic2dRenderView.Renderer, TileGrid.CellListener {
    private Graphic2dRenderView renderView;
    TileGrid stage;
    private Texture boardImage;
    Texture blackStoneImage;
    Texture whiteStoneImage;
    private Texture pointerImage;
    /**
     * -1 in both means no pointer is currently drawn on the grid.
     */
    private int pointerRow = -1, pointerCol = -1;
    private TextView blackPlayerTextView;
    private TextView whitePlayerTextView;
    Button saveButton;
    private Button helpButton;
    TextView turnTextView;
    ProgressBar turnTimeProgressBar;
    SoundPool soundPool;
    int stoneSoundId;
    TurnTimer turnTimer;
    /**
     * Seconds allowed per turn; 0 means no TurnTimer is ever started and the progress bar is
     * hidden.
     */
    int timeLimit;
    /**
     * 1 lets any line of five or more win; any other value makes a longer line a non-winning
     * overline, and 2 also makes a double three lose.
     */
    int rule;
    // Taps add animations on the UI thread while the render thread steps them.
    List<Animation> animations = Collections.synchronizedList(new ArrayList<Animation>());

    String playerWhite;
    String playerBlack;
    /**
     * Read and written only on the UI thread; timer ticks and animation ends post back to it
     * before touching this state.
     */
    final GameState gameState = new GameState();
    // Each row: mask and expected value for a three shape on an 11-cell line (2 bits per cell)
    static int threePatterns[][] = {
            {3670063, 3675439},
            {4063243, 4068619},
            {4063243, 4064587},
            {4161538, 4162882},
            {4161538, 4162834},
            {4161538, 4162642},
            {2097343, 2118847},
            {3670063, 3691567},
            {2097343, 2167999},
            {2097343, 2180287},
    };

    /**
     * Returns 1 plus the number of consecutive stones of the same colour as (x, y) beyond it in
     * direction (dx, dy), stopping at an empty cell, an opposite stone or the 15-cell edge. Colour
     * is compared by move-number parity.
     */
    private int countInDirection(int[][] field, int x, int y, int dx, int dy) {
        int _x = x + dx, _y = y + dy;
        if (_x < 0 || _y < 0 || _x >= 15)
            return 1;
        if (_y >= 15)
            return 1;
        if (field[_y][_x] == 0)
            return 1;
        if (field[_y][_x] % 2 == field[y][x] % 2)
            return countInDirection(field, _x, _y, dx, dy) + 1;
        return 1;
    }

    private void updateViewport(Configuration conf) {
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
            renderView.setViewport(0, 1200);
        else
            renderView.setViewport(1200, 0);
    }

    private void openResultActivity(String resultText) {
        Intent intent = new Intent(this, GamePlayResultActivity.class);
        int[] field = new int[15 * 15];
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                field[i * 15 + j] = gameState.board[i][j];
        intent.putExtra("board", field);
        intent.putExtra("result_text", resultText);
        intent.putExtra("player_black", playerBlack);
        intent.putExtra("player_white", playerWhite);
        intent.putExtra("rule", rule);
        startActivity(intent);
        finish();
    }

    /**
     * Each axis sums both directions and subtracts 1 because the placed stone is counted twice;
     * e.g. two own stones to the left and two to the right give 3 + 3 - 1 = 5.
     */
    int longestLine(int[][] field, int x, int y) {
        int diagonal, horizontal;
        int vertical;
        int antiDiagonal;
        diagonal = countInDirection(field, x, y, -1, -1) + countInDirection(field, x, y, 1, 1) - 1;
        horizontal = countInDirection(field, x, y, -1, 0) + countInDirection(field, x, y, 1, 0) - 1;
        antiDiagonal = countInDirection(field, x, y, 1, -1) + countInDirection(field, x, y, -1, 1) - 1;
        vertical = countInDirection(field, x, y, 0, -1) + countInDirection(field, x, y, 0, 1) - 1;
        return Math.max(Math.max(diagonal, horizontal), Math.max(antiDiagonal, vertical));
    }

    /**
     * The new timer is tagged with the move now to be played, so onTimeOut can tell whether it
     * still belongs to the current turn.
     */
    void resumeTurn() {
        if (timeLimit != 0) {
            turnTimer = new TurnTimer(gameState.moveCount + 1);
            turnTimer.start();
        }
        gameState.inputEnabled = true;
    }

    @Override
    public void update(float deltaTime, Scene scene) {
        // Runs on the render thread. An animation whose update returns true is finished and
        // removed; i-- keeps the element that shifts into slot i from being skipped.
        for (int i = 0; i < animations.size(); i++) {
            if (animations.get(i).update(deltaTime)) {
                animations.remove(i);
                i--;
            }
        }
    }

    /**
     * Counts down one turn on a background thread and pushes progress to the UI thread.
     * moveNumber is the move this timer belongs to (moveCount + 1).
     * onTimeOut compares it against the current move so that a timer which fires late cannot end a
     * later turn.
     */
    class TurnTimer extends Thread {
        /**
         * Compared with moveCount + 1 in onTimeOut, so a timeout posted for an already-played turn
         * is ignored.
         */
        private int moveNumber;
        /**
         * Volatile because the UI thread sets it while the timer thread and the runnables it posts
         * read it.
         */
        private volatile boolean cancelled;

        TurnTimer(int moveNumber) {
            this.moveNumber = moveNumber;
            cancelled = false;
            turnTimeProgressBar.setProgress(1000);
        }

        /**
         * Setting cancelled before join makes the loop exit after its current 100 ms sleep, and
         * queued UI runnables check it, so no tick or timeout from this timer acts after the call
         * returns. join blocks the caller for up to one sleep.
         */
        public void stopTimer() {
            cancelled = true;
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            interrupt();
        }

        @Override
        public void run() {
            // Counts completed 100 ms sleeps and is the main source of elapsed time.
            int frame = 0;
            while (!cancelled) {
                try {
                    Thread.sleep(100);
                    frame++;
                } catch (InterruptedException e) {
                    // An interrupt without cancellation is treated as an error: the activity shows
                    // a toast and closes.
                    if (!cancelled) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PlayActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                    return;
                }
                // Remaining seconds: the limit minus this thread's CPU time in seconds minus 0.1 s
                // per completed sleep. With a 30 s limit, after 50 sleeps and negligible CPU time,
                // val is about 25.
                float val = (float) timeLimit - SystemClock.currentThreadTimeMillis() / 1000f - frame * 0.1f;
                if (val <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled)
                                onTimeOut(moveNumber);
                        }
                    });
                    return;
                }
                // Scales the remainder onto the bar's 0..1000 range, matching the 1000 set in the
                // constructor. For val 25 and limit 30 this is 25000 / 30 = 833.
                int progress = ((int) (1000 * val)) / timeLimit;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled)
                            turnTimeProgressBar.setProgress(progress);
                    }
                });
            }

        }
    }

    void onTimeOut(int moveNumber) {
        if (moveNumber == gameState.moveCount + 1) {
            turnTimeProgressBar.setProgress(0);
            gameState.inputEnabled = false;
            // An odd move number means black was to move, so white (2) wins and black is named as
            // the player who ran out of time. For move 7, white wins.
            int winner = (moveNumber % 2) == 1 ? 2 : 1;
            String message = getString(R.string.play_activity_time_out, (moveNumber % 2) == 1 ? playerBlack : playerWhite);
            showResult(winner, message);
        }
    }

    /**
     * x is the row and y the column, matching board[row][col]. Incrementing first makes the first
     * stone 1, so black's stones are odd. Stopping the timer here ends the turn's countdown before
     * afterMove may start the next one.
     */
    void placeStone(int x, int y){
        soundPool.play(stoneSoundId, 0.5f, 0.5f, 0, 0, 1);
        gameState.moveCount++;
        gameState.board[x][y] = gameState.moveCount;
        if (turnTimer != null) {
            turnTimer.stopTimer();
            turnTimer = null;
        }
    }
    /**
     * 1 is black, 2 is white and anything else is a draw. The dialog cannot be cancelled, so the
     * player must choose between opening the result screen and closing the game.
     */
    void showResult(int winnerSide, String message) {
        saveButton.setVisibility(View.GONE);
        turnTimeProgressBar.setVisibility(View.GONE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
        int title;
        if (winnerSide == 1)
            title = R.string.black_win;
        else if (winnerSide == 2)
            title = R.string.white_win;
        else
            title = R.string.draw;
        builder.setTitle(title);
        turnTextView.setText(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.check_result, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openResultActivity(message);
            }
        });
        builder.setNegativeButton(R.string.quit_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void attachCanvas(GraphicsCanvas canvas) {
        boardImage = canvas.loadBitmap("board.png", Texture.TextureFormat.ARGB8888);
        blackStoneImage = canvas.loadBitmap("black.png", Texture.TextureFormat.ARGB8888);
        whiteStoneImage = canvas.loadBitmap("white.png", Texture.TextureFormat.ARGB8888);
        pointerImage = canvas.loadBitmap("pointer.png", Texture.TextureFormat.ARGB8888);
    }

    @Override
    public void onCellClicked(final TileGrid grid, Sprite[][] sprite,final  int row,final  int col) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Taps are ignored while input is off or on an occupied cell. This also rejects
                // taps that arrive during a drop animation, because input is switched off when it
                // starts.
                if (gameState.inputEnabled && gameState.board[row][col] == 0) {
                    // a second tap on the pointed cell places the stone
                    if (row == pointerRow && col == pointerCol) {
                        // Input stays off until afterMove resumes a turn; it is never turned back
                        // on when the game ends.
                        gameState.inputEnabled = false;
                        final boolean black = gameState.blackTurn;
                        final StoneSprite stoneSprite;
                        grid.setCell(stoneSprite=new StoneSprite(black ? blackStoneImage : whiteStoneImage, black), row, col);
                        pointerRow = pointerCol = -1;
                        // The move is committed only when the effect ends; the listener is called
                        // from animation updates on the render thread, so it posts back to the UI
                        // thread.
                        animations.add(new TimedEffect(stoneSprite, 0, new TimedEffect.EffectListener() {
                            @Override
                            public void onStart(Sprite sprite) {

                            }

                            @Override
                            public void onEnd(Sprite sprite) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        placeStone(row,col);
                                        afterMove(row, col);
                                    }
                                });
                            }
                        }));
                    } else {
                        // Only one pointer exists at a time, so the previous one is removed before
                        // marking the newly tapped cell.
                        if (pointerRow != -1 && pointerCol != -1)
                            grid.clearCell(pointerRow, pointerCol);
                        pointerRow = row;
                        pointerCol = col;
                        grid.addCell(pointerImage, pointerRow, pointerCol);
                    }
                }
            }
        });
    }

    @Override
    public void attachScene(Scene scene) {
        // Runs once textures exist. Stones restored in onCreate were created with a null texture
        // and get their image here, black when highlighted is set and white otherwise.
        stage.setTexture(boardImage);
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                StoneSprite stoneSprite = ((StoneSprite) stage.getCell(i, j));
                if (stoneSprite != null)
                stoneSprite.setTexture(stoneSprite.highlighted ? blackStoneImage : whiteStoneImage);
            }
        }
        scene.addSprite(stage);
    }

    /**
     * The text view's tag caches the side last shown (true for black, set in onCreate), so the
     * text is only rewritten when the side changes. The choice is made from gameState.blackTurn.
     */
    void updateTurnText(boolean blackTurn) {
        if (gameState.blackTurn) {
            if ((boolean) turnTextView.getTag())
                return;
            turnTextView.setText(R.string.play_activity_black_turn);
            turnTextView.setTag(true);
        } else {
            if (!(boolean) turnTextView.getTag())
                return;
            turnTextView.setText(R.string.play_activity_white_turn);
            turnTextView.setTag(false);
        }
    }

    SharedPreferences.Editor getSaveEditor() {
        return getSharedPreferences("two_player_mode_save_data", Context.MODE_PRIVATE).edit();
    }

    /**
     * Called with (row, column) but passes (column, row) to evaluateMove, whose x is a column
     * index into field[y][x]. blackTurn still names the player who just moved here, because
     * switchTurn only runs in the continuing branches.
     */
    void afterMove(int x, int y) {
        int stat;
        stat = evaluateMove(gameState.board, y, x);
        if (stat == 1) {
            gameState.inputEnabled = false;
            showResult(gameState.blackTurn ? 1 : 2, getString(R.string.five_stones_in_a_row, gameState.blackTurn ? playerBlack : playerWhite));
        } else if (stat == 2) {
            // An overline under a rule other than 1 neither wins nor loses; play simply passes to
            // the other side.
            Toast.makeText(this, R.string.long_stone, Toast.LENGTH_SHORT).show();
            switchTurn();
            resumeTurn();
        } else if (stat == 3) {
            gameState.inputEnabled = false;
            // A double three loses, so the other side wins.
            showResult(gameState.blackTurn ? 2 : 1, getString(R.string.placed_double_three, gameState.blackTurn ? playerBlack : playerWhite));
        } else if (stat == -1) {
            gameState.inputEnabled = false;
            showResult(0, getString(R.string.there_is_no_empty_place));
        } else {
            switchTurn();
            resumeTurn();
        }
    }

    /**
     * Checks the four axes through (x, y) and reports true when at least two contain a three shape
     * from threePatterns. Each axis counts at most once.
     */
    boolean isDoubleThree(int[][] field, int x, int y) {

        int twiceCheck = 0;
        // Odd move numbers are black; "own" below means the colour of the stone at (x, y).
        boolean black = field[y][x] % 2 == 1;
        for (int i = 0; i < 4; i++) {
            // 2 bits per cell: 1 = own stone, 2 = opponent stone or outside the board
            int line = 0;
            int dx, dy;
            if (i == 0) {
                dx = 1;
                dy = -1;
            } else if (i == 1) {
                dx = 0;
                dy = 1;
            } else if (i == 2) {
                dx = 1;
                dy = 1;
            } else {
                dx = 1;
                dy = 0;
            }
            // Reads 11 cells from offset -5 to +5. The first cell ends up in the top bits 20-21,
            // the placed stone in bits 10-11 and the last cell in bits 0-1, giving 22 bits per
            // line.
            for (int j = 0; j < 11; j++) {
                int _x = x + (j - 5) * dx, _y = y + (j - 5) * dy;
                // Cells beyond the board are encoded like opponent stones, so a shape against the
                // edge counts as blocked.
                if (_x < 0 || _y < 0 || _x >= field[y].length || _y >= field.length) {
                    line |= 0x2;
                } else {
                    if (field[_y][_x] != 0) {
                        if ((field[_y][_x] % 2 == 1) == black)
                            line |= 0x1;
                        else
                            line |= 0x2;
                    }
                }
                // No shift after the last cell, so the 11 cells use exactly bits 0-21.
                if (j < 10)
                    line <<= 2;
            }
            for (int j = 0; j < threePatterns.length; j++) {
                // OR-ing the mask forces its bits to 1, so those cells are ignored; every other
                // bit of the line must equal the expected value exactly.
                if ((threePatterns[j][0] | line) == threePatterns[j][1]) {
                    twiceCheck++;
                    break;
                }
            }
        }
        return twiceCheck >= 2;
    }

    /**
     * Returns 1 for a win, 3 for a losing double three, -1 for a full board, 2 for a non-winning
     * overline and 0 otherwise. The checks run in that order, so a win or a double three takes
     * precedence over a full board or an overline.
     */
    int evaluateMove(int[][] field, int x, int y) {
        boolean overline = false;
        // Under rule 1 a line longer than five wins; otherwise it is noted and only reported after
        // the double-three and full-board checks.
        if (longestLine(field, x, y) > 5) {
            if (rule == 1)
                return 1;
            else
                overline = true;
        } else if (longestLine(field, x, y) == 5)
            return 1;
        if (rule == 2) {
            if (isDoubleThree(field, x, y))
                return 3;
        }
        // The break leaves only the inner loop, but one empty cell is enough to clear the flag, so
        // the result is still correct.
        boolean empty = true;
        for (int l = 0; l < field.length; l++)
            for (int k = 0; k < field[l].length; k++)
                if (field[l][k] == 0) {
                    empty = false;
                    break;
                }
        if (empty) {
            return -1;
        }
        if (overline)
            return 2;
        return 0;
    }

    /**
     * Reached from every way of leaving the help dialog, or directly when it is not shown. It
     * starts the first turn's timer and enables input, unless all 225 cells are taken.
     */
    void proceedAfterHelp() {
        if (gameState.moveCount < 15 * 15) {
            if (timeLimit != 0) {
                turnTimer = new TurnTimer(gameState.moveCount + 1);
                turnTimer.start();
            } else
                turnTimeProgressBar.setVisibility(View.GONE);
            gameState.inputEnabled = true;
        } else
            gameState.inputEnabled = false;
    }

    void showHelpIfNeeded() {
        // The "show" flag defaults to true, so the dialog appears until the player chooses never
        // to see it again.
        if (getSharedPreferences("play_help_dialog", Context.MODE_PRIVATE).getBoolean("show", true)) {
            View view = getLayoutInflater().inflate(R.layout.play_activity_help, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
            builder.setTitle(R.string.help);
            builder.setView(view);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    proceedAfterHelp();
                }
            });
            builder.setNegativeButton(R.string.never_see_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getSharedPreferences("play_help_dialog", MODE_PRIVATE).edit().putBoolean("show", false).apply();
                    proceedAfterHelp();
                }
            });
            // Back or an outside tap must also start play; otherwise input would stay disabled.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    proceedAfterHelp();
                }
            });
            builder.create().show();
        } else
            proceedAfterHelp();
    }

    void switchTurn() {
        gameState.blackTurn = !gameState.blackTurn;
        updateTurnText(gameState.blackTurn);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.play_activity_exit_game);
        dialog.setMessage(R.string.play_activity_exit_game_desc);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the viewport from the new orientation without recreating the activity.
        updateViewport(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        renderView = (Graphic2dRenderView) findViewById(R.id.render_view);
        blackPlayerTextView = (TextView) findViewById(R.id.player_black_text_view);
        whitePlayerTextView = (TextView) findViewById(R.id.player_white_text_view);
        saveButton = (Button) findViewById(R.id.save_button);
        helpButton = (Button) findViewById(R.id.help_button);
        turnTextView = (TextView) findViewById(R.id.turn_text_view);
        turnTimeProgressBar = (ProgressBar) findViewById(R.id.turn_time_progress_bar);
        // Seeds the cache used by updateTurnText with black, the side that moves first.
        turnTextView.setTag(true);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input stays disabled while the save dialog is open. Cancel, back or a tap
                // outside turns it back on.
                gameState.inputEnabled = false;

                new AlertDialog.Builder(PlayActivity.this).setPositiveButton(R.string.save_game, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One byte per cell in row-major order. Move numbers up to 225 fit once
                        // they are read back with & 0xff.
                        byte[] boardData = new byte[15 * 15];
                        for (int i = 0; i < 15; i++)
                            for (int j = 0; j < 15; j++)
                                boardData[i * 15 + j] = (byte) gameState.board[i][j];
                        // Whose turn it is is not stored; onCreate derives it from the highest
                        // move number.
                        getSaveEditor().putString("stage", Base64.encodeToString(boardData, Base64.DEFAULT)).putInt("rule", rule).putString("player_black", playerBlack).putString("player_white", playerWhite).putInt("time_limit", timeLimit).apply();
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gameState.inputEnabled = true;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        gameState.inputEnabled = true;
                    }
                }).setMessage(R.string.save_and_quit_this_game).create().show();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.play_activity_help, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PlayActivity.this);

                builder.setTitle(R.string.help);
                builder.setView(view);
                builder.setPositiveButton(R.string.close,null);
                builder.create().show();
            }
        });

        updateViewport(getResources().getConfiguration());
        String data = null;
        // Saved instance state wins over the intent, so a recreated activity keeps its own board
        // rather than the one it was first launched with.
        if (savedInstanceState != null) {
            data = savedInstanceState.getString("stage");
            playerWhite = savedInstanceState.getString("player_white");
            playerBlack = savedInstanceState.getString("player_black");
            timeLimit = savedInstanceState.getInt("time_limit");
            rule = savedInstanceState.getInt("rule", 1);
        } else {
            data = getIntent().getStringExtra("stage");
            playerWhite = getIntent().getStringExtra("player_white");
            playerBlack = getIntent().getStringExtra("player_black");
            timeLimit = getIntent().getIntExtra("time_limit", 0);
            rule = getIntent().getIntExtra("rule", 1);
        }
        if (playerWhite == null)
            playerWhite = getString(R.string.player_white);
        if (playerBlack == null)
            playerBlack = getString(R.string.player_black);

        whitePlayerTextView.setText(playerWhite);
        blackPlayerTextView.setText(playerBlack);
        gameState.moveCount = 0;
        gameState.board = new int[15][15];
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                gameState.board[i][j] = 0;
        stage = new TileGrid(null, 1200, 1200, 15, 15, "stage");
        stage.setPosition(0, 0);
        stage.setListener(this);
        if (data != null) {
            byte[] boardData = Base64.decode(data, Base64.DEFAULT);
            for (int i = 0; i < 15; i++)
                for (int j = 0; j < 15; j++) {
                    // Masking undoes sign extension, so move numbers 128-225 stored as negative
                    // bytes come back correctly.
                    gameState.board[i][j] = boardData[i * 15 + j] & 0xff;
                    // moveCount becomes the highest move number on the board, which equals the
                    // number of stones placed.
                    if (gameState.moveCount < gameState.board[i][j])
                        gameState.moveCount = gameState.board[i][j];


                    if (gameState.board[i][j] != 0) {
                        stage.setCell(new StoneSprite(null, gameState.board[i][j] % 2 == 1), i, j);
                    }

                }
        }
        // With an even number of stones it is black's turn; e.g. after 6 stones the next move, 7,
        // is odd and therefore black.
        gameState.blackTurn = (gameState.moveCount % 2 == 0);
        updateTurnText(gameState.blackTurn);
        // Stays off until showHelpIfNeeded leads to proceedAfterHelp.
        gameState.inputEnabled = false;
        renderView.setRenderer(this);
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        stoneSoundId = soundPool.load(this, R.raw.stone_dropping, 1);
        showHelpIfNeeded();
    }

    @Override
    protected void onDestroy() {
        soundPool.release();
        boardImage.recycle();
        blackStoneImage.recycle();
        whiteStoneImage.recycle();
        pointerImage.recycle();
        // Stops a running countdown so it cannot post a timeout or error into the destroyed
        // activity.
        if (turnTimer != null)
            turnTimer.stopTimer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        renderView.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        renderView.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the board, names, rule and limit are kept; on recreation the pointer is gone and
        // the current turn restarts with a full timer.
        byte[] boardData = new byte[15 * 15];
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                boardData[i * 15 + j] = (byte) gameState.board[i][j];
        outState.putString("stage", Base64.encodeToString(boardData, Base64.DEFAULT));
        outState.putString("player_white", playerWhite);
        outState.putString("player_black", playerBlack);
        outState.putInt("rule", rule);
        outState.putInt("time_limit", timeLimit);
        super.onSaveInstanceState(outState);
    }

    /**
     * board is indexed [row][column] and holds each stone's move number, with 0 for empty and odd
     * numbers for black. moveCount is the last move number placed, and inputEnabled gates taps.
     */
    class GameState {
        // move number of the stone on each cell, 0 = empty, odd = black
        int [][] board;
        boolean blackTurn;
        int moveCount;
        boolean inputEnabled;
    }
}
