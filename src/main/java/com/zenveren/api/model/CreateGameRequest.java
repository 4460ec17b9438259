package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Body for POST /game; title and password are null until set.
 */
public class CreateGameRequest {
    @b(a = "title")
    private String title = null;
    @b(a = "password")
    private String password = null;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
