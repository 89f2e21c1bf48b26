/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A frame holds devices, each added once, and tells its listeners as they come and go. */
public class GearFrame {
    private final ConnectionSettings settings;
    private final List<Device> devices = new ArrayList<Device>();
    private final List<GearFrameListener> listeners = new CopyOnWriteArrayList<GearFrameListener>();

    public GearFrame(ConnectionSettings settings) {
        this.settings = settings;
    }

    public String getPrimaryIdentifier() {
        return settings.getSetting("node-name");
    }

    public void addGearFrameListener(GearFrameListener l) {
        listeners.add(l);
    }

    public void addDevice(Device d) {
        synchronized (devices) {
            if (devices.contains(d)) {
                return;
            }
            devices.add(d);
        }
        for (GearFrameListener l : listeners) {
            l.deviceAdded(this, d);
        }
    }

    public void removeDevice(Device d) {
        synchronized (devices) {
            if (!devices.remove(d)) {
                return;
            }
        }
        for (GearFrameListener l : listeners) {
            l.deviceRemoved(this, d);
        }
    }

    public DeviceTable getDevices() {
        synchronized (devices) {
            return new DeviceTable(new ArrayList<Device>(devices));
        }
    }
}
