/*
 * Body for GameApi.sendGuestChat (POST /game/guest/chat): the message text plus a host_id, both
 * null until set.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class GuestChatRequest {
    @SerializedName("host_id")
    private String hostId = null;
    @SerializedName("message")
    private String message = null;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
