/*
 * Drives the A.I. game screen under Robolectric: it picks A.I. mode, Gomoku and no timer through
 * the main screen, places black stones with simulated taps and steps the render loop so the A.I.
 * answers. Some tests write stones straight into gameState.board, where a cell holds its move
 * number (odd for black, even for white), and set moveCount and blackTurn to match before the A.I.
 * moves. The last test saves to shared preferences, reloads with the A.I. on either colour and
 * finally drops the save.
 */
package com.zenveren.gomoku;

import static com.zenveren.gomoku.ActivityTests.idle;
import static com.zenveren.gomoku.ActivityTests.latestAlert;
import static com.zenveren.gomoku.ActivityTests.place;
import static com.zenveren.gomoku.ActivityTests.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.belverex.Graphic2dRenderView;
import com.belverex.RenderThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AIGameTest extends ActivityTests {
    /**
     * Picks A.I. mode, the Gomoku rule and no timer in the rule dialog, opens the game from the
     * resulting intent and clicks the positive button of the alert the game shows when it starts.
     */
    private AIGamePlayActivity startAiGame(MainActivity main) {
        Intent intent = chooseRule(main, R.id.ai_button, R.id.gomoku_radio_button, R.id.time_free_radio_button);
        AIGamePlayActivity game = open(AIGamePlayActivity.class, intent);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return game;
    }

    /**
     * Two render-loop passes, 1.2 s of game time in all; the callers expect the A.I.'s stone to be
     * on the board afterwards.
     */
    private static void aiPlays(AIGamePlayActivity game) {
        Graphic2dRenderView view = game.findViewById(R.id.render_view);
        RenderThread.frame(view, 0.5f);
        RenderThread.frame(view, 0.7f);
    }

    /** Lets the A.I. (white) move on a position where black has played the given cells. */
    private static void aiAnswers(AIGamePlayActivity game, int[][] black, int[][] white) {
        // Stones are numbered in play order, so black[i] is move 2i+1 and white[i] is move 2i+2;
        // white may have one stone fewer than black. For example, four black and three white
        // stones fill moves 1 to 7, moveCount becomes 7 and the A.I.'s stone is move 8.
        for (int i = 0; i < black.length; i++) {
            game.gameState.board[black[i][0]][black[i][1]] = 2 * i + 1;
            if (i < white.length)
                game.gameState.board[white[i][0]][white[i][1]] = 2 * i + 2;
        }
        game.gameState.moveCount = black.length + white.length;
        // With white to move, resumeTurn passes the turn to the A.I. before the frames run.
        game.gameState.blackTurn = false;
        game.resumeTurn();
        aiPlays(game);
    }

    @Test
    public void aiAnswersEachHumanStoneAsWhite() {
        MainActivity main = open(MainActivity.class, null);
        AIGamePlayActivity game = startAiGame(main);
        assertEquals("A.I.", ((TextView) game.findViewById(R.id.player_white_text_view)).getText().toString());
        place(game, 7, 7);
        // One placed stone counts one move and turns input off until the A.I. has answered.
        assertEquals(1, game.gameState.moveCount);
        assertFalse(game.gameState.inputEnabled);
        aiPlays(game);
        assertEquals(2, game.gameState.moveCount);
        assertTrue(game.gameState.blackTurn);
        assertTrue(game.gameState.inputEnabled);
        // Cell value 2 marks the game's second move, so exactly one cell holding 2 means the A.I.
        // placed one stone.
        int stones = 0;
        for (int[] row : game.gameState.board)
            for (int cell : row)
                if (cell == 2)
                    stones++;
        assertEquals(1, stones);
    }

    @Test
    public void aiBlocksTheHumansFourAndCompletesItsOwnFiveFirst() {
        AIGamePlayActivity game = startAiGame(open(MainActivity.class, null));
        // Black has four in a row on row 7, columns 3 to 6, and white's three corner stones make
        // no threat, so white's move 8 must close one end: column 2 or 7.
        aiAnswers(game, new int[][]{{7, 3}, {7, 4}, {7, 5}, {7, 6}}, new int[][]{{0, 0}, {0, 14}, {14, 0}});
        assertTrue(game.gameState.board[7][2] == 8 || game.gameState.board[7][7] == 8);

        AIGamePlayActivity win = startAiGame(open(MainActivity.class, null));
        // White also has four on row 10, columns 3 to 6, and moves as move 10; the test expects it
        // to finish its own five at column 2 or 7 instead of blocking black, and then to show the
        // loss dialog.
        aiAnswers(win, new int[][]{{7, 3}, {7, 4}, {7, 5}, {7, 6}, {0, 0}}, new int[][]{{10, 3}, {10, 4}, {10, 5}, {10, 6}});
        assertTrue(win.gameState.board[10][2] == 10 || win.gameState.board[10][7] == 10);
        assertEquals(win.getString(R.string.you_lose), title(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent result = shadowOf(win).getNextStartedActivity();
        assertEquals(GamePlayResultActivity.class.getName(), result.getComponent().getClassName());
        // The result screen gets the board flattened row by row, 15 cells per row, so cell (10, c)
        // is at index 10*15+c; one end holds 10, so the two ends sum to 10.
        assertEquals(10, result.getIntArrayExtra("board")[10 * 15 + 2] + result.getIntArrayExtra("board")[10 * 15 + 7]);
    }

    @Test
    public void humanFiveWinsAgainstTheAi() {
        AIGamePlayActivity game = startAiGame(open(MainActivity.class, null));
        // Black holds row 7, columns 0 to 3 (moves 1, 3, 5, 7), and white holds row 0, columns 0,
        // 2, 4, 6 (moves 2 to 8); with moveCount 8, black's move 9 at (7, 4) makes five.
        for (int i = 0; i < 4; i++) {
            game.gameState.board[7][i] = 2 * i + 1;
            game.gameState.board[0][2 * i] = 2 * i + 2;
        }
        game.gameState.moveCount = 8;
        place(game, 7, 4);
        assertEquals(game.getString(R.string.you_win), title(latestAlert()));
    }

    @Test
    public void saveAndResumeKeepsTheAiColourOrDropsTheSave() {
        MainActivity main = open(MainActivity.class, null);
        AIGamePlayActivity game = startAiGame(main);
        place(game, 7, 7);
        aiPlays(game);
        game.findViewById(R.id.save_button).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After one exchange the A.I. plays white, so the saved ai_turn flag is false.
        android.content.SharedPreferences save = main.getSharedPreferences("ai_mode_save_data", Context.MODE_PRIVATE);
        assertFalse(save.getBoolean("ai_turn", true));

        // With a save present, the A.I. button asks whether to load it; the positive answer starts
        // the game with an intent that carries the saved ai_turn.
        main.findViewById(R.id.ai_button).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent load = shadowOf(main).getNextStartedActivity();
        assertFalse(load.getBooleanExtra("ai_turn", true));
        AIGamePlayActivity loaded = open(AIGamePlayActivity.class, load);
        assertEquals(1, loaded.gameState.board[7][7]);
        assertTrue(loaded.gameState.blackTurn);
        // Black's move 3 and the A.I.'s move 4 follow on the loaded position.
        place(loaded, 3, 3);
        aiPlays(loaded);
        assertEquals(4, loaded.gameState.moveCount);

        // a save whose A.I. plays black comes back with the A.I. to move
        save.edit().putBoolean("ai_turn", true).commit();
        main.findViewById(R.id.ai_button).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        load = shadowOf(main).getNextStartedActivity();
        assertTrue(load.getBooleanExtra("ai_turn", false));
        AIGamePlayActivity aiBlack = open(AIGamePlayActivity.class, load);
        // With the A.I. on black it makes move 3 after the two loaded stones, then waits for the
        // human's white move.
        aiPlays(aiBlack);
        assertEquals(3, aiBlack.gameState.moveCount);
        // recreated, e.g. after a rotation, the A.I. still plays black and waits for white
        AIGamePlayActivity recreated = (AIGamePlayActivity) opened.get(opened.size() - 1).recreate().get();
        // The recreated screen must not move again for the A.I.: the count stays 3 and input stays
        // on for white.
        aiPlays(recreated);
        assertEquals(3, recreated.gameState.moveCount);
        assertTrue(recreated.gameState.inputEnabled);

        main.findViewById(R.id.ai_button).performClick();
        // The negative answer drops the save, so its stage key is gone.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(save.getString("stage", null));
    }
}
