package com.ralnoro.kinetic.efm.esp.nodes;

import com.ralnoro.kinetic.efm.esp.model.OutputWindow;
import com.ralnoro.kinetic.efm.esp.model.Query;
import com.ralnoro.kinetic.efm.esp.model.SourceWindow;

import java.util.HashMap;

import org.dsa.iot.dslink.node.MetaData;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.value.ValueType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node represents a single ESP continuous query within a running ESP project.
 * 
 * This node will contain the source windows and output windows of this query,
 * each under its own grouping node. 
 */
public class QueryNode implements MetaData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryNode.class);

	private Node nodeRef = null;
	private Query query = null;
	
	private Node outputWindowGroupDsNode = null;
	private Node sourceWindowGroupDsNode = null;
	
	/**
	 * Link the DSA node to this QueryNode object.
	 * Initialize the child nodes.
	 * @param queryDsNode
	 * @param query
	 */
	public void init(Node queryDsNode, Query query) 
	{
		queryDsNode.setMetaData(this);
		this.query = query;
		this.query.setRelatedNode(this);
		
		initializeGroupingNodes(queryDsNode);
		initializeChildren();
	}
	
	/**
	 * Initialize the grouping nodes that will eventually hold the child nodes
	 * indicating the types of windows inside the query
	 * @param queryDsNode
	 */
	public void initializeGroupingNodes(Node queryDsNode)
	{
		sourceWindowGroupDsNode = queryDsNode.getChild("sourceWindows");
		if (sourceWindowGroupDsNode == null)
		{
			NodeBuilder builder = queryDsNode.createChild("sourceWindows", "sas_esp_window_grouping_node");
			builder.setDisplayName("Source windows");
			builder.setSerializable(true);
			sourceWindowGroupDsNode = builder.build();
		}
		
		outputWindowGroupDsNode = queryDsNode.getChild("outputWindows");
		if (outputWindowGroupDsNode == null)
		{
			NodeBuilder builder = queryDsNode.createChild("outputWindows", "sas_esp_window_grouping_node");
			builder.setDisplayName("Output windows");
			builder.setSerializable(true);
			outputWindowGroupDsNode = builder.build();
		}
	}
	
	/**
	 * Create/re-create the child nodes representing the ESP continuous query windows.
	 * 
	 * All window nodes are cleared and re-created based on the ESP Java model.
	 */
	public void initializeChildren()
	{
		outputWindowGroupDsNode.clearChildren();
		sourceWindowGroupDsNode.clearChildren();
		
		HashMap<String, OutputWindow> outputWindows = query.getOutputWindows();
		if (outputWindows!=null)
		{
			outputWindows.forEach((name, outputWindow) ->
			{
				NodeBuilder builder = outputWindowGroupDsNode.createChild(name, "sas_esp_output_window_node");
				builder.setDisplayName(name);
				builder.setSerializable(true);
				builder.setValueType(ValueType.ARRAY);
				Node outputWindowDsNode = builder.build();
				
				OutputWindowNode outputWindowNode = new OutputWindowNode();
				outputWindowNode.init(outputWindowDsNode, outputWindow);
				
				LOGGER.info("Added output window node " + name + " in query " + query.getName());
			});
		}
		
		HashMap<String, SourceWindow> sourceWindows = query.getSourceWindows();
		if (sourceWindows!=null)
		{
			sourceWindows.forEach((name, sourceWindow) ->
			{
				NodeBuilder builder = sourceWindowGroupDsNode.createChild(name, "sas_esp_source_window_node");
				builder.setDisplayName(name);
				builder.setSerializable(true);
				Node sourceWindowDsNode = builder.build();
				
				SourceWindowNode sourceWindowNode = new SourceWindowNode();
				sourceWindowNode.init(sourceWindowDsNode, sourceWindow);
				
				LOGGER.info("Added source window node " + name + " in query " + query.getName());
			});
		}
	}
	
	public void setNode(Node node)
	{
		this.nodeRef = node;
	}
	
	public void delete()
	{
		nodeRef.delete();
	}
}
