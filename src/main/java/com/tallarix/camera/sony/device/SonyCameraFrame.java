/*
 * Groups Sony camera devices under one frame and checks whether a proposed camera connection would
 * clash with one already open. Both constructors name the logger after the fixed primary
 * identifier, keep the camera store, then build a server device that points back to this frame and
 * register it, so the server is always in the device table. The frame counts as online as soon as
 * any registered device is online. validateNewDevice reads address, port, CNA mode and camera ID
 * from the proposed settings and compares them with every open SonyCameraDevice.
 */
package com.tallarix.camera.sony.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;

/**
 * Represents the Sony VISCA camera scheme. This class doesn't hold any real connection settings, since the cameras 
 * themselves have the connection settings.
 */
public class SonyCameraFrame extends GearFrame {
    
    public static final String VALID_STRING = "OK";
    private int status = 0;
    private String statusText = "Ok";
    
    private ICameraStore cameraStore;
    
    private GenericCameraLogger log;
    
    private SonyCameraServerDevice server;

    /**
     * @param connectionSettings
     * @param cameraStore
     */
    public SonyCameraFrame(ConnectionSettings connectionSettings, ICameraStore cameraStore) {
        super(connectionSettings);
        
        // getPrimaryIdentifier returns a constant and reads no fields, so it can be called here
        // before the store and server are set.
        log = GenericCameraLogger.getLogger(getPrimaryIdentifier());
        
        this.cameraStore = cameraStore;
        
        // The server is added as an ordinary device, so it shows up in getDevices() and counts
        // toward isOnline().
        server = new SonyCameraServerDevice(this);
        addDevice(server);
    }

    /**
     * @param cameraStore
     */
    public SonyCameraFrame(ICameraStore cameraStore) {
        // Without explicit settings the frame gets only a node name; each camera device carries
        // its own address.
        super(new ConnectionSettings(new String[][] { {"node-name", "Sony ENG/Box Cameras"} }) );
        
        log = GenericCameraLogger.getLogger(getPrimaryIdentifier());
        
        this.cameraStore = cameraStore;
        
        server = new SonyCameraServerDevice(this);
        addDevice(server);
    }
    
    public String getStatusText() {
        return statusText;
    }

    public int getStatus() {
        return status;
    }
    
    public ICameraStore getCameraStore() {
        return cameraStore;
    }
    
    public SonyCameraServerDevice getServer() {
        return server;
    }

    public String getHardwareIdentifier() {
        return null;
    }

    @Override
    public String getPrimaryIdentifier() {
        return "com.tallarix.internal.camera";
    }

    public String[] getSecondaryIdentifiers() {
        return null;
    }

    public boolean isOnline() {
        // Returns at the first online device, which may be the server itself; an empty table
        // yields false.
        for (Device d: getDevices()) {
            if( d.isOnline() )  {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Used to validate a new device about to be added against an existing device.
     * @return true new device can be added without a conflict, false if new device if conflicts with an existing device.
     * @param newConnectionSettings the connection settings to check.
     */
    public boolean validateNewDevice(ConnectionSettings newConnectionSettings) {
        // valid starts true and is only ever set to false; msg is used only for the debug log.
        boolean valid = true;
        String msg = "OK";
        
        DeviceTable dt = getDevices();
        int newCnaMode;
        int newCamId;
        int newPort = 0;
        String newIp = null;
        
        if( newConnectionSettings.hasSetting("address") ) {
            newIp = newConnectionSettings.getSetting("address");
            // The port is read only when an address exists; a non-numeric port makes parseInt
            // throw instead of failing validation.
            newPort = Integer.parseInt(newConnectionSettings.getSetting("port"));
        }
        else {
            // A missing address fails validation, but CNA mode and camera ID are still parsed
            // below, so bad values there can still throw.
            log.error("Validate new device - connection settings don't contain IP address. Validation failed.");
            valid = false;
        }
        
        if( newConnectionSettings.hasSetting("cnamode") )
            newCnaMode = Integer.parseInt(newConnectionSettings.getSetting("cnamode"));
        else {
            log.debug("Validate new device - connection settings don't contain CNA Mode - defaulting to gateway");
            // With no CNA mode given, the new connection is treated as gateway mode, the most
            // restrictive case below.
            newCnaMode = ProtocolParamAdapter.CNA_MODE_GATEWAY;
        }
        
        if( newConnectionSettings.hasSetting("cameraid") )
            newCamId = Integer.parseInt(newConnectionSettings.getSetting("cameraid"));
        else {
            log.debug("Validate new device - connection settings don't containt camera ID - defaulting to 0");
            newCamId = 0;
        }
        
        // When the address was missing the device scan is skipped, so newIp is non-null inside the
        // loop.
        if( valid ) {
            log.debug("Validating new device with address " + newIp + ":" + newPort + " connection in " + newCnaMode + " with device number " + newCamId);
            
            String deviceIp; 
            int devicePort;
            
            // If connection is in Gateway mode (CNA mode 0), then the camera Id doesn't matter.
            
            for(Device d: dt) {
                // Closed devices do not count, so their address and port can be taken again.
                if( d.isClosed() )
                    continue;
                
                // Only camera devices are compared; the server and any other device types are
                // ignored.
                if( d instanceof SonyCameraDevice ) {
                    ConnectionSettings deviceSettings = ((SonyCameraDevice)d).getConnectionSettings();
                    deviceIp = deviceSettings.getSetting("address");
                    devicePort = Integer.parseInt(deviceSettings.getSetting("port"));
                    
                    log.debug("Checking device " + deviceIp + ":" + devicePort);

                    // Conflicts arise only when both address and port match exactly.
                    if( deviceIp.equals(newIp) && devicePort == newPort ) {
                        // An existing device without a CNA mode counts as a gateway-mode connection.
                        if (!deviceSettings.hasSetting("cnamode")) {
                            valid = false;
                            msg = "Connection to CNA-1 at " + deviceIp + ":" + devicePort + " in GATEWAY mode already exists.";
                            log.debug(msg);
                        }
                        // Only gateway-mode conflicts and duplicate camera IDs are checked here.
                        else {
                            int deviceCnaMode = Integer.parseInt(deviceSettings.getSetting("cnamode"));
                            if( deviceCnaMode == ProtocolParamAdapter.CNA_MODE_GATEWAY ) {
                                valid = false;
                                msg = "Connection to CNA-1 at " + deviceIp + ":" + devicePort + " in GATEWAY mode already exists.";
                                log.debug(msg);
                            }
                            else if( newCnaMode == ProtocolParamAdapter.CNA_MODE_GATEWAY ) {
                                valid = false;
                                msg = "CNA-1 at " + deviceIp + ":" + devicePort + " is already configured in MCS mode.";
                                log.debug(msg);
                            }
                            else {
                                // Both connections are in MCS mode, so they clash only on equal
                                // camera IDs: existing ID 1 with new ID 2 passes, new ID 1 fails.
                                int deviceCamId = Integer.parseInt(deviceSettings.getSetting("cameraid"));
                                if( deviceCamId == newCamId ) {
                                    valid = false;
                                    msg = "Connection to camera with device number " + deviceCamId + " already exists on CNA-1 at " + deviceIp + ":" + devicePort;
                                    log.debug(msg);
                                }
                                else {
                                    log.debug("Device IP/port matches but no conflict.");
                                }
                            }
                        }
                        // Stops at the first conflict, so only that conflict's message is logged.
                        if( !valid )
                            break;
                    }
                    else {
                        log.debug("Device IP/port don't match.");
                    }
                }
            }
        }
        
        // True only when the address was present and no open camera connection clashed.
        return valid;
    }
}
