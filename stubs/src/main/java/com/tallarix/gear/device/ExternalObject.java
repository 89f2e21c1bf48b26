/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device;

/** A resource a device hands to the host: its type and bytes. */
public class ExternalObject {
    private final int oid;
    private final String type;
    private final byte[] data;
    private boolean showStatus;

    public ExternalObject(int oid, String type, byte[] data) {
        this.oid = oid;
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }
}
