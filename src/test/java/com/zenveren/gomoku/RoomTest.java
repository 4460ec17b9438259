/*
 * Drives the room screen two players share before a game, with this device as host in some tests
 * and as guest in others. Server calls made as bob play the other device, and deliverPushes runs
 * the pushes they cause. Tests also edit the server's rows directly, so that the device's next
 * request meets a state it hasn't heard of; this is how refusals are checked. hostRoom and
 * guestRoom each sign in again and build a new room, so one test can check the host side and then
 * the guest side.
 */
package com.zenveren.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RoomTest extends OnlineTests {
    /**
     * Unlike guestRoom's intent, this one carries no host_id.
     */
    private OnlineGamePlayHomeActivity hostRoom() {
        signedIn("Ann");
        as(me(), "POST", "/game", "{\"title\":\"room\"}");
        return open(OnlineGamePlayHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnlineGamePlayHomeActivity.class)
                .putExtra("host_name", "Ann").putExtra("title", "room"));
    }

    /**
     * Bob hosts and the device joins through the server before the screen opens. Waiting for the
     * Waiting-for-ready text makes sure the screen's first read is done before the test goes on.
     */
    private OnlineGamePlayHomeActivity guestRoom() {
        signedIn("Ann");
        register("bob", "Bob");
        as("bob", "POST", "/game", "{\"title\":\"Bob's room\"}");
        as(me(), "POST", "/game/guest", "{\"host_id\":\"bob\"}");
        OnlineGamePlayHomeActivity room = open(OnlineGamePlayHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnlineGamePlayHomeActivity.class)
                .putExtra("host_id", "bob").putExtra("guest_name", "Ann").putExtra("host_name", "Bob").putExtra("title", "Bob's room"));
        waitFor(() -> text(room, R.id.start_or_ready_text_view).startsWith("Waiting for ready"));
        return room;
    }

    /** Bob joins the device's room; the room shows him once the push and the poll are in. */
    private static void bobJoins(OnlineGamePlayHomeActivity room) {
        register("bob", "Bob");
        as("bob", "POST", "/game/guest", "{\"host_id\":\"" + me() + "\"}");
        deliverPushes();
        // The send button turns on only once the guest is in, so it serves as the signal that the
        // join has been handled.
        waitFor(() -> room.findViewById(R.id.chat_send_button).isEnabled());
    }

    private static String text(OnlineGamePlayHomeActivity room, int id) {
        return TwoPlayerGameTest.text(room, id);
    }

    private static Map<String, AttributeValue> game(String host) {
        return GameServer.get().table("game_table").get(host);
    }

    /**
     * The stone views keep the colour as a Boolean tag, compared with the server's host_stone and
     * guest_stone flags. The host's flag starts true in these tests.
     */
    private static boolean stone(OnlineGamePlayHomeActivity room, int id) {
        return (boolean) room.findViewById(id).getTag();
    }

    /**
     * An empty room counts down with the chat closed; once bob joins, his name, id and stone
     * appear. From the guest side the room shows bob's title, the gomoku rule and the ready
     * button.
     */
    @Test
    public void hostWaitsForAGuestWhoThenShowsOnBothSides() {
        OnlineGamePlayHomeActivity room = hostRoom();
        // The prefix checks the waiting text together with the leading digits of its countdown.
        waitFor(() -> text(room, R.id.guest_progress_text_view).startsWith("Waiting for a guest 2:5"));
        assertFalse(room.findViewById(R.id.chat_send_button).isEnabled());
        bobJoins(room);
        assertEquals("Bob", text(room, R.id.guest_text_view));
        assertEquals("bob", room.findViewById(R.id.guest_text_view).getTag());
        assertEquals(View.VISIBLE, room.findViewById(R.id.guest_stone_image_view).getVisibility());

        OnlineGamePlayHomeActivity guest = guestRoom();
        assertEquals("Bob", text(guest, R.id.host_text_view));
        assertEquals("Bob's room", text(guest, R.id.game_title_text_view));
        assertEquals(guest.getString(R.string.gomoku_rule_desc), text(guest, R.id.rule_desc_text_view));
        assertTrue(stone(guest, R.id.host_stone_image_view));
        assertEquals(guest.getString(R.string.online_game_play_home_activity_ready_button_text), text(guest, R.id.start_or_ready_button));
    }

    @Test
    public void stoneColoursChangeOnBothSidesAndRefusalsKeepThem() {
        OnlineGamePlayHomeActivity room = hostRoom();
        bobJoins(room);
        // A colour change goes through the server: the image turns only after the request, and the
        // row's host_stone is then false too.
        room.findViewById(R.id.host_change_color_button).performClick();
        waitFor(() -> !stone(room, R.id.host_stone_image_view));
        assertFalse(game(me()).get("host_stone").getBOOL());
        as("bob", "PUT", "/game/guest", "{\"host_id\":\"" + me() + "\",\"guest_stone\":false}");
        deliverPushes();
        // Bob's change reaches the host screen only through the push run just before.
        assertFalse("GS_UPDATE", stone(room, R.id.guest_stone_image_view));
        // The server's flag is set back to true without telling the device, so the next change is
        // refused with the already-changed toast and the image keeps its value.
        game(me()).put("host_stone", new AttributeValue().withBOOL(true));
        room.findViewById(R.id.host_change_color_button).performClick();
        waitForToast(R.string.online_game_play_home_activity_already_changed);
        assertFalse(stone(room, R.id.host_stone_image_view));

        OnlineGamePlayHomeActivity guest = guestRoom();
        as("bob", "PUT", "/game/host", "{\"host_stone\":false}");
        deliverPushes();
        assertFalse("HS_UPDATE", stone(guest, R.id.host_stone_image_view));
        guest.findViewById(R.id.guest_change_color_button).performClick();
        waitFor(() -> !stone(guest, R.id.guest_stone_image_view));
        assertFalse(game("bob").get("guest_stone").getBOOL());
        // The device's ready state is set on the server directly. After that, a colour change is
        // refused and the guest image stays as it was.
        as(me(), "PUT", "/game", "{\"host_id\":\"bob\",\"ready\":true}");
        guest.findViewById(R.id.guest_change_color_button).performClick();
        waitForToast(R.string.online_game_play_home_activity_game_guest_can_change_stone_not_ready);
        assertFalse(stone(guest, R.id.guest_stone_image_view));
    }

    @Test
    public void ruleChangesReachTheGuestAndARefusalPutsTheRadioBack() {
        OnlineGamePlayHomeActivity room = hostRoom();
        bobJoins(room);
        // Choosing omok sends rule 2 to the server, and the description follows.
        room.findViewById(R.id.omok_radio_button).performClick();
        waitFor(() -> text(room, R.id.rule_desc_text_view).equals(room.getString(R.string.omok_rule_desc)));
        assertEquals("2", game(me()).get("rule").getN());
        // The rule is reset to 1 without telling the device, so picking gomoku is refused and the
        // radio group goes back to omok.
        game(me()).put("rule", new AttributeValue().withN("1"));
        room.findViewById(R.id.gomoku_radio_button).performClick();
        waitForToast(R.string.online_game_play_home_activity_already_changed);
        assertEquals(R.id.omok_radio_button, ((RadioGroup) room.findViewById(R.id.choose_rule_radio_group)).getCheckedRadioButtonId());

        OnlineGamePlayHomeActivity guest = guestRoom();
        // Once its push is run, bob's rule change moves the guest's radio and description to omok.
        as("bob", "PUT", "/game/rule", "{\"rule\":2}");
        deliverPushes();
        assertEquals(R.id.omok_radio_button, ((RadioGroup) guest.findViewById(R.id.choose_rule_radio_group)).getCheckedRadioButtonId());
        assertEquals(guest.getString(R.string.omok_rule_desc), text(guest, R.id.rule_desc_text_view));
    }

    @Test
    public void guestReadyEnablesTheHostsStartAndUndoDisablesIt() {
        OnlineGamePlayHomeActivity room = hostRoom();
        bobJoins(room);
        // Start stays off while the guest isn't ready, and follows each ready push from bob, on
        // and then off.
        assertFalse(room.findViewById(R.id.start_or_ready_button).isEnabled());
        as("bob", "PUT", "/game", "{\"host_id\":\"" + me() + "\",\"ready\":true}");
        deliverPushes();
        assertTrue(room.findViewById(R.id.start_or_ready_button).isEnabled());
        as("bob", "PUT", "/game", "{\"host_id\":\"" + me() + "\",\"ready\":false}");
        deliverPushes();
        assertFalse(room.findViewById(R.id.start_or_ready_button).isEnabled());

        OnlineGamePlayHomeActivity guest = guestRoom();
        // Ready and undo share one button whose text flips. Each press leaves a different key in
        // bob's row: wfs_end after ready and wfr_end after undo.
        guest.findViewById(R.id.start_or_ready_button).performClick();
        waitFor(() -> text(guest, R.id.start_or_ready_button).equals(guest.getString(R.string.online_game_play_home_activity_undo_ready_button_text)));
        assertTrue(game("bob").containsKey("wfs_end"));
        guest.findViewById(R.id.start_or_ready_button).performClick();
        waitFor(() -> text(guest, R.id.start_or_ready_button).equals(guest.getString(R.string.online_game_play_home_activity_ready_button_text)));
        assertTrue(game("bob").containsKey("wfr_end"));
    }

    @Test
    public void chatGoesBothWaysWithinSixtyCharacters() {
        OnlineGamePlayHomeActivity room = hostRoom();
        bobJoins(room);
        ListView chat = room.findViewById(R.id.chat_list_view);
        EditText input = room.findViewById(R.id.chat_edit_text);
        // This text is 61 characters (six runs of 0 to 9 plus one more 0), so the send is refused
        // with the length toast and nothing reaches the list.
        input.setText("0123456789012345678901234567890123456789012345678901234567890");
        room.findViewById(R.id.chat_send_button).performClick();
        assertEquals(room.getString(R.string.online_game_play_home_activity_chat_length), ShadowToast.getTextOfLatestToast());
        input.setText("hi Bob");
        room.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> chat.getAdapter().getCount() == 1);
        // Each chat line is prefixed with 0 for a message from the host and 1 for one from the
        // guest, whichever side the device is on. The host sees 0hi Bob and 1hello; the guest sees
        // 0hey and 1yo.
        assertEquals("0hi Bob", chat.getAdapter().getItem(0));
        as("bob", "POST", "/game/guest/chat", "{\"host_id\":\"" + me() + "\",\"message\":\"hello\"}");
        deliverPushes();
        assertEquals("1hello", chat.getAdapter().getItem(1));

        OnlineGamePlayHomeActivity guest = guestRoom();
        ListView guestChat = guest.findViewById(R.id.chat_list_view);
        as("bob", "POST", "/game/host/chat", "{\"guest_id\":\"" + me() + "\",\"message\":\"hey\"}");
        deliverPushes();
        assertEquals("0hey", guestChat.getAdapter().getItem(0));
        ((EditText) guest.findViewById(R.id.chat_edit_text)).setText("yo");
        guest.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> guestChat.getAdapter().getCount() == 2);
        assertEquals("1yo", guestChat.getAdapter().getItem(1));
    }

    @Test
    public void leavingAndDeletingTheRoom() {
        OnlineGamePlayHomeActivity room = hostRoom();
        bobJoins(room);
        // Bob leaves through the server; after the push the guest view hides and the chat closes.
        as("bob", "DELETE", "/game/guest", "{\"host_id\":\"" + me() + "\"}");
        deliverPushes();
        waitFor(() -> room.findViewById(R.id.guest_text_view).getVisibility() == View.INVISIBLE);
        assertFalse(room.findViewById(R.id.chat_send_button).isEnabled());
        // When the host leaves, its room row is deleted on the server.
        room.onBackPressed();
        waitFor(room::isFinishing);
        assertFalse(GameServer.get().table("game_table").containsKey(me()));

        OnlineGamePlayHomeActivity guest = guestRoom();
        // When the guest leaves, guest_id is cleared in bob's row.
        guest.onBackPressed();
        waitFor(guest::isFinishing);
        assertFalse(game("bob").containsKey("guest_id"));

        // The device rejoins through the server and the same intent opens a new screen. Bob then
        // deletes the room, and with no push run here, the screen still finishes.
        as(me(), "POST", "/game/guest", "{\"host_id\":\"bob\"}");
        OnlineGamePlayHomeActivity again = open(OnlineGamePlayHomeActivity.class, guest.getIntent());
        waitFor(() -> text(again, R.id.start_or_ready_text_view).startsWith("Waiting for ready"));
        as("bob", "DELETE", "/game", "{}");
        waitFor(again::isFinishing);
    }

    @Test
    public void waitsThatRunOutCloseTheRoomOrSendTheGuestOut() {
        OnlineGamePlayHomeActivity room = hostRoom();
        waitFor(() -> text(room, R.id.guest_progress_text_view).startsWith("Waiting for a guest"));
        // With no guest, the expired wait closes the room.
        GameServer.get().expireWait(me());
        deliverPushes();
        assertTrue("no guest came", room.isFinishing());

        OnlineGamePlayHomeActivity host = hostRoom();
        bobJoins(host);
        // With a guest who isn't ready, the expired wait sends the guest out, and the room waits
        // for a guest again, shown by its guestWaitTask field.
        GameServer.get().expireWait(me());
        deliverPushes();
        assertNotNull("the room waits for a guest again", BluetoothTest.field(host, "guestWaitTask"));
        waitFor(() -> host.findViewById(R.id.guest_text_view).getVisibility() == View.INVISIBLE);
        assertFalse(game(me()).containsKey("guest_id"));
        bobJoins(host);
        as("bob", "PUT", "/game", "{\"host_id\":\"" + me() + "\",\"ready\":true}");
        deliverPushes();
        waitFor(() -> text(host, R.id.start_or_ready_text_view).startsWith("Waiting for start"));
        // With the guest ready but no start, the expired wait closes the host's room.
        GameServer.get().expireWait(me());
        deliverPushes();
        assertTrue("the host did not start", host.isFinishing());

        OnlineGamePlayHomeActivity guest = guestRoom();
        // On the guest side, an expired wait closes the room both before and after pressing ready.
        GameServer.get().expireWait("bob");
        deliverPushes();
        assertTrue("not ready in time", guest.isFinishing());
        OnlineGamePlayHomeActivity ready = guestRoom();
        ready.findViewById(R.id.start_or_ready_button).performClick();
        waitFor(() -> text(ready, R.id.start_or_ready_text_view).startsWith("Waiting for start"));
        GameServer.get().expireWait("bob");
        deliverPushes();
        assertTrue("the host did not start", ready.isFinishing());
    }

    @Test
    public void hostStartsTheGameAndTheGuestFollowsThroughItsPush() {
        OnlineGamePlayHomeActivity room = hostRoom();
        bobJoins(room);
        // Bob takes white and gets ready, so the host's start button turns on.
        as("bob", "PUT", "/game/guest", "{\"host_id\":\"" + me() + "\",\"guest_stone\":false}");
        as("bob", "PUT", "/game", "{\"host_id\":\"" + me() + "\",\"ready\":true}");
        deliverPushes();
        room.findViewById(R.id.start_or_ready_button).performClick();
        waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
        Intent game = shadowOf(room).getNextStartedActivity();
        assertEquals(OnlineGamePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("Ann", game.getStringExtra("host_name"));
        assertEquals("Bob", game.getStringExtra("guest_name"));
        assertTrue(game.getBooleanExtra("host_stone", false));
        assertEquals(1, game.getIntExtra("rule", 0));
        // The game intent carries both names, the host's black stone, rule 1 and a time limit of
        // 30.
        assertEquals(30, game.getIntExtra("time_limit", 0));

        OnlineGamePlayHomeActivity guest = guestRoom();
        as("bob", "PUT", "/game/host", "{\"host_stone\":false}");
        as(me(), "PUT", "/game", "{\"host_id\":\"bob\",\"ready\":true}");
        // Bob posts the board in place of a host tap. The started game is read right after
        // deliverPushes with no wait, so running the push must be enough to start it.
        as("bob", "POST", "/game/board", "{\"guest_id\":\"" + me() + "\",\"host_stone\":false,\"rule\":1}");
        deliverPushes();
        game = shadowOf(guest).getNextStartedActivity();
        assertEquals(OnlineGamePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("Bob", game.getStringExtra("host_name"));
        assertEquals("Ann", game.getStringExtra("guest_name"));
        assertEquals("bob", game.getStringExtra("host_id"));
        assertFalse(game.getBooleanExtra("host_stone", true));
        // The guest's intent carries the guest's deadline gt_end, which must lie in the future.
        assertTrue(game.getLongExtra("gt_end", 0) > System.currentTimeMillis());
    }

    @Test
    public void comingBackToAStartedRoomOpensTheGameWithItsBoard() {
        signedIn("Ann");
        register("bob", "Bob");
        as("bob", "POST", "/game", "{\"title\":\"t\"}");
        as(me(), "POST", "/game/guest", "{\"host_id\":\"bob\"}");
        as(me(), "PUT", "/game/guest", "{\"host_id\":\"bob\",\"guest_stone\":false}");
        as(me(), "PUT", "/game", "{\"host_id\":\"bob\",\"ready\":true}");
        as("bob", "POST", "/game/board", "{\"guest_id\":\"" + me() + "\",\"host_stone\":true,\"rule\":1}");
        // Bob, as black, plays x 3, y 5 before the guest's room screen opens.
        as("bob", "POST", "/game/host/stone", "{\"turn_id\":\"" + game("bob").get("turn_id").getS() + "\",\"x\":3,\"y\":5}");
        OnlineGamePlayHomeActivity room = open(OnlineGamePlayHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnlineGamePlayHomeActivity.class)
                .putExtra("host_id", "bob").putExtra("guest_name", "Ann").putExtra("host_name", "Bob").putExtra("title", "t"));
        // Opening the room on a started game goes straight on to the game screen.
        waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
        Intent game = shadowOf(room).getNextStartedActivity();
        // The stage extra is the board as Base64 bytes, 15 per row, so row 5, column 3 is byte
        // 5*15+3 = 78, which holds 1 for the first move.
        assertEquals(1, Base64.decode(game.getStringExtra("stage"), Base64.DEFAULT)[5 * 15 + 3]);
        assertEquals("Bob", game.getStringExtra("host_name"));
        OnlineGamePlayActivity play = open(OnlineGamePlayActivity.class, game);
        assertEquals(1, play.gameState.board[5][3]);
        assertTrue(play.stage.getCell(5, 3) instanceof StoneSprite);
        // One black stone is down, so white, the guest, is to move and input is on.
        assertTrue("the guest, white, is to move", play.gameState.inputEnabled);
    }
}
