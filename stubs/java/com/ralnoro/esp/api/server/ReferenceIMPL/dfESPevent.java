package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event.EventOpcodes;

import java.util.ArrayList;

/**
 * Stand-in for the ESP pub/sub client library (see README): one event, holding one value per
 * schema field.
 */
public class dfESPevent {
    private final ArrayList<datavar> values;
    private final EventOpcodes opcode;
    private final int flags;

    /** Throws when the values are not one per schema field, each of that field's type. */
    public dfESPevent(dfESPschema schema, ArrayList<datavar> values, EventOpcodes opcode, int flags) throws dfESPException {
        if (values.size() != schema.getTypes().size()) {
            throw new dfESPException("event has " + values.size() + " values, schema has " + schema.getTypes().size() + " fields");
        }
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null || values.get(i).getType() != schema.getTypes().get(i)) {
                throw new dfESPException("value " + i + " does not fit field " + schema.getNames().get(i) + " of type " + schema.getTypes().get(i));
            }
        }
        this.values = new ArrayList<datavar>(values);
        this.opcode = opcode;
        this.flags = flags;
    }

    public EventOpcodes getOpcode() {
        return opcode;
    }

    public int getFlags() {
        return flags;
    }

    /** The value at a field's position in the schema. */
    public datavar copyByExtID(dfESPschema schema, int index) throws dfESPException {
        if (index < 0 || index >= values.size()) {
            throw new dfESPException("no field at position " + index + " of schema " + schema);
        }
        return values.get(index);
    }

    /** The event as text: opcode, flags, then each value, split by commas. */
    String toWire() {
        StringBuilder text = new StringBuilder(opcode.name()).append(',').append(flags);
        for (datavar value : values) {
            text.append(',').append(value.toWire());
        }
        return text.toString();
    }
}
