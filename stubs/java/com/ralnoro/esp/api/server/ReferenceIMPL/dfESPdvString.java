package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

/** Stand-in for the ESP pub/sub client library (see README): a UTF-8 string field value. */
public class dfESPdvString extends datavar {
    public dfESPdvString() {
        super(FieldTypes.UTF8STR, null);
    }

    public dfESPdvString(String value) {
        super(FieldTypes.UTF8STR, value);
    }

    public String getValue() {
        return (String) value;
    }
}
