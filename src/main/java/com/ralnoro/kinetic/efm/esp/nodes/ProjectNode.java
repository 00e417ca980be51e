package com.ralnoro.kinetic.efm.esp.nodes;

import com.ralnoro.kinetic.efm.esp.model.Project;
import com.ralnoro.kinetic.efm.esp.model.Query;

import java.util.HashMap;

import org.dsa.iot.dslink.node.MetaData;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node represents a single ESP project within a running ESP server.
 */
public class ProjectNode implements MetaData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectNode.class);

	private Node nodeRef = null;
	private Project project = null;
	
	/**
	 * Link the DSA node to this ProjectNode object.
	 * Initialize the child nodes.
	 * @param projectDsNode the DSA interpretation of this node
	 * @param project the ESP project to link to this node
	 */
	public void init(Node projectDsNode, Project project) 
	{
		projectDsNode.setMetaData(this);
		this.project = project;
		this.project.setRelatedNode(this);
		initializeChildren(projectDsNode);
	}
	
	/**
	 * Create/re-create the child nodes representing the ESP continuous queries.
	 * 
	 * All children are cleared and re-created based on the ESP Java model.
	 * @param projectDsNode
	 */
	public void initializeChildren(Node projectDsNode)
	{
		projectDsNode.clearChildren();
		
		HashMap<String, Query> queries = project.getQueries();
		if (queries!=null)
		{
			queries.forEach((name, query) ->
			{
				NodeBuilder builder = projectDsNode.createChild(name, "sas_esp_query_node");
				builder.setDisplayName(name);
				builder.setSerializable(true);
				Node queryDsNode = builder.build();
				
				QueryNode queryNode = new QueryNode();
				queryNode.init(queryDsNode, query);
				
				LOGGER.info("Added query node " + name + " in project " + project.getName());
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
