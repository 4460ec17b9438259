/*
 * Body for updateGuest (PUT /game/guest): host_id and a boxed guest_stone flag, paralleling
 * host_stone in UpdateHostRequest.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class UpdateGuestRequest {
    @SerializedName("host_id")
    private String hostId = null;
    @SerializedName("guest_stone")
    private Boolean guestStone = null;

    public void setGuestStone(Boolean guestStone) {
        this.guestStone = guestStone;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}
