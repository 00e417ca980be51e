package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

import java.util.Date;

/** Stand-in for the ESP pub/sub client library (see README): a timestamp field value. */
public class dfESPdvTimeStamp extends datavar {
    public dfESPdvTimeStamp() {
        super(FieldTypes.TIMESTAMP, null);
    }

    public dfESPdvTimeStamp(Date value) {
        super(FieldTypes.TIMESTAMP, value);
    }

    public Date getValue() {
        return (Date) value;
    }
}
