package stubs;

import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the ESP XML server (see README), not an ESP engine. It loads a model file of
 * projects, queries, windows and edges, answers the pub/sub library stand-in's questions about
 * them, and passes each event block published into a window on, unchanged, to the subscribers of
 * that window and of every window downstream of it. It prints what it loads and each block it
 * passes on. Started as: dfesp_xml_server -model file://MODEL -pubsub PORT
 */
public class EspServer {
    private static class Window {
        final String path;
        final String type;
        final String schema;
        final List<Window> feeds = new ArrayList<Window>();
        final List<PrintWriter> subscribers = new CopyOnWriteArrayList<PrintWriter>();

        Window(String path, String type, String schema) {
            this.path = path;
            this.type = type;
            this.schema = schema;
        }
    }

    /** Windows by their path, project/query/window. */
    private static final Map<String, Window> windows = new HashMap<String, Window>();
    /** Names below each path: "" holds the projects, a project its queries, a query its windows. */
    private static final Map<String, List<String>> children = new HashMap<String, List<String>>();

    public static void main(String[] args) throws Exception {
        List<String> arguments = Arrays.asList(args);
        String model = arguments.get(arguments.indexOf("-model") + 1).replaceFirst("^file://", "");
        int port = Integer.parseInt(arguments.get(arguments.indexOf("-pubsub") + 1));
        load(model);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("listening for pub/sub clients on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void load(String model) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(model)).getDocumentElement();
        for (Element project : elements(root, "project")) {
            String projectPath = add("", project);
            for (Element query : elements(project, "query")) {
                String queryPath = add(projectPath, query);
                for (Element element : elements(query, "window")) {
                    String schema = new dfESPschema(element.getAttribute("schema")).toString();
                    Window window = new Window(add(queryPath, element), element.getAttribute("type"), schema);
                    windows.put(window.path, window);
                    System.out.println("loaded " + window.type + " window " + window.path + ": " + schema);
                }
                for (Element edge : elements(query, "edge")) {
                    Window target = windows.get(queryPath + "/" + edge.getAttribute("target"));
                    windows.get(queryPath + "/" + edge.getAttribute("source")).feeds.add(target);
                    System.out.println("loaded edge " + queryPath + ": " + edge.getAttribute("source") + " feeds " + edge.getAttribute("target"));
                }
            }
        }
    }

    /** Lists the element's name below its parent's path and returns its own path. */
    private static String add(String parentPath, Element element) {
        String name = element.getAttribute("name");
        children.computeIfAbsent(parentPath, path -> new ArrayList<String>()).add(name);
        return parentPath.isEmpty() ? name : parentPath + "/" + name;
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    /** Answers one client: LIST path, INFO path, PUB path or SUB path. */
    private static void serve(Socket socket) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
            String request = in.readLine();
            if (request == null) {
                return;
            }
            String[] verbAndPath = request.split(" ", 2);
            String path = verbAndPath.length > 1 ? verbAndPath[1] : "";
            if (verbAndPath[0].equals("LIST")) {
                children.getOrDefault(path, new ArrayList<String>()).forEach(out::println);
                out.println();
                return;
            }
            Window window = windows.get(path);
            if (window == null) {
                out.println("ERR no window " + path);
                return;
            }
            out.println("OK " + window.type + " " + window.schema);
            if (verbAndPath[0].equals("SUB")) {
                window.subscribers.add(out);
                try {
                    while (in.readLine() != null) {
                        // a subscriber sends nothing; this waits until it leaves
                    }
                } finally {
                    window.subscribers.remove(out);
                }
            } else if (verbAndPath[0].equals("PUB")) {
                for (String block = in.readLine(); block != null; block = in.readLine()) {
                    pass(window, window, block, new HashSet<Window>());
                }
            }
        } catch (IOException e) {
            System.out.println("client connection ended: " + e.getMessage());
        }
    }

    /** Sends the block to the window's subscribers, then on to each window that it feeds. */
    private static void pass(Window from, Window window, String block, Set<Window> reached) {
        if (!reached.add(window)) {
            return;
        }
        for (PrintWriter subscriber : window.subscribers) {
            subscriber.println(block);
        }
        System.out.println("passed block from " + from.path + " to " + window.path + " (" + window.subscribers.size() + " subscribers): " + block);
        for (Window next : window.feeds) {
            pass(from, next, block, reached);
        }
    }
}
