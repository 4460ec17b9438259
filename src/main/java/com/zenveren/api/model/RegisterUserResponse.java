package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the POST /user reply; result is null if absent.
 */
public class RegisterUserResponse {
    @b(a = "result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
