/*
 * Body for joinGame (POST /game/guest): host_id and password, both null until set; createGame also
 * takes a password.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class JoinGameRequest {
    @SerializedName("host_id")
    private String hostId = null;
    @SerializedName("password")
    private String password = null;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
