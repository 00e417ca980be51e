/*
 * Launches the ESP XML server as a child process, then asks it through the pub/sub client handler
 * for its projects, queries and windows. From the answers it builds a Project tree with a
 * connected SourceWindow or OutputWindow for each window. init calls startServer and then
 * introspect. introspect and stopServer both disconnect every window client first, so no client
 * outlives a rebuild or the server. A daemon thread copies the server's merged output into
 * console, which sendServerConsoleToLog drains under the same lock; all windows share the one
 * handler.
 */
package com.ralnoro.kinetic.efm.esp.model;

import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one ESP server process from DFESP_HOME on a port with a model file, and holds the projects,
 * queries and windows read from it, each window with its pub/sub client connected.
 */
public class EspClientWrapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(EspClientWrapper.class);

    private final dfESPclientHandler handler = new dfESPclientHandler();
    private final HashMap<String, Project> projects = new HashMap<String, Project>();
    private final ArrayList<SourceWindow> sourceWindows = new ArrayList<SourceWindow>();
    private final ArrayList<OutputWindow> outputWindows = new ArrayList<OutputWindow>();
    // Lines the server printed on its console since the last sendServerConsoleToLog.
    private final ArrayList<String> console = new ArrayList<String>();

    private int serverPort;
    private String modelFile;
    /**
     * Null until the first startServer; afterwards it keeps the last process, even after it has
     * ended, so startServer and stopServer can test it.
     */
    private Process server = null;

    public void init(int serverPort, String modelFile) {
        this.serverPort = serverPort;
        this.modelFile = modelFile;
        startServer();
        try {
            introspect();
        } catch (UnknownHostException e) {
            LOGGER.error("ESP server host unknown: " + e.getMessage());
        }
    }

    /**
     * Starts $DFESP_HOME/bin/dfesp_xml_server unless it already runs, and waits up to 30 seconds
     * until its port answers.
     */
    public void startServer() {
        // A live process is reused, so a second Start does not launch another server on the same
        // port.
        if (server != null && server.isAlive()) {
            return;
        }
        String model = "file://" + new File(modelFile).getAbsolutePath();
        try {
            // redirectErrorStream merges stderr into stdout, so the one console reader sees both
            // streams and no unread error pipe is left to fill up.
            server = new ProcessBuilder(System.getenv("DFESP_HOME") + "/bin/dfesp_xml_server", "-model", model,
                    "-pubsub", Integer.toString(serverPort)).redirectErrorStream(true).start();
        } catch (IOException e) {
            LOGGER.error("Could not start the ESP server: " + e.getMessage());
            return;
        }
        // Held in a local, so the reader thread stays on this process even if a later startServer
        // replaces server.
        Process started = server;
        Thread reader = new Thread(() -> readConsole(started), "ESP server console " + serverPort);
        // A daemon thread does not keep the JVM alive after the link ends.
        reader.setDaemon(true);
        reader.start();
        // Polls at most 300 times with 100 ms pauses, about 30 seconds, and stops early if the
        // process dies; a TCP connect to localhost on serverPort counts as ready, and the socket
        // is closed at once.
        for (int tries = 0; tries < 300 && started.isAlive(); tries++) {
            try (Socket socket = new Socket("localhost", serverPort)) {
                LOGGER.info("ESP server started on port " + serverPort + " with " + model);
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
        // Reached when every try failed or the process exited; server still holds the process, so
        // stopServer can end it.
        LOGGER.error("ESP server on port " + serverPort + " did not answer");
    }

    private void readConsole(Process process) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // The lock guards the list because sendServerConsoleToLog reads and clears it from
                // another thread.
                synchronized (console) {
                    console.add(line);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("ESP server console closed: " + e.getMessage());
        }
    }

    /** Stops the window clients and ends the server process. */
    public void stopServer() {
        // Clients are disconnected before the process ends, so none is left connected to a server
        // being destroyed.
        stopClients();
        if (server != null) {
            // destroy followed by waitFor blocks until the process has exited, so the port is free
            // once this returns; if the wait is interrupted, the thread's interrupt flag is set
            // again.
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            LOGGER.info("ESP server on port " + serverPort + " stopped");
        }
    }

    private void stopClients() {
        sourceWindows.forEach(SourceWindow::disconnectPublisher);
        outputWindows.forEach(OutputWindow::disconnectSubscriber);
        // Clearing after disconnecting means a later call does not disconnect the same clients
        // again.
        sourceWindows.clear();
        outputWindows.clear();
    }

    /**
     * Reads the projects, queries and windows from the running server, connecting a publisher to
     * each source window and a subscriber to every other window. Logs an error and keeps no
     * projects when the server does not answer.
     */
    public void introspect() throws UnknownHostException {
        // Old clients and projects are dropped first, so a repeated introspect rebuilds the tree
        // instead of adding duplicates.
        stopClients();
        projects.clear();
        String serverUrl = "dfESP://localhost:" + serverPort;
        try {
            for (String projectName : handler.getChildNames(serverUrl)) {
                Project project = new Project();
                project.setName(projectName);
                String projectUrl = serverUrl + "/" + projectName;
                for (String queryName : handler.getChildNames(projectUrl)) {
                    Query query = new Query();
                    query.setName(queryName);
                    String queryUrl = projectUrl + "/" + queryName;
                    for (String windowName : handler.getChildNames(queryUrl)) {
                        addWindow(query, windowName, queryUrl + "/" + windowName);
                    }
                    project.addQuery(query);
                }
                projects.put(projectName, project);
            }
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            LOGGER.error("Could not introspect the ESP server on port " + serverPort + ": " + e.getMessage());
            stopClients();
            projects.clear();
        }
    }

    private void addWindow(Query query, String name, String url) throws IOException {
        dfESPschema schema = handler.getSchema(url);
        ArrayList<WindowField> fields = new ArrayList<WindowField>();
        // Names and types are paired by index: field i takes the i-th name and the i-th type.
        for (int i = 0; i < schema.getNames().size(); i++) {
            fields.add(new WindowField(schema.getNames().get(i), schema.getTypes().get(i)));
        }
        // Only the type "source" gets a publisher; every other window type gets a subscriber.
        if (handler.getWindowType(url).equals("source")) {
            SourceWindow window = new SourceWindow(handler);
            window.setName(name);
            fields.forEach(window::addField);
            window.setEspSchema(schema);
            // Listed before connecting, so a later stopClients reaches this window whatever the
            // connect did.
            sourceWindows.add(window);
            window.connectPublisher(url);
            query.addSourceWindow(window);
        } else {
            OutputWindow window = new OutputWindow(handler);
            window.setName(name);
            fields.forEach(window::addColumn);
            outputWindows.add(window);
            window.connectSubscriber(url);
            query.addOutputWindow(window);
        }
    }

    /**
     * Returns the live map, not a copy; introspect clears and refills it.
     */
    public HashMap<String, Project> getProjects() {
        return projects;
    }

    /** Writes to the log the lines the server printed on its console since the last call. */
    public void sendServerConsoleToLog() {
        // Logging and clearing under one lock means each line added by the reader lands in this
        // batch or in the next one.
        synchronized (console) {
            console.forEach(line -> LOGGER.info("ESP server console: " + line));
            console.clear();
        }
    }
}
