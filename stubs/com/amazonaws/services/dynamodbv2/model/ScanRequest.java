// Stand-in for the DynamoDB SDK's Scan request, under the short names the lobby calls:
// a(String) table, b(String) index, a(int) limit, a(Map) exclusive start key, c(String) filter
// expression, b(Map) expression attribute values.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

public class ScanRequest {
    public String tableName;
    public String indexName;
    public Integer limit;
    public Map<String, AttributeValue> exclusiveStartKey;
    public String filterExpression;
    public Map<String, AttributeValue> expressionAttributeValues;

    public ScanRequest a(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public ScanRequest b(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public ScanRequest a(Integer limit) {
        this.limit = limit;
        return this;
    }

    public ScanRequest a(Map<String, AttributeValue> exclusiveStartKey) {
        this.exclusiveStartKey = exclusiveStartKey;
        return this;
    }

    public ScanRequest c(String filterExpression) {
        this.filterExpression = filterExpression;
        return this;
    }

    public ScanRequest b(Map<String, AttributeValue> expressionAttributeValues) {
        this.expressionAttributeValues = expressionAttributeValues;
        return this;
    }
}
