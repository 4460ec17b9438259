/*
 * Body for placeHostStone (POST /game/host/stone): turn_id with boxed x and y; unlike
 * GuestStoneRequest it has no host_id.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class HostStoneRequest {
    @SerializedName("turn_id")
    private String turnId = null;
    @SerializedName("x")
    private Integer x = null;
    @SerializedName("y")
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
