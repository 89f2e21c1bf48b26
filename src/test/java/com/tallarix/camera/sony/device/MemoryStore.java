/*
 * Keeps device settings in a map from device id to a settings map, copying the map on each save
 * and load so later changes to a caller's map don't reach the stored one.
 */
package com.tallarix.camera.sony.device;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An ICameraStore for tests, kept in memory. */
class MemoryStore implements ICameraStore {
    final Map<String, Map<String, Object>> saved = new ConcurrentHashMap<String, Map<String, Object>>();

    @Override
    public Map<String, Object> loadDeviceSettings(String id) {
        Map<String, Object> s = saved.get(id);
        return (s == null) ? null : new HashMap<String, Object>(s);
    }

    @Override
    public boolean saveDeviceSettings(String id, Map<String, Object> settings) {
        saved.put(id, new HashMap<String, Object>(settings));
        // Always reports success, as does erase.
        return true;
    }

    @Override
    public boolean eraseDeviceSettings(String id) {
        saved.remove(id);
        return true;
    }
}
