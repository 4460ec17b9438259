/*
 * Drives the online game screen against a game server reached through direct calls. Each test
 * builds a started game with the calls two devices would make, opens the game screen with the
 * extras the room would pass, and plays the other side as user bob, whose pushes are then run on
 * this device. gameIntent sets hostId, which row and otherPlaces read, so it must come first.
 */
package com.zenveren.gomoku;

import static com.zenveren.gomoku.TwoPlayerGameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest extends OnlineTests {
    /**
     * Host of the game gameIntent built last: this device's user or bob. A second game in one test
     * overwrites it.
     */
    private String hostId;

    /**
     * Tests edit this map in place to change what the device reads next, without any push.
     */
    private static Map<String, AttributeValue> row(String host) {
        return GameServer.get().table("game_table").get(host);
    }

    /** Ann on this device plays Bob; the host is black. The game's intent as the room would send it. */
    private Intent gameIntent(boolean deviceHosts) {
        // Builds the room as the two devices would: the host creates it, the guest joins, takes
        // white and gets ready, then the host posts the board with black for itself and rule 1.
        signedIn("Ann");
        register("bob", "Bob");
        String host = deviceHosts ? me() : "bob", guest = deviceHosts ? "bob" : me();
        hostId = host;
        as(host, "POST", "/game", "{\"title\":\"t\"}");
        as(guest, "POST", "/game/guest", "{\"host_id\":\"" + host + "\"}");
        as(guest, "PUT", "/game/guest", "{\"host_id\":\"" + host + "\",\"guest_stone\":false}");
        as(guest, "PUT", "/game", "{\"host_id\":\"" + host + "\",\"ready\":true}");
        // The board reply supplies the turn deadline, time limit, turn id and game id the screen
        // is given.
        JsonObject board = JsonParser.parseString(as(host, "POST", "/game/board", "{\"guest_id\":\"" + guest + "\",\"host_stone\":true,\"rule\":1}")).getAsJsonObject();
        idle();
        // Clears the setup's pushes so that a later deliverPushes doesn't run them into the new
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineGamePlayActivity.class)
                .putExtra("host_name", deviceHosts ? "Ann" : "Bob").putExtra("guest_name", deviceHosts ? "Bob" : "Ann")
                .putExtra("ht_end", board.get("ht_end").getAsLong()).putExtra("host_stone", true)
                .putExtra("time_limit", board.get("time_limit").getAsInt()).putExtra("rule", 1)
                .putExtra("turn_id", board.get("turn_id").getAsString()).putExtra("game_id", board.get("game_id").getAsString())
                .putExtra("result_code", 7);
        // Only the guest side is told the host's id.
        if (!deviceHosts)
            intent.putExtra("host_id", host);
        return intent;
    }

    private OnlineGamePlayActivity startedGame(boolean deviceHosts) {
        return open(OnlineGamePlayActivity.class, gameIntent(deviceHosts));
    }

    /** The other player places a stone, as the backend would hear it. */
    private void otherPlaces(boolean otherHosts, int row, int col) {
        // Each stone call must carry the current turn id, so it is read fresh from the row.
        String turn = row(hostId).get("turn_id").getS();
        String result = otherHosts
                ? as("bob", "POST", "/game/host/stone", "{\"turn_id\":\"" + turn + "\",\"x\":" + col + ",\"y\":" + row + "}")
                : as("bob", "POST", "/game/guest/stone", "{\"host_id\":\"" + hostId + "\",\"turn_id\":\"" + turn + "\",\"x\":" + col + ",\"y\":" + row + "}");
        // The reply is the assertion message, so a refusal shows why.
        assertTrue(result, result.contains("SUCCESS"));
        deliverPushes();
    }

    /**
     * Host side, then guest side: a tap passes the turn and locks input until bob's stone arrives
     * by push.
     */
    @Test
    public void sidesAlternateThroughOwnTapsAndTheOpponentsPush() {
        OnlineGamePlayActivity game = startedGame(true);
        assertEquals("Ann", text(game, R.id.player_black_text_view));
        assertEquals("Bob", text(game, R.id.player_white_text_view));
        assertTrue(game.gameState.inputEnabled);
        place(game, 7, 7);
        // Placing is answered in the background, so the test waits on the cell.
        waitFor(() -> game.gameState.board[7][7] != 0);
        idle();
        // The server board is one list with 15 cells per row, so row 7, column 7 is index 7*15+7 =
        // 112.
        assertEquals("1", row(hostId).get("board").getL().get(7 * 15 + 7).getN());
        assertEquals("own stone counted once", 1, game.gameState.board[7][7]);
        assertEquals(1, game.gameState.moveCount);
        assertFalse(game.gameState.blackTurn);
        assertFalse(game.gameState.inputEnabled);
        place(game, 8, 8);
        // A tap on the guest's turn leaves the cell empty.
        assertEquals("the guest's turn: no stone", 0, game.gameState.board[8][8]);

        otherPlaces(false, 3, 4);
        waitFor(() -> game.gameState.moveCount == 2 && game.gameState.inputEnabled);
        assertEquals(2, game.gameState.board[3][4]);
        assertTrue(game.stage.getCell(3, 4) instanceof StoneSprite);

        // A new game with bob hosting; hostId now points to bob's row.
        OnlineGamePlayActivity guest = startedGame(false);
        assertFalse(guest.gameState.inputEnabled);
        otherPlaces(true, 7, 7);
        waitFor(() -> guest.gameState.board[7][7] == 1 && guest.gameState.inputEnabled);
        place(guest, 7, 8);
        waitFor(() -> guest.gameState.moveCount == 2 && !guest.gameState.inputEnabled);
        // Row 7, column 8 is index 7*15+8 = 113, holding 2 for the second move.
        assertEquals("2", row("bob").get("board").getL().get(7 * 15 + 8).getN());
    }

    @Test
    public void aBoardWithSeveralNewMovesShowsEachAndAFailedPollIsTriedAgain() throws Exception {
        Intent intent = gameIntent(true);
        // The cells are edited before the screen opens, so its first read finds three moves: moves
        // 1, 2 and 3 land in cells 2, 1 and 0 of row 0.
        List<AttributeValue> cells = row(hostId).get("board").getL();
        for (int move = 1; move <= 3; move++)
            cells.set(3 - move, new AttributeValue().withN(Integer.toString(move)));
        OnlineGamePlayActivity game = open(OnlineGamePlayActivity.class, intent);
        waitFor(() -> game.gameState.moveCount == 3);
        for (int col = 0; col < 3; col++)
            assertTrue("move " + (3 - col) + " is shown", game.stage.getCell(0, col) instanceof StoneSprite);
        // Black made moves 1 and 3, so white is to move.
        assertFalse(game.gameState.blackTurn);

        // the first poll fails; the host's pushed move still arrives and play goes on
        Intent second = gameIntent(false);
        // Without its rule attribute the row makes the guest screen's first read fail. The pause
        // lets that read run before the attribute is restored.
        AttributeValue rule = row(hostId).remove("rule");
        OnlineGamePlayActivity guest = open(OnlineGamePlayActivity.class, second);
        Thread.sleep(300);
        row(hostId).put("rule", rule);
        otherPlaces(true, 7, 7);
        waitFor(() -> guest.gameState.board[7][7] == 1 && guest.gameState.inputEnabled);
        place(guest, 7, 8);
        waitFor(() -> guest.gameState.moveCount == 2 && !guest.gameState.inputEnabled);
    }

    @Test
    public void refusedStonesShowWhy() {
        OnlineGamePlayActivity game = startedGame(true);
        // Only the server's cell 0 (row 0, column 0) is filled, so the device's tap reaches the
        // server and is refused.
        row(hostId).get("board").getL().set(0, new AttributeValue().withN("2"));
        place(game, 0, 0);
        waitFor(() -> game.getString(R.string.online_game_play_activity_alredy_occupied).equals(ShadowToast.getTextOfLatestToast()));
        // Input must come back after a refusal, or the next tap would be ignored.
        waitFor(() -> game.gameState.inputEnabled);
        // the server has moved the turn on before this device heard of it
        row(hostId).put("gt_end", row(hostId).remove("ht_end"));
        place(game, 1, 1);
        waitFor(() -> game.getString(R.string.online_game_play_activity_not_your_turn).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fiveInARowEndsTheGameOnBothScreensAndTheResultReplaysIt() {
        OnlineGamePlayActivity game = startedGame(true);
        for (int i = 0; i < 4; i++) {
            // These are the counts after the device's stone in round i: 1, 3, 5, 7. Bob's reply
            // adds one.
            final int moves = 2 * i + 1;
            // Black runs along row 7 and white along row 9, so black's stone at (7, 4) makes five
            // while white has four.
            place(game, 7, i);
            waitFor(() -> game.gameState.moveCount == moves);
            otherPlaces(false, 9, i);
            waitFor(() -> game.gameState.moveCount == moves + 1 && game.gameState.inputEnabled);
        }
        place(game, 7, 4);
        Intent result = waitForStart(game);
        assertEquals(OnlineGamePlayResultActivity.class.getName(), result.getComponent().getClassName());
        // Code 1 and the black_win and white_lose counts record the host, black, as the winner.
        assertEquals(1, result.getIntExtra("result_code", 0));
        Map<String, AttributeValue> ann = GameServer.get().table("user_table").get(me());
        assertEquals("1", ann.get("black_win").getN());
        assertEquals("1", GameServer.get().table("user_table").get("bob").get("white_lose").getN());

        OnlineGamePlayResultActivity screen = open(OnlineGamePlayResultActivity.class, result);
        waitFor(() -> text(screen, R.id.result_text_view).equals(screen.getString(R.string.online_game_result_activity_you_win)));
        assertEquals("Ann", text(screen, R.id.player_black_text_view));
        assertEquals("Bob", text(screen, R.id.player_white_text_view));
        // Forward starts disabled; one step back empties the state text, and one step forward
        // shows the win text again.
        assertFalse(screen.findViewById(R.id.right_button).isEnabled());
        screen.findViewById(R.id.left_button).performClick();
        assertEquals("", text(screen, R.id.state_text_view));
        screen.findViewById(R.id.right_button).performClick();
        assertEquals(screen.getString(R.string.online_game_result_activity_state_win), text(screen, R.id.state_text_view));
        screen.findViewById(R.id.goto_main_button).performClick();
        assertTrue(screen.isFinishing());

        // The mirror case: bob hosts on row 7 and the device answers on row 9, so bob's fifth
        // stone is a loss here.
        OnlineGamePlayActivity guest = startedGame(false);
        for (int i = 0; i < 4; i++) {
            final int moves = 2 * i + 2;
            otherPlaces(true, 7, i);
            waitFor(() -> guest.gameState.inputEnabled);
            place(guest, 9, i);
            waitFor(() -> guest.gameState.moveCount == moves && !guest.gameState.inputEnabled);
        }
        otherPlaces(true, 7, 4);
        Intent lost = waitForStart(guest);
        assertEquals(OnlineGamePlayResultActivity.class.getName(), lost.getComponent().getClassName());
        OnlineGamePlayResultActivity seen = open(OnlineGamePlayResultActivity.class, lost);
        waitFor(() -> text(seen, R.id.result_text_view).equals(seen.getString(R.string.online_game_result_activity_you_lose)));
    }

    @Test
    public void resigningEndsTheGameForBothPlayers() {
        OnlineGamePlayActivity game = startedGame(true);
        // Back asks for confirmation, and the alert's positive button resigns.
        game.onBackPressed();
        TwoPlayerGameTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent result = waitForStart(game);
        OnlineGamePlayResultActivity screen = open(OnlineGamePlayResultActivity.class, result);
        waitFor(() -> text(screen, R.id.result_text_view).equals(screen.getString(R.string.online_game_result_activity_you_gave_up)));
        assertEquals("1", GameServer.get().table("user_table").get("bob").get("white_win").getN());

        OnlineGamePlayActivity guest = startedGame(false);
        // Bob, as host, gives up through the server; its push ends the guest's game with code 10.
        as("bob", "POST", "/game/host/lose", "{\"game_id\":\"" + guest.gameId + "\"}");
        deliverPushes();
        Intent won = waitForStart(guest);
        assertEquals(10, won.getIntExtra("result_code", 0));
        OnlineGamePlayResultActivity seen = open(OnlineGamePlayResultActivity.class, won);
        waitFor(() -> text(seen, R.id.result_text_view).equals(seen.getString(R.string.online_game_result_activity_op_abandoned)));

        // The device resigns as guest, and the code 11 the server stored is read from this user's
        // last_game map.
        OnlineGamePlayActivity quitter = startedGame(false);
        quitter.onBackPressed();
        TwoPlayerGameTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStart(quitter);
        assertEquals("11", GameServer.get().table("user_table").get(me()).get("last_game").getM().get("result_code").getN());
    }

    @Test
    public void aTimeOutPushEndsTheGame() {
        OnlineGamePlayActivity game = startedGame(true);
        // The server runs out the host's turn, and the push ends the game with code 8.
        GameServer.get().expireTurn(hostId);
        deliverPushes();
        Intent result = waitForStart(game);
        assertEquals(8, result.getIntExtra("result_code", 0));
        OnlineGamePlayResultActivity screen = open(OnlineGamePlayResultActivity.class, result);
        waitFor(() -> text(screen, R.id.result_text_view).equals(screen.getString(R.string.online_game_result_activity_you_timeout)));

        // the record can't be read: signed out since, the service refuses the read
        com.amazonaws.mobile.auth.core.IdentityManager.getDefaultIdentityManager().signOut();
        OnlineGamePlayResultActivity unread = open(OnlineGamePlayResultActivity.class, result);
        waitForToast(R.string.online_game_result_activity_game_not_saved);
        assertTrue(unread.isFinishing());
    }
}
