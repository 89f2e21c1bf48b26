package com.tallarix.camera.sony.device;

/**
 * Camera interface for notifications from the camera server.
 *
 */
public interface ICnaClient {
    
    /**
     * Command received from the camera network.
     * @param payload the camera command bytes
     * @return true if this camera wishes to process this command
     */
    boolean processCommand(byte[] payload);
    
    /**
     * The camera network has connected.
     */
	void connected();

    /**
     * The camera network has disconnected.
     */
	void disconnected();

    /**
     * Get the frame that deserializes for this camera type.
     */
    SonyCameraFrame getFrame();

    /**
     * Get the ID of this camera's port
     * @return the id for this camera instance
     */
    public int getCameraId();
    
    /**
     * Notify the client about another message having been sent 
     */
    public void notifyMessageSent();

    /**
     * The camera network has selected/deselected this camera.
     * @param selectedCameraList the list of cameras on the network
     */
    void setSelected(String[] selectedCameraList);

    /**
     * The camera network has selected/deselected this camera.
     * @param disconnect true if the camera should stop listening for commands
     */
    void setDeselected(boolean disconnect);
    
	/**
	 * Active has changed
	 * @param newActive the new active value
	 */
	void activeChanged(int newActive);

    /**
     * The operating mode has changed
     * @param operatingMode the new operating mode value
     */
    void operatingModeChanged(int operatingMode);

	/**
	 * The switching mode has changed
	 * @param switchingMode the current mode
	 */
	void activeSwitchModeChanged(int switchingMode);
	
	/**
	 * The min scan millis has changed
	 * @param millis the new value
	 */
	void minScanMillisChanged(int millis);
	
	/**
	 * The scan timeout has changed
	 * @param millis the new value
	 */
	void scanTimeoutMillisChanged(int millis);
	
	/**
	 * The connected cameras value has changed
	 * @param value the new value
	 */
	void connectedCamsChanged(int value);
}
