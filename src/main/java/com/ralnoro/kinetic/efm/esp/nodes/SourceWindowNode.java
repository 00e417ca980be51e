package com.ralnoro.kinetic.efm.esp.nodes;

import com.ralnoro.kinetic.efm.esp.model.SourceWindow;
import com.ralnoro.kinetic.efm.esp.model.WindowField;

import java.util.ArrayList;
import java.util.HashMap;

import org.dsa.iot.dslink.node.MetaData;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.actions.Parameter;
import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.node.value.ValueType;
import org.dsa.iot.dslink.util.handler.Handler;
import org.dsa.iot.dslink.util.json.JsonArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node represents a single ESP source window.
 * 
 * This node will contain actions to ("generically") publish a record. Field names
 * and field DSA types are read from the ESP source window's schema definition.
 */
public class SourceWindowNode implements MetaData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SourceWindowNode.class);

	private Node nodeRef = null;
	private SourceWindow sourceWindow = null;
	
	/**
	 * Link the DSA node to this SourceWindowNode object.
	 * @param sourceWindowDsNode the DSA interpretation of this node
	 * @param sourceWindow the ESP object to link to this node
	 */
	public void init(Node sourceWindowDsNode, SourceWindow sourceWindow) 
	{
		sourceWindowDsNode.setMetaData(this);
		this.sourceWindow = sourceWindow;
		this.sourceWindow.setRelatedNode(this);
		
		setConfigs();
		addActions();
		initializeChildren();
	}
	
	/**
	 * Add the publish action based on the field definitions pulled from ESP.
	 */
	private void addActions()
	{
		NodeBuilder builder = nodeRef.createChild("publish");
		builder.setSerializable(false);
		builder.setDisplayName("Publish");
		
		Action act = new Action(Permission.WRITE, new PublishActionHandler());

		ArrayList<WindowField> schema = sourceWindow.getSchema();
		for (WindowField field : schema)
		{
			String name = field.name;
			ValueType dsaType = field.dsaType;
			act.addParameter(new Parameter(name, dsaType));
		}
		builder.setAction(act);
		Node actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");
		
		// And, add an action to configure publish parameters
		
		builder = nodeRef.createChild("setpublishparms");
		
		builder.setSerializable(false);
		builder.setDisplayName("Set Publish Parameters");
		
		act = new Action(Permission.WRITE, new SetPublishParmsActionHandler());
		
		act.addParameter(new Parameter("PublishWithUpsert", ValueType.BOOL));
		act.addParameter(new Parameter("BlockSize", ValueType.NUMBER));
		act.addParameter(new Parameter("Transactional", ValueType.BOOL));

		builder.setAction(act);
		actionNode = builder.build();
		actionNode.setProfile("sas_esp_action_node");
	}
	
	public void setConfigs()
	{
		JsonArray schemaJson = new JsonArray();
		for (WindowField field : sourceWindow.getSchema())
		{
			schemaJson.add(field.toJson());
		}
		nodeRef.setConfig("schema", new Value(schemaJson));
		
		boolean publishwithupsert = sourceWindow.getPublishWithUpsert();
		int blocksize = sourceWindow.getBlockSize();
		boolean transactional = sourceWindow.getTransactional();
		
		nodeRef.setConfig("publishwithupsert", new Value(publishwithupsert));
		nodeRef.setConfig("blocksize", new Value(blocksize));
		nodeRef.setConfig("transactional", new Value(transactional));
	}
	
	// Source windows have no child nodes besides their actions
	public void initializeChildren()
	{
	}
	
	public void setNode(Node node)
	{
		this.nodeRef = node;
	}
	
	/**
	 * The publish action passes in a value for each field of the source
	 * window schema; these are handed to the source window to publish. 
	 */
	private class PublishActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			LOGGER.info("Starting publish action");
			
			HashMap<String, Value> fields = new HashMap<String, Value>();
			for (WindowField field : sourceWindow.getSchema())
			{
				String name = field.name;
				Value value = event.getParameter(name);
				fields.put(name, value);
			}

			sourceWindow.publish(fields);

			LOGGER.info("Completed publish action");
		}
	}
	
	public void delete()
	{
		nodeRef.delete();
	}

	private class SetPublishParmsActionHandler implements Handler<ActionResult>
	{
		@Override
		public void handle(ActionResult event)
		{
			boolean publishwithupsert = event.getParameter("PublishWithUpsert", new Value(sourceWindow.getPublishWithUpsert())).getBool();
			int blocksize = event.getParameter("BlockSize", new Value(sourceWindow.getBlockSize())).getNumber().intValue();
			boolean transactional = event.getParameter("Transactional", new Value(sourceWindow.getTransactional())).getBool();

			sourceWindow.setPublishWithUpsert(publishwithupsert);
			sourceWindow.setBlockSize(blocksize);
			sourceWindow.setTransactional(transactional);
			
			nodeRef.setConfig("publishwithupsert", new Value(publishwithupsert));
			nodeRef.setConfig("blocksize", new Value(blocksize));
			nodeRef.setConfig("transactional", new Value(transactional));
		}
	}
}
