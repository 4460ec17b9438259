/*
 * Body for updateHost (PUT /game/host) with one boxed host_stone flag, null until set.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class UpdateHostRequest {
    @SerializedName("host_stone")
    private Boolean hostStone = null;

    public void setHostStone(Boolean hostStone) {
        this.hostStone = hostStone;
    }
}
