package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar.FieldTypes;

import java.util.ArrayList;

/**
 * Stand-in for the ESP pub/sub client library (see README): the fields of a window in order, read
 * from text of the form "name:TYPE,name:TYPE", each TYPE a datavar.FieldTypes name.
 */
public class dfESPschema {
    private final String text;
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<FieldTypes> types = new ArrayList<FieldTypes>();

    public dfESPschema(String text) {
        this.text = text;
        for (String field : text.split(",")) {
            String[] nameAndType = field.split(":");
            names.add(nameAndType[0].trim());
            types.add(FieldTypes.valueOf(nameAndType[1].trim()));
        }
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<FieldTypes> getTypes() {
        return types;
    }

    @Override
    public String toString() {
        return text;
    }
}
