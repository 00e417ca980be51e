package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

/** Stand-in for the ESP pub/sub client library (see README): what a client calls back with. */
public interface clientCallbacks {
    void dfESPsubscriberCB_func(dfESPeventblock eventBlock, dfESPschema schema, Object ctx);

    void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes code, Object ctx);

    void dfESPGDpublisherCB_func(clientGDStatus eventBlockStatus, long eventBlockID, Object ctx);
}
