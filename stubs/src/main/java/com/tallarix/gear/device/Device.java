/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device;

import com.tallarix.gear.device.monitor.DeviceMonitorPool;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** A device in a slot of a frame, with its param table and listeners. */
public abstract class Device {
    private static final ObjectID NAME_OID = OIDUtils.getFrom(65281);

    private final int slot;
    private final GearFrame frame;
    private final Map<ObjectID, Param<?>> params = new LinkedHashMap<ObjectID, Param<?>>();
    private final List<DeviceListener2> listeners = new CopyOnWriteArrayList<DeviceListener2>();
    private volatile boolean online;
    private volatile boolean closed;
    private volatile Object lastName;

    /** The pool whose thread services the monitored devices. */
    protected DeviceMonitorPool dmp = DeviceMonitorPool.getDefault();

    public Device(int slot, GearFrame frame) {
        this.slot = slot;
        this.frame = frame;
    }

    public int getSlot() {
        return slot;
    }

    public GearFrame getFrame() {
        return frame;
    }

    public String getPrimaryIdentifier() {
        return frame.getPrimaryIdentifier() + "." + slot;
    }

    /** The name is the value of param 0xFF01; a change is told to listeners as "DeviceName". */
    public String getDeviceName() {
        Param<?> p = getParam(NAME_OID);
        return (p == null) ? null : p.getValueAsString();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean putParam(Param<?> param) {
        if (param.getOid().equals(NAME_OID)) {
            lastName = param.getValueAsString();
            param.addParamListener(p -> {
                Object old = lastName;
                lastName = p.getValueAsString();
                if (!Objects.equals(old, lastName)) {
                    for (DeviceListener2 l : listeners) {
                        l.propertyUpdated("DeviceName", old, lastName);
                    }
                }
            });
        }
        synchronized (params) {
            params.put(param.getOid(), param);
        }
        return true;
    }

    public Param<?> getParam(ObjectID oid) {
        synchronized (params) {
            return params.get(oid);
        }
    }

    public ParamTable getParams() {
        synchronized (params) {
            return new ParamTable(new ArrayList<Param<?>>(params.values()));
        }
    }

    public Param<?> locateParam(ObjectID oid) {
        return locateParam(oid.getStrOID());
    }

    /** Finds a param of the table, or a field "<struct>.<index>.<key>" of a struct param. */
    public Param<?> locateParam(String oid) {
        Param<?> found = getParam(OIDUtils.getFrom(oid));
        if (found != null) {
            return found;
        }
        for (Param<?> p : getParams()) {
            String prefix = p.getOid().getStrOID() + ".";
            if (p instanceof ParamStruct && oid.startsWith(prefix)) {
                String[] rest = oid.substring(prefix.length()).split("\\.", 2);
                try {
                    int index = Integer.parseInt(rest[0]);
                    if (rest.length == 2 && index >= 0 && index < p.getElementCount()) {
                        SubParam sp = ((ParamStruct) p).getValue(index).getSubParam(rest[1]);
                        if (sp != null) {
                            return sp.getParam();
                        }
                    }
                } catch (NumberFormatException e) {
                    // not a struct field
                }
            }
        }
        return null;
    }

    public void addDeviceListener(DeviceListener2 l) {
        listeners.add(l);
    }

    public void removeDeviceListener(DeviceListener2 l) {
        listeners.remove(l);
    }

    public void notifyDeviceChanged() {
        for (DeviceListener2 l : listeners) {
            l.deviceChanged(this);
        }
    }

    public void notifyStatusChanged() {
        for (DeviceListener2 l : listeners) {
            l.statusChanged(this);
        }
    }

    protected void doInitDevice() {
        notifyDeviceChanged();
    }

    public Command createCommand(ObjectID oid) {
        return new Command(oid);
    }

    /** Marks the device closed, stops it, tells the listeners and takes it out of its frame. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        stopDevice();
        for (DeviceListener2 l : listeners) {
            l.deviceClosed(this);
        }
        frame.removeDevice(this);
    }

    protected void stopDevice() {
    }

    public String validateNewDevice(com.tallarix.common.connection.ConnectionSettings settings) {
        return "OK";
    }

    public void initDevice() {
    }

    public void refreshAll() {
    }

    public void reboot() throws IOException {
    }

    public boolean rebuildParameter(ObjectID oid) {
        return false;
    }

    public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
        return null;
    }

    public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
        return null;
    }

    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
        return null;
    }

    public Map<String, Object> savePersistentValues() throws ParameterEncodingException {
        return new LinkedHashMap<String, Object>();
    }

    public void restorePersistentValues(Map<String, Object> values) throws ParameterEncodingException {
    }

    public boolean isInitialized() {
        return true;
    }

    public abstract void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException;

    public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
        requestParamChange(param, 0, newValue);
    }
}
