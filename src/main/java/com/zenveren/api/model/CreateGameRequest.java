/*
 * Body for GameApi.createGame (POST /game), carrying title and password under those JSON keys;
 * unset fields stay null.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

public class CreateGameRequest {
    @SerializedName("title")
    private String title = null;
    @SerializedName("password")
    private String password = null;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
