// Stand-in for the DynamoDB SDK's client: reads, deletes and scans the tables of the in-process
// game server stand-in (gameserver.GameServer).
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gameserver.GameServer;

public class AmazonDynamoDBClient {
    private static final Pattern CONTAINS = Pattern.compile("contains\\((\\w+),\\s*(:\\w+)\\)");

    /**
     * The credentials provider is ignored; the SDK's client signs each request with the provider's
     * credentials.
     */
    public AmazonDynamoDBClient(AWSCredentialsProvider provider) {
    }

    /**
     * The region is ignored here, whereas the SDK's client sends its requests to that region's
     * endpoint.
     */
    public void setRegion(Region region) {
    }

    /** Like the service, refuses a key whose value is empty, e.g. the id of a signed-out user. */
    public GetItemResult getItem(GetItemRequest request) {
        String key = keyOf(request.getKey());
        if (key == null)
            throw new IllegalArgumentException("the key's attribute value is empty");
        synchronized (GameServer.get()) {
            Map<String, AttributeValue> item = GameServer.get().table(request.getTableName()).get(key);
            return new GetItemResult(item == null ? null : new HashMap<>(item));
        }
    }

    /**
     * Returns nothing, unlike the SDK's deleteItem, which returns a DeleteItemResult.
     */
    public void deleteItem(DeleteItemRequest request) {
        synchronized (GameServer.get()) {
            GameServer.get().table(request.getTableName()).remove(keyOf(request.getKey()));
        }
    }

    /**
     * Scans the index in its order (the index key, then host_id), starting after the exclusive
     * start key; Limit counts the items read, and the filter then keeps those that match.
     */
    public ScanResult scan(ScanRequest request) {
        final String indexKey = request.indexName == null ? null : request.indexName.split("-")[0];
        List<Map<String, AttributeValue>> rows = new ArrayList<>();
        synchronized (GameServer.get()) {
            for (Map<String, AttributeValue> item : GameServer.get().table(request.tableName).values())
                if (indexKey == null || item.containsKey(indexKey))
                    rows.add(new HashMap<>(item));
        }
        if (indexKey != null)
            Collections.sort(rows, new Comparator<Map<String, AttributeValue>>() {
                @Override
                public int compare(Map<String, AttributeValue> p, Map<String, AttributeValue> q) {
                    return p.get(indexKey).getN().equals(q.get(indexKey).getN())
                            ? keyOf(p).compareTo(keyOf(q))
                            : Long.compare(Long.parseLong(p.get(indexKey).getN()), Long.parseLong(q.get(indexKey).getN()));
                }
            });
        int start = 0;
        if (request.exclusiveStartKey != null)
            for (int i = 0; i < rows.size(); i++)
                if (keyOf(rows.get(i)).equals(keyOf(request.exclusiveStartKey)))
                    start = i + 1;
        int end = request.limit == null ? rows.size() : Math.min(rows.size(), start + request.limit);
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (Map<String, AttributeValue> row : rows.subList(start, end))
            if (matches(row, request))
                items.add(row);
        Map<String, AttributeValue> lastKey = null;
        if (end < rows.size() && end > start) {
            Map<String, AttributeValue> last = rows.get(end - 1);
            lastKey = new HashMap<>();
            lastKey.put(keyName(last), last.get(keyName(last)));
            if (indexKey != null)
                lastKey.put(indexKey, last.get(indexKey));
        }
        return new ScanResult(items, lastKey);
    }

    private static boolean matches(Map<String, AttributeValue> row, ScanRequest request) {
        if (request.filterExpression == null)
            return true;
        // Only contains(attribute, :value) terms joined by OR are understood, and any other
        // expression throws; the service accepts its full filter expression syntax.
        for (String term : request.filterExpression.split(" OR ")) {
            Matcher m = CONTAINS.matcher(term.trim());
            if (!m.matches())
                throw new IllegalArgumentException("unsupported filter: " + term);
            AttributeValue value = row.get(m.group(1));
            String word = request.expressionAttributeValues.get(m.group(2)).getS();
            if (value != null && value.getS() != null && value.getS().contains(word))
                return true;
        }
        return false;
    }

    /** The row's key: its id (user_table) or host_id (game_table). */
    private static String keyOf(Map<String, AttributeValue> key) {
        return key.get(keyName(key)).getS();
    }

    /** The name of the row's key: id (user_table) or host_id (game_table). */
    private static String keyName(Map<String, AttributeValue> row) {
        return row.containsKey("id") ? "id" : "host_id";
    }
}
