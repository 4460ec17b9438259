/*
 * Body for setReady, a PUT to /game: host_id plus a boxed ready flag that stays null until set.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class SetReadyRequest {
    @SerializedName("host_id")
    private String hostId = null;
    @SerializedName("ready")
    private Boolean ready = null;

    public void setReady(Boolean ready) {
        this.ready = ready;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}
