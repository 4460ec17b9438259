package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game/guest/lose; hostId and gameId stay null until set.
 */
public class GuestLoseRequest {
    @b(a = "host_id")
    private String hostId = null;
    @b(a = "game_id")
    private String gameId = null;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
