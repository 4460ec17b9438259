package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the PUT /game reply; result is null if the reply omits it.
 */
public class SetReadyResponse {
    @b(a = "result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
