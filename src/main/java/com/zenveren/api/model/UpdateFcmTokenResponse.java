package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the PUT /user/fcm-token reply; result is null if absent.
 */
public class UpdateFcmTokenResponse {
    @b(a = "result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
