// Stand-in for the DynamoDB SDK's Scan result: the items, their count, and the key of the last row
// read when more rows remain.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

public class ScanResult {
    private final List<Map<String, AttributeValue>> items;
    private final Map<String, AttributeValue> lastEvaluatedKey;

    public ScanResult(List<Map<String, AttributeValue>> items, Map<String, AttributeValue> lastEvaluatedKey) {
        this.items = items;
        this.lastEvaluatedKey = lastEvaluatedKey;
    }

    public List<Map<String, AttributeValue>> getItems() {
        return items;
    }

    public Integer getCount() {
        return items.size();
    }

    public Map<String, AttributeValue> getLastEvaluatedKey() {
        return lastEvaluatedKey;
    }
}
