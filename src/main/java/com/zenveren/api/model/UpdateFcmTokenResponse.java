/*
 * Reply of updateFcmToken, holding the result string from the JSON body.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class UpdateFcmTokenResponse {
    @SerializedName("result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
