/*
 * Checks that SourceWindow keeps the events of a block whose inject failed and sends them with the
 * next block. The handler override records each block's size and fails only the first inject.
 * publish returns false for event 1 and true for event 2, and the recorded sizes 1 then 2 show
 * that the second block carried both events.
 */
package com.ralnoro.kinetic.efm.esp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.datavar;

import java.util.ArrayList;
import java.util.HashMap;

import org.dsa.iot.dslink.node.value.Value;
import org.junit.Test;

public class SourceWindowTest {
    @Test
    public void eventsOfABlockThatFailedToGoOutAreSentWithTheNextBlock() throws Exception {
        ArrayList<Integer> blockSizes = new ArrayList<Integer>();
        SourceWindow window = new SourceWindow(new dfESPclientHandler() {
            @Override
            public boolean publisherInject(dfESPclient client, dfESPeventblock eventBlock) {
                blockSizes.add(eventBlock.getSize());
                // The size is recorded before this test, so the first call sees one entry and
                // returns false, and every later call returns true.
                return blockSizes.size() > 1;
            }
        });
        window.addField(new WindowField("id", datavar.FieldTypes.INT32));
        window.setEspSchema(new dfESPschema("id:INT32"));
        HashMap<String, Value> fields = new HashMap<String, Value>();
        fields.put("id", new Value(1));
        assertFalse(window.publish(fields));
        fields.put("id", new Value(2));
        assertTrue(window.publish(fields));
        assertEquals("[1, 2]", blockSizes.toString());
    }
}
