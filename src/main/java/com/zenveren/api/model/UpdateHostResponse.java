/*
 * Reply of updateHost, whose one mapped key is result.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class UpdateHostResponse {
    @SerializedName("result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
