/*
 * Body for setRule (PUT /game/rule) carrying one Integer rule.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class SetRuleRequest {
    @SerializedName("rule")
    private Integer rule = null;

    public void setRule(Integer rule) {
        this.rule = rule;
    }
}
