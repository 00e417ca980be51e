package com.ralnoro.esp.api.pubsub;

/** Stand-in for the ESP pub/sub client library (see README): why a client failed. */
public enum clientFailures {
    CONNECTION_LOST
}
