/*
 * Reply of kickGuest, mapping just the result string from JSON.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class KickGuestResponse {
    @SerializedName("result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
