package com.zenveren.api.model;

import com.google.a.a.b;

import java.util.List;

/**
 * Filled from the POST /game/host/chat reply; chat is null if omitted.
 */
public class HostChatResponse {
    @b(a = "result")
    private String result;
    @b(a = "chat")
    private List<String> chat;

    
    public String getResult() {
        return result;
    }
    public List<String> getChat() {
        return chat;
    }
}
