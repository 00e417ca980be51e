package com.ralnoro.esp.api.server;

import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvDateTime;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvDouble;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvInt32;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvInt64;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvMoney;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvString;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvTimeStamp;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * Stand-in for the ESP pub/sub client library (see README): one field value of an event, of one
 * field type. A value that was not given is null.
 */
public abstract class datavar {
    public enum FieldTypes {
        INT32, INT64, DOUBLE, MONEY, UTF8STR, DATETIME, TIMESTAMP
    }

    private final FieldTypes type;
    protected final Object value;

    protected datavar(FieldTypes type, Object value) {
        this.type = type;
        this.value = value;
    }

    public FieldTypes getType() {
        return type;
    }

    public boolean isNull() {
        return value == null;
    }

    /** The value as one token of a line on the wire: "~" for null, else URL-encoded text. */
    public String toWire() {
        if (value == null) {
            return "~";
        }
        String text = value.toString();
        if (value instanceof byte[]) {
            text = Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value instanceof Date) {
            text = Long.toString(((Date) value).getTime());
        }
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Reads a token written by toWire back into a value of the given type. */
    public static datavar fromWire(FieldTypes type, String token) {
        String text = token.equals("~") ? null : URLDecoder.decode(token, StandardCharsets.UTF_8);
        switch (type) {
            case INT32: return text == null ? new dfESPdvInt32() : new dfESPdvInt32(Integer.parseInt(text));
            case INT64: return text == null ? new dfESPdvInt64() : new dfESPdvInt64(Long.parseLong(text));
            case DOUBLE: return text == null ? new dfESPdvDouble() : new dfESPdvDouble(Double.parseDouble(text));
            case MONEY: return text == null ? new dfESPdvMoney() : new dfESPdvMoney(Base64.getDecoder().decode(text));
            case UTF8STR: return new dfESPdvString(text);
            case DATETIME: return text == null ? new dfESPdvDateTime() : new dfESPdvDateTime(new Date(Long.parseLong(text)));
            default: return text == null ? new dfESPdvTimeStamp() : new dfESPdvTimeStamp(new Date(Long.parseLong(text)));
        }
    }
}
