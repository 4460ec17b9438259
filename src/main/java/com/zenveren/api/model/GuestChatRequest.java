package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game/guest/chat; hostId and message stay null until set.
 */
public class GuestChatRequest {
    @b(a = "host_id")
    private String hostId = null;
    @b(a = "message")
    private String message = null;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
