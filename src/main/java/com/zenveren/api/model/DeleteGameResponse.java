package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the DELETE /game reply; result is null if absent.
 */
public class DeleteGameResponse {
    @b(a = "result")
    private String result;

    
    public String getResult() {
        return result;
    }
}
