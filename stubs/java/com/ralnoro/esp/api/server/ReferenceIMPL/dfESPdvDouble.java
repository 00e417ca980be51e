package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

/** Stand-in for the ESP pub/sub client library (see README): a double field value. */
public class dfESPdvDouble extends datavar {
    public dfESPdvDouble() {
        super(FieldTypes.DOUBLE, null);
    }

    public dfESPdvDouble(Double value) {
        super(FieldTypes.DOUBLE, value);
    }

    public Double getValue() {
        return (Double) value;
    }
}
