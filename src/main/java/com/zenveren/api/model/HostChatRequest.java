package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game/host/chat; message and guestId stay null until set.
 */
public class HostChatRequest {
    @b(a = "message")
    private String message = null;
    @b(a = "guest_id")
    private String guestId = null;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }
}
