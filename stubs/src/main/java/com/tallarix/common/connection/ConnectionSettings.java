/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.common.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A device's connection settings, as name and value pairs. */
public class ConnectionSettings {
    private final Map<String, String> settings = new ConcurrentHashMap<String, String>();

    public ConnectionSettings(String[][] pairs) {
        for (String[] pair : pairs) {
            settings.put(pair[0], pair[1]);
        }
    }

    public boolean hasSetting(String name) {
        return settings.containsKey(name);
    }

    public String getSetting(String name) {
        return settings.get(name);
    }

    public void setPersistentSetting(String name, String value) {
        settings.put(name, value);
    }
}
