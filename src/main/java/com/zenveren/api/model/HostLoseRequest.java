package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game/host/lose; gameId stays null until set.
 */
public class HostLoseRequest {
    @b(a = "game_id")
    private String gameId = null;

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
