/*
 * Holds a named ESP continuous query, the node that represents it and its source and output
 * windows, each kind kept in its own map keyed by window name.
 */
package com.ralnoro.kinetic.efm.esp.model;

import com.ralnoro.kinetic.efm.esp.nodes.QueryNode;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Query {
    private static final Logger LOGGER = LoggerFactory.getLogger(Query.class);
    
    private String name;
    
    /**
     * Both maps use the window name at the time of adding, so a second window with the same name
     * replaces the first and a later rename keeps the old key.
     */
    private final HashMap<String, SourceWindow> sourceWindows = new HashMap<String, SourceWindow>(); 
    private final HashMap<String, OutputWindow> outputWindows = new HashMap<String, OutputWindow>();

    public QueryNode getRelatedNode() {
        return relatedNode;
    }

    public void setRelatedNode(QueryNode relatedNode) {
        this.relatedNode = relatedNode;
    }

    private QueryNode relatedNode = null;
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name){
        this.name = name;
    }
    
    public HashMap<String, SourceWindow> getSourceWindows() {
        return this.sourceWindows;
    }
    
    /**
     * Looks up one window by name and returns null when nothing is stored under it.
     */
    public SourceWindow getSourceWindows(String sourceWindowId) {
        return this.sourceWindows.get(sourceWindowId);
    }
    
    public void addSourceWindow(SourceWindow w) {
        this.sourceWindows.put(w.getName(), w);
    }
    
    public HashMap<String, OutputWindow> getOutputWindows() {
        return this.outputWindows;
    }
    
    public OutputWindow getOutputWindows(String outputWindowId) {
        return this.outputWindows.get(outputWindowId);
    }
    
    public void addOutputWindow(OutputWindow w) {
        this.outputWindows.put(w.getName(), w);
    }
}
