package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the PUT /game/host reply; result is null if absent.
 */
public class UpdateHostResponse {
    @b(a = "result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
