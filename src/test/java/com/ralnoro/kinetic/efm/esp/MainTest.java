/*
 * Drives Main against a DSLink built in the test, reusing the helpers, model file and paths of
 * EspServerNodeTest. One test invokes the Add ESP Server action, checks the node tree built from
 * the example model, and checks that the server's port answers until Main.stop. The other places a
 * node with serverPort and modelFile configs under the root before onResponderInitialized, as a
 * restored node would be, and checks that it gets a running server. The After method stops every
 * server even when a test fails.
 */
package com.ralnoro.kinetic.efm.esp;

import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.ACTIONS;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.IN;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.MODEL;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.OUT;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.answers;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.children;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.freePort;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.invoke;
import static com.ralnoro.kinetic.efm.esp.nodes.EspServerNodeTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.dsa.iot.dslink.DSLink;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.util.json.JsonObject;
import org.junit.After;
import org.junit.Test;

/** Runs Main on a link made here as the host's stand-in. */
public class MainTest {
    final Main main = new Main();
    /**
     * An anonymous DSLink subclass; its node manager supplies the super root that the tests
     * inspect.
     */
    final DSLink link = new DSLink(main, false, "/downstream/esp") {};
    final Node root = link.getNodeManager().getSuperRoot();

    @After
    public void stop() {
        main.stop();
    }

    @Test
    public void addEspServerBuildsTheModelsTreeAndTheLinksStopEndsTheServer() throws Exception {
        // freePort gives a port that was just free, so the server has a port of its own.
        int port = freePort();
        main.onResponderInitialized(link);
        assertEquals(Permission.CONFIG, root.getChild("addEspServer").getAction().getPermission());
        invoke(root, "addEspServer", new JsonObject().put("Name", "esp").put("ServerPort", port).put("ModelFile", MODEL));
        Node server = root.getChild("esp");
        // The server node holds the five server actions plus one child for each project; the
        // example model has one project, trading.
        HashSet<String> expected = new HashSet<String>(ACTIONS);
        expected.add("trading");
        assertEquals(expected, children(server));
        assertEquals(new HashSet<String>(Arrays.asList("sourceWindows", "outputWindows")), children(node(server, "trading/trades")));
        assertEquals(new HashSet<String>(Arrays.asList("publish", "setpublishparms")), children(node(server, IN)));
        assertEquals(new HashSet<String>(Arrays.asList("pause", "resume")), children(node(server, OUT)));
        String schema = node(server, OUT).getConfig("schema").getArray().toString();
        assertTrue(schema, schema.startsWith("[{\"name\":\"id\",\"espType\":\"INT32\",\"dsaType\":\"number\"},{\"name\":\"volume\""));
        assertEquals(7, node(server, IN).getConfig("schema").getArray().size());
        // Checking the port before and after main.stop shows that stop ended the process, not only
        // emptied the list.
        assertTrue(answers(port));
        main.stop();
        assertFalse(answers(port));
    }

    @Test
    public void savedServerNodeIsSetUpAgainAtStart() throws Exception {
        int port = freePort();
        // Created before onResponderInitialized, so it is among the root children that Main scans.
        Node saved = root.createChild("saved").build();
        saved.setConfig("serverPort", new Value(port));
        saved.setConfig("modelFile", new Value(MODEL));
        main.onResponderInitialized(link);
        assertTrue(answers(port));
        assertTrue(children(node(saved, OUT)).contains("pause"));
    }
}
