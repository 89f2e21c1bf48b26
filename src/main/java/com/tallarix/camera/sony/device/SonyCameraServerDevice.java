/*
 * Publishes a server device on the camera frame that gathers the frame's open, initialized Sony
 * camera devices into three list parameters (camslots, camera.list, cna.list) and sends
 * server-wide options to every camera. initDevice builds the parameter tree from a JSON template,
 * restores stored values and then calls rebuildDeviceList. A frame listener and a per-device
 * listener call rebuildDeviceList again whenever devices come, go, change or are renamed. Status
 * callbacks such as cameraStatusChanged and cnaConnected then patch single fields of those lists
 * by searching for the matching entry. Edits from the UI or from remote callers pass through
 * requestParamChange, which refuses read-only list fields, forwards CNA settings to the open
 * connection and saves accepted options to the camera store under storeLock.
 */
package com.tallarix.camera.sony.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.sharecentre.IRemoteChangeDevice;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This device represents a Camera Interface Server on the Camera Host Frame
 */
public class SonyCameraServerDevice extends Device implements IAlwaysRemovableDevice, IRemoteChangeDevice {

    // server parameters (params.*)
    public static final String OID_ACTIVE_SLOT_R = "params.camslots.active";        // int
    /**
     * Holds one id/name entry per initialized camera. rebuildDeviceList writes it and also copies
     * it to every camera through updateCamList. A change to it reaches paramChanged through
     * internalUpdates but matches no case there.
     */
    public static final String OID_SERVER_CAMSLOTS_R = "params.camslots";           // array struct
    /**
     * Flipped between 0 and 1 on each rebuild of the lists, so its value differs from the previous
     * one every time the lists are republished.
     */
    public static final String OID_SERVER_CAMUPDATE_R = "params.camupdate";         // int

    /**
     * Both active options accept only SERVER_OPTIONS_OFF or SERVER_OPTIONS_ON in
     * requestParamChange. Active-on-select is pushed to each camera; active-on-command is handed
     * to SonyCnaConnection as one setting.
     */
    public static final String OID_SERVER_OPTIONS_ACTIVE_ON_SELECT = "params.options.activeonselect";  // int
    public static final String OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND = "params.options.activeoncommand";  // int
    /**
     * Accepted only within MIN_SIDEBAR_WIDTH..MAX_SIDEBAR_WIDTH inclusive, and passed on to each
     * camera by paramChanged and rebuildDeviceList.
     */
    public static final String OID_SERVER_OPTIONS_SIDEBAR_WIDTH = "params.options.sidebarwidth";        // int
    public static final int SERVER_OPTIONS_OFF = 0;
    public static final int SERVER_OPTIONS_ON  = 1;

    // Logger configuration
    public static final String OID_SERVER_OPTIONS_LOGLEVEL = "params.options.loglevel";         // int

    // server parameters (camera.*)
    public static final String OID_SERVER_CAMERA_LIST = "camera.list";    // array struct

    /**
     * Sub-keys of each camera.list entry. cameraStatusChanged finds an entry by its slot field and
     * rewrites only the status and alarms fields.
     */
    public static final String SUBOID_CAMERA_DATA_SLOT = "slot";          // int
    public static final String SUBOID_CAMERA_DATA_NAME = "name";          // string
    public static final String SUBOID_CAMERA_DATA_EMULATION_MODE = "emulation";  // int
    public static final String SUBOID_CAMERA_DATA_IP = "ip";              // string
    public static final String SUBOID_CAMERA_DATA_DEVICENUM = "devicenum";        // int
    public static final String SUBOID_CAMERA_DATA_STATUS = "status";              // int
    public static final String SUBOID_CAMERA_DATA_ALARM_STATUS = "alarms";        // int

    // server parameters (cna.*)
    public static final String OID_SERVER_CNA_LIST = "cna.list";         // array struct

    /**
     * Sub-keys of each cna.list entry. The ip field holds the IP:PORT identifier that locateCna
     * and getCnaFromOid match on. Only operating, minscan and scantimeout may be changed through
     * requestParamChange.
     */
    public static final String SUBOID_CNA_DATA_IP = "ip";                // String
    public static final String SUBOID_CNA_DATA_EMULATION_MODE = "emulation";  // int
    public static final String SUBOID_CNA_DATA_NUM_CAMS = "numcams";     // int
    public static final String SUBOID_CNA_DATA_OPERATING_MODE = "operating";     // int
    public static final String SUBOID_CNA_DATA_MIN_SCAN_MILLIS = "minscan";      // int
    public static final String SUBOID_CNA_DATA_SCAN_TIMEOUT_MILLIS = "scantimeout";  // int
    public static final String SUBOID_CNA_DATA_STATUS = "status";        // int

    /**
     * rebuildDeviceList derives these from the CNA-disconnected bit of a camera's alarm status,
     * and cnaConnected later sets them directly.
     */
    public static final int CNA_STATUS_DISCONNECTED = 0;
    public static final int CNA_STATUS_CONNECTED = 1;


    /**
     * Inclusive bounds: 0 and 500 are accepted, while -1 and 501 are refused.
     */
    public static final int MIN_SIDEBAR_WIDTH = 0;
    public static final int MAX_SIDEBAR_WIDTH = 500;

    /**
     * Key under which the server options are loaded from and saved to the camera store.
     */
    public static final String SERVER_ID = "SonyCameraServerDevice";
    /**
     * Placeholder name used when a list would otherwise be empty; the placeholder CNA entry also
     * stores it as its ip field and map key.
     */
    public static final String NULL_STRING = "No Camera Connected";

    /**
     * Named after this device's primary identifier; its level is restored from the store and
     * changed through the loglevel option.
     */
    private GenericCameraLogger log;
    /**
     * Taken from the frame at construction; every load and save of server settings goes through
     * storeLock.
     */
    private ICameraStore cameraStore;
    private Object storeLock = new Object();        // guards access to the camera store

    /**
     * Attached in initDevice to the camslots parameter and the three option parameters, so their
     * changes are routed to paramChanged.
     */
    private ParamListener internalUpdates = new ParamListener() {
        public void paramChanged(Param<?> param) {
            SonyCameraServerDevice.this.paramChanged(param);
        }
    };

    /**
     * The shareServer that is sharing our devices.
     */
    private JsonShareServer shareServer;

    /**
     * All the devices we know about, registered as listeners
     */
    private Set<Device> knownDevices = new HashSet<Device>();

    /**
     * Listen to the devices so we know when to rebuild the device list.
     */
    private DeviceListener2 dl = new DeviceListener2() {
        public void statusChanged(Device dev) {}
        // Any change to a tracked device republishes all three lists, because names, slots and
        // status fields are copied from the devices.
        public void deviceChanged(Device dev) { rebuildDeviceList(); }
        // Detaches and forgets the device so the set does not keep closed devices.
        // rebuildDeviceList skips closed devices, so a closed device is never added back.
        public void deviceClosed(Device dev) {
            dev.removeDeviceListener(this);
            synchronized (knownDevices) {
                knownDevices.remove(dev);
            }
        }
        public void propertyUpdated(String prop, Object old, Object val) {
            // Only a rename matters here, because the device name is copied into both camslots and
            // camera.list.
            if ("DeviceName".equals(prop)) rebuildDeviceList();
        }
    };

    /**
     * Construct a new SonyCameraServerDevice and add it to its frame
     */
    public SonyCameraServerDevice(SonyCameraFrame frame) {
        super(0, frame);
        log = GenericCameraLogger.getLogger(this.getPrimaryIdentifier());
        cameraStore = frame.getCameraStore();

        // The parameter tree is built before the frame listener is registered, so the first list
        // rebuild happens inside initDevice. Devices added later trigger rebuilds through the
        // listener below.
        initDevice();

        // listen for devices coming and going
        frame.addGearFrameListener(new GearFrameListener() {
            public void deviceAdded(GearFrame frame, Device dev) {
                if (shareServer!=null) {
                    // When a different device is already shared under the same slot, it is
                    // unshared before the new device is shared under that slot.
                    Device current = shareServer.getSharedDevice(dev.getSlot());
                    if (current!=null && current!=dev) {
                        shareServer.unshareDevice(dev.getSlot());
                    }
                    shareServer.shareDevice(dev.getSlot(), dev);
                }
                // Runs even without a share server, so the lists always follow the frame's
                // devices.
                rebuildDeviceList();
            }
            public void deviceRemoved(GearFrame frame, Device dev) {
                // Unshares only when the slot still holds this exact device. A replacement that
                // deviceAdded already shared in that slot is left alone.
                if (shareServer!=null && shareServer.getSharedDevice(dev.getSlot())==dev) {
                    shareServer.unshareDevice(dev.getSlot());
                }
                rebuildDeviceList();
            }
            public void frameClosed(GearFrame frame, int reason) {}
            public void statusChanged(GearFrame fr, int old, String msg) {}
        });
    }

    @Override
    public void close() {
        // The share server is closed and cleared before the base close, so frame events that
        // arrive afterwards find it null and skip sharing.
        if (shareServer!=null) {
            shareServer.close();
            shareServer = null;
        }
        super.close();
    }

    @Override
    public boolean putParam(Param<?> param) {
        // if the device is closed, do not add any parameters
        if (isClosed()) {
            return false;
        }
        return super.putParam(param);
    }

    /**
     * Ensure that the new Device is valid.
     *
     * There cannot be two devices pointing to the same CNA in GATEWAY mode,
     * and only one MCS on a CNA can be configured at a time.
     *
     * @param newConnectionSettings The ConnectionSettings structure for the new device
     * @return a status message indicating whether the new device is invalid
     *         (if not valid), or "OK" (if valid).
     */
    @Override
    public String validateNewDevice(ConnectionSettings newConnectionSettings) {
        // if the device is closed, does not make sense to validate new devices
        if (isClosed()) {
            return "Frame closed";
        }
        boolean valid = true;
        String msg = "OK";

        DeviceTable dt = getFrame().getDevices();

        // options for new device
        String newIp = newConnectionSettings.getSetting("address");
        // These three settings must be numeric text; otherwise Integer.parseInt throws
        // NumberFormatException out of this method.
        int newPort = Integer.parseInt(newConnectionSettings.getSetting("port"));
        int newCnaMode = Integer.parseInt(newConnectionSettings.getSetting("cnamode"));
        int newCamId = Integer.parseInt(newConnectionSettings.getSetting("cameraid"));

        // loop over all known devices
        for (Device d : dt) {
            // Only open Sony camera devices can conflict; the server itself and other device kinds
            // are ignored.
            if (d.isClosed() || !(d instanceof SonyCameraDevice)) {
                // Skip over closed and non-Sony devices.
                continue;
            }
            // options for current device
            ConnectionSettings deviceSettings = ((SonyCameraDevice)d).getConnectionSettings();
            String deviceIp = deviceSettings.getSetting("address");
            int devicePort = Integer.parseInt(deviceSettings.getSetting("port"));

            // check for same IP and port address
            if (deviceIp.equals(newIp) && devicePort == newPort) {
                if (deviceSettings.hasSetting("cnamode")) {                     // check if it's using a CNA connection and check the CNA mode
                    int deviceCnaMode = Integer.parseInt(deviceSettings.getSetting("cnamode"));
                    if (deviceCnaMode == ProtocolParamAdapter.CNA_MODE_GATEWAY) {
                        // there can only be one device pointing to a CNA in mode GATEWAY
                        valid = false;
                        msg = "Connection to CNA at " + deviceIp + ":" + devicePort + " in GATEWAY mode already exists.";
                        break;
                    }
                    else { // the existing device is not in GATEWAY mode
                        if (newCnaMode == ProtocolParamAdapter.CNA_MODE_GATEWAY) {
                            // there can only be one device pointing to a CNA in mode GATEWAY
                            valid = false;
                            msg = "CNA at " + deviceIp + ":" + devicePort + " is already configured in MCS mode.";
                            break;
                        }
                        else { // neither device is in GATEWAY mode
                            // only one device per camera ID may point to a CNA
                            int deviceCamId = Integer.parseInt(deviceSettings.getSetting("cameraid"));
                            if (deviceCamId == newCamId) {
                                valid = false;
                                msg = "Connection to camera with device number " + deviceCamId + " already exists on CNA at " + deviceIp + ":" + devicePort;
                                break;
                            }
                        }
                    }
                }
                else {                                                          // device is not using CNA connection
                    // An existing device at the same address and port that has no cnamode setting
                    // blocks the new one in every case.
                    valid = false;
                    msg = "Connection to CNA at " + deviceIp + ":" + devicePort + " in GATEWAY mode already exists.";
                    break;
                }
            }
        }

        // return msg if OK
        if (valid) {
            // msg starts as OK and is replaced only on the conflict paths, each of which also
            // clears valid.
            msg = "OK";
        }

        return msg;
    }

    @Override
    public void initDevice() {
        // A closed device is left untouched and no status change is announced.
        if (isClosed()) {
            return;
        }
        try {
            // Values of the persistent parameters are captured before the template rebuilds the
            // parameter tree and written back after it, so a re-init through refreshAll keeps
            // them.
            Map<String,Object> savedValues = savePersistentValues();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The template is looked up relative to SonyCameraDevice's package. A missing resource
            // yields null here, and the resulting NullPointerException lands in the catch below.
            InputStream is = SonyCameraDevice.class.getResourceAsStream("templates/ControlTemplate.ogjson");
            byte[] inBytes = new byte[1024];
            // Copies the stream in chunks of up to 1024 bytes until read returns -1.
            for (int read=is.read(inBytes); read >= 0; read=is.read(inBytes)) {
                baos.write(inBytes, 0, read);
            }
            is.close();
            
            // The bytes are decoded as UTF-8 and parsed into a map. The parameters are built only
            // when the payload key holds a map; otherwise no template is applied.
            Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(new String(baos.toByteArray(), "UTF-8"));
            
            Object payload = retMap.get("payload");
            if (payload instanceof Map) {
                JsonDeviceLink.getDefault().initDevice(this, (Map)payload);
            }

            restorePersistentValues(savedValues);

            // Stored option values are applied before any listener is attached, so paramChanged
            // does not see them. For that reason the active-on-command value is handed to
            // SonyCnaConnection by hand below, and the select and sidebar values reach the cameras
            // through rebuildDeviceList.
            loadServerSettings();

            Param<?> p = getParam(OIDUtils.getFrom(OID_SERVER_CAMSLOTS_R));
            p.addParamListener(internalUpdates);
            p = getParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_ACTIVE_ON_SELECT));
            p.addParamListener(internalUpdates);
            p = getParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND));
            p.addParamListener(internalUpdates);
            // At this point p refers to the active-on-command parameter; it is reassigned to the
            // sidebar parameter only on the next line.
            SonyCnaConnection.setActiveOnCommand((Integer)p.getValue(0));
            p = getParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_SIDEBAR_WIDTH));
            p.addParamListener(internalUpdates);

            rebuildDeviceList();
            doInitDevice();
        }
        catch (Exception ex) {
            // Any exception above is printed and ends the sequence early, but notifyStatusChanged
            // below still runs.
            ex.printStackTrace();
        }
        notifyStatusChanged();
    }

    /**
     * Rebuilds camslots, camera.list and cna.list from scratch out of the frame's device table. It
     * then pushes the camslots, active-on-select and sidebar values to every open camera. It also
     * registers dl on each open device seen for the first time, including devices not yet
     * initialized, so that later changes to them trigger another rebuild.
     */
    private void rebuildDeviceList() {
        // a closed server keeps no lists
        if (isClosed()) {
            return;
        }
        Collection<Map<String,Object>> camslots = new LinkedList<Map<String,Object>>();
        Collection<Map<String,Object>> cameras = new LinkedList<Map<String,Object>>();
        // CNA info keyed by CNA identifier (IP:PORT)
        Map<String,Map<String,Object>> cnas = new LinkedHashMap<String,Map<String,Object>>();
        // Length of the frame's own identifier, which is cut from the front of each camera
        // identifier. For a 6-character frame identifier, substring(6) keeps everything after
        // those characters as the camslot id.
        int frameIDOffset = getFrame().getPrimaryIdentifier().length();

        DeviceTable dt = getFrame().getDevices();
        // Loop over all known devices
        for (Device d : dt) {
            // Skip over closed devices.
            if (d.isClosed()) continue;

            // Create a listener for this device if we have not done so yet
            synchronized (knownDevices) {
                // add returns true only the first time a device is seen, so dl is registered once
                // per device. The same lock on the set guards the removal in deviceClosed.
                if (knownDevices.add(d)) {
                    d.addDeviceListener(dl); // track changes to this device
                }
            }

            // Skip over not-yet-initialized devices. Uninitialized devices
            // should not appear in the Server device list so they cannot be selected by the user
            if (!d.isInitialized()) {
                continue;
            }

            // get the next camera's data
            if (d instanceof SonyCameraDevice) {
                SonyCameraDevice cd = (SonyCameraDevice) d;
                // camslots

                String primeID = cd.getPrimaryIdentifier().substring(frameIDOffset);
                String name = cd.getDeviceName();
                Map<String,Object> newValue = new HashMap<String,Object>();
                newValue.put("id", primeID);
                newValue.put("name", name);
                camslots.add(newValue);

                // cameras
                Map<String,Object> newCamera = new HashMap<String,Object>();
                newCamera.put(SUBOID_CAMERA_DATA_SLOT, cd.getSlot());
                newCamera.put(SUBOID_CAMERA_DATA_NAME, name);

                // get camera parameters we need
                String stroid = "";
                String ipStr = null;

                // stroid tracks the OID being read, so that a NullPointerException from a missing
                // parameter or empty value is logged with its name. Fields read before the failure
                // stay in the entry, and the entry is still added. If the failure comes before the
                // IP is formed, ipStr stays null and no CNA entry comes from this camera.
                try {
                    // get camera IP Address and Port to form CNA identifier
                    stroid = "params.setup.ipaddress";
                    Param<?> param = cd.getParam(OIDUtils.getFrom(stroid));
                    String ipAddr = (String)param.getValue(0);

                    stroid = "params.setup.ipport";
                    param = cd.getParam(OIDUtils.getFrom(stroid));
                    int ipPort = (Integer)param.getValue(0);

                    // Builds the IP:PORT identifier that keys cna.list and is later matched by
                    // locateCna and getCnaFromOid.
                    ipStr = SonyCnaConnection.getIdentifier(ipAddr, ipPort);

                    newCamera.put(SUBOID_CAMERA_DATA_IP, ipStr);

                    // device number
                    stroid = "params.setup.cameraid";
                    param = cd.getParam(OIDUtils.getFrom(stroid));
                    int devNum = (Integer)param.getValue(0);
                    newCamera.put(SUBOID_CAMERA_DATA_DEVICENUM, devNum);

                    // emulation mode
                    stroid = "params.setup.cnamode";
                    param = cd.getParam(OIDUtils.getFrom(stroid));
                    int cnaMode = (Integer)param.getValue(0);
                    newCamera.put(SUBOID_CAMERA_DATA_EMULATION_MODE, cnaMode);

                    // status
                    stroid = "params.connection.status";
                    param = cd.getParam(OIDUtils.getFrom(stroid));
                    int connStatus = (Integer)param.getValue(0);
                    newCamera.put(SUBOID_CAMERA_DATA_STATUS, connStatus);

                    // alarm status
                    stroid = "params.comms.status";
                    param = cd.getParam(OIDUtils.getFrom(stroid));
                    int alarmStatus = (Integer)param.getValue(0);
                    newCamera.put(SUBOID_CAMERA_DATA_ALARM_STATUS, alarmStatus);
                }
                catch (NullPointerException e) {
                    log.exception(e, "Unable to obtain parameter for OID " + stroid);
                }
                cameras.add(newCamera);

                // only one camera per CNA needs to be used (to get the CNA parameters)
                if (ipStr != null && !cnas.containsKey(ipStr)) {
                    Map<String,Object> newCna = new HashMap<String,Object>();

                    newCna.put(SUBOID_CNA_DATA_IP, ipStr);

                    try {
                        // emulation mode
                        newCna.put(SUBOID_CNA_DATA_EMULATION_MODE, newCamera.get(SUBOID_CAMERA_DATA_EMULATION_MODE));

                        // Number of Connected Cameras
                        stroid = "params.setup.connectedcams";
                        Param<?> param = cd.getParam(OIDUtils.getFrom(stroid));
                        int connectedCams = (Integer)param.getValue(0);
                        newCna.put(SUBOID_CNA_DATA_NUM_CAMS, connectedCams);

                        // operating mode
                        stroid = "params.mode.msu";
                        param = cd.getParam(OIDUtils.getFrom(stroid));
                        int opMode = (Integer)param.getValue(0);
                        newCna.put(SUBOID_CNA_DATA_OPERATING_MODE, opMode);

                        // minimum scan time in milliseconds
                        stroid = "params.setup.minscan";
                        param = cd.getParam(OIDUtils.getFrom(stroid));
                        int minscan = (Integer)param.getValue(0);
                        newCna.put(SUBOID_CNA_DATA_MIN_SCAN_MILLIS, minscan);

                        // scan timeout in milliseconds
                        stroid = "params.setup.scantimeout";
                        param = cd.getParam(OIDUtils.getFrom(stroid));
                        int scantimeout = (Integer)param.getValue(0);
                        newCna.put(SUBOID_CNA_DATA_SCAN_TIMEOUT_MILLIS, scantimeout);

                        // connection status
                        // CNA is considered disconnected when alarm bit 0 is set
                        int alarmStatus = (Integer)newCamera.get(SUBOID_CAMERA_DATA_ALARM_STATUS);
                        int cnaStatus;
                        if ((alarmStatus & ProtocolParamAdapter.COMMS_STATUS_CNA_DISCONNECTED_SET) != 0) {
                            cnaStatus = CNA_STATUS_DISCONNECTED;
                        }
                        else {
                            cnaStatus = CNA_STATUS_CONNECTED;
                        }
                        newCna.put(SUBOID_CNA_DATA_STATUS, cnaStatus);
                    }
                    catch (NullPointerException e) {
                        log.exception(e, "Unable to obtain parameter for OID " + stroid);
                    }
                    // The entry is stored even when some reads failed, so the CNA still gets a
                    // cna.list index that status callbacks can find.
                    cnas.put(ipStr, newCna); // add the CNA data using the CNA ID for lookup
                }
            }
        }
        // Always have at least one value in each of the three server lists.
        if (camslots.isEmpty()) {
            // Each list gets a single placeholder when no camera qualified: camslots gets an empty
            // id, camera.list gets slot 0, and cna.list gets an entry whose ip is the placeholder
            // name.
            Map<String, Object> newValue = new HashMap<String, Object>();
            newValue.put("id", "");
            newValue.put("name", NULL_STRING);
            camslots.add(newValue);
        }
        if (cameras.isEmpty()) {
            Map<String, Object> newCamera = new HashMap<String, Object>();
            newCamera.put(SUBOID_CAMERA_DATA_SLOT, 0);
            newCamera.put(SUBOID_CAMERA_DATA_NAME, NULL_STRING);
            cameras.add(newCamera);
        }
        if (cnas.isEmpty()) {
            Map<String, Object> newCna = new HashMap<String, Object>();
            newCna.put(SUBOID_CNA_DATA_IP, NULL_STRING);
            cnas.put(NULL_STRING, newCna);
        }

        Param<?> slotsParam = getParam(OIDUtils.getFrom(OID_SERVER_CAMSLOTS_R));
        if (slotsParam instanceof ParamStruct) {
            ParamStruct devices = (ParamStruct)slotsParam;
            try {
                // The whole camslots list is written as one array value in a single report.
                devices.setValue(this, camslots.toArray(), Param.UpdateType.Report);

                Param<?> upd = getParam(OIDUtils.getFrom(OID_SERVER_CAMUPDATE_R));
                if (upd != null) {
                    // Toggle: 0 becomes 1, while 1 or any other value becomes 0.
                    int curval = ((Number) upd.getValue(0)).intValue();
                    int newval = (curval==0) ? 1 : 0;
                    upd.setValue(this, newval, 0, Param.UpdateType.UI);
                }
                // Read once and pushed, together with camslots, to every open camera below,
                // including cameras not yet initialized that the first loop left out of the lists.
                int activeOnSelect = (Integer)locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_ACTIVE_ON_SELECT)).getValue(0);
                int sidebarWidth = (Integer)locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_SIDEBAR_WIDTH)).getValue(0);

                for (Device d : dt) {
                    // skip over non-SonyCameraDevice and closed devices
                    if (d.isClosed() || !(d instanceof SonyCameraDevice)) {
                        continue;
                    }

                    SonyCameraDevice cd = (SonyCameraDevice)d;
                    // camera lists
                    cd.updateCamList(camslots);
                    // active on select
                    cd.updateActiveOnSelect(activeOnSelect);
                    // sidebar width
                    cd.updateSidebarWidth(sidebarWidth);
                }
            }
            catch (ParameterEncodingException e) {
                // An encoding error abandons only the camslots block; the camera and CNA lists
                // below are still written.
                e.printStackTrace();
            }
        }

        // camera.list and cna.list keep the order built above. cameraStatusChanged and locateCna
        // search these written lists rather than the device table.
        Param<?> camerasParam = getParam(OIDUtils.getFrom(OID_SERVER_CAMERA_LIST));
        if (camerasParam instanceof ParamStruct) {
            ParamStruct camerasStruct = (ParamStruct)camerasParam;
            try {
                camerasStruct.setValue(this, cameras.toArray(), Param.UpdateType.Report);
            }
            catch (ParameterEncodingException e) {
                log.exception(e, "Updating camera.list");
            }
        }

        Param<?> cnasParam = getParam(OIDUtils.getFrom(OID_SERVER_CNA_LIST));
        if (cnasParam instanceof ParamStruct) {
            ParamStruct cnasStruct = (ParamStruct)cnasParam;
            try {
                // Only the map values are written; the IP:PORT keys served only to merge cameras
                // on the same CNA.
                cnasStruct.setValue(this, cnas.values().toArray(), Param.UpdateType.Report);
            }
            catch (ParameterEncodingException e) {
                log.exception(e, "Updating cna.list");
            }
        }
    }

    /**
     * Recovers the list index from the third dot-separated part of the OID; for example,
     * cna.list.2.minscan gives 2. It then reads that entry's ip field and looks up the already
     * open connection with that identifier. After logging, it returns null when the index cannot
     * be parsed, the entry is missing, or no connection exists.
     */
    private SonyCnaConnection getCnaFromOid(String stroid) {
        SonyCnaConnection cna = null;
        int index;

        try {
            String[] parts = stroid.split("\\.");
            index = Integer.valueOf(parts[2]);
        }
        catch (NullPointerException|NumberFormatException|ArrayIndexOutOfBoundsException e) {
            log.exception(e, "parsing OID " + stroid + " to obtain index");
            return null;
        }

        try {
            String ipStr = (String)locateParam(OIDUtils.getFrom("cna.list." + index + "." + SUBOID_CNA_DATA_IP)).getValue(0);

            cna = SonyCnaConnection.getExisting(ipStr);
            if (cna == null) {
                log.warn("Rejecting request to change " + stroid + " - unable to locate CNA with identifier " + ipStr);
            }
        }
        catch (NullPointerException e) {
            log.exception(e, "locating IP data for CNA with index " + index + " matching " + stroid);
            return null;
        }

        return cna;
    }

    /**
     * The CNA setter returns the value it ended up with, and only an exact match with the request
     * counts as success. Example: asking for 3 and getting back 3 logs success and returns true,
     * while getting back 1 logs a warning and returns false. A missing CNA also returns false, so
     * the caller sends back the old value.
     */
    private boolean updateOperatingMode(String stroid, int newValue) {
        SonyCnaConnection cna = getCnaFromOid(stroid);
        if (cna != null) {
            int newOperatingMode = cna.setOperatingMode(newValue);
            if (newOperatingMode != newValue) {
                log.warn("Failed to change " + stroid + " to " + newValue + " - CNA returned value of " + newOperatingMode);
                return false;
            }
            else {
                log.info("Successfully updated " + stroid + " to " + newOperatingMode);
                return true;
            }
        }
        return false;
    }

    /**
     * Same pattern as updateOperatingMode for the minimum scan time in milliseconds: success only
     * when the CNA reports back exactly the requested value.
     */
    private boolean updateMinScanMillis(String stroid, int newValue) {
        SonyCnaConnection cna = getCnaFromOid(stroid);
        if (cna != null) {
            int newScanMillis = cna.setMinScanMillis(newValue);
            if (newScanMillis != newValue) {
                log.warn("Failed to change " + stroid + " to " + newValue + " - CNA returned value of " + newScanMillis);
                return false;
            }
            else {
                log.info("Successfully updated " + stroid + " to " + newScanMillis);
                return true;
            }
        }
        return false;
    }

    /**
     * Same pattern for the scan timeout in milliseconds; a mismatch or a missing CNA returns
     * false.
     */
    private boolean updateScanTimeoutMillis(String stroid, int newValue) {
        SonyCnaConnection cna = getCnaFromOid(stroid);
        if (cna != null) {
            int newScanMillis = cna.setScanTimeoutMillis(newValue);
            if (newScanMillis != newValue) {
                log.warn("Failed to change " + stroid + " to " + newValue + " - CNA returned value of " + newScanMillis);
                return false;
            }
            else {
                log.info("Successfully updated " + stroid + " to " + newScanMillis);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the camera's connection and alarm status and patches only those two fields of its
     * camera.list entry, leaving the rest of the list untouched. A camera not yet in the list
     * leaves index at -1 and is ignored. Each field is rewritten only when its value differs.
     */
    public void cameraStatusChanged(SonyCameraDevice cam) {
        if (isClosed()) {
            return;
        }
        int camSlot = cam.getSlot();
        int newConnStatus, newAlarmStatus;
        newConnStatus = (Integer)cam.locateParam("params.connection.status").getValue(0);
        newAlarmStatus = (Integer)cam.locateParam("params.comms.status").getValue(0);
        int numCams = locateParam(OIDUtils.getFrom(OID_SERVER_CAMERA_LIST)).getElementCount();
        int index = -1;

        // loop over camera.list to find the correct camera to update
        for (int s = 0; s < numCams; s++) {
            // Matches on the stored slot value, not on list position; for example, the camera in
            // slot 7 may sit at index 2.
            int slot = (Integer)locateParam(OIDUtils.getFrom(OID_SERVER_CAMERA_LIST + "." + s + "." + SUBOID_CAMERA_DATA_SLOT)).getValue(0);
            if (slot == camSlot) {
                index = s;
                break;
            }
        }

        if (index >= 0) {
            Param<?> connParam = locateParam(OIDUtils.getFrom(OID_SERVER_CAMERA_LIST + "." + index + "." + SUBOID_CAMERA_DATA_STATUS));
            Param<?> alarmParam = locateParam(OIDUtils.getFrom(OID_SERVER_CAMERA_LIST + "." + index + "." + SUBOID_CAMERA_DATA_ALARM_STATUS));
            
            // Writing only on change means no report is sent when the value did not move.
            if (newConnStatus != (Integer)connParam.getValue(0)) {
                try {
                    connParam.setValue(this, newConnStatus, 0, Param.UpdateType.Report);
                }
                catch (ParameterEncodingException e) {
                    log.exception(e, "updating connection status for camera in slot " + index + " to " + newConnStatus);
                }
            }
            
            if (newAlarmStatus != (Integer)alarmParam.getValue(0)) {
                try {
                    alarmParam.setValue(this, newAlarmStatus, 0, Param.UpdateType.Report);
                }
                catch (ParameterEncodingException e) {
                    log.exception(e, "updating alarm status for camera in slot " + index + " to " + newAlarmStatus);
                }
            }

        }
    }

    /**
     * Returns the first Sony camera in the table with that slot, open or closed. Returns null when
     * none matches or the server is closed.
     */
    public SonyCameraDevice getCameraInSlot(int slotnum) {
        if (isClosed()) {
            return null;
        }
        SonyCameraDevice cam = null;
        DeviceTable dt = getFrame().getDevices();
        // loop over DeviceTable to find the camera
        for (Device d : dt) {
            if ((d instanceof SonyCameraDevice) && (d.getSlot() == slotnum)) {
                cam = (SonyCameraDevice)d;
                break;
            }
        }
        return cam;
    }
    
    @Override
    public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
        
        // Splits an array value into per-element calls, each carrying its array index. A value
        // that is not an array matches no branch, and the parameter is left as it is.
        if (newValue instanceof Object[]) {
            Object[] array = (Object[])newValue;
            for (int i=0; i<array.length; i++) {
                requestParamChange(param,
                                   i,
                                   array[i]);
            }
            return;
        }
        
        if (newValue instanceof String[]) {
            String[] array = (String[])newValue;
            for (int i=0; i<array.length; i++) {
                requestParamChange(param,
                                   i,
                                   array[i]);
            }
            return;
        }
        
        if (newValue instanceof Number[]) {
            Number[] array = (Number[])newValue;
            for (int i=0; i<array.length; i++) {
                requestParamChange(param,
                                   i,
                                   array[i]);
            }
            return;
        }
        
        if (newValue instanceof Float[]) {
            Float[] array = (Float[])newValue;
            for (int i=0; i<array.length; i++) {
                requestParamChange(param,
                                   i,
                                   array[i]);
            }
            return;
        }
        
        if (newValue instanceof Integer[]) {
            Integer[] array = (Integer[])newValue;
            for (int i=0; i<array.length; i++) {
                requestParamChange(param,
                                   i,
                                   array[i]);
            }
            return;
        }
        
        if (newValue instanceof Double[]) {
            Double[] array = (Double[])newValue;
            for (int i=0; i<array.length; i++) {
                requestParamChange(param,
                                   i,
                                   array[i]);
            }
            return;
        }
    }

    @Override
    public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
        if (isClosed()) {
            return;
        }
        // Routing is by OID text: camera.list entries are read-only, cna.list allows three fields
        // that are forwarded to the CNA, and everything else goes to the switch below.
        String stroid = param.getOid().toString();

        if (stroid.startsWith("camera.list")) {
            // rejected, CANNOT be changed!
            log.warn("Request to change server parameter " + stroid + " rejected - parameter cannot be changed by UI.");

            // reset the param to its current value, in order to update status
            param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);

        }
        else if (stroid.startsWith("cna.list")) {

            // The field is selected by the name at the end of the OID, and newValue must be an
            // Integer, otherwise a ClassCastException is thrown. On success the requested value is
            // confirmed. Otherwise the current value is sent back, so the requester sees that the
            // change did not take.
            if (stroid.endsWith("operating")) {
                if (updateOperatingMode(stroid, (Integer)newValue)) {
                    param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                }
                else {
                    param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
                }
            }
            else if (stroid.endsWith("minscan")) {
                if (updateMinScanMillis(stroid, (Integer)newValue)) {
                    param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                }
                else {
                    param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
                }
            }
            else if (stroid.endsWith("scantimeout")) {
                if (updateScanTimeoutMillis(stroid, (Integer)newValue)) {
                    param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                }
                else {
                    param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
                }
            }
            else {   // default // rejected, CANNOT be changed!
                log.warn("Request to change server parameter " + stroid + " rejected - parameter cannot be changed by UI.");

                // reset the param to its current value, in order to update status
                param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
            }

        }
        // otherwise assume that we can change it
        else {
            // Each case answers with a SetResponse. Accepted option values are also saved to the
            // camera store through updateServerSettings, and the listened options then act through
            // paramChanged.
            switch (param.getOid().toString()) {
                case OID_SERVER_OPTIONS_LOGLEVEL: {
                    // The level the logger actually applied is what gets stored and reported,
                    // which may differ from the requested one.
                    int newLevel = log.setLogLevel((Integer)newValue);
                    param.setValue(this, newLevel, index, Param.UpdateType.SetResponse);
                    log.info("Log level updated to " + log.getLogLevel());
                    updateServerSettings();
                    break;
                }
                case OID_SERVER_OPTIONS_ACTIVE_ON_SELECT: {
                    int intVal = (Integer)newValue;
                    // Only 0 and 1 pass; for example, 2 is refused and the current value is sent
                    // back.
                    if (intVal != SERVER_OPTIONS_OFF && intVal != SERVER_OPTIONS_ON) {
                        log.warn("Request to set " + param.getOid().toString() + " to invalid value " + intVal + " - rejecting change.");
                        param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
                    }
                    else {
                        param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                        updateServerSettings();
                    }
                    break;
                }
                case OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND: {
                    int intVal = (Integer)newValue;
                    if (intVal != SERVER_OPTIONS_OFF && intVal != SERVER_OPTIONS_ON) {
                        log.warn("Request to set " + param.getOid().toString() + " to invalid value " + intVal + " - rejecting change.");
                        param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
                    }
                    else {
                        param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                        updateServerSettings();
                        // Logic for active on command occurs in paramChanged
                    }
                    break;
                }
                case OID_SERVER_OPTIONS_SIDEBAR_WIDTH: {
                    int intVal = (Integer)newValue;
                    // For example, 500 is accepted, while 501 or -1 are refused and the current
                    // value is sent back.
                    if (intVal < MIN_SIDEBAR_WIDTH || intVal > MAX_SIDEBAR_WIDTH) {
                        // rejected
                        log.warn("Request to set " + param.getOid().toString() + " to invalid value " + intVal + " - rejecting change.");

                        // reset the param to its current value, in order to update status
                        param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
                    }
                    else {
                        // accepted
                        param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                        updateServerSettings();
                        // Logic for sidebar width occurs in paramChanged
                    }
                    break;
                }
                default: {
                    // Any other OID is accepted as given and is not saved to the store.
                    param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                    break;
                }
            }
        }
    }
    
    /**
     * Attempt to locate a CNA matching the provided ID, then return its index.
     * 
     * Returns -1 if no matching CNA could be found.
     * 
     * @param cnaId - the identifier for the target CNA, IP - IP:PORT ID
     * @return index of the CNA, or -1 if not found.
     */
    private int locateCna(String cnaId) {
        // Linear scan over cna.list that compares each entry's ip field with the identifier; the
        // first match wins.
        Param<?> cnaList = locateParam(OIDUtils.getFrom("cna.list"));
        int index = -1;
        
        for (int i=0, cnaCount = cnaList.getElementCount(); i < cnaCount; i++) {
            String id = (String)locateParam(OIDUtils.getFrom("cna.list." + i + "." + SUBOID_CNA_DATA_IP)).getValue(0);
            if (id.equals(cnaId)) {
                index = i;
                break;
            }
        }
        
        return index;
    }
    
    /**
     * Listen to a CNA connecting or disconnecting.
     *
     * @param cnaId - the identifier for the target CNA - IP:PORT ID
     */
    public void cnaConnected(String cnaId, boolean isConnected) {
        if (isClosed()) {
            return;
        }

        log.info("Received notification from " + cnaId + " new state: " + (isConnected ? "CONNECTED" : "DISCONNECTED"));

        // Only a CNA already in cna.list is updated; an unknown identifier is ignored until a
        // rebuild adds it.
        int index = locateCna(cnaId);
        if (index >= 0) {
            // true maps to CNA_STATUS_CONNECTED (1) and false to CNA_STATUS_DISCONNECTED (0). The
            // field is written only when it differs.
            int tgtConnected = (isConnected ? CNA_STATUS_CONNECTED : CNA_STATUS_DISCONNECTED);
            
            Param<?> stateParam = locateParam(OIDUtils.getFrom("cna.list." + index + "." + SUBOID_CNA_DATA_STATUS));
            
            if (tgtConnected != (Integer)stateParam.getValue(0)) {
                try {                    
                    stateParam.setValue(this, tgtConnected, 0, Param.UpdateType.Report);
                }
                catch (ParameterEncodingException e) {
                    log.exception(e, "updating CNA connection status for " + cnaId + " to " + tgtConnected);
                }
            }
        }
    }
    
    /**
     * Listen to a CNA changing Operating Mode.
     *
     * @param cnaId - the identifier for the target CNA - IP:PORT ID
     * @param newOperatingMode - the value of the new Operating Mode
     */
    public void cnaOperatingModeChanged(String cnaId, int newOperatingMode) {
        if (isClosed()) {
            return;
        }

        log.info("Received notification from " + cnaId + " new Operating Mode " + newOperatingMode);

        // Same lookup as cnaConnected; the operating field is rewritten only when the reported
        // mode differs from the listed one.
        int index = locateCna(cnaId);
        if (index >= 0) {
            Param<?> operatingParam = locateParam(OIDUtils.getFrom("cna.list." + index + "." + SUBOID_CNA_DATA_OPERATING_MODE));
            
            if (newOperatingMode != (Integer)operatingParam.getValue(0)) {
                try {
                    operatingParam.setValue(this, newOperatingMode, 0, Param.UpdateType.Report);
                }
                catch (ParameterEncodingException e) {
                    log.exception(e, "updating CNA operating mode for " + cnaId + " to " + newOperatingMode);
                }
            }
        }
    }

    /**
     * Listen to a CNA changing the Min Scan Millis.
     *
     * @param cnaId - the identifier for the target CNA - IP:PORT ID
     * @param newScanMillis - the value of the new Min Scan
     */
    public void cnaMinScanChanged(String cnaId, int newScanMillis) {
        if (isClosed()) {
            return;
        }

        log.info("Received notification from " + cnaId + " new Min Scan " + newScanMillis);

        // Same lookup; the minscan field is rewritten only when the reported value differs.
        int index = locateCna(cnaId);
        if (index >= 0) {
            Param<?> scanParam = locateParam(OIDUtils.getFrom("cna.list." + index + "." + SUBOID_CNA_DATA_MIN_SCAN_MILLIS));
            
            if (newScanMillis != (Integer)scanParam.getValue(0)) {
                try {
                    scanParam.setValue(this, newScanMillis, 0, Param.UpdateType.Report);
                }
                catch (ParameterEncodingException e) {
                    log.exception(e, "updating CNA min scan time for " + cnaId + " to " + newScanMillis);
                }
            }
        }
    }

    /**
     * Listen to a CNA changing Scan Timeout.
     *
     * @param cnaId - the identifier for the target CNA - IP:PORT ID
     * @param newScanMillis - the value of the new Scan Timeout
     */
    public void cnaScanTimeoutChanged(String cnaId, int newScanMillis) {
        if (isClosed()) {
            return;
        }

        log.info("Received notification from " + cnaId + " new Scan Timeout " + newScanMillis);

        // Same lookup; the scantimeout field is rewritten only when the reported value differs.
        int index = locateCna(cnaId);
        if (index >= 0) {
            Param<?> scanParam = locateParam(OIDUtils.getFrom("cna.list." + index + "." + SUBOID_CNA_DATA_SCAN_TIMEOUT_MILLIS));
            
            if (newScanMillis != (Integer)scanParam.getValue(0)) {
                try {
                    scanParam.setValue(this, newScanMillis, 0, Param.UpdateType.Report);
                }
                catch (ParameterEncodingException e) {
                    log.exception(e, "updating CNA scan timeout for " + cnaId + " to " + newScanMillis);
                }
            }
        }
    }

    @Override
    public boolean rebuildParameter(ObjectID oid) {
        // No parameter is rebuilt on request; every OID gets false.
        return false;
    }

    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
        ExternalObject eo;
        try {
            // Only ids 1, 2, 5 and 245 map to resources bundled beside this class, and any other
            // id returns null. storeInCache and forceRefresh are not consulted.
            switch (oid) {
            case 1:
            {
                eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
                                                                             "image-data",
                                                                             SonyCameraServerDevice.class.getResource("templates/camcorder_16.png"));
                ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                return eo;
            }
            case 2:
            {
                eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
                                                                             "xml",
                                                                             SonyCameraServerDevice.class.getResource("templates/ServerTreeDefinition.xml"));
                ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                return eo;
            }
            case 5:
            {
                eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
                                                                             "xml",
                                                                             SonyCameraServerDevice.class.getResource("templates/AllCameras-Serve.grid"));
                ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                return eo;
            }
            case 245:
            {
                eo = ExternalObjectCreator.getDefault().createExternalObject(oid, 
                                                                             "image-data",
                                                                             SonyCameraServerDevice.class.getResource("templates/gamma_correction_16.png"));
                ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                return eo;
            }
            default:
                return null;
            }
        }
        catch (IOException e) {
            // A failure to read the resource is printed and reported as null, the same as an
            // unknown id.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
        // Defaults to no caching and no forced refresh.
        return getExternalObject(oid, false);
    }

    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
        return getExternalObject(oid, storeInCache, false);
    }

    @Override
    public void reboot() throws IOException {
        // Do nothing
    }

    @Override
    public void refreshAll() {
        // Re-runs the whole initialization, which keeps the persistent values through save and
        // restore.
        initDevice();
    }

    @Override
    public boolean isInitialized() {
        // Reports ready as soon as the server exists, whether or not initDevice succeeded.
        return true;
    }

    /**
     * Stores the parameter's first value in simple-object form under its OID; a missing parameter
     * is skipped.
     */
    protected void saveParamValue(String oid, Map<String,Object> save) throws ParameterEncodingException {
        Param<?> p = getParam(OIDUtils.getFrom(oid));
        if (p != null) {
            save.put(oid, p.toSimpleObject(p.getValue(0)));
        }
    }

    @Override
    public Map<String,Object> savePersistentValues() throws ParameterEncodingException {
        Map<String,Object> save = new LinkedHashMap<String,Object>();

        // Only these two parameters are carried across initDevice; the LinkedHashMap keeps them in
        // this order for restorePersistentValues.
        saveParamValue("params.server_on", save);
        saveParamValue("params.server_port", save);

        return save;
    }

    @Override
    public void restorePersistentValues(Map<String, Object> objects) throws ParameterEncodingException {
        // Entries whose OID no longer resolves to a parameter are skipped, and values pass through
        // toSimpleObject before being set.
        for (Map.Entry<String,Object> entry : objects.entrySet()) {
            Param<?> p = getParam(OIDUtils.getFrom(entry.getKey()));
            if (p != null) {
                p.setValue(this, p.toSimpleObject(entry.getValue()), Param.UpdateType.Report);
            }
        }
    }

    /**
     * Listen to parameter changes and take any action necessary.
     */
    protected void paramChanged(Param<?> param) {
        // Reached through internalUpdates; camslots changes arrive here too but match no case.
        if (param == null) {
            return;
        }

        switch (param.getOid().toString()) {
            case OID_SERVER_OPTIONS_ACTIVE_ON_SELECT: {
                int activeOnSelect = (Integer)param.getValue(0);
                // loop over DeviceTable to update each SonyCameraDevice's Active On Select
                DeviceTable dt = getFrame().getDevices();
                for (Device d : dt) {
                    // skip over non-SonyCameraDevice and closed devices
                    if (d.isClosed() || !(d instanceof SonyCameraDevice)) {
                        continue;
                    }
                    SonyCameraDevice cd = (SonyCameraDevice)d;
                    cd.updateActiveOnSelect(activeOnSelect);
                }
                break;
            }
            case OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND: {
                int activeOnCommand = (Integer)param.getValue(0);
                // Update the Active On Command of all SonyCnaConnection
                SonyCnaConnection.setActiveOnCommand(activeOnCommand);
                break;
            }
            case OID_SERVER_OPTIONS_SIDEBAR_WIDTH: {
                int newWidth = (Integer)param.getValue(0);
                // loop over DeviceTable to update each SonyCameraDevice's Sidebar width
                DeviceTable dt = getFrame().getDevices();
                for (Device d : dt) {
                    // skip over non-SonyCameraDevice and closed devices
                    if (d.isClosed() || !(d instanceof SonyCameraDevice)) {
                        continue;
                    }
                    ((SonyCameraDevice)d).updateSidebarWidth(newWidth);
                }

                break;
            }
        }
    }

    @Override
    public boolean requestRemoteParamChange(String remoteID, Param<?> param, Object newValue) throws ParameterEncodingException {
        // remoteID is not used; the change follows the same path as a local request.
        if (isValidRemoteParam(param)) {
            requestParamChange(param, newValue);
            return true;
        }
        return false;
    }

    @Override
    public boolean requestRemoteParamChange(String remoteID, Param<?> param, int index, Object newValue) throws ParameterEncodingException {
        if (isValidRemoteParam(param)) {
            requestParamChange(param, index, newValue);
            return true;
        }
        return false;
    }
    
    /**
     * Determine if a given remote parameter should be allowed to be changed.
     * 
     * @param param remote parameter to consider for changing.
     * @return <code>true</code> if the remote parameter may be changed; currently always <code>true</code>.
     */
    private boolean isValidRemoteParam(Param<?> param) {
        boolean retval = true;
        if (param.getOid().toString().equals("params.setup.connstatus")) {
            return true;
        }
        return retval;
    }
    
    @Override
    public Object getParamValue(String remoteID, Param<?> param, int index) throws ParameterEncodingException {
        // Values are returned as stored, whatever the remote id.
        return param.getValue(index);
    }
    
    @Override
    public Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException {
        return param.getValue();
    }
    
    /**
     * Gets the server settings from the camera store, and updates
     * their corresponding parameters to reflect their saved values.
     */
    private void loadServerSettings() {
    	Map<String, Object> serverSettings = null;

        // The store is read under storeLock, the same lock that updateServerSettings uses for
        // saving.
        synchronized (storeLock) {
        	serverSettings = cameraStore.loadDeviceSettings(SERVER_ID);
        }

        // null means nothing is stored yet, so the template defaults stay. Each key is applied
        // only when present, and values go in as stored, without the range checks in
        // requestParamChange. An encoding error stops the remaining keys.
        if (serverSettings != null) { // found the settings and read them. Now update parameters
            try {
                if (serverSettings.containsKey(OID_SERVER_OPTIONS_ACTIVE_ON_SELECT)) {
                    locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_ACTIVE_ON_SELECT)).setValue(this, serverSettings.get(OID_SERVER_OPTIONS_ACTIVE_ON_SELECT), 0, Param.UpdateType.Report);
                }
                if (serverSettings.containsKey(OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND)) {
                    locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND)).setValue(this, serverSettings.get(OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND), 0, Param.UpdateType.Report);
                }
                if (serverSettings.containsKey(OID_SERVER_OPTIONS_LOGLEVEL)) {
                    // The logger decides the effective level, and the parameter is set to that
                    // value.
                    int newLogLevel = log.setLogLevel((Integer)serverSettings.get(OID_SERVER_OPTIONS_LOGLEVEL));
                    locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_LOGLEVEL)).setValue(this, newLogLevel, 0, Param.UpdateType.Report);
                }
                if (serverSettings.containsKey(OID_SERVER_OPTIONS_SIDEBAR_WIDTH)) {
                    locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_SIDEBAR_WIDTH)).setValue(this, serverSettings.get(OID_SERVER_OPTIONS_SIDEBAR_WIDTH), 0, Param.UpdateType.Report);
                }
            }
            catch (ParameterEncodingException e) {
                log.exception(e, "loading server settings");
            }
        }
    }

    /**
     * Stores the server settings in the camera store,
     * using the values currently saved in their corresponding parameters.
     */
    private void updateServerSettings() {
        // All four options are collected from their current parameter values and saved together,
        // so changing one option rewrites the whole stored record.
        Map<String, Object> serverSettings = new HashMap<String, Object>();

        int activeOnSelect = (Integer)locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_ACTIVE_ON_SELECT)).getValue(0);
        int activeOnCommand = (Integer)locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND)).getValue(0);
        int logLevel = (Integer)locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_LOGLEVEL)).getValue(0);
        int newWidth = (Integer)locateParam(OIDUtils.getFrom(OID_SERVER_OPTIONS_SIDEBAR_WIDTH)).getValue(0);

        serverSettings.put(OID_SERVER_OPTIONS_ACTIVE_ON_SELECT, activeOnSelect);
        serverSettings.put(OID_SERVER_OPTIONS_ACTIVE_ON_COMMAND, activeOnCommand);
        serverSettings.put(OID_SERVER_OPTIONS_LOGLEVEL, logLevel);
        serverSettings.put(OID_SERVER_OPTIONS_SIDEBAR_WIDTH, newWidth);

        synchronized (storeLock) {
        	cameraStore.saveDeviceSettings(SERVER_ID, serverSettings);
        }
    }

    /**
     * For remote connections, pretend as if the command comes from this frame.
     */
    @Override
    public Command createCommand(String remoteID, ObjectID oid) {
       // remoteID is dropped, so the command is created exactly as a local one.
       return createCommand(oid);
    }
}
