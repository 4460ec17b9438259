// Stand-in for the DynamoDB SDK's attribute value: one of S, N, BOOL, L or M.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

/**
 * The SDK's class can also hold binary, set and NULL values, which this one cannot.
 */
public class AttributeValue {
    private String s;
    private String n;
    private Boolean bool;
    private List<AttributeValue> l;
    private Map<String, AttributeValue> m;

    public AttributeValue withS(String s) {
        this.s = s;
        return this;
    }

    public AttributeValue withN(String n) {
        this.n = n;
        return this;
    }

    public AttributeValue withBOOL(Boolean bool) {
        this.bool = bool;
        return this;
    }

    public AttributeValue withL(List<AttributeValue> l) {
        this.l = l;
        return this;
    }

    public AttributeValue withM(Map<String, AttributeValue> m) {
        this.m = m;
        return this;
    }

    public String getS() {
        return s;
    }

    public String getN() {
        return n;
    }

    public Boolean getBOOL() {
        return bool;
    }

    public List<AttributeValue> getL() {
        return l;
    }

    public Map<String, AttributeValue> getM() {
        return m;
    }
}
