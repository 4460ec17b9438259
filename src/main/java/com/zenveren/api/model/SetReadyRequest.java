package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for PUT /game; hostId and ready are null until their setters are called.
 */
public class SetReadyRequest {
    @b(a = "host_id")
    private String hostId = null;
    @b(a = "ready")
    private Boolean ready = null;

    public void setReady(Boolean ready) {
        this.ready = ready;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}
