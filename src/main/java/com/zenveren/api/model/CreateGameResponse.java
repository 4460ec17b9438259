package com.zenveren.api.model;

import com.google.a.a.b;

/**
 * Filled from the POST /game reply; a missing field stays null.
 */
public class CreateGameResponse {
    @b(a = "result")
    private String result;
    @b(a = "host_name")
    private String hostName;
    @b(a = "title")
    private String title;

    public String getResult() {
        return result;
    }
    public String getHostName() {
        return hostName;
    }
    public String getTitle() {
        return title;
    }
}
