package com.ralnoro.kinetic.efm.esp.nodes;

import com.ralnoro.kinetic.efm.esp.model.EspClientWrapper;
import com.ralnoro.kinetic.efm.esp.model.Project;

import java.net.UnknownHostException;
import java.util.HashMap;

import org.dsa.iot.dslink.node.MetaData;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.util.handler.Handler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node contains the ESP server itself.
 * 
 * This node will create the corresponding project nodes as children. 
 * 
 * This node also contains some server-level actions: delete, start, stop,
 * introspect, etc.
 */
public class EspServerNode implements MetaData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EspServerNode.class);

	private Node nodeRef = null;
	private Node statusNode = null;
	
	private EspClientWrapper espClient = null;

	/**
	 * Link the DSA node to this EspServerNode object.
	 * Initialize the ESP client.
	 * Initialize the child nodes.
	 * @param modelDsNode  the DSA interpretation of this node
	 * @param serverPort   the port that the ESP server listens on
	 * @param modelFile    the model file to load
	 */
	public void init(Node modelDsNode, int serverPort, String modelFile) 
	{
		modelDsNode.setMetaData(this);
		
		modelDsNode.setConfig("serverPort", new Value(serverPort));
		modelDsNode.setConfig("modelFile", new Value(modelFile));
		
		espClient = new EspClientWrapper();
		espClient.init(serverPort, modelFile);
		
		initializeChildren(modelDsNode);
	}
	
	/**
	 * Add the "static" actions that always exist on this node.
	 * Define the action handlers and any required parameters.
	 * @param modelDsNode
	 */
	public void addActions(Node modelDsNode)
	{		
		NodeBuilder builder = modelDsNode.createChild("Introspect");
		builder.setSerializable(false);
		builder.setDisplayName("Introspect");
		Action act = new Action(Permission.READ, new IntrospectActionHandler());
		builder.setAction(act);
		Node actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");
		

		builder = modelDsNode.createChild("Delete");
		builder.setSerializable(false);
		builder.setDisplayName("Delete");
		act = new Action(Permission.CONFIG, new DeleteActionHandler());
		builder.setAction(act);
		actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");

		builder = modelDsNode.createChild("Start");
		builder.setSerializable(false);
		builder.setDisplayName("Start");
		act = new Action(Permission.WRITE, new StartActionHandler());
		builder.setAction(act);
		actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");
		
		builder = modelDsNode.createChild("Stop");
		builder.setSerializable(false);
		builder.setDisplayName("Stop");
		act = new Action(Permission.WRITE, new StopActionHandler());
		builder.setAction(act);
		actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");
		
		builder = modelDsNode.createChild("SendConsoleToLog");
		builder.setSerializable(false);
		builder.setDisplayName("SendConsoleToLog");
		act = new Action(Permission.READ, new ConsoleActionHandler());
		builder.setAction(act);
		actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");
	}
	
	/**
	 * Create/re-create the child nodes representing the ESP projects.
	 * 
	 * All children are cleared and re-created based on the ESP Java model. 
	 * @param modelDsNode
	 */
	public void initializeChildren(Node modelDsNode)
	{
		modelDsNode.clearChildren();
		
		HashMap<String, Project> projects = espClient.getProjects();
		
		if (projects!=null)
		{
			projects.forEach((name, project) ->
			{
				NodeBuilder builder = modelDsNode.createChild(name, "sas_esp_project_node");
				builder.setDisplayName(name);
				builder.setSerializable(true);
				Node projectDsNode = builder.build();
				
				ProjectNode projectNode = new ProjectNode();
				projectNode.init(projectDsNode, project);
				
				LOGGER.info("Added project node for " + name);
			});
		}

		addActions(modelDsNode);
	}
	
	public void setNode(Node node)
	{
		this.nodeRef = node;
	}
	
	public void linkStopping()
	{
		espClient.stopServer();
	}

	/*
	 * Each action type is a private class. 
	 */
	
	// On an action to introspect (refresh the model), update the child nodes
	private class IntrospectActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			if (espClient!=null)
			{
				try {
					espClient.introspect();
				} catch (UnknownHostException e) {
					LOGGER.error("Server process not running");	
				}
				initializeChildren(nodeRef);
			}
		}
	}

	// On an action to delete the node, delete the server too
	private class DeleteActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			if (espClient!=null)
			{
				espClient.stopServer();
			}
			nodeRef.delete();
		}
	}
	
	// On an action to start the node, start the server
	private class StartActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			if (espClient!=null)
			{
				espClient.startServer();
			}
		}
	}

	// On an action to stop the node, stop the server
	private class StopActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			if (espClient!=null)
			{
				espClient.stopServer();
			}
			nodeRef.clearChildren();
			addActions(nodeRef);
		}
	}
	
	// On an action to do a console connection, send the console contents to the log
	private class ConsoleActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			if (espClient!=null)
			{
				espClient.sendServerConsoleToLog();
			}
		}
	}
}
