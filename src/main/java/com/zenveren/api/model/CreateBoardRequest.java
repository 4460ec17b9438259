package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game/board; guestId, hostStone and rule are all null until set.
 */
public class CreateBoardRequest {
    @b(a = "guest_id")
    private String guestId = null;
    @b(a = "host_stone")
    private Boolean hostStone = null;
    @b(a = "rule")
    private Integer rule = null;

    public void setHostStone(Boolean hostStone) {
        this.hostStone = hostStone;
    }

    public void setRule(Integer rule) {
        this.rule = rule;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }
}
