package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the PUT /game/rule reply; result is null if absent.
 */
public class SetRuleResponse {
    @b(a = "result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
