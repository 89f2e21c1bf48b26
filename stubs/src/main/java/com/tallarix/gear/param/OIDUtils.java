/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

import java.util.concurrent.ConcurrentHashMap;

/** Gives one cached ObjectID per OID string, so callers may compare OIDs with ==. */
public class OIDUtils {
    private static final ConcurrentHashMap<String, ObjectID> cache = new ConcurrentHashMap<String, ObjectID>();

    private OIDUtils() {
    }

    public static ObjectID getFrom(String oid) {
        return cache.computeIfAbsent(oid, ObjectID::new);
    }

    /** A numeric OID is written in hex, so 65281 is "0xFF01". */
    public static ObjectID getFrom(int oid) {
        return getFrom(String.format("0x%04X", oid));
    }
}
