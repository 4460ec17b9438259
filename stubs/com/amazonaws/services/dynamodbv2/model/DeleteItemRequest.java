// Stand-in for the DynamoDB SDK's DeleteItem request.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

/**
 * Carries only a table name and a key, unlike the SDK's request, which also takes conditions and
 * return-value options.
 */
public class DeleteItemRequest {
    String tableName;
    Map<String, AttributeValue> key;

    public DeleteItemRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public DeleteItemRequest withKey(Map<String, AttributeValue> key) {
        this.key = key;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, AttributeValue> getKey() {
        return key;
    }
}
