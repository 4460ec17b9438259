/*
 * Reply of setReady, exposing the result string through one getter.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class SetReadyResponse {
    @SerializedName("result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
