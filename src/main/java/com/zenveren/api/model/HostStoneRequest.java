package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game/host/stone; boxed x, y and turnId stay null until set.
 */
public class HostStoneRequest {
    @b(a = "turn_id")
    private String turnId = null;
    @b(a = "x")
    private Integer x = null;
    @b(a = "y")
    private Integer y = null;

    public void setX(Integer x) {
        this.x = x;
    }

    public void setTurnId(String turnId) {
        this.turnId = turnId;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
