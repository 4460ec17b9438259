package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the PUT /game/guest reply; result is null if absent.
 */
public class UpdateGuestResponse {
    @b(a = "result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
