package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the POST /game/guest reply; a missing field stays null.
 */
public class JoinGameResponse {
    @b(a = "result")
    private String result;
    @b(a = "guest_name")
    private String guestName;
    @b(a = "rule")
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
