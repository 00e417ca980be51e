package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;

/**
 * Stand-in for the ESP pub/sub client library (see README): one publisher or subscriber of one
 * window, made by dfESPclientHandler, which does all its work.
 */
public class dfESPclient {
    final String mode;
    final URI uri;
    final clientCallbacks callbacks;
    final Object ctx;
    Socket socket;
    PrintWriter out;
    dfESPschema schema;
    volatile boolean stopped;

    dfESPclient(String mode, URI uri, clientCallbacks callbacks, Object ctx) {
        this.mode = mode;
        this.uri = uri;
        this.callbacks = callbacks;
        this.ctx = ctx;
    }
}
