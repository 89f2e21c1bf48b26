package com.tallarix.camera.sony.device;

import java.util.Map;

/**
 * Persists one settings map per device id. By contract, load returns null when nothing is saved,
 * and load must still work after erase.
 */
public interface ICameraStore {
    /**
     * Load the saved device settings hash.
     * @param the device we are loading values for
     * @return the settings map we loaded or null if there are no settings for this camera
     */
    Map<String,Object> loadDeviceSettings(String id);
    
    /**
     * Save the given settings values.
     * @param the device we are saving values for
     * @param the settings to persist
     * @return true if we succeeded in saving the settings
     */
    boolean saveDeviceSettings(String id, Map<String,Object> settings);
    
    /**
     * Erase all the settings associated with this device.
     * All settings should be "forgotten" but the storage location may be retained for
     * future saved values. Calls to load should still succeed after calling this.
     * @param the device we are erasing values for
     * @return true if we succeeded in erasing the settings
     */
    boolean eraseDeviceSettings(String id);
}
