package com.ralnoro.esp.api;

/** Stand-in for the ESP pub/sub client library (see README): thrown when an event does not fit its schema. */
public class dfESPException extends Exception {
    public dfESPException(String message) {
        super(message);
    }
}
