package com.example.chatclient;

// Un utente della lista del server (risposta USERS)
public class User {
    private final String username;

    /**
     * The name exactly as the server sent it; ChatActivity receives it as the "user" extra.
     */
    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
