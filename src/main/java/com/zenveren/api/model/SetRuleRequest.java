package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for PUT /game/rule; rule is null until setRule is called.
 */
public class SetRuleRequest {
    @b(a = "rule")
    private Integer rule = null;

    public void setRule(Integer rule) {
        this.rule = rule;
    }
}
