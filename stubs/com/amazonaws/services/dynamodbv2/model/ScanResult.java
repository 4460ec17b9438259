// Stand-in for the DynamoDB SDK's Scan result: a() the items, b() their count.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

public class ScanResult {
    private final List<Map<String, AttributeValue>> items;

    public ScanResult(List<Map<String, AttributeValue>> items) {
        this.items = items;
    }

    public List<Map<String, AttributeValue>> a() {
        return items;
    }

    public Integer b() {
        return items.size();
    }
}
