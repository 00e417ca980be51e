package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

/** Stand-in for the ESP pub/sub client library (see README): a money field value, kept as the bytes the link hands over. */
public class dfESPdvMoney extends datavar {
    public dfESPdvMoney() {
        super(FieldTypes.MONEY, null);
    }

    public dfESPdvMoney(byte[] value) {
        super(FieldTypes.MONEY, value);
    }

    public byte[] getValue() {
        return (byte[]) value;
    }
}
