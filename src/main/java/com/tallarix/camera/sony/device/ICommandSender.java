package com.tallarix.camera.sony.device;

/**
 * Command sender.
 */
public interface ICommandSender {
	/**
	 * Connect the command sender to an endpoint.
	 */
	void connect();
	
	/**
	 * Have we tried to start yet?
	 * @return true if the connect call was made
	 */
	boolean isStarted();

    /**
     * Are we connected yet? 
     * @return true if connected
     */
    boolean isConnected();

    /**
     * Take the SonyCameraParamChangeRequest and blend it into the protocol stream
     * @param pcrRequest the request to send
     */
    public void sendParamChange(SonyCameraParamChangeRequest pcrRequest);
  
	/**
	 * Close the connection (if open).  
	 */
    void close();

	/**
	 * Client library calls this to request a switch to the current camera.
	 * @return true if the send operation was successful
	 */
	boolean requestSetActive();

	/**
	 * Client library calls this to request a refresh of all parameters.
	 * @return true if the send operation was successful
	 */
	boolean requestRefresh();

	/**
	 * Client library calls this to request an override on the current camera.
	 * @param reserved for now, set param to empty string
	 * @return true if the send operation was successful
	 */
	boolean requestOverride(String reserved);

	/**
	 * Client library calls this to request a disconnect from the current bus.
	 * @return true if the send operation was successful
	 */
	boolean requestDisconnect();

    /**
     * Client library calls this change operating mode
     * @param newOperatingMode the value to use
     * @return the operating mode set on the camera or -1 on error
     */
    int requestOperatingModeChange(int newOperatingMode);

    /**
     * Client library calls this request change to the ActiveSwichMode
     * @param newMode the value to set
     * @return the new value recorded from the camera or -1 on error
     */
    int requestActiveSwitchModeChange(int newMode);
	
}
