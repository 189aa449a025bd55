package com.webaction.proc.events;

import java.util.Map;

/**
 * Stand-in for the stream platform's event class, which the platform supplies at run time.
 * It holds only what TrinoInsertUDF uses and is left out of the packaged jar.
 */
public class WAEvent {

    public Map<String, Object> metadata;
    public Object[] data;
}
