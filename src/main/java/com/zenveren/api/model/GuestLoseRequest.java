/*
 * Body for reportGuestLose (POST /game/guest/lose), holding host_id and game_id; its reply is the
 * fieldless EmptyResponse.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class GuestLoseRequest {
    @SerializedName("host_id")
    private String hostId = null;
    @SerializedName("game_id")
    private String gameId = null;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
