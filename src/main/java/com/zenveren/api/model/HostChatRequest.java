/*
 * Body for sendHostChat (POST /game/host/chat), built like GuestChatRequest but with guest_id in
 * place of host_id.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class HostChatRequest {
    @SerializedName("message")
    private String message = null;
    @SerializedName("guest_id")
    private String guestId = null;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }
}
