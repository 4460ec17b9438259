// Stand-in for the DynamoDB SDK's GetItem request.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

public class GetItemRequest {
    String tableName;
    Map<String, AttributeValue> key;

    public GetItemRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public GetItemRequest withKey(Map<String, AttributeValue> key) {
        this.key = key;
        return this;
    }

    /** Every read of the in-process tables is consistent. */
    public GetItemRequest withConsistentRead(Boolean consistentRead) {
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, AttributeValue> getKey() {
        return key;
    }
}
