/*
 * Reply of setRule, mapping the result key to a string.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class SetRuleResponse {
    @SerializedName("result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
