/*
 * Receives event blocks from one ESP output window over a pub/sub subscriber connection and
 * converts them into JSON for the owning node. connectSubscriber starts a client with an inner
 * callbacks object and passes this window as the context. The client then calls
 * dfESPsubscriberCB_func for each event block. That callback walks the events, maps opcode and
 * flags to strings, reads each schema column by position and collects one JsonObject per event
 * into a JsonArray, which it hands to relatedNode.outputReceived. Name, related node and columns
 * are meant to be set before connecting, since the callback reads the schema and the node on every
 * block.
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
import com.ralnoro.esp.api.server.event;
import com.ralnoro.kinetic.efm.esp.nodes.OutputWindowNode;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.util.json.JsonArray;
import org.dsa.iot.dslink.util.json.JsonObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to one ESP output window and turns each received event into a JSON object; the
 * objects of one event block are handed to the related node as one array. Columns must be added
 * in the same order as the fields of the ESP window, because values are read by position.
 */
public class OutputWindow {
    private static final Logger LOGGER = LoggerFactory.getLogger(OutputWindow.class);
    
    private String name;
    /**
     * Receives one JsonArray per event block from the subscriber callback, which uses it directly,
     * so it has to be set before connectSubscriber starts delivering data.
     */
    private OutputWindowNode relatedNode = null;
    
    private ArrayList<WindowField> schema = new ArrayList<WindowField>();

    private dfESPclientHandler handler;
    /**
     * Null until connectSubscriber starts a client; disconnectSubscriber stops whatever this
     * holds.
     */
    private dfESPclient client;
    
    /**
     * Assigned only in the constructor, so connectSubscriber appends snapshot=false to the URL.
     */
    private boolean snapshot;

    /**
     * Callback handler for subscriber.
     *
     */
    private class callbacks implements clientCallbacks {
        /**
         * Callback when subscriber receives data.
         * 
         * @param eventBlock	The events.
         * @param espSchema		The schema related to the events. 
         * @param ctx           The user-defined context.
         */
    	@Override
        public void dfESPsubscriberCB_func(dfESPeventblock eventBlock, dfESPschema espSchema, Object ctx) {
            // Number of events in the block; an update-block event makes the loop below use two
            // indices in one pass.
            int eventCnt = eventBlock.getSize();
            // ctx is the object passed to subscriberStart in connectSubscriber, which is this
            // window, so window and OutputWindow.this are the same instance.
            OutputWindow window = (OutputWindow)ctx;

            JsonArray json = new JsonArray();
            
            int indx;
            int eventIndx;
            for (eventIndx=0; eventIndx<eventCnt; eventIndx++) {
                dfESPevent espEvent = eventBlock.getEvent(eventIndx);
                // Fetched for every event, so columns are read from the live list as it stands
                // when each event is converted.
                ArrayList<WindowField> schema = OutputWindow.this.getSchema();

                // Position into the event's fields, reset for each event and advanced once per
                // schema column.
                indx = 0;
                JsonObject obj = new JsonObject();
                
                // Stays "?" for any opcode not listed in the switch.
                String opc = "?";
                switch (espEvent.getOpcode()) {
                	case eo_INSERT: 		{opc = "insert"; break;}
                	case eo_UPDATE: 		{opc = "update"; break;}
                	case eo_DELETE: 		{opc = "delete"; break;}
                	case eo_UPSERT: 		{opc = "upsert"; break;}
                	case eo_SAFEDELETE: 	{opc = "safedelete"; break;}
                	case eo_UPDATEBLOCK:	{opc = "updateblock"; break;}
                	case eo_NOOP: 			{opc = "noop"; break;}
                	default: 				break;
                }
                obj.put("opcode", opc);
                
                // Bits are tested in the order normal, partial update, retention, and the first
                // set bit names the event; for example flags with both the normal and retention
                // bits give "normal", and none of the three gives "U".
                String flags = "U";
                int flagValue = espEvent.getFlags();
                if (0 != (flagValue & event.EventFlags.ef_NORMAL.value)) {
                    flags = "normal";
                } else if (0 != (flagValue & event.EventFlags.ef_PARTIALUPDATE.value)) {
                    flags = "partialupdate";
                } else if (0 != (flagValue & event.EventFlags.ef_RETENTION.value)) {
                    flags = "retention";
                }
                obj.put("flags", flags);

                for (WindowField field : schema) {
                	try {
                		// The key is put first with a null value so every schema column appears in
                		// the object even when the value is null, absent or its read throws.
                		obj.put(field.name, null);
                		switch(field.espType) {                            
	                        case INT32 : {
	                        	// Reads the field at position indx; the cast relies on the column
	                        	// type in the schema matching the ESP field type at that position.
	                        	dfESPdvInt32 int32Data = (dfESPdvInt32)espEvent.copyByExtID(espSchema, indx);
	                        	
	                        	if ((null != int32Data) && (!int32Data.isNull())) {
                        			obj.put(field.name, new Value(int32Data.getValue()));
	                        	}
	                            break;
	                        }
							case INT64 : {
								dfESPdvInt64 int64Data = (dfESPdvInt64)espEvent.copyByExtID(espSchema, indx);

								if ((null != int64Data) && (!int64Data.isNull())) {
									obj.put(field.name, new Value(int64Data.getValue()));
								}
						       break;
							}
							case DOUBLE : {
								dfESPdvDouble doubleData = (dfESPdvDouble)espEvent.copyByExtID(espSchema, indx);
								if ((null != doubleData) && (!doubleData.isNull())) {
									obj.put(field.name, new Value(doubleData.getValue()));
								}
								break;
							}
							case MONEY : {
								dfESPdvMoney moneyData = (dfESPdvMoney)espEvent.copyByExtID(espSchema, indx);
								if ((null != moneyData) && (!moneyData.isNull())) {
									obj.put(field.name, new Value(moneyData.getValue()));
								}
								break;
							}
							case UTF8STR : {
								dfESPdvString stringData = (dfESPdvString)espEvent.copyByExtID(espSchema, indx);
								if ((null != stringData) && (!stringData.isNull())) {
									obj.put(field.name, new Value(stringData.getValue()));
								}
								break;
							}
							case DATETIME : {
								dfESPdvDateTime datetimeData = (dfESPdvDateTime)espEvent.copyByExtID(espSchema, indx);
								if ((null != datetimeData) && (!datetimeData.isNull())) {
									// Date and time values are emitted as the number from
									// getTime(), the numeric form that SourceWindow.publish turns
									// back into a Date.
									obj.put(field.name, new Value(datetimeData.getValue().getTime()));
								}
								break;
							}
							case TIMESTAMP : {
								dfESPdvTimeStamp timestampData = (dfESPdvTimeStamp)espEvent.copyByExtID(espSchema, indx);
								if ((null != timestampData) && (!timestampData.isNull())) {
									obj.put(field.name, new Value(timestampData.getValue().getTime()));
								}
								break;
							}
						}
					}
                	catch(dfESPException e) {
						// We should never get here.
                        LOGGER.error("pubsub subscriber callback could not create datavar: " + e.toString());
						e.printStackTrace();
					}
                	
                    // Advanced outside the try so a failed read does not shift later columns onto
                    // the wrong positions.
                    indx++;
                }
                json.add(obj);
                
                // Skip the update for update block event.
                if (espEvent.getOpcode() == event.EventOpcodes.eo_UPDATEBLOCK) {
                	// Together with the loop increment this moves two positions ahead, so the
                	// event right after an update-block event is neither converted nor added to
                	// the array.
                	eventIndx++;
                }
            }
            // Called for every block, so an empty block reaches the node as an empty array.
            window.relatedNode.outputReceived(json);
        }
        
        /**
         * Callback when subscriber gets an error.
         * 
         * @param failure		The failure type.
         * @param code			The failure code. 
         * @param ctx           The user-defined context.
         */
        public void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes code, Object ctx) {
            // Errors are only logged; the subscription is not stopped or restarted here.
            LOGGER.error("pubsub error callback: failure = " + failure + ", code = " + code);
        }

        /**
         * Callback for the guaranteed delivery status of published event blocks.
         * 
         * @param eventBlockStatus	The status of the event blocks just sent. 
         * @param eventBlockID		The event block ID of the block. 
         * @param ctx           	The user-defined context.
         */
        public void dfESPGDpublisherCB_func(clientGDStatus eventBlockStatus, long eventBlockID, Object ctx) {
        	// We are the subscriber. This should never get called.
        }
    }

    /**
     * Only keeps the handler used to start, connect and stop the client; no connection is made
     * until connectSubscriber.
     */
    public OutputWindow(dfESPclientHandler handler) {
    	this.handler = handler;
    	this.client = null;
    	this.snapshot = false;
    }
    
    // Getters/Setters
    public String getName() {
        return this.name;
    }
    
    public void setName(String name){
        this.name = name;
    }

    public ArrayList<WindowField> getSchema() {
        return this.schema;
    }
    
    public void addColumn(WindowField col) {
        this.schema.add(col);
    }

    public OutputWindowNode getRelatedNode() {
        return relatedNode;
    }

    public void setRelatedNode(OutputWindowNode relatedNode) {
        this.relatedNode = relatedNode;
    }
    
    public boolean connectSubscriber(String url) throws UnknownHostException {
    	// Instantiate callbacks for subscriber.
        callbacks myCallbacks = new callbacks();

        // The snapshot option is appended to the caller's url as a query parameter before the
        // client is started.
        url += "?snapshot=" + (this.snapshot ? "true" : "false");
    	
    	// Instantiate the subscriber client.
        client = handler.subscriberStart(url, myCallbacks, this);
        // A null client means the start failed, so the method returns false without trying to
        // connect.
        if (client == null) {
        	OutputWindow.LOGGER.error("pubsub publisherStart() failed, url = " + url);
        	return false;
        }
        
        // A false connect result and a SocketException both end in false, and the started client
        // is left as it is.
        try {
	        // Connect the client to the running project.
        	if (!handler.connect(client)) {
	        	OutputWindow.LOGGER.error("pubsub connect() failed");
	        	return false;
	        }
        } catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
        
        return true;
    }

    /**
     * Stops the client from the last connectSubscriber call and reports false, with a log entry,
     * when the handler says the stop failed.
     */
    public boolean disconnectSubscriber() {
    	// Stop the client.
    	if (!handler.stop(client, true)) {
        	OutputWindow.LOGGER.error("pubsub stop() failed");
        	return false;
        }
    	return true;
    }
}
