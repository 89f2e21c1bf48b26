/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device;

import java.util.Iterator;
import java.util.List;

/** A snapshot of a frame's devices. */
public class DeviceTable implements Iterable<Device> {
    private final List<Device> devices;

    public DeviceTable(List<Device> devices) {
        this.devices = devices;
    }

    @Override
    public Iterator<Device> iterator() {
        return devices.iterator();
    }
}
