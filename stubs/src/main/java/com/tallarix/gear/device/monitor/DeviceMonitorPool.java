/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One daemon thread that services every monitored device every few seconds. */
public class DeviceMonitorPool {
    private static final long TICK_MILLIS = 5000;
    private static final DeviceMonitorPool DEFAULT = new DeviceMonitorPool();

    private final List<DeviceMonitor> monitors = new CopyOnWriteArrayList<DeviceMonitor>();

    private DeviceMonitorPool() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(TICK_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                for (DeviceMonitor m : monitors) {
                    try {
                        m.tick();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "DeviceMonitorPool");
        t.setDaemon(true);
        t.start();
    }

    public static DeviceMonitorPool getDefault() {
        return DEFAULT;
    }

    public void addDevice(DeviceMonitor m) {
        monitors.add(m);
    }

    public void removeDevice(DeviceMonitor m) {
        monitors.remove(m);
    }
}
