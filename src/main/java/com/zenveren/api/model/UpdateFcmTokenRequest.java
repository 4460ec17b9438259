package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for PUT /user/fcm-token, sent under the key "fcm_token".
 */
public class UpdateFcmTokenRequest {
    @b(a = "fcm_token")
    private String fcmToken = null;

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
