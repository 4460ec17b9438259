/*
 * Body for updateFcmToken (PUT /user/fcm-token) carrying only fcm_token, null until set.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class UpdateFcmTokenRequest {
    @SerializedName("fcm_token")
    private String fcmToken = null;

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
