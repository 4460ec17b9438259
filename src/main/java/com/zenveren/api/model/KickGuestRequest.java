/*
 * Body for kickGuest, sent with DELETE to /game/guest, holding only host_id.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class KickGuestRequest {
    @SerializedName("host_id")
    private String hostId = null;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}
