/*
 * Runs the link as a responder and keeps one EspServerNode for each ESP server it manages.
 * onResponderInitialized first rebuilds servers for restored root children that carry both a
 * serverPort and a modelFile config. It then adds the "Add ESP Server" action, whose handler
 * creates a serializable child named by the Name parameter and builds a server on it. Every server
 * passes through addServer into the shared list. stop, reached from the shutdown hook or from the
 * link, calls linkStopping on each server and empties the list.
 */
package com.ralnoro.kinetic.efm.esp;

import com.ralnoro.kinetic.efm.esp.nodes.EspServerNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dsa.iot.dslink.DSLink;
import org.dsa.iot.dslink.DSLinkFactory;
import org.dsa.iot.dslink.DSLinkHandler;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.actions.Parameter;
import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.node.value.ValueType;

/**
 * The link's handler: a responder whose root offers "Add ESP Server". Server nodes restored from
 * the nodes file are set up again at start; when the link stops, every ESP server it started is
 * stopped.
 */
public class Main extends DSLinkHandler
{
	/**
	 * Being copy-on-write, the list lets stop iterate over a snapshot, so an add from the action
	 * handler while the shutdown hook runs cannot throw ConcurrentModificationException.
	 */
	private final List<EspServerNode> servers = new CopyOnWriteArrayList<EspServerNode>();

	public static void main(String[] args)
	{
		Main main = new Main();
		// The hook runs stop when the JVM exits, so stop may run twice; the second call finds the
		// list already empty.
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		DSLinkFactory.start(args, main);
	}

	@Override
	public boolean isResponder()
	{
		return true;
	}

	@Override
	public void onResponderInitialized(DSLink link)
	{
		Node root = link.getNodeManager().getSuperRoot();
		if (root.getChildren() != null)
		{
			// Iterates a copy of the children, so a change to root's children during setup does
			// not disturb the loop.
			for (Node node : new ArrayList<Node>(root.getChildren().values()))
			{
				Value port = node.getConfig("serverPort");
				Value modelFile = node.getConfig("modelFile");
				// Children without both configs are skipped.
				if (port != null && modelFile != null)
				{
					addServer(node, port.getNumber().intValue(), modelFile.getString());
				}
			}
		}

		NodeBuilder builder = root.createChild("addEspServer", "sas_esp_action_node");
		// Not serialized, so the action is not restored from the nodes file; it is built again on
		// each start.
		builder.setSerializable(false);
		builder.setDisplayName("Add ESP Server");
		Action act = new Action(Permission.CONFIG, event ->
		{
			String name = event.getParameter("Name", ValueType.STRING).getString();
			NodeBuilder serverBuilder = root.createChild(name, "sas_esp_server_node");
			serverBuilder.setDisplayName(name);
			serverBuilder.setSerializable(true);
			addServer(serverBuilder.build(), event.getParameter("ServerPort", ValueType.NUMBER).getNumber().intValue(),
					event.getParameter("ModelFile", ValueType.STRING).getString());
		});
		act.addParameter(new Parameter("Name", ValueType.STRING));
		act.addParameter(new Parameter("ServerPort", ValueType.NUMBER));
		act.addParameter(new Parameter("ModelFile", ValueType.STRING));
		builder.setAction(act);
		builder.build();
	}

	private void addServer(Node serverDsNode, int serverPort, String modelFile)
	{
		EspServerNode serverNode = new EspServerNode();
		serverNode.init(serverDsNode, serverPort, modelFile);
		servers.add(serverNode);
	}

	@Override
	public void stop()
	{
		// Each server gets linkStopping before the list is cleared, so a repeated stop reaches no
		// server twice.
		servers.forEach(EspServerNode::linkStopping);
		servers.clear();
	}
}
