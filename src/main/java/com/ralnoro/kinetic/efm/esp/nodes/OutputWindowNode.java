package com.ralnoro.kinetic.efm.esp.nodes;

import com.ralnoro.kinetic.efm.esp.model.OutputWindow;
import com.ralnoro.kinetic.efm.esp.model.WindowField;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dsa.iot.dslink.node.MetaData;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.util.handler.Handler;
import org.dsa.iot.dslink.util.json.JsonArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node represents an ESP output window.
 * 
 * This node contains the pause/resume actions for that window and holds
 * the received output values as its own value.
 */
public class OutputWindowNode implements MetaData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OutputWindowNode.class);

	private Node nodeRef = null;
	private OutputWindow outputWindow = null;
	
	AtomicBoolean isPaused = new AtomicBoolean(false);

	/**
	 * Link the DSA node to this OutputWindowNode object.
	 * @param outputWindowDsNode
	 * @param outputWindow
	 */
	public void init(Node outputWindowDsNode, OutputWindow outputWindow) 
	{
		outputWindowDsNode.setMetaData(this);
		
		this.outputWindow = outputWindow;
		this.outputWindow.setRelatedNode(this);
		
		setConfigs();
		addActions();
		initializeChildren();
	}
	
	/*
	 * Store the window schema in the node config.
	 */
	private void setConfigs()
	{
		JsonArray schemaJson = new JsonArray();
		for (WindowField field : outputWindow.getSchema())
		{
			schemaJson.add(field.toJson());
		}
		nodeRef.setConfig("schema", new Value(schemaJson));
	}
	
	private void addActions()
	{
		NodeBuilder builder = nodeRef.createChild("pause");
		builder.setSerializable(false);
		builder.setDisplayName("Pause");
		Action act = new Action(Permission.WRITE, new PauseActionHandler());
		builder.setAction(act);
		Node actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");

		builder = nodeRef.createChild("resume");
		builder.setSerializable(false);
		builder.setDisplayName("Resume");
		act = new Action(Permission.WRITE, new ResumeActionHandler());
		builder.setAction(act);
		actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");
	}
	
	// Output windows have no child nodes besides their actions
	private void initializeChildren()
	{
	}
	
	public void setNode(Node node)
	{
		this.nodeRef = node;
	}
	
	/**
	 * Send the received ESP records to DSA and update the single output window node. 
	 * @param outWindowValues the ESP record values
	 */
	public void outputReceived(JsonArray outWindowValues)
	{
		LOGGER.info("Output window output received");
		if (!isPaused.get())
		{
			nodeRef.setValue(new Value(outWindowValues));
		}
	}

	private class PauseActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			isPaused.set(true);
		}
	}

	private class ResumeActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			isPaused.set(false);
		}
	}
	
	public void delete()
	{
		nodeRef.delete();
	}
}
