/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;

public interface JsonShareServer {
    void shareDevice(int slot, Device device);

    void unshareDevice(int slot);

    Device getSharedDevice(int slot);

    void close();
}
