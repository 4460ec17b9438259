/*
 * Exercises the Bluetooth lobby, room and game screens with Robolectric's Bluetooth shadows. The
 * test sends the adapter and device broadcasts itself and plays the remote device by writing to
 * and reading from a shadow socket's streams. Room messages are JSON objects with host_stone,
 * guest_stone, guest_state, rule and timer; game messages carry row, column and timeout. The app
 * connects and reads on its own threads, so the tests poll with waitFor, which idles the main
 * looper between checks, and reach private fields such as acceptThread, serverSocket and
 * connectedThread by reflection.
 */
package com.zenveren.gomoku;

import static com.zenveren.gomoku.TwoPlayerGameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belverex.Graphic2dRenderView;
import com.belverex.RenderThread;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/** The test is the other device: it sends Android's Bluetooth broadcasts and is the socket's far end. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends ActivityTests {
    /**
     * The service UUID the games advertise and connect with; the scan test expects only devices
     * that report it to be listed.
     */
    private static final ParcelUuid GAME = ParcelUuid.fromString("14fadfc9-f5a3-4cc1-b61a-d6a21f97b563");
    private BluetoothAdapter adapter;

    @Before
    public void radioOn() {
        // Clears the shadow devices' static state, so devices from an earlier test do not carry
        // over into this one.
        ShadowBluetoothDevice.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Every test starts with the radio on, the local name "My Phone" and coarse location
        // granted; tests that need something else change it themselves.
        shadowOf(adapter).setEnabled(true);
        adapter.setName("My Phone");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Walks from the object's own class up through its superclasses, so a private field declared
     * higher up is found too; a field found nowhere fails the test.
     */
    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        throw new AssertionError("no field " + name);
    }

    /**
     * With no uuids the device has no cached UUID list, so the app has to query it to learn
     * whether it offers the game.
     */
    private static BluetoothDevice device(String address, String name, ParcelUuid... uuids) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        if (uuids.length > 0)
            shadowOf(device).setUuids(uuids);
        return device;
    }

    /**
     * Sends the broadcast through the application, then idles the main looper so the registered
     * receivers have run before the next step.
     */
    private static void broadcast(String action, BluetoothDevice device, ParcelUuid... uuids) {
        Intent intent = new Intent(action);
        if (device != null)
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        if (uuids.length > 0)
            intent.putExtra(BluetoothDevice.EXTRA_UUID, uuids);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** The far end of a connected socket: what it sends and what it receives. */
    static class Peer {
        /**
         * toApp feeds what the app's socket reads, and fromApp collects what the app writes.
         */
        final OutputStream toApp;
        final InputStream fromApp;

        Peer(BluetoothSocket appSide) throws Exception {
            toApp = shadowOf(appSide).getInputStreamFeeder();
            fromApp = shadowOf(appSide).getOutputStreamSink();
        }

        void send(String json) throws Exception {
            toApp.write(json.getBytes("UTF-8"));
            toApp.flush();
        }

        /** The last of the messages the app has written since the last call. */
        JSONObject receive() throws Exception {
            // Polls for up to ten seconds for the first bytes, idling the looper so the app's
            // handlers keep running.
            long end = System.currentTimeMillis() + 10000;
            while (fromApp.available() == 0) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("nothing sent");
                idle();
                Thread.sleep(5);
            }
            // The short pause and idle let the app finish writing, so a single read takes
            // everything sent so far.
            Thread.sleep(50);
            idle();
            byte[] buffer = new byte[fromApp.available()];
            int n = fromApp.read(buffer);
            String messages = new String(buffer, 0, n, "UTF-8");
            // Only the last object is returned, cut from the last '{'; for example {"a":1}{"a":2}
            // yields {"a":2}.
            return new JSONObject(messages.substring(messages.lastIndexOf('{')));
        }
    }

    /** A guest's device connects to the app's listening socket. */
    private static Peer guestConnects(Object acceptThread, BluetoothDevice guest) throws Exception {
        // The accept thread opens its server socket on its own thread, so the test waits for the
        // field to be set before the guest's device connects.
        waitFor(() -> field(acceptThread, "serverSocket") != null);
        BluetoothServerSocket server = (BluetoothServerSocket) field(acceptThread, "serverSocket");
        return new Peer(shadowOf(server).deviceConnected(guest));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalClosesTheScreen() {
        // With the radio off, opening the screen starts the enable request, which the test answers
        // with RESULT_CANCELED.
        shadowOf(adapter).setEnabled(false);
        BluetoothActivity screen = open(BluetoothActivity.class, null);
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        Dialog refused = ShadowDialog.getLatestDialog();
        refused.dismiss();
        idle();
        // Dismissing the refusal dialog finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scanListsEachDeviceOfferingTheGameOnceAndRenameChecksTheName() {
        // With location denied, the screen must ask for it; the help dialog it shows first is
        // closed with its negative button, which the last assertion shows also stored show=false.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothActivity screen = open(BluetoothActivity.class, null);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("My Phone", text(screen, R.id.bluetooth_name_text_view));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is passed straight to the callback; it starts discovery, and the scan button
        // stays unclickable while discovery runs.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
        assertFalse(screen.findViewById(R.id.scan_button).isClickable());

        // One device reports the game's UUID from its cache, one only after an SDP query, and one
        // reports a different UUID; the ACTION_UUID broadcasts after discovery finishes answer
        // those queries.
        BluetoothDevice cached = device("00:11:22:33:44:01", "Cached host", GAME);
        BluetoothDevice asked = device("00:11:22:33:44:02", "Asked host");
        BluetoothDevice other = device("00:11:22:33:44:03", "Headset");
        shadowOf(asked).setFetchUuidsWithSdpResult(true);
        shadowOf(other).setFetchUuidsWithSdpResult(true);
        broadcast(BluetoothDevice.ACTION_FOUND, cached);
        broadcast(BluetoothDevice.ACTION_FOUND, asked);
        broadcast(BluetoothDevice.ACTION_FOUND, other);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        broadcast(BluetoothDevice.ACTION_UUID, cached, GAME);
        broadcast(BluetoothDevice.ACTION_UUID, asked, GAME);
        broadcast(BluetoothDevice.ACTION_UUID, other, ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb"));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Only the two devices offering the game are listed, each once, even though the cached
        // host is both found and then reported again by ACTION_UUID.
        assertEquals(2, list.getAdapter().getItemCount());
        // The scan button is clickable again once discovery has finished.
        assertTrue(screen.findViewById(R.id.scan_button).isClickable());

        screen.findViewById(R.id.edit_name_button).performClick();
        android.app.AlertDialog rename = ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                ? (android.app.AlertDialog) ShadowDialog.getLatestDialog() : null;
        // Confirming the rename dialog with its field empty is refused with a toast and leaves the
        // name unchanged.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(screen.getString(R.string.bluetooth_name_empty), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.edit_name_button).performClick();
        rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_text)).setText("Ann's phone");
        // A non-empty name is set on the adapter and shown on the screen.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ann's phone", adapter.getName());
        assertEquals("Ann's phone", text(screen, R.id.bluetooth_name_text_view));

        // The help dialog's negative button stored show=false in the activity's preferences.
        assertFalse("never see the help again", screen.getPreferences(Activity.MODE_PRIVATE).getBoolean("show", true));
    }

    /**
     * Opens the lobby, taps make-game to reach the room and grants the discoverable request; the
     * result code 120 is the number of seconds the device stays discoverable.
     */
    private BluetoothRoomActivity hostRoom() {
        BluetoothActivity screen = open(BluetoothActivity.class, null);
        screen.findViewById(R.id.make_game_button).performClick();
        BluetoothRoomActivity room = open(BluetoothRoomActivity.class, shadowOf(screen).getNextStartedActivity());
        Intent discoverable = shadowOf(room).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        shadowOf(room).receiveResult(discoverable, 120, null);
        return room;
    }

    @Test
    public void hostWaitsForAGuestAndKeepsTheRoomInStepUntilTheStart() throws Exception {
        BluetoothRoomActivity room = hostRoom();
        // Only the text formatted with an empty time is matched, so any countdown value is
        // accepted.
        waitFor(() -> text(room, R.id.waiting_text_view).startsWith(room.getString(R.string.wait_for_client, "")));
        assertEquals("no START before a guest", View.GONE, room.findViewById(R.id.start_button).getVisibility());
        assertEquals("no READY before a guest", View.GONE, room.findViewById(R.id.ready_toggle).getVisibility());
        // The guest's device connects through the shadow server socket; the room then shows the
        // guest's name and hides the waiting panel.
        Peer guest = guestConnects(field(room, "acceptThread"), device("00:11:22:33:44:05", "Guest Phone"));
        waitFor(() -> "Guest Phone".equals(text(room, R.id.guest_name_text_view)));
        waitFor(() -> room.findViewById(R.id.waiting_container).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, room.findViewById(R.id.start_button).getVisibility());
        assertEquals("READY is the guest's", View.GONE, room.findViewById(R.id.ready_toggle).getVisibility());
        // START shows but cannot be clicked until the guest is ready on a colour other than the
        // host's.
        assertFalse(room.findViewById(R.id.start_button).isClickable());

        // The guest says it is ready (guest_state 2) on stone 1.
        guest.send("{\"host_stone\":0,\"guest_stone\":1,\"guest_state\":2,\"rule\":0,\"timer\":0}");
        JSONObject echo = guest.receive();
        // The host takes the guest's stone and state but replies with its own rule 1 and timer 2,
        // not the guest's zeros; stone 1 is the host's, so START stays off.
        assertEquals(1, echo.getInt("guest_stone"));
        assertEquals(2, echo.getInt("guest_state"));
        assertEquals(1, echo.getInt("rule"));
        assertEquals(2, echo.getInt("timer"));
        assertFalse("ready, but on the host's colour", room.findViewById(R.id.start_button).isClickable());

        ((RadioGroup) room.findViewById(R.id.rule_radio)).check(R.id.omok_radio_button);
        // Each change of the host's rule or timer radio is sent at once: omok goes out as rule 2
        // and 15 seconds as timer 1.
        assertEquals(2, guest.receive().getInt("rule"));
        ((RadioGroup) room.findViewById(R.id.timer_radio)).check(R.id.s15_radio_button);
        assertEquals(1, guest.receive().getInt("timer"));
        // Once the guest moves to stone 2, START becomes clickable.
        guest.send("{\"host_stone\":0,\"guest_stone\":2,\"guest_state\":0,\"rule\":0,\"timer\":0}");
        assertEquals(2, guest.receive().getInt("guest_stone"));
        assertTrue(room.findViewById(R.id.start_button).isClickable());

        room.findViewById(R.id.start_button).performClick();
        // Pressing START sends guest_state 3 and opens the game with the host on black, omok as
        // rule 2 and a 15 second time limit.
        assertEquals(3, guest.receive().getInt("guest_state"));
        Intent game = shadowOf(room).getNextStartedActivity();
        assertEquals(BluetoothGamePlayActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("player_stone", false));
        assertEquals("My Phone", game.getStringExtra("player_black"));
        assertEquals("Guest Phone", game.getStringExtra("player_white"));
        assertEquals(2, game.getIntExtra("rule", 0));
        assertEquals(15, game.getIntExtra("time_limit", -1));
    }

    /** The room waits two minutes on the clock for a guest. */
    @Test
    public void noGuestInTimeClosesTheRoom() {
        // The wait allows 130 s of real time, just past the room's two-minute limit.
        BluetoothRoomActivity room = hostRoom();
        waitFor(130000, () -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog(), room.getString(R.string.no_client_time_out)));
        // The countdown shows 0:00 when the timeout dialog appears.
        assertEquals(room.getString(R.string.wait_for_client, "0:00"), text(room, R.id.waiting_text_view));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(room.isFinishing());
    }

    @Test
    public void hostRefusingVisibilityClosesTheRoom() {
        BluetoothActivity screen = open(BluetoothActivity.class, null);
        screen.findViewById(R.id.make_game_button).performClick();
        BluetoothRoomActivity room = open(BluetoothRoomActivity.class, shadowOf(screen).getNextStartedActivity());
        // Refusing the discoverable request with RESULT_CANCELED shows the discoverable_fail
        // dialog; dismissing it finishes the room.
        shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog, room.getString(R.string.discoverable_fail)));
        dialog.dismiss();
        idle();
        assertTrue(room.isFinishing());
    }

    @Test
    public void guestJoinsFollowsTheHostGetsReadyAndStartsOnTheHostsSignal() throws Exception {
        // the test is the host: it is listed from a scan, and a tap on its row opens the room
        BluetoothActivity screen = open(BluetoothActivity.class, null);
        // The host device carries the game's UUID, so it is listed straight from ACTION_FOUND
        // without a query.
        BluetoothDevice hostDevice = device("00:11:22:33:44:06", "Host Phone", GAME);
        broadcast(BluetoothDevice.ACTION_FOUND, hostDevice);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand, so its first row is bound to a child view the
        // test can click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        BluetoothRoomActivity room = open(BluetoothRoomActivity.class, shadowOf(screen).getNextStartedActivity());
        // The room's title names the host it joins.
        assertEquals(room.getString(R.string.server_name, "Host Phone"), text(room, R.id.title_text_view));
        // The room connects as a client on its own thread; once connectedThread is set, the test
        // makes a socket for the host device and the game UUID and uses it as its Peer.
        waitFor(() -> field(room, "connectedThread") != null);
        Peer host = new Peer(hostDevice.createRfcommSocketToServiceRecord(GAME.getUuid()));
        // READY shows for the guest once the connection is up.
        waitFor(() -> room.findViewById(R.id.ready_toggle).getVisibility() == View.VISIBLE);

        host.send("{\"host_stone\":2,\"guest_stone\":1,\"guest_state\":1,\"rule\":2,\"timer\":1}");
        // The guest's radios follow the host: rule 2 checks omok and timer 1 checks the 15 second
        // button.
        waitFor(() -> ((RadioGroup) room.findViewById(R.id.rule_radio)).getCheckedRadioButtonId() == R.id.omok_radio_button);
        assertEquals(R.id.s15_radio_button, ((RadioGroup) room.findViewById(R.id.timer_radio)).getCheckedRadioButtonId());
        assertEquals(room.getString(R.string.omok_rule), text(room, R.id.game_rule_text_view));
        RadioGroup rules = room.findViewById(R.id.rule_radio), timers = room.findViewById(R.id.timer_radio);
        String setting = "{\"host_stone\":0,\"guest_stone\":0,\"guest_state\":0,\"rule\":%d,\"timer\":%d}";
        // two messages in one read
        host.send(String.format(setting, 1, 0) + String.format(setting, 0, 3));
        // Both messages must be applied; the second carries rule 0 and timer 3, yet the test
        // expects gomoku from the first to stay checked, so a 0 leaves that setting as it was,
        // while timer 3 checks time free.
        waitFor(() -> rules.getCheckedRadioButtonId() == R.id.gomoku_radio_button
                && timers.getCheckedRadioButtonId() == R.id.time_free_radio_button);
        // one message over two reads
        String omok = String.format(setting, 2, 0);
        // The first 20 characters arrive alone, and the app must hold the partial text until the
        // rest completes the object.
        host.send(omok.substring(0, 20));
        Thread.sleep(200);
        host.send(omok.substring(20));
        waitFor(() -> rules.getCheckedRadioButtonId() == R.id.omok_radio_button);
        // a second read before the screen has handled the first
        host.send(String.format(setting, 1, 0));
        Thread.sleep(200);
        host.send(String.format(setting, 0, 2));
        Thread.sleep(200);
        // Rule 1 from the first message and timer 2 from the second must both apply, as gomoku and
        // 30 seconds.
        waitFor(() -> timers.getCheckedRadioButtonId() == R.id.s30_radio_button);
        assertEquals(R.id.gomoku_radio_button, rules.getCheckedRadioButtonId());

        assertEquals("START is the host's", View.GONE, room.findViewById(R.id.start_button).getVisibility());

        ToggleButton ready = room.findViewById(R.id.ready_toggle);
        // Checking READY sends guest_state 2; the host's echo of state 2 swaps the option panel
        // for the status panel, while READY stays visible so it can be undone.
        ready.setChecked(true);
        assertEquals(2, host.receive().getInt("guest_state"));
        host.send("{\"host_stone\":2,\"guest_stone\":1,\"guest_state\":2,\"rule\":2,\"timer\":1}");
        waitFor(() -> room.findViewById(R.id.select_option_panel).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, room.findViewById(R.id.status_panel).getVisibility());
        assertEquals("Undo ready stays reachable", View.VISIBLE, ready.getVisibility());
        // Each click sends the other state: 1, then 2 again.
        ready.performClick();
        assertEquals(1, host.receive().getInt("guest_state"));
        ready.performClick();
        assertEquals(2, host.receive().getInt("guest_state"));
        // guest_state 3 from the host is the start signal, the same value the host sends on START.
        host.send("{\"host_stone\":2,\"guest_stone\":1,\"guest_state\":3,\"rule\":2,\"timer\":1}");
        // The game is started from the app's handling of that message, so the test polls until the
        // intent is there.
        waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
        Intent game = shadowOf(room).getNextStartedActivity();
        assertEquals(hostDevice, game.getParcelableExtra("bluetooth_device"));
        // The host's stone is 2 and the guest's is 1 here, so the guest plays black.
        assertTrue("the guest plays black", game.getBooleanExtra("player_stone", false));
        assertEquals("Host Phone", game.getStringExtra("player_white"));
    }

    @Test
    public void aJoinWhoseConnectionFailsShowsItsError() throws Exception {
        BluetoothDevice host = device("00:11:22:33:44:07", "Host Phone", GAME);
        // the host's side is gone: connecting fails
        host.createRfcommSocketToServiceRecord(GAME.getUuid()).close();
        // With a device extra the room joins as a guest; its connection fails and shows the
        // client's start error.
        BluetoothRoomActivity room = open(BluetoothRoomActivity.class, new Intent(RuntimeEnvironment.getApplication(), BluetoothRoomActivity.class).putExtra("device", host));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog(), room.getString(R.string.bluetooth_connection_start_error_client)));
    }

    /** Whether the dialog's window shows the text. */
    static boolean shows(Dialog dialog, String text) {
        // Searches the dialog's whole view tree for a TextView with exactly this text; a dialog
        // that is not showing never matches.
        return dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Opens a host's game directly, without the room: this phone plays black against "Guest Phone"
     * under rule 1 with the given time limit.
     */
    private BluetoothGamePlayActivity hostGame(int timeLimit) {
        return open(BluetoothGamePlayActivity.class, new Intent(RuntimeEnvironment.getApplication(), BluetoothGamePlayActivity.class)
                .putExtra("player_stone", true).putExtra("player_black", "My Phone").putExtra("player_white", "Guest Phone")
                .putExtra("rule", 1).putExtra("time_limit", timeLimit));
    }

    /**
     * One 0.2 s render step, then a looper idle so work posted to the main thread is handled.
     */
    private static void frames(BluetoothGamePlayActivity game) {
        RenderThread.frame((Graphic2dRenderView) game.findViewById(R.id.render_view), 0.2f);
        idle();
    }

    @Test
    public void movesGoBothWaysOverTheSocketUntilFiveInARow() throws Exception {
        BluetoothGamePlayActivity game = hostGame(0);
        Peer guest = guestConnects(field(game, "acceptThread"), device("00:11:22:33:44:08", "Guest Phone"));
        // The host's input is enabled once the guest's socket has connected.
        waitFor(() -> game.gameState.inputEnabled);
        // Black builds row 7, columns 0 to 3, while the guest answers on row 9; each answer starts
        // an animation, and one frame lands it as move 2i+2.
        for (int i = 0; i < 4; i++) {
            TwoPlayerGameTest.place(game, 7, i);
            JSONObject move = guest.receive();
            assertEquals(7, move.getInt("row"));
            assertEquals(i, move.getInt("column"));
            assertFalse(move.getBoolean("timeout"));
            // After sending its move, the host waits for the guest with input off.
            assertFalse(game.gameState.inputEnabled);
            guest.send("{\"row\":9,\"column\":" + i + ",\"timeout\":false}");
            waitFor(() -> game.animations.size() > 0);
            frames(game);
            assertEquals(2 * i + 2, game.gameState.board[9][i]);
            assertTrue(game.gameState.inputEnabled);
        }
        // The fifth black stone is sent to the guest before the win dialog appears.
        TwoPlayerGameTest.place(game, 7, 4);
        assertEquals(4, guest.receive().getInt("column"));
        android.app.AlertDialog result = TwoPlayerGameTest.latestAlert();
        assertEquals(game.getString(R.string.you_win), TwoPlayerGameTest.title(result));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(GamePlayResultActivity.class.getName(), screen.getComponent().getClassName());
        // The result screen receives the players' names.
        assertEquals("My Phone", screen.getStringExtra("player_black"));
    }

    @Test
    public void aTimeOutIsSentOrReceivedAndEndsTheGameAndLeavingShowsTheDialog() throws Exception {
        BluetoothGamePlayActivity game = hostGame(15);
        Peer guest = guestConnects(field(game, "acceptThread"), device("00:11:22:33:44:09", "Guest Phone"));
        waitFor(() -> game.gameState.inputEnabled);
        // Fires the host's own timeout for the next move; the guest is told with timeout true, and
        // the host loses.
        game.onTimeOut(game.gameState.moveCount + 1);
        assertTrue(guest.receive().getBoolean("timeout"));
        assertEquals(game.getString(R.string.you_lose), TwoPlayerGameTest.title(TwoPlayerGameTest.latestAlert()));

        BluetoothGamePlayActivity second = hostGame(0);
        Peer other = guestConnects(field(second, "acceptThread"), device("00:11:22:33:44:0A", "Guest Phone"));
        waitFor(() -> second.gameState.inputEnabled);
        TwoPlayerGameTest.place(second, 7, 7);
        other.receive();
        // A timeout from the guest, sent with row and column -1, is a win for the host.
        other.send("{\"row\":-1,\"column\":-1,\"timeout\":true}");
        waitFor(() -> TwoPlayerGameTest.latestAlert() != null && TwoPlayerGameTest.latestAlert().isShowing()
                && second.getString(R.string.you_win).equals(TwoPlayerGameTest.title(TwoPlayerGameTest.latestAlert())));

        BluetoothGamePlayActivity third = hostGame(0);
        Peer leaving = guestConnects(field(third, "acceptThread"), device("00:11:22:33:44:0B", "Guest Phone"));
        waitFor(() -> third.gameState.inputEnabled);
        // Closing the stream that feeds the app ends its reads, which shows the dead_server
        // connection dialog.
        leaving.toApp.close();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog(), third.getString(R.string.bluetooth_connection_dead_server)));
    }

    @Test
    public void guestConnectsToTheHostAndAnswersItsMove() throws Exception {
        BluetoothDevice hostDevice = device("00:11:22:33:44:0C", "Host Phone", GAME);
        BluetoothGamePlayActivity game = open(BluetoothGamePlayActivity.class, new Intent(RuntimeEnvironment.getApplication(), BluetoothGamePlayActivity.class)
                .putExtra("bluetooth_device", hostDevice).putExtra("player_stone", false)
                .putExtra("player_black", "Host Phone").putExtra("player_white", "My Phone").putExtra("rule", 1).putExtra("time_limit", 0));
        // As the guest, the game connects out to the host device; input stays off until the host's
        // first move arrives.
        waitFor(() -> field(game, "connectedThread") != null);
        Peer host = new Peer(hostDevice.createRfcommSocketToServiceRecord(GAME.getUuid()));
        assertFalse(game.gameState.inputEnabled);
        host.send("{\"row\":7,\"column\":7,\"timeout\":false}");
        waitFor(() -> game.animations.size() > 0);
        frames(game);
        // The host's move lands as move 1, and after the guest's answer its stone is move 2.
        assertEquals(1, game.gameState.board[7][7]);
        assertTrue(game.gameState.inputEnabled);
        TwoPlayerGameTest.place(game, 7, 8);
        JSONObject answer = host.receive();
        assertEquals(8, answer.getInt("column"));
        assertEquals(2, game.gameState.board[7][8]);

        // recreated, e.g. after a rotation, it is still the guest playing white
        BluetoothGamePlayActivity recreated = (BluetoothGamePlayActivity) opened.get(opened.size() - 1).recreate().get();
        // The recreated activity keeps its client role, the host device and its white colour,
        // shown by playerStone being false.
        assertTrue((Boolean) field(recreated, "isClient"));
        assertEquals(hostDevice, field(recreated, "bluetoothDevice"));
        assertFalse((Boolean) field(recreated, "playerStone"));
    }
}
