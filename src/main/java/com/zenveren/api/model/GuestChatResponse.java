package com.zenveren.api.model;

import com.google.a.a.b;

import java.util.List;

/**
 * Filled from the POST /game/guest/chat reply; chat is null if the reply omits it.
 */
public class GuestChatResponse {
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
