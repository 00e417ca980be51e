package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event.EventOpcodes;
import com.ralnoro.esp.api.server.eventblock.EventBlockType;

import java.util.ArrayList;

/**
 * Stand-in for the ESP pub/sub client library (see README): the events sent together in one
 * block. On the wire a block is one line: its type, then each event, split by "|".
 */
public class dfESPeventblock {
    private final ArrayList<dfESPevent> events;
    private final EventBlockType type;

    public dfESPeventblock(ArrayList<dfESPevent> events, EventBlockType type) {
        this.events = events;
        this.type = type;
    }

    public int getSize() {
        return events.size();
    }

    public dfESPevent getEvent(int index) {
        return events.get(index);
    }

    public String toWire() {
        StringBuilder line = new StringBuilder(type.name());
        for (dfESPevent event : events) {
            line.append('|').append(event.toWire());
        }
        return line.toString();
    }

    /** Reads a line written by toWire, checking each event against the schema. */
    public static dfESPeventblock fromWire(String line, dfESPschema schema) throws dfESPException {
        String[] parts = line.split("\\|");
        ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
        for (int i = 1; i < parts.length; i++) {
            String[] tokens = parts[i].split(",", -1);
            if (tokens.length - 2 != schema.getTypes().size()) {
                throw new dfESPException("event has " + (tokens.length - 2) + " values, schema has " + schema.getTypes().size() + " fields");
            }
            ArrayList<datavar> values = new ArrayList<datavar>();
            for (int field = 2; field < tokens.length; field++) {
                values.add(datavar.fromWire(schema.getTypes().get(field - 2), tokens[field]));
            }
            events.add(new dfESPevent(schema, values, EventOpcodes.valueOf(tokens[0]), Integer.parseInt(tokens[1])));
        }
        return new dfESPeventblock(events, EventBlockType.valueOf(parts[0]));
    }
}
