/*
 * Publishes values into one ESP source window over a pub/sub publisher connection.
 * connectPublisher starts and connects a client whose callbacks only log errors. publish then
 * turns a name-to-Value map into one event whose fields follow the schema order and buffers it.
 * Once blockSize events have built up, it injects them as one block. setEspSchema has to be called
 * before publishing, because each event is built against that schema, and the three settings
 * default to insert events, one event per block and normal blocks.
 */
package com.ralnoro.kinetic.efm.esp.model;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.clientCallbacks;
import com.ralnoro.esp.api.pubsub.clientFailureCodes;
import com.ralnoro.esp.api.pubsub.clientFailures;
import com.ralnoro.esp.api.pubsub.clientGDStatus;
import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvDateTime;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvDouble;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvInt32;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvInt64;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvMoney;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvString;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvTimeStamp;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPevent;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event;
import com.ralnoro.esp.api.server.eventblock;
import com.ralnoro.kinetic.efm.esp.nodes.SourceWindowNode;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.dsa.iot.dslink.node.value.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceWindow {
    private static final Logger LOGGER = LoggerFactory.getLogger(SourceWindow.class);
    private String name;
    /**
     * Ordered field list; publish creates one datavar per entry in this order, which has to match
     * the field order of espSchema.
     */
    private ArrayList<WindowField> schema = new ArrayList<WindowField>();
    private SourceWindowNode relatedNode = null;

    private dfESPclientHandler handler;
    private dfESPclient client;
    /**
     * Set through setEspSchema and used for every event that publish builds.
     */
    private dfESPschema espSchema;
    
    /**
     * Chooses eo_UPSERT instead of eo_INSERT for every published event.
     */
    private boolean publishWithUpsert;
    /**
     * Number of buffered events that triggers an inject; with the default of 1, or any value below
     * it, every publish injects at once.
     */
    private int blockSize;
    /**
     * Selects ebt_TRANS instead of ebt_NORMAL for injected blocks.
     */
    private boolean transactional;

    // Events collected until a block of blockSize events is ready.
    private final ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();

    /**
     * Callback handler for publisher.
     *
     */
    private class callbacks implements clientCallbacks {
        /**
         * Callback when subscriber receives data.
         * 
         * @param eventBlock	The events.
         * @param schema		The schema related to the events. 
         * @param ctx           The user-defined context.
         */
    	@Override
        public void dfESPsubscriberCB_func(dfESPeventblock eventBlock, dfESPschema schema, Object ctx) {
        	// We are the publisher. This should never get called.
        }

        /**
         * Callback when publisher gets an error.
         * 
         * @param failure		The failure type.
         * @param code			The failure code. 
         * @param ctx           The user-defined context.
         */
    	@Override
        public void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes code, Object ctx) {
            // Errors are only logged; the publisher keeps its client.
            LOGGER.error("pubsub error callback: failure = " + failure + ", code = " + code);
        }

        /**
         * Callback for the guaranteed delivery status of published event blocks.
         * 
         * @param eventBlockStatus	The status of the event blocks just sent. 
         * @param eventBlockID		The event block ID of the block. 
         * @param ctx           	The user-defined context.
         */
    	@Override
        public void dfESPGDpublisherCB_func(clientGDStatus eventBlockStatus, long eventBlockID, Object ctx) {
        }
    }

    /**
     * No connection is made here; client stays null until connectPublisher.
     */
    public SourceWindow(dfESPclientHandler handler) {
    	this.handler = handler;
    	this.client = null;
    	
    	this.publishWithUpsert = false;
    	this.blockSize = 1;
    	this.transactional = false;
    }
    
    // Getters/Setters
    public SourceWindowNode getRelatedNode() {
        return this.relatedNode;
    }
    
    public void setRelatedNode(SourceWindowNode relatedNode) {
        this.relatedNode = relatedNode;
    }

    public String getName() {
        return this.name;
    }
    
    public void setName(String name){
        this.name = name;
    }
    
    public ArrayList<WindowField> getSchema() {
        return this.schema;
    }
    
    public void addField(WindowField field) {
        this.schema.add(field);
    }
    
    public boolean connectPublisher(String url) throws UnknownHostException {
    	// Instantiate callbacks for publisher.
        callbacks myCallbacks = new callbacks();
    	
    	// Instantiate the publisher client.
        client = handler.publisherStart(url, myCallbacks, this);
        // A null client means the start failed, so the method returns false without trying to
        // connect.
        if (client == null) {
        	SourceWindow.LOGGER.error("pubsub publisherStart() failed, url = " + url);
        	return false;
        }
        
        // A false connect result and a SocketException both end in false, leaving the started
        // client as it is.
        try {
	        // Connect the client to the running project.
        	if (!handler.connect(client)) {
	        	SourceWindow.LOGGER.error("pubsub connect() failed");
	        	return false;
	        }
        } catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
        
        return true;
    }
    
    /**
     * Stops the client from the last connectPublisher call and reports false, with a log entry,
     * when the handler says the stop failed.
     */
    public boolean disconnectPublisher() {
    	// Stop the client.
    	if (!handler.stop(client, true)) {
        	SourceWindow.LOGGER.error("pubsub stop() failed");
        	return false;
        }
    	return true;
    }

    /**
     * Returns false only when the event cannot be built or the inject fails, and true also when
     * the event was merely buffered.
     */
    public boolean publish(HashMap<String, Value> fields) {
    	// Construct the event.
        event.EventOpcodes opcode = (this.publishWithUpsert) ? event.EventOpcodes.eo_UPSERT : event.EventOpcodes.eo_INSERT;

        ArrayList<datavar> datavars = new ArrayList<datavar>();
        dfESPevent espEvent;
        ArrayList<WindowField> schema = this.getSchema();
        for (WindowField field : schema) {
            datavar fieldValue = null;
    		// Looked up by schema field name, so extra keys in fields are ignored and a missing
    		// name gives an empty datavar of the column's type.
    		Value val = fields.get(field.name);

            switch (field.espType) {
				case INT32: 
					if (val != null) {
						// Numbers are narrowed through Number, so a double 3.7 becomes 3 in an
						// INT32 or INT64 column.
						fieldValue = new dfESPdvInt32(val.getNumber().intValue());
					}
					else {
						fieldValue = new dfESPdvInt32();
					}
					break;
	            case INT64: 
	            	if (val != null) {
	                    fieldValue = new dfESPdvInt64(val.getNumber().longValue());
	            	}
	            	else {
	            		fieldValue = new dfESPdvInt64();
	            	}
	                break;
	            case DOUBLE:
	            	if (val != null) {
	                    fieldValue = new dfESPdvDouble(val.getNumber().doubleValue());
	            	}
	            	else {
	            		fieldValue = new dfESPdvDouble();
	            	}
	                break;
	            case MONEY:
	            	if (val != null) {
	                    // Money values are taken from the Value's binary content.
	                    fieldValue = new dfESPdvMoney(val.getBinary());
	            	}
	            	else {
	            		fieldValue = new dfESPdvMoney();
	            	}
	                break;
	            case UTF8STR:
	            	if (val != null) {
	                    fieldValue = new dfESPdvString(val.getString());
	            	}
	            	else {
	            		fieldValue = new dfESPdvString();
	            	}
	                break;
	            case DATETIME:
	            	if (val != null) {
	            		// The number is read as milliseconds for java.util.Date, matching what
	            		// OutputWindow emits for these types.
	            		java.util.Date date = new java.util.Date(val.getNumber().longValue());
	            		fieldValue = new dfESPdvDateTime(date);
	            	}
	            	else {
	            		fieldValue = new dfESPdvDateTime();
	            	}
	                break;
	            case TIMESTAMP:
	            	if (val != null) {
	            		java.util.Date date = new java.util.Date(val.getNumber().longValue());
	            		fieldValue = new dfESPdvTimeStamp(date);
	            	}
	            	else {
	            		fieldValue = new dfESPdvTimeStamp();
	            	}
	                break;
	            default:
	            	// Other field types leave fieldValue null, and the null is still added so the
	            	// list keeps one entry per schema field.
	            	break;
            }

            datavars.add(fieldValue);
        }
        
        try {
            // Every event carries the ef_NORMAL flag; if construction throws, nothing is buffered
            // and the call returns false.
            espEvent = new dfESPevent(espSchema, datavars, opcode, event.EventFlags.ef_NORMAL.value);
        } catch (dfESPException e) {
            LOGGER.error("pubsub dfESPevent() failed");
            return false;
        }
        
        // Add the event to the events block.  Push events to window when this has blockSize events in it.
        events.add(espEvent);
        
        // Chosen when the block is built, so the transactional setting at that moment applies to
        // every event in the block.
        eventblock.EventBlockType blockType = (this.transactional) ? eventblock.EventBlockType.ebt_TRANS : eventblock.EventBlockType.ebt_NORMAL;
            
        // Example with blockSize 3: the first two calls only buffer and return true, and the third
        // injects all three events as one block; lowering blockSize while events wait flushes them
        // all on the next call.
        if (events.size() >= this.blockSize) {
        	// Construct the event block using the collected events.
        	dfESPeventblock eventBlock = new dfESPeventblock(new ArrayList<dfESPevent>(events), blockType);

            // Locks on the handler so injects from any code that synchronizes on the same handler
            // do not overlap.
            synchronized (this.handler) {
	            // Inject the event block. On failure the events stay buffered for the next block.
	            if (!this.handler.publisherInject(client, eventBlock)) {
	                LOGGER.error("pubsub publisherInject() failed");
	                return false;
	            }
            }
            
            // Reset events.
            events.clear();
        }
        
        return true;
    }
    
    public void setEspSchema(dfESPschema schema) {
    	this.espSchema = schema;
    }
    
    public void setPublishWithUpsert(boolean publishwithupsert) {
    	this.publishWithUpsert = publishwithupsert;
    }

    public boolean getPublishWithUpsert() {
    	return this.publishWithUpsert;
    }

    /**
     * No range check; see blockSize for how values of 1 or less behave.
     */
    public void setBlockSize(int blocksize) {
    	this.blockSize = blocksize;
    }
    
    public int getBlockSize() {
    	return this.blockSize;
    }
    
    public void setTransactional(boolean transactional) {
    	this.transactional = transactional;
    }

    public boolean getTransactional() {
    	return this.transactional;
    }
}
