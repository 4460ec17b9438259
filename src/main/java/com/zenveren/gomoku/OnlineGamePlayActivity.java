/*
 * Runs one online gomoku game screen on top of PlayActivity. A background GamePoller thread
 * repeatedly reads this game's item from a DynamoDB table, builds a GameState from it and hands it
 * to applyGameState on the UI thread. Broadcast events reach MessageReceiver and are passed to the
 * poller's synchronized callbacks as pushed moves, timeouts and give-ups. Taps go through
 * placeStone, which starts a HostPlaceThread or GuestPlaceThread to call the game API; an accepted
 * move is counted and also reported to the poller. The poller's currentTurnId is shared across
 * these threads and decides whether a move or push is current. onDestroy cancels the poller and
 * unregisters the receiver, and openResultActivity replaces the screen when a game ends.
 */
package com.zenveren.gomoku;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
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
import com.zenveren.api.model.GuestLoseRequest;
import com.zenveren.api.model.GuestStoneRequest;
import com.zenveren.api.model.GuestStoneResponse;
import com.zenveren.api.model.HostLoseRequest;
import com.zenveren.api.model.HostStoneRequest;
import com.zenveren.api.model.HostStoneResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player is the host exactly when the launching intent has no "host_id" extra, as set in
 * onCreate; the poller and the place and give-up threads read hostId, isHost and gameId from here.
 */
public class OnlineGamePlayActivity extends PlayActivity {
    // Polls the game table and applies moves pushed in between the polls.
    private class GamePoller extends Thread {
        /**
         * Game id this screen was opened for; a polled item with a different game id causes a
         * restart or exit, and give-up pushes are matched against it.
         */
        private String gameId;
        /**
         * Turn id from the latest poll, written under this object's lock; pushed moves are
         * accepted only against it and placeStone sends it with each move.
         */
        private String currentTurnId;
        /**
         * Turn id that follows a pushed move; copied into the GameState when that move is applied
         * in the wait loop.
         */
        private String nextTurnId;
        /**
         * Set by onHostPlaced and cleared when a pushed move is applied or a new poll arrives;
         * guestMoved below works the same way for the guest.
         */
        private boolean hostMoved = false;
        private boolean guestMoved = false;
        /**
         * Set by onGameFinished; run opens the result screen with resultCode when it sees this at
         * the top of a pass.
         */
        private boolean finished = false;
        /**
         * Set by cancel; run checks it between steps and returns instead of touching a destroyed
         * activity.
         */
        private boolean cancelled = false;
        /**
         * Result code from the latest pushed move or finish event.
         */
        private int resultCode;
        /**
         * Epoch milliseconds when the host's clock runs out, taken from a guest-move push; the
         * guest's end comes from a host-move push.
         */
        private long hostTimeEnd;
        private long guestTimeEnd;
        /**
         * Column of the pushed move; lastY below is its row when the stone is written into the
         * board.
         */
        private int lastX;
        private int lastY;

        /**
         * nextTurnId starts equal to currentTurnId, so nothing is pending until a push arrives.
         */
        GamePoller(String gameId, String currentTurnId, long hostTimeEnd, long guestTimeEnd) {
            this.hostTimeEnd = hostTimeEnd;
            this.guestTimeEnd = guestTimeEnd;
            this.nextTurnId = currentTurnId;
            this.currentTurnId = currentTurnId;
            this.gameId = gameId;
        }

        /**
         * The flag is set before the interrupt, so a sleep woken by it sees cancelled and returns
         * instead of polling again.
         */
        void cancel(){
            cancelled = true;
            interrupt();
        }

        /**
         * Records a host move from a push or from HostPlaceThread. It is taken only when
         * lastTurnId matches the turn this poller last read, so a repeated or stale report changes
         * nothing. The guest's clock end becomes current because the guest moves next, and the
         * interrupt ends the poller's current wait early.
         */
        void onHostPlaced(int resultCode, long gtEnd, String lastTurnId, String turnId, int x, int y){
            // Coordinates off the board are dropped before taking the lock, so lastX and lastY
            // stay valid indexes.
            if(!isOnBoard(x, y)){
                return;
            }
            synchronized (this){
                if(currentTurnId.equals(lastTurnId)) {
                    guestTimeEnd = gtEnd;
                    nextTurnId = turnId;
                    lastX = x;
                    lastY = y;
                    hostMoved = true;
                    this.resultCode = resultCode;
                    interrupt();
                }
            }
        }
        /**
         * Mirror of onHostPlaced for a guest move: the host moves next, so the host's clock end
         * htEnd is stored.
         */
        void onGuestPlaced(int resultCode, long htEnd, String lastTurnId, String turnId, int x, int y){
            if(!isOnBoard(x, y)){
                return;
            }
            synchronized (this){
                if(currentTurnId.equals(lastTurnId)) {
                    hostTimeEnd = htEnd;
                    nextTurnId = turnId;
                    lastX = x;
                    lastY = y;
                    guestMoved = true;
                    this.resultCode = resultCode;
                    interrupt();
                }
            }
        }

        /**
         * Valid indexes are 0 to 14 on both axes: (14, 0) passes, (15, 0) fails.
         */
        private boolean isOnBoard(int x, int y){
            return x >= 0 && x < 15 && y >= 0 && y < 15;
        }

        /**
         * Ends the game from a push. Timeouts arrive with a null gameId and are matched by turn
         * id; give-ups arrive with a null turnId and are matched by game id. A match clears the
         * activity's gamePoller so later taps and pushes do nothing, stores the code and
         * interrupts so run opens the result screen.
         */
        void onGameFinished(String gameId, String turnId, int resultCode){
            synchronized (this){
                if((turnId == null && this.gameId.equals(gameId)) ||
                        (currentTurnId.equals(turnId) && gameId == null)) {
                    gamePoller = null;
                    this.resultCode = resultCode;
                    finished = true;
                    interrupt();
                }
            }
        }
        /**
         * Each pass polls the game item once, then waits in short steps while applying pushed
         * moves and ticking the clocks; a push or finish interrupt ends the wait so the next pass
         * polls at once.
         */
        @Override
        public void run() {
            // A pass waits at most 25 × 200 ms, about 5 s, so the loop lasts at most about
            // timeLimit × 225 seconds; e.g. timeLimit 30 gives 1350 passes. Using up all passes
            // falls through to the unstable-connection toast at the end.
            for(int iter = 0;iter < timeLimit * 225 / 5;iter++) {
                synchronized (this){
                    // A finish recorded by onGameFinished is acted on here, read under the same
                    // lock it was set with.
                    if(finished) {
                        openResultActivity(resultCode);
                        return;
                    }
                }
                // Returns without any UI work once onDestroy has cancelled the poller.
                if(cancelled){
                    return;
                }
                // A fresh GameState per pass, filled by the poll and then updated by the wait loop
                // before each hand-off to the UI thread.
                final GameState gs = new GameState();

                try {
                    // A new client is built for each poll with the signed-in identity's
                    // credentials; the table is read in the AP_NORTHEAST_2 region.
                    AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(
                            IdentityManager.getDefaultIdentityManager().getCredentialsProvider());
                    ddbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));

                    Map<String, AttributeValue> condition = new HashMap<>();

                    AttributeValue value = new AttributeValue();
                    // The item key is host_id: the host looks up its own cached user id, a guest
                    // the host id it was started with.
                    value.withS(hostId == null ? IdentityManager.getDefaultIdentityManager().getCachedUserID()
                            : hostId);
                    condition.put("host_id", value);

                    // A consistent read, so a move just written through the API is seen by this
                    // poll.
                    GetItemRequest getItemRequest = new GetItemRequest().withTableName("game_table")
                            .withKey(condition).withConsistentRead(true);

                    Map<String,AttributeValue> res = ddbClient.getItem(getItemRequest).getItem();

                    // Checked again because cancel can arrive while getItem blocks.
                    if(cancelled){
                        return;
                    }

                    // No item under this host means the game record is gone: the result screen
                    // opens with the pushed code if a finish was already recorded, otherwise with
                    // 0.
                    if(res == null) {
                        synchronized (this) {
                            if(finished){
                                openResultActivity(resultCode);
                            }
                            else {
                                openResultActivity(0);
                            }
                            return;
                        }
                    }

                    // A game_id attribute marks a started game; without it the item is handled as
                    // a room with no running game in the else branch.
                    if((res.get("game_id") != null)) {
                        gs.hostName = res.get("host_name").getS();
                        gs.guestName = res.get("guest_name").getS();
                        gs.hostStone = res.get("host_stone").getBOOL();
                        gs.guestStone = res.get("guest_stone").getBOOL();
                        gs.rule = Integer.parseInt(res.get("rule").getN());
                        gs.turnId = res.get("turn_id").getS();
                        gs.timeLimit = Integer.parseInt(res.get("time_limit").getN());
                        // Adopting the polled turn id and clearing both flags drops any pushed
                        // move that this poll already contains.
                        synchronized (this){
                            currentTurnId = gs.turnId;
                            hostMoved = false;
                            guestMoved = false;
                        }
                        // Only one clock end is read: ht_end if present, else gt_end. The other
                        // stays 0, which applyGameState uses to tell whose clock is running.
                        if(res.get("ht_end") != null){
                            gs.hostTimeEnd = Long.parseLong(res.get("ht_end").getN());
                            gs.hostTimeLeft = gs.hostTimeEnd - System.currentTimeMillis();
                            if(gs.hostTimeLeft < 0){
                                gs.hostTimeLeft = 0;
                            }
                        }
                        else if(res.get("gt_end") != null){
                            gs.guestTimeEnd = Long.parseLong(res.get("gt_end").getN());
                            gs.guestTimeLeft = gs.guestTimeEnd - System.currentTimeMillis();
                            if(gs.guestTimeLeft < 0){
                                gs.guestTimeLeft = 0;
                            }
                        }
                        gs.gameId = res.get("game_id").getS();
                        // The board is a flat list of 225 numbers stored row by row, e.g. row 2,
                        // col 3 is element 2*15+3 = 33; each cell holds a move number, and cells
                        // above 0 count as stones.
                        List<AttributeValue> nboard = res.get("board").getL();
                        gs.board = new int[15][15];
                        for(int row = 0;row < 15;row++){
                            for(int col = 0;col < 15;col++){
                                gs.board[row][col] = Integer.parseInt(nboard.get(row*15 + col).getN());
                            }
                        }
                        gs.resultCode = Integer.parseInt(res.get("result_code").getN());
                        gs.guestId = res.get("guest_id").getS();
                        // Same game as this screen: board and clocks are refreshed in place.
                        if(gs.gameId.equals(gameId)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyGameState(gs,true);
                                }
                            });
                        }
                        else if(isHost){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(OnlineGamePlayActivity.this,OnlineGamePlayActivity.class);
                                    if(!isHost)
                                        intent.putExtra("host_id",hostId);
                                    intent.putExtra("host_name",gs.hostName);
                                    intent.putExtra("guest_name",gs.guestName);
                                    intent.putExtra("ht_end",gs.hostTimeEnd);
                                    intent.putExtra("gt_end",gs.guestTimeEnd);
                                    intent.putExtra("host_stone",gs.hostStone);
                                    intent.putExtra("time_limit",gs.timeLimit);
                                    intent.putExtra("rule",gs.rule);
                                    intent.putExtra("turn_id",gs.turnId);
                                    intent.putExtra("game_id",gs.gameId);
                                    byte[] board = new byte[15*15];
                                    for(int row=0;row < 15;row++){
                                        for(int col=0;col < 15;col++){
                                            board[row*15 + col] = (byte)gs.board[row][col];
                                        }
                                    }
                                    intent.putExtra("stage", Base64.encodeToString(board, Base64.DEFAULT));
                                    intent.putExtra("result_code",gs.resultCode);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            return;
                        }
                        else if((gs.guestId).equals(IdentityManager.getDefaultIdentityManager().getCachedUserID())){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(OnlineGamePlayActivity.this,OnlineGamePlayActivity.class);
                                    intent.putExtra("host_id",hostId);
                                    intent.putExtra("host_name",gs.hostName);
                                    intent.putExtra("guest_name",gs.guestName);
                                    intent.putExtra("ht_end",gs.hostTimeEnd);
                                    intent.putExtra("gt_end",gs.guestTimeEnd);
                                    intent.putExtra("host_stone",gs.hostStone);
                                    intent.putExtra("time_limit",gs.timeLimit);
                                    intent.putExtra("rule",gs.rule);
                                    intent.putExtra("turn_id",gs.turnId);
                                    intent.putExtra("game_id",gs.gameId);
                                    byte[] board = new byte[15*15];
                                    for(int row = 0;row < 15;row++){
                                        for(int col=0;col < 15;col++){
                                            board[row*15+col] = (byte)gs.board[row][col];
                                        }
                                    }
                                    intent.putExtra("stage", Base64.encodeToString(board, Base64.DEFAULT));
                                    intent.putExtra("result_code",gs.resultCode);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            return;
                        }
                        else{
                            // Any other user is not part of this game, so a toast is shown and the
                            // screen closes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OnlineGamePlayActivity.this,
                                            R.string.online_game_play_activity_your_not_join,Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    }
                    else{
                        // No game_id: the room's host_name and title are passed back to
                        // OnlineGamePlayHomeActivity.
                        final String hostName = res.get("host_name").getS();
                        final String title = res.get("title").getS();
                        // The host returns to the room screen with no host_id extra.
                        if(isHost){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(OnlineGamePlayActivity.this,OnlineGamePlayHomeActivity.class);
                                    intent.putExtra("host_name",hostName);
                                    intent.putExtra("title",title);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            return;
                        }
                        else{
                            // A guest goes back to the room only if the item's guest_id is its
                            // own; the null check covers an item without guest_id.
                            if((res.get("guest_id") != null) && res.get("guest_id").getS().equals(IdentityManager.getDefaultIdentityManager().getCachedUserID())){
                                final String guestName = res.get("guest_name").getS();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(OnlineGamePlayActivity.this,OnlineGamePlayHomeActivity.class);
                                        intent.putExtra("host_id",hostId);
                                        intent.putExtra("guest_name",guestName);
                                        intent.putExtra("host_name",hostName);
                                        intent.putExtra("title",title);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                return;
                            }
                            else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(OnlineGamePlayActivity.this,
                                                R.string.online_game_play_activity_your_not_join,Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    // A failed poll is tried again after the usual interval, or at once on a push.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                        // the loop checks cancelled
                    }
                    continue;
                }
                // Waits in 25 steps of 200 ms; after each step it applies any move flagged by
                // onHostPlaced or onGuestPlaced and recomputes both clocks for display.
                for(int iter2 = 0;iter2 < 5*5;iter2++) {
                    try {
                        Thread.sleep(200);
                    }catch (InterruptedException e){
                        if(cancelled){
                            return;
                        }
                        else{
                            break;
                        }
                    }
                    // Under the lock so the flag and the pushed values are read as one set written
                    // by a single callback.
                    synchronized (this) {
                        // After a guest move the host moves next, so only the host's clock runs,
                        // ending at the pushed hostTimeEnd.
                        if (guestMoved){
                            guestMoved = false;
                            gs.hostTimeEnd = hostTimeEnd;
                            gs.guestTimeEnd = 0;
                            gs.hostTimeLeft = gs.hostTimeEnd - System.currentTimeMillis();
                            if (gs.hostTimeLeft < 0) {
                                gs.hostTimeLeft = 0;
                            }
                            gs.guestTimeLeft = 0;
                            gs.turnId = nextTurnId;
                            int moveCount = 0;
                            for(int row = 0;row < 15;row++){
                                for(int col = 0;col < 15;col++){
                                    if(gs.board[row][col] > 0){
                                        moveCount++;
                                    }
                                }
                            }
                            // The new stone gets the next move number: with 4 stones on the board
                            // it is written as 5, which applyGameState shows as black because it
                            // is odd.
                            gs.board[lastY][lastX] = moveCount + 1;
                            gs.resultCode = resultCode;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyGameState(gs,true);
                                }
                            });
                        }
                        else if (hostMoved){
                            hostMoved = false;
                            gs.hostTimeEnd = 0;
                            gs.guestTimeEnd = guestTimeEnd;
                            gs.hostTimeLeft = 0;
                            gs.guestTimeLeft = gs.guestTimeEnd - System.currentTimeMillis();
                            if(gs.guestTimeLeft < 0){
                                gs.guestTimeLeft = 0;
                            }
                            gs.turnId = nextTurnId;
                            int moveCount = 0;
                            for(int row = 0;row < 15;row++){
                                for(int col = 0;col < 15;col++){
                                    if(gs.board[row][col] > 0){
                                        moveCount++;
                                    }
                                }
                            }
                            gs.board[lastY][lastX] = moveCount + 1;
                            gs.resultCode = resultCode;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyGameState(gs,true);
                                }
                            });
                        }
                    }
                    // Clocks are recomputed each step so the bars tick down between polls; a side
                    // whose end is 0 gets a negative difference, clamped to 0.
                    gs.hostTimeLeft = gs.hostTimeEnd - System.currentTimeMillis();
                    gs.guestTimeLeft = gs.guestTimeEnd - System.currentTimeMillis();
                    if (gs.hostTimeLeft < 0) {
                        gs.hostTimeLeft = 0;
                    }
                    if (gs.guestTimeLeft < 0) {
                        gs.guestTimeLeft = 0;
                    }

                    // isBoardUp false: only the time bars are redrawn.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyGameState(gs,false);
                        }
                    });
                }

            }

            // Reached only after every pass ran without the game ending, a screen change or
            // cancellation.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OnlineGamePlayActivity.this,R.string.connection_unstable,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Sends the host's stone to the game API off the UI thread and handles the reply's result
     * string on the UI thread; turnNumber is the move count this stone would make, used to avoid
     * counting it twice.
     */
    private class HostPlaceThread extends Thread {
        private String turnId;
        private int x;
        private int y;
        private int turnNumber;

        HostPlaceThread(String turnId, int x, int y,int turnNumber) {
            this.turnId = turnId;
            this.turnNumber = turnNumber;
            this.x = x;
            this.y = y;
        }

        @Override
        public void run() {
            try{
                AWSCredentialsProvider credentialsProvider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                ApiClientFactory apiClientFactory = new ApiClientFactory().credentialsProvider(credentialsProvider);
                final GameApi api = apiClientFactory.build(GameApi.class);
                HostStoneRequest request = new HostStoneRequest();
                request.setTurnId(turnId);
                request.setX(x);
                request.setY(y);
                final HostStoneResponse response;

                // The call blocks; any network or API exception goes to the catch below, which
                // shows the unstable-connection toast.
                response = api.placeHostStone(request);
                switch (response.getResult()){
                    case "SUCCESS":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reply can arrive after the screen started closing; nothing
                                // is done then.
                                if(isFinishing()){
                                    return;
                                }
                                // Code 3 shows a toast and play continues; 7 continues without a
                                // toast; any other code ends the game and opens the result screen
                                // with that code.
                                if(response.getResultCode() == 3){
                                    Toast.makeText(OnlineGamePlayActivity.this,"장목입니다.",Toast.LENGTH_SHORT).show();
                                }
                                else if(response.getResultCode() != 7){
                                    openResultActivity(response.getResultCode());
                                    return;
                                }
                                // Counts the move only if no poll or push has already raised
                                // moveCount to turnNumber: with moveCount 4 the stone was sent as
                                // turn 5, and a poll that already showed it leaves moveCount at 5,
                                // so nothing is added. The poller is told with the old turn id, so
                                // it accepts the move only if no newer turn has been read.
                                if(gameState.moveCount < turnNumber && gamePoller != null) {
                                    ++gameState.moveCount;
                                    // Black moves when the count is even: after move 5 white is to
                                    // move.
                                    gameState.blackTurn = (gameState.moveCount % 2 != 1);
                                    gamePoller.onHostPlaced(response.getResultCode(),response.getGtEnd().longValue(),turnId,response.getTurnId(),x,y);
                                }
                            }
                        });
                        break;
                    case "ALREADY_OCCUPIED":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayActivity.this,R.string.online_game_play_activity_alredy_occupied,Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    // The game record is gone, so the result screen opens with code 0.
                    case "GAME_NOT_EXIST":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openResultActivity(0);
                            }
                        });
                        break;
                    // The server rejected the move as out of turn; the board is left unchanged.
                    case "STATE_ERROR":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayActivity.this,R.string.online_game_play_activity_not_your_turn,Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayActivity.this,R.string.connection_unstable,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Same flow as HostPlaceThread for the guest, with the host id added to the request.
     */
    private class GuestPlaceThread extends Thread{
        private String hostId;
        private String turnId;
        private int x;
        private int y;
        private int turnNumber;

        GuestPlaceThread(String hostId,String turnId, int x, int y,int turnNumber) {
            this.hostId = hostId;
            this.turnId = turnId;
            this.x = x;
            this.y = y;
            this.turnNumber = turnNumber;
        }

        @Override
        public void run() {
            try{
                AWSCredentialsProvider credentialsProvider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                ApiClientFactory apiClientFactory = new ApiClientFactory().credentialsProvider(credentialsProvider);
                final GameApi api = apiClientFactory.build(GameApi.class);
                GuestStoneRequest request = new GuestStoneRequest();
                request.setTurnId(turnId);
                request.setX(x);
                request.setY(y);
                request.setHostId(hostId);
                final GuestStoneResponse response;

                response = api.placeGuestStone(request);
                switch (response.getResult()){
                    case "SUCCESS":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isFinishing()){
                                    return;
                                }
                                // For the guest the toast code is 4; 7 again continues, and any
                                // other code opens the result screen.
                                if(response.getResultCode() == 4){
                                    Toast.makeText(OnlineGamePlayActivity.this,"장목입니다.",Toast.LENGTH_SHORT).show();
                                }
                                else if(response.getResultCode() != 7){
                                    openResultActivity(response.getResultCode());
                                    return;
                                }
                                // Same double-count guard as the host thread; the host's clock end
                                // htEnd is passed because the host moves next.
                                if(gameState.moveCount < turnNumber && gamePoller != null) {
                                    ++gameState.moveCount;
                                    gameState.blackTurn = (gameState.moveCount % 2 != 1);
                                    gamePoller.onGuestPlaced(response.getResultCode(), response.getHtEnd().longValue(), turnId, response.getTurnId(), x, y);
                                }
                            }
                        });
                        break;
                    case "ALREADY_OCCUPIED":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayActivity.this,R.string.online_game_play_activity_alredy_occupied,Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    // The server reports this user is not the game's guest, so the screen closes.
                    case "GUEST_NO_MATCH":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayActivity.this,R.string.online_game_play_activity_your_not_join,Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    case "STATE_ERROR":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OnlineGamePlayActivity.this,R.string.online_game_play_activity_not_your_turn,Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "GAME_NOT_EXIST":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openResultActivity(0);
                            }
                        });
                        break;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayActivity.this,R.string.connection_unstable,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Reports the host's loss for gameId and, once the call returns without exception, opens the
     * result screen with code 0.
     */
    private class HostGiveUpThread extends Thread{
        private String gameId;

        HostGiveUpThread(String gameId) {
            this.gameId = gameId;
        }

        @Override
        public void run() {
            try{
                AWSCredentialsProvider credentialsProvider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                ApiClientFactory apiClientFactory = new ApiClientFactory().credentialsProvider(credentialsProvider);
                final GameApi api = apiClientFactory.build(GameApi.class);

                HostLoseRequest request = new HostLoseRequest();
                request.setGameId(gameId);

                api.reportHostLose(request);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openResultActivity(0);
                    }
                });

            }
            catch (Exception e){
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayActivity.this,R.string.connection_unstable,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Reports the guest's loss and, if the call returns without exception, opens the result screen
     * with code 0.
     */
    private class GuestGiveUpThread extends Thread{
        private String gameId;
        private String hostId;

        /**
         * onBackPressed passes (hostId, gameId) to these parameters, so this.gameId holds the host
         * id and this.hostId the game id.
         */
        GuestGiveUpThread(String gameId,String hostId) {
            this.gameId = gameId;
            this.hostId = hostId;
        }

        @Override
        public void run() {
            try{
                AWSCredentialsProvider credentialsProvider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
                ApiClientFactory apiClientFactory = new ApiClientFactory().credentialsProvider(credentialsProvider);
                final GameApi api = apiClientFactory.build(GameApi.class);

                GuestLoseRequest request = new GuestLoseRequest();
                // The setters swap the fields back, so the request carries the activity's game id
                // as game id and its host id as host id.
                request.setGameId(hostId);
                request.setHostId(gameId);

                api.reportGuestLose(request);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openResultActivity(0);
                    }
                });

            }
            catch (Exception e){
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OnlineGamePlayActivity.this,R.string.connection_unstable,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Snapshot of one poll plus pushed updates, passed to applyGameState; board cells hold move
     * numbers, odd for black.
     */
    class GameState{
        boolean hostStone = false;
        boolean guestStone = false;
        String guestName = null;
        String hostName = null;
        String turnId = null;
        int rule = 0;
        int timeLimit = 0;
        /**
         * Clock ends in epoch milliseconds; in each state the poller builds, at most one of the
         * two is non-zero.
         */
        long hostTimeEnd = 0;
        long guestTimeEnd = 0;
        /**
         * Milliseconds left, clamped at 0.
         */
        long hostTimeLeft = 0;
        long guestTimeLeft = 0;
        String gameId = null;
        int board[][] = null;
        int resultCode = 0;
        String guestId;
    }

    /**
     * Null for the host; for a guest, the host's user id, which keys the game item and is sent
     * with the guest's requests.
     */
    String hostId;
    boolean isHost;
    String gameId;
    /**
     * Cleared by onGameFinished; placeStone and the receiver do nothing while it is null.
     */
    GamePoller gamePoller;
    private MessageReceiver messageReceiver;
    /**
     * Passes the code and this screen's game id to the result screen and finishes this one.
     */
    private void openResultActivity(int resultCode){
        Intent intent = new Intent(this, OnlineGamePlayResultActivity.class);
        intent.putExtra("result_code",resultCode);
        intent.putExtra("game_id",gameId);
        startActivity(intent);
        finish();
    }
    @Override
    void showHelpIfNeeded() {

    }

    /**
     * Plays the sound, then sends the move with the poller's current turn id and the next move
     * number; the board itself changes only through a later poll or applied push.
     */
    @Override
    void placeStone(int x, int y) {

        soundPool.play(stoneSoundId,0.5F, 0.5F, 0, 0, 1.0F);
        // After the game has finished and the poller was cleared, a tap only plays the sound.
        if(gamePoller == null){
            return;
        }
        if(isHost){
            // Arguments go in as y, x, so the request's x is this method's y and its y is this
            // method's x; the guest call below does the same.
            new HostPlaceThread(gamePoller.currentTurnId,y,x,gameState.moveCount+1).start();
        }
        else{
            new GuestPlaceThread(hostId,gamePoller.currentTurnId,y,x,gameState.moveCount+1).start();
        }
    }

    @Override
    void afterMove(int x, int y) {

    }

    /**
     * Leaving asks first; yes reports a give-up for this side, and the result screen opens only
     * after the report succeeds.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(OnlineGamePlayActivity.this);
        builder.setTitle(R.string.play_activity_exit_game);
        builder.setMessage(R.string.play_activity_exit_game_desc);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton){
                if(isHost){
                    new HostGiveUpThread(gameId).start();
                }
                else{
                    // Arguments are passed as (hostId, gameId) to a constructor declared (gameId,
                    // hostId); GuestGiveUpThread's setters reverse them again.
                    new GuestGiveUpThread(hostId,gameId).start();
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Puts the black and white player names into the intent before super.onCreate runs, then sets
     * this screen's role, enables input if this side is to move, starts the poller and registers
     * the event receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        boolean hostStone = getIntent().getBooleanExtra("host_stone",false);

        // host_stone true means the host plays black: host "A" and guest "B" give player_black A
        // and player_white B.
        getIntent().putExtra("player_black",hostStone ? getIntent().getStringExtra("host_name")
                : getIntent().getStringExtra("guest_name"));

        getIntent().putExtra("player_white",hostStone ? getIntent().getStringExtra("guest_name")
                : getIntent().getStringExtra("host_name"));

        super.onCreate(savedInstanceState);

        hostId = getIntent().getStringExtra("host_id");
        // No host_id extra means this device is the host.
        isHost = hostId == null;
        gameId = getIntent().getStringExtra("game_id");
        saveButton.setVisibility(View.GONE);
        // Input is on when this side's colour is to move: the host holds black when host_stone is
        // true, and the guest holds the other colour.
        gameState.inputEnabled =  (isHost && ((hostStone && gameState.blackTurn) || ((!hostStone) && (!gameState.blackTurn)))) ||
                            ((!isHost) && ((hostStone && (!gameState.blackTurn)) || ((!hostStone) && gameState.blackTurn)));
        // The poller starts from the turn id and clock ends the launching screen passed.
        gamePoller = new GamePoller(gameId,
                getIntent().getStringExtra("turn_id"),
                getIntent().getLongExtra("ht_end",0),
                getIntent().getLongExtra("gt_end",0));
        gamePoller.start();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenveren.gomoku.MESSAGE_RECEIVED");
        messageReceiver = new MessageReceiver();
        // Only this app, which holds the signature permission, can send these events.
        registerReceiver(messageReceiver,filter,"com.zenveren.gomoku.permission.MESSAGE_RECEIVED",null);
    }

    /**
     * Turns app broadcasts into poller calls; each event is ignored while gamePoller is null.
     */
    private class MessageReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getStringExtra("eventType");
            if(eventType == null){
                return;
            }
            try {
            // Extras arrive as strings; a missing or non-numeric one makes parseInt or parseLong
            // throw NumberFormatException, caught below, so that event is dropped.
            switch (eventType){
                case "GUEST_PLACE":
                    if(gamePoller != null) {
                        gamePoller.onGuestPlaced(
                                Integer.parseInt(intent.getStringExtra("result_code")),
                                Long.parseLong(intent.getStringExtra("ht_end")),
                                intent.getStringExtra("last_turn_id"),
                                intent.getStringExtra("turn_id"),
                                Integer.parseInt(intent.getStringExtra("last_x")),
                                Integer.parseInt(intent.getStringExtra("last_y")));
                    }
                    break;
                case "HOST_PLACE":
                    if(gamePoller != null) {
                        gamePoller.onHostPlaced(
                                Integer.parseInt(intent.getStringExtra("result_code")),
                                Long.parseLong(intent.getStringExtra("gt_end")),
                                intent.getStringExtra("last_turn_id"),
                                intent.getStringExtra("turn_id"),
                                Integer.parseInt(intent.getStringExtra("last_x")),
                                Integer.parseInt(intent.getStringExtra("last_y")));
                    }
                    break;
                // Timeouts are matched by turn id: the guest's passes code 9, the host's code 8.
                case "GUEST_TIMEOUT":
                    if(gamePoller != null) {
                        gamePoller.onGameFinished(null, intent.getStringExtra("last_turn_id"), 9);
                    }
                    break;
                case "HOST_TIMEOUT":
                    if(gamePoller != null) {
                        gamePoller.onGameFinished(null, intent.getStringExtra("last_turn_id"), 8);
                    }
                    break;
                // Give-ups are matched by game id: the guest's passes code 11, the host's code 10.
                case "GUEST_GIVEUP":
                    if(gamePoller != null) {
                        gamePoller.onGameFinished(intent.getStringExtra("game_id"), null, 11);
                    }
                    break;
                case "HOST_GIVEUP":
                    if(gamePoller != null) {
                        gamePoller.onGameFinished(intent.getStringExtra("game_id"), null, 10);
                    }
                    break;
            }
            } catch (NumberFormatException e){
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy(){

        // Cancelling first makes the poller return at its next check instead of calling into a
        // finished activity.
        if(gamePoller != null) {
            gamePoller.cancel();
        }
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    /**
     * Runs on the UI thread. With isBoardUp it takes the polled board, adds a sprite for each new
     * move, and recomputes moveCount, the turn and input; both cases redraw the two time bars.
     */
    void applyGameState(GameState gs, boolean isBoardUp){
        if(isBoardUp) {
            gameState.board = gs.board;
            // The count shown before this update: with 4 shown, cells numbered 5 and 6 add two
            // stones and raise the count to 6.
            int shownMoves = gameState.moveCount;

            // Add a stone for every move newer than the last one shown.
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 15; col++) {
                    if (gameState.board[row][col] > shownMoves) {
                        gameState.moveCount = Math.max(gameState.moveCount, gameState.board[row][col]);
                        StoneSprite stone;

                        // Odd move numbers are black stones, even ones white.
                        stone = new StoneSprite(gameState.board[row][col] % 2 == 1 ?
                                blackStoneImage : whiteStoneImage,
                                (gameState.board[row][col] % 2 == 1));


                        stage.setCell(stone, row, col);
                        animations.add(new TimedEffect(stone, 0, null));
                    }
                }
            }
            // With moveCount 6, black is to move.
            gameState.blackTurn = ((gameState.moveCount % 2) != 1);
            super.updateTurnText(gameState.blackTurn);

            // Same rule as in onCreate, using this state's hostStone.
            gameState.inputEnabled = isHost && (gs.hostStone && gameState.blackTurn || (!gs.hostStone) && (!gameState.blackTurn)) ||
                    (!isHost) && (gs.hostStone && (!gameState.blackTurn) || (!gs.hostStone) && gameState.blackTurn);

        }
        // Own clock goes to the primary progress, the opponent's to the secondary one.
        if(gs.hostTimeEnd != 0) {
            if (isHost) {
                // The host's clock runs when hostTimeEnd is non-zero; the value shown is the
                // milliseconds left divided by timeLimit.
                turnTimeProgressBar.setProgress((int) gs.hostTimeLeft / gs.timeLimit);
                turnTimeProgressBar.setSecondaryProgress(0);
            }
            else{
                turnTimeProgressBar.setProgress(0);
                turnTimeProgressBar.setSecondaryProgress((int)gs.hostTimeLeft/gs.timeLimit);
            }
        }
        else{
            // Otherwise the guest's clock is shown, which includes a state where both ends are 0.
            if (isHost) {
                turnTimeProgressBar.setProgress(0);
                turnTimeProgressBar.setSecondaryProgress((int) gs.guestTimeLeft/gs.timeLimit);
            }
            else{
                turnTimeProgressBar.setProgress((int)gs.guestTimeLeft/gs.timeLimit);
                turnTimeProgressBar.setSecondaryProgress(0);
            }
        }

    }

}
