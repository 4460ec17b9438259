/*
 * Reply of joinGame: result, guest_name and an Integer rule, the same JSON key that SetRuleRequest
 * and CreateBoardRequest send.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class JoinGameResponse {
    @SerializedName("result")
    private String result;
    @SerializedName("guest_name")
    private String guestName;
    @SerializedName("rule")
    private Integer rule;

    
    public String getResult() {
        return result;
    }
    public String getGuestName() {
        return guestName;
    }
    public Integer getRule() {
        return rule;
    }
}
