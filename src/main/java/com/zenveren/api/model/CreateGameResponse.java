package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Filled from the POST /game reply; a missing field stays null.
 */
public class CreateGameResponse {
    /**
     * Gson matches JSON keys by these annotations, so renaming a field leaves the wire format as
     * it is.
     */
    @SerializedName("result")
    private String result;
    @SerializedName("host_name")
    private String hostName;
    @SerializedName("title")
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
