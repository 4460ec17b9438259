/*
 * Body for GameApi.createBoard: the caller fills guest_id, host_stone and rule through setters,
 * and Gson writes them under those JSON keys; a field left unset stays null.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class CreateBoardRequest {
    @SerializedName("guest_id")
    private String guestId = null;
    @SerializedName("host_stone")
    private Boolean hostStone = null;
    @SerializedName("rule")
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
