/*
 * Body for registerUser (POST /user): name and fcm_token; UpdateFcmTokenRequest sends fcm_token
 * alone to /user/fcm-token.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class RegisterUserRequest {
    @SerializedName("name")
    private String name = null;
    @SerializedName("fcm_token")
    private String fcmToken = null;

    public void setName(String name) {
        this.name = name;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
