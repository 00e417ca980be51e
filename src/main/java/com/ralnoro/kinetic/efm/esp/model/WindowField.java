/*
 * Describes one window column by name and ESP field type and derives the matching DSA value type
 * once, at construction; toJson renders all three as strings.
 */
package com.ralnoro.kinetic.efm.esp.model;

import com.ralnoro.esp.api.server.datavar;

import org.dsa.iot.dslink.node.value.ValueType;
import org.dsa.iot.dslink.util.json.JsonObject;

public class WindowField {
    // window field name
    public String name;
    // window field type
    public datavar.FieldTypes espType;
    // DSA value type matching the window field type
    public ValueType dsaType;

    // constructor
	public WindowField(String name, datavar.FieldTypes espType) {
		this.name = name;
		this.espType = espType;
		// Derived only here, so assigning espType later does not update dsaType.
		this.dsaType = getDsaTypeForEspType(this.espType);
	}
	
	public JsonObject toJson(){
	    JsonObject retVal = new JsonObject();
	    retVal.put("name", this.name);
	    retVal.put("espType", this.espType.toString());
	    retVal.put("dsaType", this.dsaType.toJsonString());
	    
	    return retVal;
	}


	/**
	 * All numeric and date/time types map to NUMBER, UTF8STR to STRING and MONEY to BINARY; any
	 * other type returns null.
	 */
	public static ValueType getDsaTypeForEspType(datavar.FieldTypes espType) {
	    ValueType retVal = null;
	    switch (espType) {
	        case INT32: retVal = ValueType.NUMBER; break;
	        case INT64: retVal = ValueType.NUMBER; break;
	        case DOUBLE: retVal = ValueType.NUMBER; break;
	        case DATETIME: retVal = ValueType.NUMBER; break;
            case TIMESTAMP: retVal = ValueType.NUMBER; break;
	        case UTF8STR: retVal = ValueType.STRING; break;
	        case MONEY: retVal = ValueType.BINARY; break;
	    }
	    
	    return retVal;
	}
}
