/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device;

public interface DeviceListener2 {
    void statusChanged(Device dev);

    void deviceChanged(Device dev);

    void deviceClosed(Device dev);

    void propertyUpdated(String prop, Object old, Object val);
}
