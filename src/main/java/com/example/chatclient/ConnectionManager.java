package com.example.chatclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Holds the shared connection to the chat server
 */
public class ConnectionManager {
    /**
     * Static fields, so every class shares one connection; they are null until something assigns
     * them.
     */
    public static Socket socket;
    public static BufferedWriter out;
    public static BufferedReader in;
    public static OutputStream rawOut; // for binary output
}
