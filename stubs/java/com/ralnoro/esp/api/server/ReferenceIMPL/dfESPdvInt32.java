package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

/** Stand-in for the ESP pub/sub client library (see README): a 32-bit integer field value. */
public class dfESPdvInt32 extends datavar {
    public dfESPdvInt32() {
        super(FieldTypes.INT32, null);
    }

    public dfESPdvInt32(Integer value) {
        super(FieldTypes.INT32, value);
    }

    public Integer getValue() {
        return (Integer) value;
    }
}
