/*
 * Body for reportHostLose; unlike GuestLoseRequest it carries only game_id.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class HostLoseRequest {
    @SerializedName("game_id")
    private String gameId = null;

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
