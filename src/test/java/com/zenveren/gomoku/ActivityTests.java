package com.zenveren.gomoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;

import com.belverex.Graphic2dRenderView;
import com.belverex.RenderThread;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Opens activities for a test and closes them after it, stopping their render threads. */
public abstract class ActivityTests {
    /**
     * Every activity opened through open(); closed in closeActivities.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    /** Stops the render threads the games started. */
    @After
    public void closeActivities() {
        // An activity already destroyed is not taken through pause, stop and destroy again.
        for (ActivityController<?> c : opened)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        // The sign-in manager and the backend stand-in are process-wide: the next test starts anew.
        com.amazonaws.mobile.auth.core.IdentityManager.setDefaultIdentityManager(null);
        gameserver.GameServer.reset();
    }

    /** Runs the main looper until the background work the app started has shown its result. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        // 15 s of wall-clock time.
        waitFor(15000, done);
    }

    static void waitFor(long millis, java.util.function.BooleanSupplier done) {
        // Wall-clock time, not the looper's: the background threads run in real time.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Runs posted main-thread work so results from background threads land before the next
            // check.
            idle();
            try {
                // Gives background threads time to progress between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** From the main screen's two-player button through the rule dialog to the game's intent. */
    static Intent chooseRule(MainActivity main, int buttonId, int ruleRadio, int timerRadio) {
        main.findViewById(buttonId).performClick();
        AlertDialog dialog = latestAlert();
        ((RadioGroup) dialog.findViewById(R.id.rule_radio)).check(ruleRadio);
        ((RadioGroup) dialog.findViewById(R.id.timer_radio)).check(timerRadio);
        // Radios are checked before the positive click; the game's intent is returned without
        // starting it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** A two-player game under the rule, untimed, past its help dialog. */
    PlayActivity startGame(int rule) {
        PlayActivity game = open(PlayActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("rule", rule));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return game;
    }

    static void place(PlayActivity game, int row, int col) {
        Graphic2dRenderView view = game.findViewById(R.id.render_view);
        // Two taps on the same cell, each followed by a frame, then a 0.2 s frame; callers read
        // the stone right after.
        RenderThread.tapCell(view, row, col);
        RenderThread.tapCell(view, row, col);
        RenderThread.frame(view, 0.2f);
    }

}
