package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for PUT /game/guest; hostId and guestStone stay null until set.
 */
public class UpdateGuestRequest {
    @b(a = "host_id")
    private String hostId = null;
    @b(a = "guest_stone")
    private Boolean guestStone = null;

    public void setGuestStone(Boolean guestStone) {
        this.guestStone = guestStone;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}
