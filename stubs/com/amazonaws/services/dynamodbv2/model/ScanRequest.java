// Stand-in for the DynamoDB SDK's Scan request.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

public class ScanRequest {
    /**
     * The fields are public and the client stub reads them directly, whereas the SDK keeps a
     * request's fields private behind getters.
     */
    public String tableName;
    public String indexName;
    public Integer limit;
    public Map<String, AttributeValue> exclusiveStartKey;
    public String filterExpression;
    public Map<String, AttributeValue> expressionAttributeValues;

    public ScanRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public ScanRequest withIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public ScanRequest withLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public ScanRequest withExclusiveStartKey(Map<String, AttributeValue> exclusiveStartKey) {
        this.exclusiveStartKey = exclusiveStartKey;
        return this;
    }

    public ScanRequest withFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
        return this;
    }

    public ScanRequest withExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) {
        this.expressionAttributeValues = expressionAttributeValues;
        return this;
    }
}
