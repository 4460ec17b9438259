/*
 * Reply of sendGuestChat: a result string and the chat key read as a list of strings, null if
 * absent.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GuestChatResponse {
    @SerializedName("result")
    private String result;
    @SerializedName("chat")
    private List<String> chat;

    
    public String getResult() {
        return result;
    }
    public List<String> getChat() {
        return chat;
    }
}
