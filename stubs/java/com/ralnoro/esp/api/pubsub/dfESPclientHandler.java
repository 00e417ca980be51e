package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the ESP pub/sub client library (see README). Talks to the ESP server stand-in over
 * TCP, one text line a message. URLs name the server and the window: dfESP://host:port/project/query/window.
 * A client sends "PUB path" or "SUB path", the server answers "OK type schema" or "ERR why", then
 * a publisher sends event blocks and a subscriber receives them, one line each. "LIST path" and
 * "INFO path" ask what the server runs.
 */
public class dfESPclientHandler {

    public dfESPclient publisherStart(String url, clientCallbacks callbacks, Object ctx) throws UnknownHostException {
        return start("PUB", url, callbacks, ctx);
    }

    public dfESPclient subscriberStart(String url, clientCallbacks callbacks, Object ctx) throws UnknownHostException {
        return start("SUB", url, callbacks, ctx);
    }

    /** Returns null when the URL names no host; throws when the host is unknown. */
    private dfESPclient start(String mode, String url, clientCallbacks callbacks, Object ctx) throws UnknownHostException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (uri.getHost() == null) {
            return null;
        }
        InetAddress.getByName(uri.getHost());
        return new dfESPclient(mode, uri, callbacks, ctx);
    }

    /** Connects the client to its window; false when the server does not run that window. */
    public boolean connect(dfESPclient client) throws SocketException {
        try {
            client.socket = new Socket(client.uri.getHost(), client.uri.getPort());
            client.out = writer(client.socket);
            BufferedReader in = request(client.socket, client.out, client.mode + " " + path(client.uri));
            String reply = in.readLine();
            if (reply == null || !reply.startsWith("OK ")) {
                client.socket.close();
                return false;
            }
            client.schema = new dfESPschema(reply.split(" ", 3)[2]);
            Thread reader = new Thread(() -> read(client, in), "dfESPclient " + client.uri);
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (SocketException e) {
            throw e;
        } catch (IOException e) {
            return false;
        }
    }

    /** Hands each block received to the subscriber callback; a lost connection goes to the error callback. */
    private void read(dfESPclient client, BufferedReader in) {
        clientFailureCodes code = clientFailureCodes.END_OF_STREAM;
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                try {
                    client.callbacks.dfESPsubscriberCB_func(dfESPeventblock.fromWire(line, client.schema), client.schema, client.ctx);
                } catch (dfESPException e) {
                    System.err.println("dfESPclient dropped a block: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            code = clientFailureCodes.READ_ERROR;
        }
        if (!client.stopped) {
            client.callbacks.dfESPpubsubErrorCB_func(clientFailures.CONNECTION_LOST, code, client.ctx);
        }
    }

    public boolean publisherInject(dfESPclient client, dfESPeventblock eventBlock) {
        if (client == null || client.out == null || client.stopped) {
            return false;
        }
        client.out.println(eventBlock.toWire());
        return !client.out.checkError();
    }

    /** Closes the client's connection; block is accepted for the caller's form and not needed here. */
    public boolean stop(dfESPclient client, boolean block) {
        if (client == null) {
            return false;
        }
        client.stopped = true;
        try {
            if (client.socket != null) {
                client.socket.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * The names of the projects of the server at dfESP://host:port, of the queries of a project
     * URL, or of the windows of a query URL.
     */
    public ArrayList<String> getChildNames(String url) throws IOException {
        return ask("LIST", url);
    }

    /** The window's type as the model names it, "source" for a source window. */
    public String getWindowType(String url) throws IOException {
        return windowInfo(url)[1];
    }

    public dfESPschema getSchema(String url) throws IOException {
        return new dfESPschema(windowInfo(url)[2]);
    }

    private static String[] windowInfo(String url) throws IOException {
        ArrayList<String> reply = ask("INFO", url);
        if (reply.isEmpty() || !reply.get(0).startsWith("OK ")) {
            throw new IOException("no window at " + url + ": " + reply);
        }
        return reply.get(0).split(" ", 3);
    }

    /** Sends one question to the server and returns its answer, the lines up to an empty one. */
    private static ArrayList<String> ask(String verb, String url) throws IOException {
        URI uri = URI.create(url);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            BufferedReader in = request(socket, writer(socket), verb + " " + path(uri));
            ArrayList<String> lines = new ArrayList<String>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                lines.add(line);
            }
            return lines;
        }
    }

    private static PrintWriter writer(Socket socket) throws IOException {
        return new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    private static BufferedReader request(Socket socket, PrintWriter out, String line) throws IOException {
        out.println(line);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /** The URL's path without its leading slash: project/query/window. */
    private static String path(URI uri) {
        return uri.getPath().replaceFirst("^/", "");
    }
}
