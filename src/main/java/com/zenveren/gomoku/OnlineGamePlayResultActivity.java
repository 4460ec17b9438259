/*
 * Shows the stored result of an online gomoku game and lets the user step through its moves one at
 * a time. onCreate builds the views and starts GameResultLoader, which reads the current user's
 * record from DynamoDB on a background thread. If the record's last game matches the requested id,
 * showGame runs on the UI thread, fills the board and jumps to the final move. The left and right
 * buttons then move currentMove back or forward, keeping moveBoard, the two tile grids and the
 * state label in step, and re-check the position with getGameState. Stone animations are shared
 * between UI-thread taps and the renderer's update loop.
 */
package com.zenveren.gomoku;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belverex.Animation;
import com.belverex.Graphic2dRenderView;
import com.belverex.GraphicsCanvas;
import com.belverex.Scene;
import com.belverex.Sprite;
import com.belverex.TileGrid;
import com.belverex.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineGamePlayResultActivity extends AppCompatActivity implements View.OnClickListener, Graphic2dRenderView.Renderer {

    private ProgressBar progressBar;
    private ConstraintLayout boardContainer;

    private Graphic2dRenderView renderView;
    private Texture boardImage;
    private Texture blackStoneImage;
    private Texture whiteStoneImage;
    private Texture pointerImage;

    private SoundPool soundPool;
    private int stoneSoundId;

    /**
     * Full record from the stored game: each cell holds the move number that placed its stone, or
     * 0 if empty. An odd number is a black stone and an even number is a white stone.
     */
    private int[][] board;
    /**
     * Same layout as board, but holds only moves up to currentMove, so getGameState judges the
     * position being shown rather than the final one.
     */
    private int[][] moveBoard;
    /**
     * maxMove is the highest move number on board; currentMove is the move being shown, from 0 up
     * to maxMove.
     */
    private int maxMove;
    private int currentMove;
    /**
     * Cell of the stone placed at currentMove; the pointer marker is drawn here and this cell is
     * the one checked by getGameState.
     */
    private int lastCol;
    private int lastRow;
    /**
     * Rule number read from the stored game; getGameState treats 1 and 2 differently.
     */
    private int rule;

    private TileGrid stageBoard, pointerBoard;
    private TextView resultText;
    private ImageButton rightButton, leftButton;
    private TextView stateText;
    private TextView blackPlayerText, whitePlayerText;
    private AdView adView;

    // Returns 1 for five in a row, 2 for an overline, 3 for a double three, -1 for a full board, 0 otherwise.
    // Under rule 1 an overline also wins; under rule 2 double threes are checked.
    int getGameState(int rule, int[][] board, int col, int row){
        // If the line is longer than five, the result is 2 only when no double three is found and
        // the board still has an empty cell. Example: rule 2 with a longest line of 6 and no
        // double three leaves overFive true and returns 2.
        boolean overFive = false;
        int longest = longestLine(board, col, row);
        if(longest > 5){
            if(rule == 1){
                return 1;
            } else {
                overFive = true;
            }
        } else if(longest == 5){
            return 1;
        }
        if(rule == 2 && isDoubleThree(board, col, row)){
            return 3;
        }
        // The draw scan runs after the win and double-three checks, so a full board that also has
        // five in a row still returns 1.
        boolean draw = true;
        for(int i = 0; i < board.length; i++){
            for(int j = 0; j < board[i].length; j++){
                if(board[i][j] == 0){
                    draw = false;
                }
            }
        }
        if(draw){
            return -1;
        } else if(overFive){
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Each direction pair is counted from the same start cell, which both counts include, so one
     * is subtracted. Example: two same-colored stones to the left and one to the right give left
     * 3, right 2, and 3 + 2 - 1 = 4.
     */
    int longestLine(int[][] board, int col, int row){

        int topLeft = countLine(board, col, row, -1, -1);
        int bottomRight = countLine(board, col, row, 1, 1);

        int diagonalA = topLeft + bottomRight - 1;

        int left = countLine(board, col, row, -1, 0);
        int right = countLine(board, col, row, 1, 0);

        int diagonalB = left + right - 1;

        int topRight = countLine(board, col, row, 1, -1);
        int bottomLeft = countLine(board, col, row, -1, 1);

        int diagonalC = topRight + bottomLeft - 1;

        int top = countLine(board, col, row, 0, -1);
        int bottom = countLine(board, col, row, 0, 1);

        int diagonalD = top + bottom - 1;

        return Math.max(Math.max(diagonalA, diagonalB), Math.max(diagonalC, diagonalD));
    }

    /**
     * Recursively counts the start cell plus the unbroken run of same-parity stones in one
     * direction. It returns 1 at the board edge, at an empty cell or at an opponent stone. The 15
     * bound matches the board's size, and board is indexed row first.
     */
    private int countLine(int[][] board, int col, int row, int directionX, int directionY){
        int nextCol = col + directionX;
        int nextRow = row + directionY;

        if(nextCol < 0 || nextRow < 0 || nextCol >= 15 || nextRow >= 15){
            return 1;
        }

        if(board[nextRow][nextCol] == 0){
            return 1;
        }

        // Same parity means the same color, because odd move numbers are black and even move
        // numbers are white.
        if(board[nextRow][nextCol] % 2 == board[row][col] % 2){
            return countLine(board, nextCol, nextRow, directionX, directionY) + 1;
        } else {
            return 1;
        }
    }

    /**
     * Each pair is used as a mask and a target: the line, with the first value's bits forced on,
     * must equal the second value for the pattern to match.
     */
    static int[][] THREE_PATTERNS = {
            {3670063, 3675439},
            {4063243, 4068619},
            {4063243, 4064587},
            {4161538, 4162882},
            {4161538, 4162834},
            {4161538, 4162642},
            {2097343, 2118847},
            {3670063, 3691567},
            {2097343, 2167999},
            {2097343, 2180287}
    };

    /**
     * Builds an 11-cell window centered on the new stone in each of the four line directions and
     * counts the directions that match a pattern. Each direction counts at most once, so two
     * different directions must match.
     */
    boolean isDoubleThree(int[][] board, int col, int row){

        boolean isBlack = board[row][col] % 2 == 1;
        int count = 0;
        for(int i = 0; i < 4; i++){
            int directionX, directionY;
            if(i == 0){
                directionX = 1;
                directionY = -1;
            } else if(i == 1){
                directionX = 0;
                directionY = 1;
            } else if(i == 2){
                directionX = 1;
                directionY = 1;
            } else {
                directionX = 1;
                directionY = 0;
            }

            // Two bits per cell along the line: 1 = own stone, 2 = opponent stone or off the board.
            int line = 0;
            for(int j = 0; j < 11; j++){
                // j runs from 0 to 10, so offsets run from -5 to +5 and j = 5 is the new stone
                // itself. An empty cell adds 00 to the code.
                int x = col + directionX * (j - 5);
                int y = row + directionY * (j - 5);
                if(x < 0 || y < 0 || x >= board[row].length || y >= board.length){
                    line |= 0x2;
                } else if(board[y][x] != 0){
                    boolean stoneIsBlack = board[y][x] % 2 == 1;
                    if(stoneIsBlack == isBlack){
                        line |= 0x1;
                    } else {
                        line |= 0x2;
                    }
                }

                // The last cell is not shifted, so the code is 22 bits long and cell j sits at
                // bits 2*(10-j). The cell at -5 ends up in the highest bits.
                if(j < 10){
                    line <<= 2;
                }
            }
            for(int j = 0; j < THREE_PATTERNS.length; j++){
                // break keeps this direction from being counted twice when more than one pattern
                // matches.
                if((line | THREE_PATTERNS[j][0]) == THREE_PATTERNS[j][1]){
                    count++;
                    break;
                }
            }
        }
        return count >= 2;
    }

    @Override
    protected void onDestroy(){
        // Textures are checked for null because attachCanvas may not have loaded them before the
        // activity is destroyed.
        soundPool.release();
        if(boardImage != null){
            boardImage.recycle();
        }
        if(blackStoneImage != null){
            blackStoneImage.recycle();
        }
        if(whiteStoneImage != null){
            whiteStoneImage.recycle();
        }
        if(pointerImage != null){
            pointerImage.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stopping the render view while paused, and restarting it in onResume, keeps update and
        // drawing from running in the background.
        renderView.stop();
    }
    @Override
    public void onResume(){
        super.onResume();
        renderView.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_game_result);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        renderView = (Graphic2dRenderView) findViewById(R.id.result_render);
        boardContainer = (ConstraintLayout) findViewById(R.id.board_container);
        resultText = (TextView) findViewById(R.id.result_text_view);
        rightButton = (ImageButton) findViewById(R.id.right_button);
        leftButton = (ImageButton) findViewById(R.id.left_button);
        stateText = (TextView) findViewById(R.id.state_text_view);
        Button gotoMainButton = (Button) findViewById(R.id.goto_main_button);
        blackPlayerText = (TextView) findViewById(R.id.player_black_text_view);
        whitePlayerText = (TextView) findViewById(R.id.player_white_text_view);

        // Both grids are 15 by 15 cells of 80 units, 1200 by 1200 in total. stageBoard holds the
        // stones and gets its texture in attachScene; pointerBoard holds only the marker on the
        // last move.
        stageBoard = new TileGrid(boardImage, 80 * 15, 80 * 15, 15, 15, "stage");
        stageBoard.setPosition(0, 0);

        pointerBoard = new TileGrid(boardImage, 80 * 15, 80 * 15, 15, 15, "pointer_board");
        pointerBoard.setPosition(0, 0);

        renderView.setRenderer(this);

        // Up to three sounds can play at once, which allows quick button taps to overlap.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

        stoneSoundId = soundPool.load(this, R.raw.stone_dropping, 1);

        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        gotoMainButton.setOnClickListener(this);

        Intent intent = getIntent();

        String gameId = intent.getStringExtra("game_id");

        // The lookup runs on its own thread because it is a network call. Its result comes back to
        // the UI thread through runOnUiThread.
        GameResultLoader loader = new GameResultLoader(gameId);

        loader.start();
    }

    // Taps add animations on the UI thread while the render thread steps them.
    List<Animation> animations = Collections.synchronizedList(new ArrayList<Animation>());

    @Override
    public void update(float deltaTime, Scene scene) {
        // Going by index, an animation is removed once its update returns true, and i is
        // decremented so the element shifted into its slot is not skipped.
        for(int i = 0; i < animations.size(); i++){
            if(animations.get(i).update(deltaTime)){
                animations.remove(i);
                i--;
            }
        }
    }

    @Override
    public void attachCanvas(GraphicsCanvas g) {
        boardImage = g.loadBitmap("board.png", Texture.TextureFormat.ARGB8888);
        blackStoneImage = g.loadBitmap("black.png", Texture.TextureFormat.ARGB8888);
        whiteStoneImage = g.loadBitmap("white.png", Texture.TextureFormat.ARGB8888);
        pointerImage = g.loadBitmap("pointer.png", Texture.TextureFormat.ARGB8888);
    }

    @Override
    public void attachScene(Scene scene) {
        // stageBoard was built before any texture was loaded, so its board texture is set here.
        stageBoard.setTexture(boardImage);
        scene.addSprite(stageBoard);
        scene.addSprite(pointerBoard);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left_button:
                if(currentMove <= 0){
                    return;
                }
                // Leaving the last move makes forward steps possible again.
                if(currentMove == maxMove){
                    rightButton.setEnabled(true);
                }
                currentMove--;
                // Undo the move being shown: remove it from moveBoard and clear its stone and
                // pointer before stepping back to the previous move's cell.
                moveBoard[lastRow][lastCol] = 0;
                pointerBoard.clearCell(lastRow, lastCol);
                stageBoard.clearCell(lastRow, lastCol);
                if(currentMove == 0){
                    leftButton.setEnabled(false);
                } else {
                    // Finds the cell that holds the new currentMove. Move numbers are unique on
                    // board, so at most one cell matches.
                    for(int i = 0; i < 15; i++){
                        for(int j = 0; j < 15; j++){
                            if(board[i][j] == currentMove){
                                lastCol = j;
                                lastRow = i;
                            }
                        }
                    }
                    // The previous stone is cleared and set again with a new sprite so that it
                    // gets a fresh drop animation and sound like a forward step.
                    stageBoard.clearCell(lastRow, lastCol);
                    pointerBoard.addCell(pointerImage, lastRow, lastCol);
                    StoneSprite stoneSprite = new StoneSprite((currentMove % 2 != 1) ? whiteStoneImage : blackStoneImage, (currentMove % 2 == 1) ? true : false);
                    stageBoard.setCell(stoneSprite, lastRow, lastCol);
                    animations.add(new TimedEffect(stoneSprite, 0, new TimedEffect.EffectListener() {
                        @Override
                        public void onStart(Sprite sprite) {

                        }

                        @Override
                        public void onEnd(Sprite sprite) {
                            // The sound is posted to the UI thread with runOnUiThread when the
                            // effect ends.
                            OnlineGamePlayResultActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    soundPool.play(stoneSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
                                }
                            });
                        }
                    }));
                    // The position is re-judged from moveBoard at the stone now shown, so the
                    // label reflects the game as of this move.
                    int gameState = getGameState(rule, moveBoard, lastCol, lastRow);
                    switch (gameState){
                        case 0 :
                            stateText.setText(null);
                            return;
                        case 1 :
                            stateText.setText(R.string.online_game_result_activity_state_win);
                            return;
                        case 2 :
                            stateText.setText(R.string.online_game_result_activity_state_overline);
                            return;
                        case -1 :
                            stateText.setText(R.string.online_game_result_activity_state_draw);
                            return;
                        case 3 :
                            stateText.setText(R.string.online_game_result_activity_state_double_three);
                            return;
                    }
                }

                break;
            case R.id.right_button:
                // Ignored once the final move is shown. When stepping off move 0, no pointer
                // exists yet, so only the left button is re-enabled.
                if(currentMove >= maxMove){
                    return;
                }
                if(currentMove != 0){
                    pointerBoard.clearCell(lastRow, lastCol);
                } else {
                    leftButton.setEnabled(true);
                }
                currentMove++;
                for(int i = 0; i < 15; i++){
                    for(int j = 0; j < 15; j++){
                        if(board[i][j] == currentMove){
                            lastCol = j;
                            lastRow = i;
                        }
                    }
                }
                // Writing the move into moveBoard makes it part of the position that getGameState
                // evaluates below.
                moveBoard[lastRow][lastCol] = currentMove;
                pointerBoard.addCell(pointerImage, lastRow, lastCol);
                // Stones on odd moves are black. Example: move 7 uses blackStoneImage and passes
                // true, and move 8 uses the white image.
                final StoneSprite sprite = new StoneSprite((currentMove % 2 == 1) ? blackStoneImage : whiteStoneImage, (currentMove % 2 == 1) ? true : false);
                stageBoard.setCell(sprite, lastRow, lastCol);

                animations.add(new TimedEffect(sprite, 0, new TimedEffect.EffectListener() {
                    @Override
                    public void onStart(Sprite sprite) {

                    }

                    @Override
                    public void onEnd(Sprite sprite) {
                        OnlineGamePlayResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundPool.play(stoneSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
                            }
                        });
                    }
                }));
                // Reaching the last stored move disables forward steps, which matches the state
                // showGame leaves.
                if(currentMove == maxMove){
                    rightButton.setEnabled(false);
                }
                int gameState = getGameState(rule, moveBoard, lastCol, lastRow);
                switch (gameState){
                    case 0 :
                        stateText.setText(null);
                        break;
                    case 1 :
                        stateText.setText(R.string.online_game_result_activity_state_win);
                        break;
                    case 2 :
                        stateText.setText(R.string.online_game_result_activity_state_overline);
                        break;
                    case -1 :
                        stateText.setText(R.string.online_game_result_activity_state_draw);
                        break;
                    case 3 :
                        stateText.setText(R.string.online_game_result_activity_state_double_three);
                        break;
                }
            break;
            case R.id.goto_main_button:
                // Returns to the previous screen by finishing this activity.
                finish();
        }
    }

    private class GameResultLoader extends Thread {
        private String gameId;

        GameResultLoader(String gameId){
            this.gameId = gameId;
        }
        @Override
        public void run() {
            GetItemResult itemResult = null;
            try {
                // Reads the signed-in user's own record, not a record keyed by gameId. Any
                // exception is printed, leaving itemResult null, and that falls into the not-saved
                // branch below.
                AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(IdentityManager.getDefaultIdentityManager().getCredentialsProvider());

                dynamoDBClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));

                HashMap<String, AttributeValue> keys = new HashMap<String, AttributeValue>();

                keys.put("id", new AttributeValue().withS(IdentityManager.getDefaultIdentityManager().getCachedUserID()));

                // A strongly consistent read is requested, so the read reflects every write that
                // has already succeeded.
                GetItemRequest itemRequest = new GetItemRequest().withTableName("user_table").withKey(keys).withConsistentRead(true);

                itemResult = dynamoDBClient.getItem(itemRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Map<String, AttributeValue> item = itemResult == null ? null : itemResult.getItem();

            // Only the user's stored last_game can be shown. If its game_id differs from the
            // requested one, nothing is stored, or the read failed, a toast is shown and the
            // screen closes.
            if(item != null && item.get("last_game") != null && item.get("last_game").getM().get("game_id").getS().equals(gameId)){
                final Map<String, AttributeValue> lastGame = item.get("last_game").getM();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGame(lastGame);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayResultActivity.this, R.string.online_game_result_activity_game_not_saved, Toast.LENGTH_SHORT).show();
                        OnlineGamePlayResultActivity.this.finish();
                    }
                });
            }


        }
    }

    /**
     * Runs on the UI thread. The stored board is a flat list of 225 numbers in row-major order,
     * with cell (i, j) at index i * 15 + j. The highest number found is the final move, and its
     * cell becomes the pointer position.
     */
    private void showGame(Map<String, AttributeValue> item){

        boardContainer.setVisibility(View.VISIBLE);
        board = new int[15][15];
        moveBoard = new int[15][15];
        maxMove = 0;
        for(int i = 0; i < 15; i++){
            for(int j = 0; j < 15; j++){
                board[i][j] = Integer.parseInt(item.get("board").getL().get(i * 15 + j).getN());
                moveBoard[i][j] = board[i][j];
                if(maxMove < board[i][j]){
                    maxMove = board[i][j];
                    lastCol = j;
                    lastRow = i;
                }
                if(board[i][j] != 0) {
                    stageBoard.setCell(new StoneSprite((board[i][j] % 2 == 1) ? blackStoneImage : whiteStoneImage, (board[i][j] % 2 == 1) ? true : false), i, j);
                }
            }
        }
        // Starts at the final position, so the right button is disabled while the left button
        // keeps its enabled state.
        currentMove = maxMove;
        pointerBoard.addCell(pointerImage, lastRow, lastCol);

        // The viewer counts as host when the cached user id equals the game's host_id. This
        // decides whether each result is phrased as yours or your opponent's.
        showResult(Integer.parseInt(item.get("result_code").getN()), IdentityManager.getDefaultIdentityManager().getCachedUserID().equals(item.get("host_id").getS()));

        rightButton.setEnabled(false);
        rule = Integer.parseInt(item.get("rule").getN());
        // host_stone true means the host played black, so host_name goes to the black label and
        // guest_name to the white label.
        blackPlayerText.setText(item.get(item.get("host_stone").getBOOL() ? "host_name" : "guest_name").getS());
        whitePlayerText.setText(item.get(item.get("host_stone").getBOOL() ? "guest_name" : "host_name").getS());
        // Hiding the progress bar last means it stays visible until the board, result text and
        // player names are all set.
        progressBar.setVisibility(View.GONE);
    }

    // Odd result codes concern the host, even ones the guest.
    private void showResult(int resultCode, boolean amIHost){
        // Codes not listed here leave resultText unchanged. Example: code 2 viewed by the guest
        // shows the win message, and viewed by the host shows the loss message.
        switch(resultCode){
            case 1 :
                if(amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_win);
                } else {
                    resultText.setText(R.string.online_game_result_activity_you_lose);
                }
                break;
            case 2 :
                if(!amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_win);
                } else {
                    resultText.setText(R.string.online_game_result_activity_you_lose);
                }
                break;
            case 5 :
                if(amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_double_three);
                } else {
                    resultText.setText(R.string.online_game_result_activity_op_double_three);
                }
                break;
            case 6 :
                if(!amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_double_three);
                } else {
                    resultText.setText(R.string.online_game_result_activity_op_double_three);
                }
                break;
            case 8 :
                if(amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_timeout);
                } else {
                    resultText.setText(R.string.online_game_result_activity_op_timeout);
                }
                break;
            case 9 :
                if(!amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_timeout);
                } else {
                    resultText.setText(R.string.online_game_result_activity_op_timeout);
                }
                break;
            case 10 :
                if(amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_gave_up);
                } else {
                    resultText.setText(R.string.online_game_result_activity_op_abandoned);
                }
                break;
            case 11 :
                if(!amIHost){
                    resultText.setText(R.string.online_game_result_activity_you_gave_up);
                } else {
                    resultText.setText(R.string.online_game_result_activity_op_abandoned);
                }
                break;
        }
    }

}
