package com.ralnoro.esp.api.pubsub;

/** Stand-in for the ESP pub/sub client library (see README): how a client's connection was lost. */
public enum clientFailureCodes {
    END_OF_STREAM, READ_ERROR
}
