/*
 * Body for placeGuestStone (POST /game/guest/stone): host_id, turn_id and the stone's x and y,
 * each null until its setter runs.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class GuestStoneRequest {
    @SerializedName("host_id")
    private String hostId = null;
    @SerializedName("turn_id")
    private String turnId = null;
    /**
     * x and y are boxed Integers, so an unset coordinate stays null rather than 0.
     */
    @SerializedName("x")
    private Integer x = null;
    @SerializedName("y")
    private Integer y = null;

    public void setX(Integer x) {
        this.x = x;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public void setTurnId(String turnId) {
        this.turnId = turnId;
    }
}
