package com.ralnoro.esp.api.pubsub;

/** Stand-in for the ESP pub/sub client library (see README): guaranteed delivery is not part of the stand-in, so no status is ever sent. */
public enum clientGDStatus {
}
