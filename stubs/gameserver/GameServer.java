// Stand-in for the game's online backend (its REST API behind GameApi, its DynamoDB tables and its
// FCM pushes), in this process and in memory. user_table and game_table hold DynamoDB-style items;
// every call does the state change its name says, answers from that state and pushes the matching
// event to the other player's device. It runs no timers: expireWait(hostId) and expireTurn(hostId)
// are the server noticing that the room's wait or the side to move ran out of time. A stone is
// judged by line length only.
package gameserver;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GameServer {
    static final long WAIT_FOR_GUEST = 3 * 60 * 1000, WAIT_FOR_READY = 60 * 1000, WAIT_FOR_START = 60 * 1000;
    static final int TIME_LIMIT = 30;
    private static GameServer instance = new GameServer();
    private final Map<String, Map<String, Map<String, AttributeValue>>> tables = new HashMap<>();

    public static GameServer get() {
        return instance;
    }

    /** Starts from empty tables. */
    public static void reset() {
        instance = new GameServer();
    }

    /** The table's rows by key; callers hold the server's lock. */
    public Map<String, Map<String, AttributeValue>> table(String name) {
        Map<String, Map<String, AttributeValue>> table = tables.get(name);
        if (table == null)
            tables.put(name, table = new LinkedHashMap<>());
        return table;
    }

    private static AttributeValue s(String s) {
        return new AttributeValue().withS(s);
    }

    private static AttributeValue n(long n) {
        return new AttributeValue().withN(Long.toString(n));
    }

    private static AttributeValue b(boolean b) {
        return new AttributeValue().withBOOL(b);
    }

    private static long num(Map<String, AttributeValue> row, String key) {
        return Long.parseLong(row.get(key).getN());
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Answers one API call of the caller as the JSON the client reads. */
    public synchronized String call(String caller, String method, String path, String json) {
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("result", handle(caller, method + " " + path, body, answer));
        return answer.toString();
    }

    private String handle(String me, String call, JsonObject in, JsonObject out) {
        Map<String, Map<String, AttributeValue>> users = table("user_table"), games = table("game_table");
        Map<String, AttributeValue> user = users.get(me);
        // Every deadline is set from this device's clock, since this backend runs in the app's own
        // process.
        long now = System.currentTimeMillis();
        switch (call) {
            case "PUT /user/fcm-token":
                if (user == null)
                    return "NOT_EXIST";
                user.put("fcm_token", s(str(in, "fcm_token")));
                return "SUCCESS";
            case "POST /user": {
                if (user != null)
                    return "ALREADY_EXIST";
                Map<String, AttributeValue> row = new HashMap<>();
                row.put("id", s(me));
                row.put("name", s(str(in, "name")));
                row.put("fcm_token", s(str(in, "fcm_token")));
                for (String counter : new String[]{"black_win", "black_lose", "white_win", "white_lose"})
                    row.put(counter, n(0));
                users.put(me, row);
                return "SUCCESS";
            }
            case "POST /game": {
                if (games.containsKey(me))
                    return "ALREADY_EXIST";
                Map<String, AttributeValue> game = new HashMap<>();
                game.put("host_id", s(me));
                game.put("host_name", user.get("name"));
                game.put("title", s(str(in, "title")));
                String password = str(in, "password");
                game.put("pwd_required", b(password != null));
                if (password != null)
                    game.put("password", s(password));
                game.put("create_sub_2tn", n(2000000000000L - now));
                game.put("wfg_end", n(now + WAIT_FOR_GUEST));
                game.put("host_stone", b(true));
                game.put("rule", n(1));
                games.put(me, game);
                out.addProperty("host_name", game.get("host_name").getS());
                out.addProperty("title", game.get("title").getS());
                return "SUCCESS";
            }
        }
        // The calls below act on a game: the caller's own, or the one of the host_id they name.
        String hostId = in.has("host_id") ? str(in, "host_id") : me;
        Map<String, AttributeValue> game = games.get(hostId);
        if (game == null)
            return call.equals("PUT /game") || call.equals("PUT /game/guest") ? "NOT_JOIN"
                    : call.endsWith("/lose") ? "SUCCESS" : "GAME_NOT_EXIST";
        boolean started = game.containsKey("game_id");
        String guestId = game.containsKey("guest_id") ? game.get("guest_id").getS() : null;
        switch (call) {
            case "POST /game/guest":
                if (me.equals(hostId))
                    return "YOU_ARE_HOST";
                if (me.equals(guestId))
                    return "ALREADY_JOIN";
                if (guestId != null || started)
                    return "OTHER_JOIN";
                if (game.get("pwd_required").getBOOL() && !game.get("password").getS().equals(str(in, "password")))
                    return "PWD_ERROR";
                game.remove("wfg_end");
                game.put("wfr_end", n(now + WAIT_FOR_READY));
                game.put("guest_id", s(me));
                game.put("guest_name", user.get("name"));
                game.put("guest_stone", b(true));
                game.put("chat", new AttributeValue().withL(new ArrayList<AttributeValue>()));
                push(hostId, "GUEST_IN", "guest_name", user.get("name").getS(), "guest_id", me);
                out.addProperty("guest_name", user.get("name").getS());
                out.addProperty("rule", num(game, "rule"));
                return "SUCCESS";
            case "DELETE /game/guest":
                if (started)
                    return "ALREADY_STARTED";
                if (!me.equals(guestId))
                    return "ALREADY_OUT";
                dropGuest(game, now);
                push(hostId, "GUEST_OUT", "guest_id", me);
                return "SUCCESS";
            case "DELETE /game":
                if (started)
                    return "ALREADY_STARTED";
                games.remove(hostId);
                return "SUCCESS";
            case "PUT /game/host":
                if (started)
                    return "ALREADY_STARTED";
                boolean hostStone = in.get("host_stone").getAsBoolean();
                if (game.get("host_stone").getBOOL() == hostStone)
                    return "SAME_STONE";
                game.put("host_stone", b(hostStone));
                push(guestId, "HS_UPDATE", "host_id", hostId, "color", hostStone ? "B" : "W");
                return "SUCCESS";
            case "PUT /game/guest":
                if (!me.equals(guestId) || started)
                    return "NOT_JOIN";
                if (game.containsKey("wfs_end"))
                    return "READY";
                boolean guestStone = in.get("guest_stone").getAsBoolean();
                if (game.get("guest_stone").getBOOL() == guestStone)
                    return "SAME_STONE";
                game.put("guest_stone", b(guestStone));
                push(hostId, "GS_UPDATE", "guest_id", me, "color", guestStone ? "B" : "W");
                return "SUCCESS";
            case "PUT /game/rule":
                if (started)
                    return "ALREADY_STARTED";
                long rule = in.get("rule").getAsLong();
                if (num(game, "rule") == rule)
                    return "SAME_RULE";
                game.put("rule", n(rule));
                push(guestId, "RULE_UPDATE", "host_id", hostId, "rule", Long.toString(rule));
                return "SUCCESS";
            case "PUT /game":
                if (started)
                    return "ALREADY_STARTED";
                if (!me.equals(guestId))
                    return "NOT_JOIN";
                boolean ready = in.get("ready").getAsBoolean();
                if (game.containsKey("wfs_end") == ready)
                    return "SAME_READY";
                game.remove(ready ? "wfr_end" : "wfs_end");
                game.put(ready ? "wfs_end" : "wfr_end", n(now + (ready ? WAIT_FOR_START : WAIT_FOR_READY)));
                push(hostId, "READY_UPDATE", "guest_id", me, "ready", ready ? "T" : "F");
                return "SUCCESS";
            case "POST /game/host/chat":
            case "POST /game/guest/chat": {
                boolean fromHost = call.contains("/host/");
                if (started)
                    return "ALREADY_STARTED";
                if (guestId == null || !guestId.equals(fromHost ? str(in, "guest_id") : me))
                    return "NOT_JOIN";
                String message = str(in, "message");
                List<AttributeValue> chat = game.get("chat").getL();
                chat.add(s((fromHost ? "0" : "1") + message));
                if (fromHost)
                    push(guestId, "HOST_CHAT", "host_id", hostId, "size", Integer.toString(chat.size()), "chat", message);
                else
                    push(hostId, "GUEST_CHAT", "guest_id", me, "size", Integer.toString(chat.size()), "chat", message);
                com.google.gson.JsonArray lines = new com.google.gson.JsonArray();
                for (AttributeValue line : chat)
                    lines.add(line.getS());
                out.add("chat", lines);
                return "SUCCESS";
            }
            case "POST /game/board":
                return startBoard(game, in, out, now);
            case "POST /game/host/stone":
            case "POST /game/guest/stone":
                return placeStone(game, call.contains("/host/"), me, in, out, now);
            case "POST /game/host/lose":
            case "POST /game/guest/lose":
                if (started && game.get("game_id").getS().equals(str(in, "game_id"))
                        && (call.contains("/host/") ? me.equals(hostId) : me.equals(guestId))) {
                    boolean host = call.contains("/host/");
                    endGame(game, host ? 10 : 11);
                    push(host ? guestId : hostId, host ? "HOST_GIVEUP" : "GUEST_GIVEUP", "game_id", str(in, "game_id"));
                }
                return "SUCCESS";
        }
        throw new IllegalArgumentException("no such call: " + call);
    }

    private String startBoard(Map<String, AttributeValue> game, JsonObject in, JsonObject out, long now) {
        if (game.containsKey("game_id"))
            return "ALREADY_STARTED";
        if (!game.containsKey("guest_id") || !game.get("guest_id").getS().equals(str(in, "guest_id")))
            return "GUEST_OUT";
        boolean hostStone = game.get("host_stone").getBOOL();
        if (hostStone != in.get("host_stone").getAsBoolean()) {
            out.addProperty("host_stone", hostStone);
            return "HOST_STONE_CHANGED";
        }
        if (num(game, "rule") != in.get("rule").getAsLong()) {
            out.addProperty("rule", num(game, "rule"));
            return "RULE_CHANGED";
        }
        if (!game.containsKey("wfs_end"))
            return "NOT_READY";
        if (game.get("guest_stone").getBOOL() == hostStone)
            return "STONE_ERROR";
        game.remove("wfs_end");
        List<AttributeValue> board = new ArrayList<>();
        for (int i = 0; i < 225; i++)
            board.add(n(0));
        game.put("board", new AttributeValue().withL(board));
        game.put("time_limit", n(TIME_LIMIT));
        game.put("game_id", s(UUID.randomUUID().toString()));
        game.put("turn_id", s(UUID.randomUUID().toString()));
        game.put("result_code", n(7));
        String end = hostStone ? "ht_end" : "gt_end";
        game.put(end, n(now + TIME_LIMIT * 1000L));
        out.addProperty("time_limit", TIME_LIMIT);
        out.addProperty("turn_id", game.get("turn_id").getS());
        out.addProperty(end, num(game, end));
        out.addProperty("game_id", game.get("game_id").getS());
        push(game.get("guest_id").getS(), "START_GAME", "host_id", game.get("host_id").getS(),
                "host_name", game.get("host_name").getS(), "guest_name", game.get("guest_name").getS(),
                "color", hostStone ? "W" : "B", "time_limit", Integer.toString(TIME_LIMIT),
                "rule", game.get("rule").getN(), "turn_id", game.get("turn_id").getS(),
                end, game.get(end).getN(), "game_id", game.get("game_id").getS());
        return "SUCCESS";
    }

    private String placeStone(Map<String, AttributeValue> game, boolean host, String me, JsonObject in, JsonObject out, long now) {
        if (!game.containsKey("game_id"))
            return "GAME_NOT_EXIST";
        if (!host && !me.equals(game.get("guest_id").getS()))
            return "GUEST_NO_MATCH";
        String mine = host ? "ht_end" : "gt_end", theirs = host ? "gt_end" : "ht_end";
        if (!game.containsKey(mine) || !game.get("turn_id").getS().equals(str(in, "turn_id")))
            return "STATE_ERROR";
        int x = in.get("x").getAsInt(), y = in.get("y").getAsInt();
        List<AttributeValue> board = game.get("board").getL();
        if (x < 0 || y < 0 || x >= 15 || y >= 15)
            return "STATE_ERROR";
        if (!board.get(y * 15 + x).getN().equals("0"))
            return "ALREADY_OCCUPIED";
        int moves = 0;
        for (AttributeValue cell : board)
            if (!cell.getN().equals("0"))
                moves++;
        board.set(y * 15 + x, n(moves + 1));
        int line = longestLine(board, x, y);
        boolean omok = num(game, "rule") == 2;
        int result = line == 5 || (line > 5 && !omok) ? (host ? 1 : 2) : line > 5 ? (host ? 3 : 4) : 7;
        String lastTurn = game.get("turn_id").getS();
        String other = host ? game.get("guest_id").getS() : game.get("host_id").getS();
        out.addProperty("result_code", result);
        if (result == 1 || result == 2) {
            endGame(game, result);
            push(other, host ? "HOST_PLACE" : "GUEST_PLACE", "result_code", Integer.toString(result),
                    theirs, "0", "last_turn_id", lastTurn, "turn_id", lastTurn,
                    "last_x", Integer.toString(x), "last_y", Integer.toString(y));
            out.addProperty(theirs, 0);
            out.addProperty("turn_id", lastTurn);
            return "SUCCESS";
        }
        game.remove(mine);
        game.put(theirs, n(now + num(game, "time_limit") * 1000));
        game.put("turn_id", s(UUID.randomUUID().toString()));
        game.put("result_code", n(result));
        out.addProperty(theirs, num(game, theirs));
        out.addProperty("turn_id", game.get("turn_id").getS());
        push(other, host ? "HOST_PLACE" : "GUEST_PLACE", "result_code", Integer.toString(result),
                theirs, game.get(theirs).getN(), "last_turn_id", lastTurn, "turn_id", game.get("turn_id").getS(),
                "last_x", Integer.toString(x), "last_y", Integer.toString(y));
        return "SUCCESS";
    }

    /** The longest line of the stone at (x, y)'s colour through it; move numbers' parity is the colour. */
    private static int longestLine(List<AttributeValue> board, int x, int y) {
        int colour = Integer.parseInt(board.get(y * 15 + x).getN()) % 2, longest = 0;
        int[][] axes = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] axis : axes) {
            int count = 1;
            for (int sign = -1; sign <= 1; sign += 2)
                for (int cx = x + sign * axis[0], cy = y + sign * axis[1];
                     cx >= 0 && cy >= 0 && cx < 15 && cy < 15; cx += sign * axis[0], cy += sign * axis[1]) {
                    int cell = Integer.parseInt(board.get(cy * 15 + cx).getN());
                    if (cell == 0 || cell % 2 != colour)
                        break;
                    count++;
                }
            longest = Math.max(longest, count);
        }
        return longest;
    }

    /** The room waits for a guest again. */
    private static void dropGuest(Map<String, AttributeValue> game, long now) {
        for (String key : new String[]{"guest_id", "guest_name", "guest_stone", "chat", "wfr_end", "wfs_end"})
            game.remove(key);
        game.put("wfg_end", n(now + WAIT_FOR_GUEST));
    }

    /**
     * The server's clock ran out for the wait the host's room is in: with no guest, or with the
     * host not starting, the room goes; with the guest not ready, the guest goes.
     */
    public synchronized void expireWait(String hostId) {
        Map<String, AttributeValue> game = table("game_table").get(hostId);
        String guestId = game.containsKey("guest_id") ? game.get("guest_id").getS() : null;
        if (game.containsKey("wfg_end")) {
            table("game_table").remove(hostId);
            push(hostId, "WFG_TIMEOUT", "wfg_end", game.get("wfg_end").getN());
        } else if (game.containsKey("wfr_end")) {
            String end = game.get("wfr_end").getN();
            dropGuest(game, System.currentTimeMillis());
            push(hostId, "WFR_TIMEOUT", "wfr_end", end, "guest_id", guestId);
            push(guestId, "WFR_TIMEOUT", "wfr_end", end, "host_id", hostId);
        } else {
            String end = game.get("wfs_end").getN();
            table("game_table").remove(hostId);
            push(hostId, "WFS_TIMEOUT", "wfs_end", end);
            push(guestId, "WFS_TIMEOUT", "wfs_end", end, "host_id", hostId);
        }
    }

    /** The server's turn clock ran out for the side to move of the host's game. */
    public synchronized void expireTurn(String hostId) {
        Map<String, AttributeValue> game = table("game_table").get(hostId);
        boolean host = game.containsKey("ht_end");
        String lastTurn = game.get("turn_id").getS(), guestId = game.get("guest_id").getS();
        endGame(game, host ? 8 : 9);
        for (String player : new String[]{hostId, guestId})
            push(player, host ? "HOST_TIMEOUT" : "GUEST_TIMEOUT", "last_turn_id", lastTurn);
    }

    /** Ends the game: both players get it as last_game and their counters move; the row goes. */
    private void endGame(Map<String, AttributeValue> game, int resultCode) {
        String hostId = game.get("host_id").getS(), guestId = game.get("guest_id").getS();
        boolean hostBlack = game.get("host_stone").getBOOL();
        boolean hostWon = resultCode == 1 || resultCode == 9 || resultCode == 11;
        Map<String, AttributeValue> last = new HashMap<>();
        for (String key : new String[]{"game_id", "board", "rule", "host_stone", "host_name", "guest_name", "host_id"})
            last.put(key, game.get(key));
        last.put("result_code", n(resultCode));
        for (String player : new String[]{hostId, guestId}) {
            Map<String, AttributeValue> user = table("user_table").get(player);
            if (user == null)
                continue;
            boolean isHost = player.equals(hostId);
            String counter = ((isHost == hostBlack) ? "black_" : "white_") + ((isHost == hostWon) ? "win" : "lose");
            user.put(counter, n(num(user, counter) + 1));
            user.put("last_game", new AttributeValue().withM(last));
        }
        table("game_table").remove(hostId);
    }

    /** An FCM data push to the user's device, sent once the tables hold the change. */
    private void push(String userId, String eventType, String... keysAndValues) {
        Map<String, AttributeValue> user = userId == null ? null : table("user_table").get(userId);
        if (user == null || user.get("fcm_token") == null)
            return;
        final String token = user.get("fcm_token").getS();
        final Map<String, String> data = new HashMap<>();
        data.put("eventType", eventType);
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        // The push is posted to the main looper and delivered in this process with
        // FirebaseInstanceId.deliver, whereas a real FCM push travels through Firebase's servers.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseInstanceId.deliver(token, Collections.unmodifiableMap(data));
            }
        });
    }
}
