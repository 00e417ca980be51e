package com.ralnoro.esp.api.server;

/** Stand-in for the ESP pub/sub client library (see README): event opcodes and flags. */
public class event {
    public enum EventOpcodes {
        eo_INSERT, eo_UPDATE, eo_DELETE, eo_UPSERT, eo_SAFEDELETE, eo_UPDATEBLOCK, eo_NOOP
    }

    public enum EventFlags {
        ef_NORMAL(1), ef_PARTIALUPDATE(2), ef_RETENTION(4);

        public final int value;

        EventFlags(int value) {
            this.value = value;
        }
    }
}
