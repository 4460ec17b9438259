/*
 * Drives the two-player game under Robolectric: MainActivity's rule dialog and its offer of a
 * saved game, stone placement and turn passing on PlayActivity, the referee's verdicts from
 * evaluateMove and afterMove, time-outs, the help and exit dialogs, the result screen that steps
 * through moves, and panning and zooming the board by touch. Activities are opened and dialogs
 * read through helpers inherited from ActivityTests. The local helpers build boards of move
 * numbers and send drag and pinch sequences to the render view. Board arrays hold move numbers, so
 * odd values are black stones and even ones white, as the checks on 1, 2 and 3 show.
 */
package com.zenveren.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belverex.Graphic2dRenderView;
import com.belverex.RenderThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class TwoPlayerGameTest extends ActivityTests {
    @Test
    public void ruleDialogStartsTheGameWithTheChosenRuleAndTimer() {
        MainActivity main = open(MainActivity.class, null);
        // The Intent for the omok and 15-second choices must target PlayActivity with rule 2 and
        // time_limit 15. The gomoku and time-free pair below must give rule 1 and time_limit 0.
        Intent intent = chooseRule(main, R.id.two_player_button, R.id.omok_radio_button, R.id.s15_radio_button);
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        // The defaults, 0 for rule and -1 for time_limit, match none of the expected values, so a
        // missing extra fails the check instead of passing by chance.
        assertEquals(2, intent.getIntExtra("rule", 0));
        assertEquals(15, intent.getIntExtra("time_limit", -1));

        intent = chooseRule(main, R.id.two_player_button, R.id.gomoku_radio_button, R.id.time_free_radio_button);
        assertEquals(1, intent.getIntExtra("rule", 0));
        assertEquals(0, intent.getIntExtra("time_limit", -1));

        main.findViewById(R.id.two_player_button).performClick();
        // rules keeps the rule dialog because each help button opens an alert of its own, and
        // latestAlert() then gives that alert instead, as the title checks show.
        AlertDialog rules = latestAlert();
        rules.findViewById(R.id.gomoku_rule_help).performClick();
        assertEquals(main.getString(R.string.gomoku_rule), title(latestAlert()));
        rules.findViewById(R.id.omok_rule_help).performClick();
        assertEquals(main.getString(R.string.omok_rule), title(latestAlert()));
        // Cancelling the rule dialog, even after both help alerts, launches nothing.
        rules.cancel();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void firstTapPointsSecondTapDropsTheStoneAndPassesTheTurn() {
        PlayActivity game = startGame(1);
        Graphic2dRenderView view = game.findViewById(R.id.render_view);
        // The first tap only points: the cell gets a sprite that is not a StoneSprite. Tapping
        // another cell moves that pointer, which empties 7,7.
        RenderThread.tapCell(view, 7, 7);
        assertNotNull(game.stage.getCell(7, 7));
        assertFalse(game.stage.getCell(7, 7) instanceof StoneSprite);
        RenderThread.tapCell(view, 7, 8);
        assertNull(game.stage.getCell(7, 7));

        // Tapping the pointed cell again drops a StoneSprite. The board array still keeps 0 there
        // until RenderThread.frame runs with 0.2, after which 7,8 holds move number 1.
        RenderThread.tapCell(view, 7, 8);
        assertTrue(game.stage.getCell(7, 8) instanceof StoneSprite);
        assertEquals(0, game.gameState.board[7][8]);
        RenderThread.frame(view, 0.2f);
        assertEquals(1, game.gameState.board[7][8]);
        assertEquals(game.getString(R.string.play_activity_white_turn), ((TextView) game.findViewById(R.id.turn_text_view)).getText().toString());

        // place makes a whole move in one call. White's stone at 3,3 is move 2, and the turn
        // returns to black.
        place(game, 3, 3);
        assertEquals(2, game.gameState.board[3][3]);
        assertTrue(game.gameState.blackTurn);
    }

    @Test
    public void fiveInARowWinsAndTheResultScreenStepsThroughTheMoves() {
        PlayActivity game = startGame(1);
        // Black fills row 7 and white row 8, columns 0 to 3, in turn. The black stone at 7,4 is
        // therefore move 9 and completes five before white can finish row 8.
        for (int i = 0; i < 4; i++) {
            place(game, 7, i);
            place(game, 8, i);
        }
        place(game, 7, 4);
        AlertDialog result = latestAlert();
        assertEquals(game.getString(R.string.black_win), title(result));
        assertEquals(game.getString(R.string.five_stones_in_a_row, game.getString(R.string.player_black)),
                shadowOf(result).getMessage().toString());
        // The game refuses input while the result dialog is shown.
        assertFalse(game.gameState.inputEnabled);

        // The positive button hands over to GamePlayResultActivity. Its Intent is opened directly,
        // so the result screen can be checked against the dialog's message.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GamePlayResultActivity.class.getName(), intent.getComponent().getClassName());
        GamePlayResultActivity screen = open(GamePlayResultActivity.class, intent);
        assertEquals(shadowOf(result).getMessage().toString(), text(screen, R.id.result_text_view));
        assertEquals(game.getString(R.string.player_black), text(screen, R.id.player_black_text_view));
        // The right button starts disabled and the left button enables it, so the screen opens on
        // the final move. One step back shows an empty state text, and one step forward shows the
        // win state again.
        assertFalse(screen.findViewById(R.id.right_button).isEnabled());

        screen.findViewById(R.id.left_button).performClick();
        assertEquals("", text(screen, R.id.state_text_view));
        assertTrue(screen.findViewById(R.id.right_button).isEnabled());
        screen.findViewById(R.id.right_button).performClick();
        assertEquals(game.getString(R.string.online_game_result_activity_state_win), text(screen, R.id.state_text_view));
        screen.findViewById(R.id.goto_main_button).performClick();
        assertTrue(screen.isFinishing());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays out move numbers: cells[i] = {row, col} of move i + 1. */
    static int[][] board(int[]... cells) {
        int[][] board = new int[15][15];
        for (int i = 0; i < cells.length; i++)
            board[cells[i][0]][cells[i][1]] = i + 1;
        return board;
    }

    @Test
    public void refereeJudgesFiveOverlineDoubleThreeAndFullBoard() {
        PlayActivity game = startGame(1);
        // black 7,0..7,5 (six), white elsewhere; the last black move is at 7,5
        int[][] six = board(new int[]{7, 0}, new int[]{0, 0}, new int[]{7, 1}, new int[]{0, 2}, new int[]{7, 2},
                new int[]{0, 4}, new int[]{7, 3}, new int[]{0, 6}, new int[]{7, 4}, new int[]{0, 8}, new int[]{7, 5});
        // evaluateMove takes the column before the row: the last stone, move 11 at row 7 column 5,
        // is passed as 5, 7. Under rule 1 the six stones in a row score 1, a win.
        assertEquals(1, game.evaluateMove(six, 5, 7));
        game.rule = 2;
        // Under rule 2 the same six stones score 2, an overline.
        assertEquals(2, game.evaluateMove(six, 5, 7));
        // Clearing 7,0 leaves exactly five stones, 7,1 to 7,5, which rule 2 also scores as 1.
        six[7][0] = 0;
        assertEquals(1, game.evaluateMove(six, 5, 7));
        // two open threes crossing at 7,7 (black on odd moves)
        int[][] doubleThree = board(new int[]{7, 5}, new int[]{0, 0}, new int[]{7, 6}, new int[]{0, 2},
                new int[]{5, 7}, new int[]{0, 4}, new int[]{6, 7}, new int[]{0, 6}, new int[]{7, 7});
        // Row 7 and column 7 each get three black stones, meeting at 7,7. Rule 2 returns 3 for
        // this double three, while rule 1 below returns 0, meaning no verdict.
        assertEquals(3, game.evaluateMove(doubleThree, 7, 7));
        game.rule = 1;
        assertEquals(0, game.evaluateMove(doubleThree, 7, 7));
        // a full board with no line of five: columns alternate in pairs of rows
        int[][] full = new int[15][15];
        for (int r = 0; r < 15; r++)
            for (int c = 0; c < 15; c++)
                full[r][c] = ((r / 2 + c) % 2 == 0) ? 1 : 2;
        // The formula gives 2 at 14,14, since 7 + 14 = 21 is odd. Writing 3 keeps the cell filled
        // but makes it an odd-numbered, black move, and this full board scores -1.
        full[14][14] = 3;
        assertEquals(-1, game.evaluateMove(full, 14, 14));

        // Setting board and blackTurn directly lets afterMove judge 7,7 as black's move on the
        // double-three position. Under rule 2 that move ends the game with white winning.
        game.rule = 2;
        game.gameState.board = doubleThree;
        game.gameState.blackTurn = true;
        game.afterMove(7, 7);
        assertEquals(game.getString(R.string.white_win), title(latestAlert()));
    }

    @Test
    public void overlineUnderOmokShowsItsToastAndPlayGoesOn() {
        PlayActivity game = startGame(2);
        // Black takes 7,0, 7,1, 7,2, 7,4 and 7,5 on the odd moves while white stays on row 0.
        // Black's move at 7,3 then fills the gap and makes six.
        int[][] cells = {{7, 0}, {0, 0}, {7, 1}, {0, 2}, {7, 2}, {0, 4}, {7, 4}, {0, 6}, {7, 5}, {0, 8}};
        for (int[] cell : cells)
            place(game, cell[0], cell[1]);
        place(game, 7, 3);
        // Under rule 2 the overline only brings up the long_stone toast: input stays on and the
        // turn passes to white.
        assertEquals(game.getString(R.string.long_stone), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(game.gameState.inputEnabled);
        assertFalse(game.gameState.blackTurn);
    }

    @Test
    public void aTurnThatRunsOutOfTimeLoses() {
        PlayActivity game = startGame(1);
        place(game, 7, 7);
        // A time-out tagged with the count of the finished move is ignored. Only one tagged
        // moveCount + 1, the move white is making, ends the game: black wins and white is named in
        // the message.
        game.onTimeOut(game.gameState.moveCount);
        assertTrue(game.gameState.inputEnabled);
        game.onTimeOut(game.gameState.moveCount + 1);
        assertEquals(game.getString(R.string.black_win), title(latestAlert()));
        assertEquals(game.getString(R.string.play_activity_time_out, game.getString(R.string.player_white)),
                shadowOf(latestAlert()).getMessage().toString());
    }

    @Test
    public void helpNeverAgainHelpButtonAndBackAsksToExit() {
        Context app = RuntimeEnvironment.getApplication();
        PlayActivity game = open(PlayActivity.class, new Intent(app, PlayActivity.class));
        // A PlayActivity opened with no extras first shows the help dialog and keeps input off
        // until that dialog closes.
        assertFalse(game.gameState.inputEnabled);
        AlertDialog help = latestAlert();
        assertEquals(game.getString(R.string.help), title(help));
        help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(game.gameState.inputEnabled);

        // After the help dialog's negative button, a second PlayActivity starts with input already
        // on, so that choice outlasts the first activity.
        PlayActivity again = open(PlayActivity.class, new Intent(app, PlayActivity.class));
        assertTrue(again.gameState.inputEnabled);
        again.findViewById(R.id.help_button).performClick();
        // The help button shows a support-library AlertDialog, not an android.app one, so it is
        // checked through ShadowDialog.getLatestDialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertTrue(shown instanceof android.support.v7.app.AlertDialog);

        // Back asks before leaving: the negative button keeps the game open, and the positive one
        // finishes it.
        again.onBackPressed();
        AlertDialog exit = latestAlert();
        assertEquals(game.getString(R.string.play_activity_exit_game), title(exit));
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(again.isFinishing());
        again.onBackPressed();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void saveAndQuitThenLoadOrStartANewGameFromTheMainScreen() {
        PlayActivity game = startGame(2);
        game.findViewById(R.id.save_button).performClick();
        latestAlert().cancel();
        idle();
        assertTrue("back or a tap outside the save dialog goes back to the game", game.gameState.inputEnabled);
        place(game, 7, 7);
        place(game, 7, 8);
        place(game, 6, 6);
        // Saving with the positive button after three moves finishes PlayActivity. MainActivity
        // then offers the saved game when two-player is chosen.
        game.findViewById(R.id.save_button).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());

        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.two_player_button).performClick();
        AlertDialog offer = latestAlert();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The loaded game restores rule 2, the move numbers 2 at 7,8 and 3 at 6,6, and white to
        // move after three moves. It also redraws the stones as StoneSprites.
        PlayActivity loaded = open(PlayActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(2, loaded.rule);
        assertEquals(2, loaded.gameState.board[7][8]);
        assertEquals(3, loaded.gameState.board[6][6]);
        assertFalse(loaded.gameState.blackTurn);
        assertTrue(loaded.stage.getCell(7, 8) instanceof StoneSprite);

        main.findViewById(R.id.two_player_button).performClick();
        // The negative button drops the saved game, so the stage key is gone from
        // two_player_mode_save_data, and the rule dialog for a new game appears.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(main.getSharedPreferences("two_player_mode_save_data", Context.MODE_PRIVATE).getString("stage", null));
        assertEquals(main.getString(R.string.select_game_rule), title(latestAlert()));
    }

    @Test
    public void dragPansTheBoardAndPinchZoomsWithinTheCameraLimits() {
        PlayActivity game = startGame(1);
        Graphic2dRenderView view = game.findViewById(R.id.render_view);
        // cell is the on-screen width of one board cell at zoom 1, with 15 cells spanning the
        // view's width.
        float cell = view.getWidth() / 15f;
        // a short move is still a tap
        RenderThread.touch(view, MotionEvent.ACTION_DOWN, 3.5f * cell, 3.5f * cell);
        RenderThread.touch(view, MotionEvent.ACTION_MOVE, 3.5f * cell + 10, 3.5f * cell);
        RenderThread.touch(view, MotionEvent.ACTION_UP, 3.5f * cell + 10, 3.5f * cell);
        RenderThread.frame(view, 0);
        assertNotNull(game.stage.getCell(3, 3));
        // drag two cells to the left: the board follows the finger
        drag(view, 10.5f * cell, 9.5f * cell, 8.5f * cell);
        RenderThread.tapCell(view, 7, 5);
        assertNotNull("screen column 5 shows board column 7", game.stage.getCell(7, 7));
        assertNull(game.stage.getCell(3, 3));

        // pinch out to twice the span: zoom in by 2 around the camera
        pinch(view, 7.5f * cell, 8.5f * cell, 7.5f * cell, 9.5f * cell);
        RenderThread.tapCell(view, 7, 9);
        assertNotNull("at zoom 2 screen column 9 shows board column 10", game.stage.getCell(7, 10));

        // pinching in far past the limit stops at maxCameraZ (the start distance)
        for (int i = 0; i < 3; i++)
            pinch(view, 5.5f * cell, 9.5f * cell, 7f * cell, 8f * cell);
        RenderThread.tapCell(view, 7, 3);
        assertNotNull("back at zoom 1, panned by two columns", game.stage.getCell(7, 5));

        // drag four cells to the right: the board's left edge is at screen column 2
        drag(view, 2.5f * cell, 3.5f * cell, 6.5f * cell);
        RenderThread.tapCell(view, 7, 1);
        assertNull("half a cell left of the board is off it", game.stage.getCell(7, 0));
        // A tap off the board leaves the earlier pointer at column 5 in place.
        assertNotNull(game.stage.getCell(7, 5));
        // a board drawn deeper (twice the size) is tapped where it is drawn
        game.stage.setDepth(50);
        RenderThread.tapCell(view, 7, 11);
        assertNotNull("screen column 11 shows board column 7", game.stage.getCell(7, 7));
    }

    /**
     * One finger on row 7.5 (in cells) goes down at x = from, moves to start (which starts the
     * drag), then to x = to and lifts, with a frame after the lift.
     */
    private static void drag(Graphic2dRenderView view, float from, float start, float to) {
        // y is the middle of board row 7 at zoom 1, with one cell being width / 15.
        float y = 7.5f * view.getWidth() / 15f;
        RenderThread.touch(view, MotionEvent.ACTION_DOWN, from, y);
        RenderThread.touch(view, MotionEvent.ACTION_MOVE, start, y);
        RenderThread.touch(view, MotionEvent.ACTION_MOVE, to, y);
        RenderThread.touch(view, MotionEvent.ACTION_UP, to, y);
        RenderThread.frame(view, 0);
    }

    /**
     * Two fingers on row 7.5 (in cells) move from x = fromLeft, fromRight to toLeft, toRight, then
     * lift, with a frame after the pinch and one after the lift.
     */
    private static void pinch(Graphic2dRenderView view, float fromLeft, float fromRight, float toLeft, float toRight) {
        float y = 7.5f * view.getWidth() / 15f;
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so
        // ACTION_POINTER_DOWN | second and ACTION_POINTER_UP | second name the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        RenderThread.touch(view, MotionEvent.ACTION_DOWN, fromLeft, y);
        // The second finger lands at fromRight while the first still rests at fromLeft. Their
        // distance is the span that the move compares against.
        RenderThread.touch(view, MotionEvent.ACTION_POINTER_DOWN | second, fromLeft, y, fromRight, y);
        RenderThread.touch(view, MotionEvent.ACTION_MOVE, toLeft, y, toRight, y);
        RenderThread.frame(view, 0);
        // The second finger lifts before the first, so the gesture ends with a one-finger
        // ACTION_UP at toLeft.
        RenderThread.touch(view, MotionEvent.ACTION_POINTER_UP | second, toLeft, y, toRight, y);
        RenderThread.touch(view, MotionEvent.ACTION_UP, toLeft, y);
        RenderThread.frame(view, 0);
    }
}
