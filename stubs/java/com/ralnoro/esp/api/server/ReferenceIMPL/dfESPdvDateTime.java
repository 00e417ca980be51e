package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

import java.util.Date;

/** Stand-in for the ESP pub/sub client library (see README): a date and time field value. */
public class dfESPdvDateTime extends datavar {
    public dfESPdvDateTime() {
        super(FieldTypes.DATETIME, null);
    }

    public dfESPdvDateTime(Date value) {
        super(FieldTypes.DATETIME, value);
    }

    public Date getValue() {
        return (Date) value;
    }
}
