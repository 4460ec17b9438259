/*
 * Reply of GameApi.deleteGame, whose one mapped value is the result string.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class DeleteGameResponse {
    @SerializedName("result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
