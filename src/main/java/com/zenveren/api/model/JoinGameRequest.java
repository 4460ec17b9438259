package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game/guest; hostId and password are null until set.
 */
public class JoinGameRequest {
    @b(a = "host_id")
    private String hostId = null;
    @b(a = "password")
    private String password = null;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
