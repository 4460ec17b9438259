/*
 * Robolectric tests drive the online screens through their views, then check the screen each click
 * starts, the toast it shows and the records in the game server's user and game tables. Each test
 * signs in or hosts rooms through the inherited helpers and then clicks buttons, fills fields or
 * calls listeners. It waits for background work to finish before it asserts. Two helpers read
 * private members by reflection: the lobby's loaded room list and the refresh layout's listener.
 */
package com.zenveren.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.amazonaws.mobile.auth.facebook.FacebookSignInProvider;
import com.amazonaws.mobile.auth.google.GoogleSignInProvider;
import com.amazonaws.mobile.auth.userpools.CognitoUserPoolsSignInProvider;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest extends OnlineTests {
    /**
     * Gives the target class name of an explicit intent, so assertions can compare it against an
     * activity's getName().
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void signInRegistersTheUserOnceAndLaterGoesStraightToTheLobby() {
        Intent create = login(GoogleSignInProvider.class, "ann@example.com");
        assertEquals(CreateUserActivity.class.getName(), className(create));
        // The messaging token must travel with the creation intent as the "fcm_token" extra.
        assertEquals(FirebaseInstanceId.token(), create.getStringExtra("fcm_token"));

        CreateUserActivity screen = open(CreateUserActivity.class, create);
        EditText name = screen.findViewById(R.id.created_user_name_edit_text);
        screen.findViewById(R.id.create_button).performClick();
        assertEquals(screen.getString(R.string.user_name_empty), ShadowToast.getTextOfLatestToast());
        // The name has 33 characters, 26 letters plus 7 digits, so it is rejected as too long
        // rather than as empty.
        name.setText("abcdefghijklmnopqrstuvwxyz0123456");
        screen.findViewById(R.id.create_button).performClick();
        assertEquals(screen.getString(R.string.create_user_activity_user_name_desc), ShadowToast.getTextOfLatestToast());
        name.setText("Ann");
        screen.findViewById(R.id.create_button).performClick();
        // Only a valid name saves the user and moves on to the lobby. The record is keyed by the
        // signed-in id.
        assertEquals(OnlineActivity.class.getName(), className(waitForStart(screen)));
        assertEquals("Ann", GameServer.get().table("user_table").get(me()).get("name").getS());

        // Once the user record exists, signing in again goes straight to the lobby and skips the
        // creation screen.
        assertEquals("signed in: straight on", OnlineActivity.class.getName(), className(login(GoogleSignInProvider.class, null)));

        // Reuses the first creation intent for a user who is already registered. The screen must
        // refuse, return to login and show the already-created toast.
        CreateUserActivity again = open(CreateUserActivity.class, create);
        ((EditText) again.findViewById(R.id.created_user_name_edit_text)).setText("Ann");
        again.findViewById(R.id.create_button).performClick();
        assertEquals(LoginActivity.class.getName(), className(waitForStart(again)));
        assertEquals(again.getString(R.string.already_created_profile), ShadowToast.getTextOfLatestToast());

        // Logging out from the creation screen returns to login and leaves no signed-in id.
        again.findViewById(R.id.log_out_button).performClick();
        assertEquals(LoginActivity.class.getName(), className(shadowOf(again).getNextStartedActivity()));
        assertNull(me());
    }

    private static RecyclerView list(OnlineActivity lobby) {
        return lobby.findViewById(R.id.recycler_view);
    }

    /**
     * Blocks until the lobby adapter holds exactly the given number of rows, so assertions never
     * run against a list that is still loading.
     */
    private static void waitForRows(OnlineActivity lobby, int rows) {
        waitFor(() -> list(lobby).getAdapter().getItemCount() == rows);
    }

    /**
     * Registers the user, then posts a room as that user. The password key is added only when a
     * password is given. Values go into the JSON unescaped, so callers pass text without quotes or
     * backslashes.
     */
    private static void host(String user, String name, String title, String password) {
        register(user, name);
        as(user, "POST", "/game", "{\"title\":\"" + title + "\"" + (password == null ? "" : ",\"password\":\"" + password + "\"") + "}");
    }

    @Test
    public void lobbyListsSearchesRefreshesAndLoadsMore() throws Exception {
        host("bob", "Bob", "quick game", null);
        host("cat", "Cat", "locked room", "pw");
        OnlineActivity lobby = enterLobby("Ann");
        waitForRows(lobby, 2);
        RecyclerView rows = list(lobby);
        // A measure and layout pass at 480x800 makes the RecyclerView build its row views. Without
        // it getChildAt has nothing to return.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // newest first: the index orders by 2000000000000 minus the creation time
        View first = rows.getChildAt(0), second = rows.getChildAt(1);
        assertEquals(2, rows.getChildCount());
        assertTrue(((android.widget.TextView) first.findViewById(R.id.host_name_text_view)).getText().length() > 0);
        // The rows are told apart by title, so the lock checks do not depend on which room sorts
        // first.
        View locked = ((android.widget.TextView) first.findViewById(R.id.title_text_view)).getText().toString().equals("locked room") ? first : second;
        View open = locked == first ? second : first;
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_image_view).getVisibility());
        assertEquals(View.INVISIBLE, open.findViewById(R.id.lock_image_view).getVisibility());
        // The creation time is shown in a two-digit "dd-dd dd:dd" shape.
        assertTrue(((android.widget.TextView) open.findViewById(R.id.time_text_view)).getText().toString().matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        ((EditText) lobby.findViewById(R.id.search_edit_text)).setText("Cat");
        // Searching for the host name "Cat" narrows the list to that one room.
        lobby.findViewById(R.id.search_button).performClick();
        waitForRows(lobby, 1);
        ((EditText) lobby.findViewById(R.id.search_edit_text)).setText("");

        // With the 2 earlier rooms this makes 102. The refresh below shows 100 rows, and the
        // load-more button adds the remaining 2.
        for (int i = 0; i < 100; i++)
            host("user" + i, "Player " + i, "room " + i, null);
        // Reads the listener the activity registered on the refresh layout and calls it directly,
        // as a pull-to-refresh would, without simulating the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(lobby.findViewById(R.id.swipe_refresh))).onRefresh();
        waitForRows(lobby, 100);
        lobby.findViewById(R.id.expend_button).performClick();
        waitForRows(lobby, 102);

        // no match among the newest 100 rows: loading more goes on to the older ones
        ((EditText) lobby.findViewById(R.id.search_edit_text)).setText("Cat");
        lobby.findViewById(R.id.search_button).performClick();
        SwipeRefreshLayout spinner = lobby.findViewById(R.id.swipe_refresh);
        // Waits for the refresh to end rather than for a row count. Zero rows could be read before
        // the search has finished, so checking the count alone proves nothing.
        waitFor(() -> !spinner.isRefreshing());
        assertEquals(0, list(lobby).getAdapter().getItemCount());
        lobby.findViewById(R.id.expend_button).performClick();
        waitForRows(lobby, 1);
    }

    @Test
    public void createGameChecksTitleAndPasswordThenOpensTheRoomOnce() {
        OnlineActivity lobby = enterLobby("Ann");
        lobby.findViewById(R.id.create_game_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title and password fields and the create button belong to the dialog, so they are
        // looked up in the dialog and not in the lobby.
        EditText title = dialog.findViewById(R.id.title_edit_text), password = dialog.findViewById(R.id.password_edit_text);
        View create = dialog.findViewById(R.id.dialog_create_online_game_button);
        create.performClick();
        assertEquals(lobby.getString(R.string.online_activity_make_game_title_empty), ShadowToast.getTextOfLatestToast());
        // A 33-character title is rejected with the length message, as the user name is.
        title.setText("abcdefghijklmnopqrstuvwxyz0123456");
        create.performClick();
        assertEquals(lobby.getString(R.string.online_activity_make_game_title_desc), ShadowToast.getTextOfLatestToast());
        title.setText("Ann's room");
        ((CheckBox) dialog.findViewById(R.id.enable_password_check_box)).setChecked(true);
        // Ticking the box must reveal the password field and make a password required.
        assertEquals(View.VISIBLE, password.getVisibility());
        create.performClick();
        assertEquals(lobby.getString(R.string.online_activity_make_game_password_empty), ShadowToast.getTextOfLatestToast());
        // A 17-character password, 10 digits plus 7 letters, is rejected as too long.
        password.setText("0123456789abcdefg");
        create.performClick();
        assertEquals(lobby.getString(R.string.online_activity_make_game_password_desc), ShadowToast.getTextOfLatestToast());
        password.setText("secret");
        create.performClick();
        Intent room = waitForStart(lobby);
        assertEquals(OnlineGamePlayHomeActivity.class.getName(), className(room));
        assertEquals("Ann", room.getStringExtra("host_name"));
        assertEquals("Ann's room", room.getStringExtra("title"));
        // The room intent for the creator carries no "host_id"; the test expects that absence when
        // the user is the host.
        assertNull(room.getStringExtra("host_id"));
        assertTrue(GameServer.get().table("game_table").get(me()).get("pwd_required").getBOOL());

        // Clicking create again, after the room exists for this user, reports that the game
        // already exists.
        create.performClick();
        waitForToast(R.string.online_activity_game_already_exist);
    }

    @Test
    public void joinGoesToTheRoomOrTellsWhyNot() {
        host("bob", "Bob", "open", null);
        host("cat", "Cat", "locked", "pw");
        host("eve", "Eve", "taken", null);
        register("dan", "Dan");
        // Dan joins Eve's room as guest, so a third user joining it must be refused.
        as("dan", "POST", "/game/guest", "{\"host_id\":\"eve\"}");
        host("fay", "Fay", "gone", null);
        OnlineActivity lobby = enterLobby("Ann");
        // Ann's own room is posted after the lobby opened. The search click with empty text
        // reloads the list to include it, giving 5 rows: bob, cat, eve, fay and Ann.
        as(me(), "POST", "/game", "{\"title\":\"mine\"}");
        lobby.findViewById(R.id.search_button).performClick();
        waitForRows(lobby, 5);
        // Fay's room is deleted only after the list has loaded, so its row is still present but
        // the room no longer exists.
        as("fay", "DELETE", "/game", "{}");
        // The rows are keyed by host id because their order follows creation time, which the test
        // does not pin down.
        Map<String, Map<String, AttributeValue>> rows = new java.util.HashMap<>();
        for (int i = 0; i < 5; i++) {
            Map<String, AttributeValue> row = rowAt(lobby, i);
            rows.put(row.get("host_id").getS(), row);
        }

        lobby.onItemClick(rows.get("bob"));
        Intent room = waitForStart(lobby);
        assertEquals(OnlineGamePlayHomeActivity.class.getName(), className(room));
        assertEquals("bob", room.getStringExtra("host_id"));
        // A joining user's intent names the host and carries the joiner's own name as guest.
        assertEquals("Ann", room.getStringExtra("guest_name"));

        lobby.onItemClick(rows.get("cat"));
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.edit_text)).setText("wrong");
        password.findViewById(R.id.button).performClick();
        waitForToast(R.string.online_activity_password_not_match);
        ((EditText) password.findViewById(R.id.edit_text)).setText("pw");
        password.findViewById(R.id.button).performClick();
        assertEquals("cat", waitForStart(lobby).getStringExtra("host_id"));

        lobby.onItemClick(rows.get("eve"));
        waitForToast(R.string.already_has_other_guest);
        lobby.onItemClick(rows.get("fay"));
        waitForToast(R.string.online_game_not_found);
        // Clicking one's own room opens it as host, so no "host_id" extra is sent, as in the
        // create test.
        lobby.onItemClick(rows.get(me()));
        room = waitForStart(lobby);
        assertEquals(OnlineGamePlayHomeActivity.class.getName(), className(room));
        assertNull(room.getStringExtra("host_id"));
    }

    /**
     * Reads the lobby's private "games" list so a test can click an exact row object. Reflection
     * failures become an AssertionError, which fails the test without a checked exception in the
     * signature.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, AttributeValue> rowAt(OnlineActivity lobby, int i) {
        try {
            Field games = OnlineActivity.class.getDeclaredField("games");
            games.setAccessible(true);
            return ((java.util.List<Map<String, AttributeValue>>) games.get(lobby)).get(i);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void userMenuOpensTheProfileOrLogsOut() {
        OnlineActivity lobby = enterLobby("Ann");
        lobby.findViewById(R.id.user_button).performClick();
        // In the user menu, item 0 opens the profile and item 1 logs out.
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        idle();
        Intent profile = shadowOf(lobby).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), className(profile));
        // Returns RESULT_OK from the profile to the lobby. The test treats that result as a
        // deleted profile, and the lobby must then finish.
        shadowOf(lobby).receiveResult(profile, Activity.RESULT_OK, null);
        assertTrue("a deleted profile closes the lobby", lobby.isFinishing());

        OnlineActivity again = open(OnlineActivity.class, null);
        // The profile-name button opens the same menu as the user button.
        again.findViewById(R.id.profile_name_button).performClick();
        menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(1);
        idle();
        assertEquals(LoginActivity.class.getName(), className(shadowOf(again).getNextStartedActivity()));
        assertNull(me());
    }

    @Test
    public void profileShowsCountsRatesProviderAndLastGameAndDeletes() {
        enterLobby("Ann");
        Map<String, AttributeValue> user = GameServer.get().table("user_table").get(me());
        // The user record is edited directly in the server table before the profile loads. With 3
        // black wins and 1 black loss the black rate is 3 / (3 + 1) = 75%. White has no games,
        // which shows as 0%.
        user.put("black_win", new AttributeValue().withN("3"));
        user.put("black_lose", new AttributeValue().withN("1"));
        user.put("last_game", new AttributeValue().withM(Collections.singletonMap("game_id", new AttributeValue().withS("g1"))));
        // Ann also hosts a room, so deleting the profile can be checked to remove her game as well
        // as her user record.
        as(me(), "POST", "/game", "{\"title\":\"mine\"}");
        ProfileActivity profile = open(ProfileActivity.class, null);
        // The record button only becomes visible once the profile has loaded with a last game, so
        // this wait also guards the text checks below.
        waitFor(() -> profile.findViewById(R.id.goto_record_button).getVisibility() == View.VISIBLE);
        assertEquals("Ann", TwoPlayerGameTest.text(profile, R.id.profile_name_text_view));
        assertEquals("3", TwoPlayerGameTest.text(profile, R.id.black_win_text_view));
        assertEquals("75%", TwoPlayerGameTest.text(profile, R.id.black_rate));
        assertEquals("0%", TwoPlayerGameTest.text(profile, R.id.white_rate));
        // The provider line is the account name followed by a bracketed provider tag.
        assertEquals("Ann@example.com[google]", TwoPlayerGameTest.text(profile, R.id.profile_provider_text_view));
        profile.findViewById(R.id.goto_record_button).performClick();
        Intent record = shadowOf(profile).getNextStartedActivity();
        assertEquals(OnlineGamePlayResultActivity.class.getName(), className(record));
        assertEquals("g1", record.getStringExtra("game_id"));

        profile.findViewById(R.id.delete_button).performClick();
        waitFor(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertFalse(GameServer.get().table("user_table").containsKey(me()));
        assertFalse(GameServer.get().table("game_table").containsKey(me()));
    }

    @Test
    public void profileNamesTheFacebookAndUserPoolAccounts() {
        // Each entry gives the sign-in provider class, the account name passed to login, and the
        // label the profile should show.
        Object[][] providers = {{FacebookSignInProvider.class, "Ann Lee", "Ann Lee[facebook]"},
                {CognitoUserPoolsSignInProvider.class, "ann@mail.example", "ann@mail.example[e-mail]"}};
        for (Object[] p : providers) {
            login((Class<?>) p[0], (String) p[1]);
            register(me(), "Ann");
            ProfileActivity profile = open(ProfileActivity.class, null);
            waitFor(() -> p[2].equals(TwoPlayerGameTest.text(profile, R.id.profile_provider_text_view)));
            // Signing out at the end of each pass lets the next provider start without a signed-in
            // user.
            com.amazonaws.mobile.auth.core.IdentityManager.getDefaultIdentityManager().signOut();
        }
    }
}
