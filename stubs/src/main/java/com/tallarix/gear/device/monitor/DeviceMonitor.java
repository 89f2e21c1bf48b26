/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device.monitor;

/** Wraps a device for the monitor pool. */
public class DeviceMonitor {
    private final IMonitoredDevice device;

    public DeviceMonitor(IMonitoredDevice device) {
        this.device = device;
    }

    void tick() {
        device.serviceDevice();
        device.tickOnline();
    }
}
