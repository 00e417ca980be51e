package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

/** Stand-in for the ESP pub/sub client library (see README): a 64-bit integer field value. */
public class dfESPdvInt64 extends datavar {
    public dfESPdvInt64() {
        super(FieldTypes.INT64, null);
    }

    public dfESPdvInt64(Long value) {
        super(FieldTypes.INT64, value);
    }

    public Long getValue() {
        return (Long) value;
    }
}
