/*
 * Reply of registerUser; only the result key is read from JSON.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class RegisterUserResponse {
    @SerializedName("result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
