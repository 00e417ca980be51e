/*
 * Holds a named ESP project, the node that represents it and its queries, kept in a map keyed by
 * query name.
 */
package com.ralnoro.kinetic.efm.esp.model;

import com.ralnoro.kinetic.efm.esp.nodes.ProjectNode;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Project {
    private static final Logger LOGGER = LoggerFactory.getLogger(Project.class);
    
    private String name;
    /**
     * Keyed by each query's name at the time it is added, so a second query with the same name
     * replaces the first and a later rename keeps the old key.
     */
    private final HashMap<String, Query> queries = new HashMap<String, Query>();

    public ProjectNode getRelatedNode() {
        return relatedNode;
    }

    public void setRelatedNode(ProjectNode relatedNode) {
        this.relatedNode = relatedNode;
    }

    private ProjectNode relatedNode = null;
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name){
        this.name = name;
    }

    public HashMap<String, Query> getQueries() {
        return this.queries;
    }

    public Query getQuery(String queryId) {
        return this.queries.get(queryId);
    }
    
    public void addQuery(Query q) {
        this.queries.put(q.getName(), q);
    }
}
