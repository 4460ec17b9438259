// Stand-in for the game's online backend (its REST API, its DynamoDB tables and its FCM pushes),
// in this process and in memory.
package gameserver;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {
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

    public synchronized String call(String caller, String method, String path, String body) {
        return "{}";
    }
}
