package com.ralnoro.esp.api.server;

/** Stand-in for the ESP pub/sub client library (see README): the kinds of event block. */
public class eventblock {
    public enum EventBlockType {
        ebt_NORMAL, ebt_TRANS
    }
}
