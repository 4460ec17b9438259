// Stand-in for the DynamoDB SDK's GetItem result: the item, or null when the key has no row.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

public class GetItemResult {
    private final Map<String, AttributeValue> item;

    public GetItemResult(Map<String, AttributeValue> item) {
        this.item = item;
    }

    public Map<String, AttributeValue> getItem() {
        return item;
    }
}
