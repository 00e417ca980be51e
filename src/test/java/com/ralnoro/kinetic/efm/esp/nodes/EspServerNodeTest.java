/*
 * Before each test, builds one EspServerNode for a root node named esp on a fresh port with the
 * example model; after each test, ends it. Tests drive its actions through invoke and check the
 * resulting node values and the captured log. Standard output is swapped for an in-memory stream
 * during each test, so assertions can search what the logger and the server console printed, and
 * the real stream is restored afterwards. The static helpers, paths and ACTIONS are shared with
 * MainTest. The waiting helpers poll every 100 ms for at most 5 seconds.
 */
package com.ralnoro.kinetic.efm.esp.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import org.dsa.iot.dslink.DSLink;
import org.dsa.iot.dslink.DSLinkHandler;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.util.json.JsonObject;
import org.dsa.iot.dslink.util.log.LogManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the node tree of the example model against the ESP server stand-in started from stubs/. */
public class EspServerNodeTest {
    public static final String MODEL = "stubs/example-model.xml";
    public static final String OUT = "trading/trades/outputWindows/tradesOut";
    public static final String IN = "trading/trades/sourceWindows/tradesIn";
    /**
     * Saved when the class loads, before any test swaps System.out, so stop can put the real
     * stream back.
     */
    static final PrintStream CONSOLE = System.out;

    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    Node serverNode;
    EspServerNode espServer = new EspServerNode();
    int port;

    @Before
    public void start() throws Exception {
        // Logging is configured after the swap, and tests then find logger lines in log.
        System.setOut(new PrintStream(log, true));
        LogManager.configure(null);
        DSLink link = new DSLink(new DSLinkHandler() {}, false, "/downstream/esp") {};
        serverNode = link.getNodeManager().createRootNode("esp").build();
        port = freePort();
        espServer.init(serverNode, port, MODEL);
    }

    @After
    public void stop() {
        espServer.linkStopping();
        System.setOut(CONSOLE);
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket is closed before
        // the number is returned, so the port is unbound again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Node node(Node root, String path) {
        // Each slash-separated name steps one level down; an unknown name gives null, and the next
        // getChild then throws NullPointerException.
        for (String name : path.split("/")) {
            root = root.getChild(name);
        }
        return root;
    }

    public static void invoke(Node root, String path, JsonObject params) {
        Node action = node(root, path);
        // Wraps params under "params" in a request object and invokes the node's action with it.
        action.getAction().invoke(new ActionResult(action, new JsonObject().put("params", params)));
    }

    /** Waits up to 5 seconds for the node's value to differ from before, and returns it as JSON text. */
    static String awaitValue(Node node, Value before) throws InterruptedException {
        // Compares by reference, so any new Value object counts as a change, even one equal to the
        // old; 50 tries of 100 ms give the 5 seconds.
        for (int i = 0; i < 50 && node.getValue() == before; i++) {
            Thread.sleep(100);
        }
        // Null when the node never got a value; otherwise the value is read as a JSON array.
        return node.getValue() == null ? null : node.getValue().getArray().toString();
    }

    public static HashSet<String> children(Node node) {
        return new HashSet<String>(node.getChildren().keySet());
    }

    public static final HashSet<String> ACTIONS = new HashSet<String>(Arrays.asList("Introspect", "Delete", "Start", "Stop", "SendConsoleToLog"));

    String publish(JsonObject fields) throws InterruptedException {
        Node out = node(serverNode, OUT);
        // The old value is taken before publishing, so awaitValue waits for the value this publish
        // causes and not an older one.
        Value before = out.getValue();
        invoke(serverNode, IN + "/publish", fields);
        return awaitValue(out, before);
    }

    /** Waits up to 5 seconds until the log holds the text the given number of times. */
    boolean awaitLog(String text, int times) throws InterruptedException {
        // split with limit -1 keeps trailing empty parts, so text found n times gives n+1 parts.
        // The wait ends once there are at least times occurrences: times 2 needs two. text is used
        // as a regular expression.
        for (int i = 0; i < 50 && log.toString().split(text, -1).length <= times; i++) {
            Thread.sleep(100);
        }
        return log.toString().split(text, -1).length > times;
    }

    public static boolean answers(int port) {
        // Any failure to connect to localhost on the port counts as not answering.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void publishedEventArrivesConvertedAndALeftOutFieldAsNull() throws Exception {
        JsonObject fields = new JsonObject().put("id", 7).put("volume", 12345678901L).put("price", 2.5)
                .put("cost", new byte[] {1, 2, 3}).put("symbol", "ABC").put("day", 1500).put("stamp", 1700000000123L);
        assertEquals("[{\"opcode\":\"insert\",\"flags\":\"normal\",\"id\":7,\"volume\":12345678901,\"price\":2.5,"
                + "\"cost\":\"\\u001Bbytes:AQID\",\"symbol\":\"ABC\",\"day\":1500,\"stamp\":1700000000123}]", publish(fields));
        // Removing symbol checks that a field left out of the second event arrives as null rather
        // than as the earlier value.
        fields.remove("symbol");
        fields.put("id", 8);
        String value = publish(fields);
        assertTrue(value, value.contains("\"id\":8,") && value.contains("\"symbol\":null"));
    }

    @Test
    public void publishParametersGiveUpsertEventsInTransactionalBlocks() throws Exception {
        // With block size 2, the first publish alone reaches no output; the second sends both
        // events as one transactional upsert block, which the console later shows as ebt_TRANS.
        invoke(serverNode, IN + "/setpublishparms", new JsonObject().put("PublishWithUpsert", true).put("BlockSize", 2).put("Transactional", true));
        Node in = node(serverNode, IN);
        assertEquals("true 2 true", in.getConfig("publishwithupsert").getBool() + " " + in.getConfig("blocksize").getNumber()
                + " " + in.getConfig("transactional").getBool());
        invoke(serverNode, IN + "/publish", new JsonObject().put("id", 1));
        Thread.sleep(500);
        // Still null after 500 ms because the block of two is not yet full.
        assertNull(node(serverNode, OUT).getValue());
        String value = publish(new JsonObject().put("id", 2));
        assertTrue(value, value.startsWith("[{\"opcode\":\"upsert\",\"flags\":\"normal\",\"id\":1,")
                && value.contains("},{\"opcode\":\"upsert\",\"flags\":\"normal\",\"id\":2,"));
        Thread.sleep(500);
        // Two parts from split mean one occurrence, so the block of two events reached the node in
        // a single callback.
        assertEquals("the block reached the node once", 2, log.toString().split("Output window output received", -1).length);
        invoke(serverNode, "SendConsoleToLog", new JsonObject());
        assertTrue(log.toString().contains("ebt_TRANS|eo_UPSERT,1,1,"));
    }

    @Test
    public void pausedOutputWindowKeepsItsValueUntilResumed() throws Exception {
        assertTrue(publish(new JsonObject().put("id", 1)).contains("\"id\":1,"));
        invoke(serverNode, OUT + "/pause", new JsonObject());
        invoke(serverNode, IN + "/publish", new JsonObject().put("id", 2));
        // Two log lines show that event 2 reached the subscriber while paused, yet the node value
        // checked next still holds event 1.
        assertTrue(awaitLog("Output window output received", 2));
        assertTrue(node(serverNode, OUT).getValue().toString().contains("\"id\":1,"));
        invoke(serverNode, OUT + "/resume", new JsonObject());
        assertTrue(publish(new JsonObject().put("id", 3)).contains("\"id\":3,"));
    }

    @Test
    public void stopEndsTheServerAndIntrospectThenBuildsNoProject() {
        invoke(serverNode, "Stop", new JsonObject());
        // After Stop, only the five actions remain: the project subtree is gone.
        assertEquals(ACTIONS, children(serverNode));
        assertFalse(answers(port));
        // With the server stopped, introspect logs an error and builds no project.
        invoke(serverNode, "Introspect", new JsonObject());
        assertEquals(ACTIONS, children(serverNode));
        assertTrue(log.toString().contains("ERROR com.ralnoro.kinetic.efm.esp.model.EspClientWrapper - Could not introspect"));
    }

    @Test
    public void startAndIntrospectBringTheTreeBack() throws Exception {
        invoke(serverNode, "Stop", new JsonObject());
        invoke(serverNode, "Start", new JsonObject());
        assertTrue(answers(port));
        invoke(serverNode, "Introspect", new JsonObject());
        assertTrue(publish(new JsonObject().put("id", 5)).contains("\"id\":5,"));
    }

    @Test
    public void deleteStopsTheServerAndRemovesTheNode() {
        // Taken before Delete, because Delete removes the node from this parent.
        Node root = serverNode.getParent();
        invoke(serverNode, "Delete", new JsonObject());
        assertFalse(answers(port));
        assertNull(root.getChild("esp"));
    }

    @Test
    public void actionsThatChangeTheServerOrItsWindowsNeedMoreThanReadPermission() {
        StringBuilder levels = new StringBuilder();
        // Delete needs config and all the others need write, in the order of the expected string.
        for (String path : new String[] {"Delete", "Start", "Stop", IN + "/publish", IN + "/setpublishparms", OUT + "/pause", OUT + "/resume"}) {
            levels.append(node(serverNode, path).getAction().getPermission().getJsonName()).append(' ');
        }
        assertEquals("config write write write write write write ", levels.toString());
    }

    @Test
    public void sendConsoleToLogLogsTheServersNewLines() {
        invoke(serverNode, "SendConsoleToLog", new JsonObject());
        assertTrue(log.toString().contains("ESP server console: loaded source window trading/trades/tradesIn"));
        invoke(serverNode, "SendConsoleToLog", new JsonObject());
        // Two parts mean one occurrence, so the second call logged no line again: the first call
        // had emptied the console list.
        assertEquals(2, log.toString().split("loaded source window").length);
    }
}
