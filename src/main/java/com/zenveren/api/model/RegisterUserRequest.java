package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /user; name and fcmToken are null until set.
 */
public class RegisterUserRequest {
    @b(a = "name")
    private String name = null;
    @b(a = "fcm_token")
    private String fcmToken = null;

    public void setName(String name) {
        this.name = name;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
