/*
 * Models one camera slot as a parameter device and keeps its parameters in step with a camera
 * connection. The constructor calls connect(), which starts a device monitor and runs initCamera.
 * On the first pass, initCamera loads a JSON parameter template, fills setup params from the
 * ConnectionSettings and attaches listeners; on every pass it then builds a SonyCommandSender.
 * Upstream and remote set requests go through requestParamChange: button and mode params are
 * handled locally, and all others are turned into camera messages for the sender. Comms-status
 * changes feed setConnStatus, which derives the connection, config and legacy status params and
 * then tells the server. Watched params route through paramChanged, which shows or hides related
 * params.
 */
package com.tallarix.camera.sony.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.monitor.DeviceMonitor;
import com.tallarix.gear.device.monitor.IMonitoredDevice;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.sharecentre.IParamValueChecker;
import com.tallarix.gear.sharecentre.IRemoteChangeDevice;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Acts as an always-removable, monitored device whose params can be set remotely, and answers
 * value-currency checks from the share centre through isParamValueCurrent.
 */
public class SonyCameraDevice extends Device implements
	IAlwaysRemovableDevice, IRemoteChangeDevice, IMonitoredDevice, IParamValueChecker {

	/**
	 * Keys looked up in the ConnectionSettings; initCamera writes a persistent default for
	 * cameraid and cnamode when either is absent, so the later Integer.parseInt calls always find
	 * a value.
	 */
	public static final String CAMSETTING_SLOT = "slot";
	public static final String CAMSETTING_CNAMODE = "cnamode";
	public static final String CAMSETTING_CAMERAID = "cameraid";
	public static final String CAMSETTING_MSUMODE = "msumode";
	public static final String CAMSETTING_SWITCHMODE = "switchmode";
	public static final String CAMSETTING_MINSCANTIME = "minscantime";
	public static final String CAMSETTING_SCANTIMEOUT = "scantimeout";
	
	/**
	 * Texts for the single choice (value 0) of params.button.refresh; initCamera and the
	 * connection-status case of paramChanged swap among them.
	 */
	public static final String RECONNECT_LABEL = "Reconnect";
	public static final String REFRESH_LABEL = "Refresh";
	public static final String SET_ACTIVE_LABEL = "Set Active";
	
	/**
	 * Set by connect(ConnectionSettings); while null, connect() only logs and raises the
	 * device-error comms flag.
	 */
	private ConnectionSettings cameraSettings;	
	/**
	 * Null whenever no camera session is open; requestParamChange echoes back most sets while it
	 * is null, and the refresh button does a full reinit instead of a refresh.
	 */
	private ICommandSender cs;
	
	/**
	 * Each state carries the number written to params.camstatus and a selected flag; Uninitialized
	 * and Closed both write 0, so the param alone cannot tell them apart.
	 */
	public enum SonyCameraState {
		Uninitialized(0, false), 
		Initializing(1, false), 
		Scanning(5, true), 
		Ready(2, true), 
		Stale(7, false),
		Inactive(6, false),
		Closed(0, false);
		
		private final int camStatus;
		private final boolean selected;
		
		private SonyCameraState(int camStatus, boolean selected) {
			this.camStatus = camStatus;
			this.selected = selected;
		}
		
		public int getCamStatus() {
			return camStatus;
		}
		
		public boolean isSelected() {
			return selected;
		}
	}
	
	/**
	 * Changed only through setDeviceInitialized; requestParamChange rejects most sets while it is
	 * false.
	 */
	private boolean initialized = false;
	/**
	 * Insertion order is kept, so messageReceived calls listeners in the order they were added.
	 */
	private Collection<ICameraMessageListener> messageListeners = new LinkedHashSet<>(); // Use a link-hash set so that we can check for duplicates.
	private DeviceMonitor monitor;
	/**
	 * Written to params.ui.version during the first initCamera pass.
	 */
	private static final String SONY_UI_VERSION = "UI.20161222";
	/**
	 * Incremented by connect() after initCamera returns, whether or not init succeeded; initCamera
	 * treats 0 as the first pass, the only one that loads the template and registers with the
	 * frame.
	 */
	private int _initcount;
	/**
	 * Scenefile index sent with scene load and save requests instead of the incoming value;
	 * updated from paintbox.scene.load_selection, and only within the adapter's min/max range.
	 */
	private int _savedScenefileNum;
	private SonyCameraServerDevice server;
	
	/**
	 * Starts null, so the first setCamStatus call always counts as a change; volatile so a state
	 * written on one thread is seen by readers on another.
	 */
	private volatile SonyCameraState state;
	private GenericCameraLogger log;

	/**
	 * @return the log
	 */
	public GenericCameraLogger getLogger() {
		return log;
	}

	/**
	 * A single listener instance is added to each watched param in initCamera, so every watched
	 * change lands in the one switch in paramChanged.
	 */
	private ParamListener internalUpdates = new ParamListener() {
		@Override
		public void paramChanged(Param<?> param) {
			SonyCameraDevice.this.paramChanged(param);
		}
	};

	/**
	 * Create a new device
	 * 
	 * @param slotNum Unique Identifying Number
	 * @param frame The SonyCameraFrame object for this camera
	 * @param cameraSettings Group of the settings for the camera
	 */
	public SonyCameraDevice(int slotNum, SonyCameraFrame frame, ConnectionSettings cameraSettings) {
		// Super takes the slot number and frame; getPrimaryIdentifier on the next line names the
		// logger.
		super(slotNum, frame);
		
		// The logger must exist before the frame's listeners see this device, and before connect()
		// below, which logs and updates status even when the settings are missing.
		log = GenericCameraLogger.getLogger(getPrimaryIdentifier());
		
		frame.addDevice(this);
		
		// Must be set before connect() below, because a comms-status change reaches setConnStatus,
		// which always calls server.cameraStatusChanged.
		this.server = frame.getServer();
		
		// Zero makes the first initCamera call load the parameter template.
		_initcount = 0;
		_savedScenefileNum = ProtocolParamAdapter.SCENEFILE_DEFAULT_INDEX;
		
		connect(cameraSettings);
	}
	
	public ConnectionSettings getConnectionSettings() {
		return cameraSettings;
	}

	/**
	 * @return the containing camera frame
	 */
	public SonyCameraFrame getFrame() {
		return (SonyCameraFrame) super.getFrame();
	}

	/**
	 * Replaces the stored settings and then runs the full connect; passing null ends in the
	 * device-error flag and no connection.
	 */
	public void connect(ConnectionSettings cameraSettings) {
		this.cameraSettings = cameraSettings;
		connect();
	}
	
	/**
	 * The monitor is started before init; startDeviceMonitor returns early if one exists, so
	 * repeated connects keep one monitor.
	 */
	public void connect() {
		if (cameraSettings == null) {
			log.error("connect called with no camera settings.");
			updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_DEV_ERROR_SET, true);
			
			return;
		}
		
		startDeviceMonitor();
		
		initCamera();
		
		_initcount ++;
	}
	
	/**
	 * closeCamera drops the sender and resets status first; since _initcount is already above 0,
	 * connect() then skips the template load and only rebuilds the sender.
	 */
	public void reinitCamera() {
		closeCamera();
		connect();
	}
	
	/**
	 * Acts only on a real transition: becoming true runs doInitDevice, becoming false calls
	 * notifyDeviceChanged. initCamera sets false and then true once the sender starts, and
	 * paramChanged sets true when init progress reaches 100.
	 */
	void setDeviceInitialized(boolean value) {
		if (value != initialized) {
			this.initialized = value;
			if (initialized) {
				doInitDevice();
			} else {
				notifyDeviceChanged();
			}
		}
	}
	
	public SonyCameraState getConfigStatus() {
		return state;
	}
	
	/**
	 * A repeated state is only logged. Otherwise the state's number is reported on
	 * params.camstatus; for example Ready writes 2 and Scanning writes 5.
	 */
	public void setCamStatus(SonyCameraState newCamState) {
		if (state != newCamState) {
			log.debug("Updating camera state from " + state + " to " + newCamState);
			state = newCamState;
			Param<?> p = getParam(OIDUtils.getFrom("params.camstatus"));
			if (p != null) {
				try {
					p.setValue(this, newCamState.getCamStatus(), 0, Param.UpdateType.Report);
				} catch (ParameterEncodingException e) {
					log.exception(e, "setting cam state to " + newCamState + " with status " + newCamState.getCamStatus());
				}
			} else {
				log.error("Unable to set cam status to " + newCamState + " - cam status param is null.");
			}
		} else {
			log.debug("Request to change state to " + newCamState + ". State unchanged - nothing to do.");
		}
	}
	
	/**
	 * Derives the visible connection status from the comms bitmask. The disconnected bit wins over
	 * the inactive bit. The legacy status has no inactive value, so an inactive-only mask leaves
	 * it at connected. Example: a mask with both bits set gives disconnected on both params and
	 * offline config status. Each param is written only when its value differs.
	 */
	private void setConnStatus(int commsStatus) {
		int newConnStatus = ProtocolParamAdapter.CAMERA_STATUS_CONNECTED;
		int newLegacyConnStatus = ProtocolParamAdapter.CAMERA_STATUS_CONNECTED;
		if ((commsStatus & ProtocolParamAdapter.COMMS_STATUS_CAM_DISCONNECTED_SET) != 0) {
			newConnStatus = ProtocolParamAdapter.CAMERA_STATUS_DISCONNECTED;
			newLegacyConnStatus = ProtocolParamAdapter.CAMERA_STATUS_DISCONNECTED;
		} else if ((commsStatus & ProtocolParamAdapter.COMMS_STATUS_CAM_INACTIVE_SET) != 0) {
			newConnStatus = ProtocolParamAdapter.CAMERA_STATUS_INACTIVE;
		}
		
		Param<?> p = getParam(OIDUtils.getFrom("params.connection.status"));
		if (p != null) {
			if (newConnStatus != ((Integer)p.getValue(0)).intValue()) {
				try {
					p.setValue(this, newConnStatus, 0, Param.UpdateType.Report);
				} catch (ParameterEncodingException e) {
					log.exception(e, "setting camera connection status to " + newConnStatus);
				}
			}
		} else {
			log.debug("Unable to set cam status to " + newConnStatus + ". cam status param is null.");
		}
		
		Param<?> configStatus = getParam(OIDUtils.getFrom("params.setup.configstatus"));
		// Config status is offline only for disconnected; inactive still counts as online.
		int newConfigStatus = ProtocolParamAdapter.CONFIG_STATE_ONLINE;
		if (newConnStatus == ProtocolParamAdapter.CAMERA_STATUS_DISCONNECTED) {
			newConfigStatus = ProtocolParamAdapter.CONFIG_STATE_OFFLINE;
		}
		if ((configStatus != null) && (newConfigStatus != ((Integer)configStatus.getValue(0)).intValue())) {
			try {
				configStatus.setValue(this, newConfigStatus, 0, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				log.exception(e, "setting config status to " + newConfigStatus);
			}
		}
		
		Param<?> legacyConnStatus = getParam(OIDUtils.getFrom("params.setup.connstatus"));
		int origValue = ((Integer)legacyConnStatus.getValue(0)).intValue();
		if (newLegacyConnStatus != origValue) {
			try {
				legacyConnStatus.setValue(this, newLegacyConnStatus, 0, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				log.exception(e, "setting legacy camera connection status to " + newLegacyConnStatus);
			}
		}

		
		// The server is told on every call, even when no param value changed.
		server.cameraStatusChanged(this);
	}
	
	// The errToSet should only be a single bit, although this will 
	// not be checked in this method.
	public void updateCommsStatus(int errToSet, boolean set) {
		Param<?> p = getParam(OIDUtils.getFrom("params.comms.status"));
		if (p != null) {
			int currentValue = ((Integer)p.getValue(0)).intValue();
			int newValue = currentValue;
			if (set) {
				newValue = ProtocolParamAdapter.setErrorFlag(newValue, errToSet);
			} else {
				newValue = ProtocolParamAdapter.clearErrorFlag(newValue, errToSet);
			}
			if (newValue != currentValue) {
				try {
					p.setValue(this, newValue, 0, Param.UpdateType.Report);
					setConnStatus(newValue);
					log.info("Updated Communications Status from " + Integer.toHexString(currentValue) + " to " + Integer.toHexString(newValue));
				} catch (ParameterEncodingException e) {
					log.exception(e, "updating Communications Status from " + Integer.toHexString(currentValue) + " to " + Integer.toHexString(newValue));
				}
			}
		} else {
			log.error("Unable to set comms status - param is null.");
		}
		
	}
	/**
	 * Replaces the whole comms mask instead of one flag; initCamera and closeCamera both call it
	 * with 3 as the reset value.
	 */
	public void setCommsStatus(int newState) {
		Param<?> p = getParam(OIDUtils.getFrom("params.comms.status"));
		if (p != null) {
			int currentState = ((Integer)p.getValue(0)).intValue();
			if (newState != currentState) {
				try {
					p.setValue(this, newState, 0, Param.UpdateType.Report);
					setConnStatus(newState);
					log.info("Updated Communications Status from " + Integer.toHexString(currentState) + " to " + Integer.toHexString(newState));
				} catch (ParameterEncodingException e) {
					log.exception(e, "updating Communications Status from " + Integer.toHexString(currentState) + " to " + Integer.toHexString(newState));
				}
			}
		} else {
			log.error("Unable to update comms status to " + newState + " - param is null.");
		}
		
	}
	
	/**
	 * Builds the text for params.setup.cnamodestring from the CNA mode and, in MSU mode, the MSU
	 * operating mode. Example: MSU mode with scan gives "CNA-1 Mode:\nScan". An MSU operating mode
	 * other than single or scan leaves only the header line.
	 */
	private void setCnaModeString() {
		String cnaModeString = "CNA-1 Mode:\n";
		int cnaMode = (Integer)getParam(OIDUtils.getFrom("params.setup.cnamode")).getValue(0);
		if (cnaMode == ProtocolParamAdapter.CNA_MODE_GATEWAY ) {
			cnaModeString += "Gateway";
		} else if (cnaMode == ProtocolParamAdapter.CNA_MODE_MSU) {
			int operatingMode = (Integer)getParam(OIDUtils.getFrom("params.mode.msu")).getValue(0);
			if (operatingMode == ProtocolParamAdapter.MSU_MODE_SINGLE) {
				cnaModeString += "Single Operator";
			} else if (operatingMode == ProtocolParamAdapter.MSU_MODE_SCAN) {
				cnaModeString += "Scan";
			}
		} else {
			cnaModeString += "N/A";
		}
		Param<?> cnaModeStringParam = getParam(OIDUtils.getFrom("params.setup.cnamodestring"));
		try {
			cnaModeStringParam.setValue(this, cnaModeString, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.exception(e, "updating CNA mode string to " + cnaModeString);
		}
	}

	/**
	 * A closed device only gets the device-error flag. The first pass loads the template and sets
	 * up params; every pass then resets status and builds a fresh sender. A sender argument error
	 * returns before notifyStatusChanged. Any other exception is caught at the end, sets
	 * Uninitialized and the error flag, and still notifies.
	 */
	private void initCamera() {
		if (isClosed()) {
			log.error("init camera called when device is closed.");
			updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_DEV_ERROR_SET, true);
			
			return;
		}
		
		// Any previous sender is closed first, so a re-run never leaves an old session open
		// alongside the new one.
		if (cs != null) {
			cs.close();
			cs = null;
		}
		
		try {
			// need to set up parameter access
			if (_initcount == 0) {
				// Reads the bundled template 1024 bytes at a time until read returns -1, then
				// decodes it as UTF-8. A missing resource gives a null stream, and the resulting
				// NullPointerException ends in the outer catch.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = SonyCameraDevice.class.getResourceAsStream("templates/MyDevice.ogjson");
				byte [] inBytes = new byte [1024];
				int read = is.read(inBytes);
				while (read >= 0) {					
					baos.write(inBytes, 0, read);
					read = is.read(inBytes);
				}
				is.close();
				String inJson = new String(baos.toByteArray(), "UTF-8");
				Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(inJson);
				Object payload = retMap.get("payload");
				// Only a map-valued payload is applied to the device; anything else leaves the
				// template params uncreated.
				if (payload instanceof Map<?, ?>) {
					JsonDeviceLink.getDefault().initDevice(this, (Map<String, Object>)payload);
				}
				
				// Set the name first for the init messages
				if (cameraSettings.hasSetting("node-name")) {
					// This is the same param that requestParamChange saves back to the node-name
					// setting, so a stored name survives restarts.
					Param<?> nameOverride = getParam(OIDUtils.getFrom(65281));
					if (nameOverride instanceof ParamString) {
						nameOverride.setValue(this, cameraSettings.getSetting("node-name"), 0, Param.UpdateType.Init);
					}
				}
				
				/// Update some of the loaded params based on the current information
				// IP Address
				if (cameraSettings.hasSetting("address")) {
					Param<?> camIpAddr = getParam(OIDUtils.getFrom("params.setup.ipaddress"));
					if (camIpAddr instanceof ParamString) {
						String newIpAddr = cameraSettings.getSetting("address");
						log.debug("Setting IP parameter to " + newIpAddr);
						camIpAddr.setValue(this, newIpAddr, 0, Param.UpdateType.Init);
					} else {
						log.error("Unable to set IP parameter - not instance of ParamString but " + 
								camIpAddr.getClass());
					}
				} else {
					log.error("Camera settings does not have setting address");
				}
				// IP Port
				if (cameraSettings.hasSetting("port")) {
					Param<?> camIpPort = getParam(OIDUtils.getFrom("params.setup.ipport"));
					if (camIpPort instanceof ParamNumber) {
						// A port that is not a number is refused when the command sender is built
						// below; the rest of the template setup still runs.
						try {
							camIpPort.setValue(this, Integer.parseInt(cameraSettings.getSetting("port")), 0, Param.UpdateType.Init);
						} catch (NumberFormatException e) {
							log.exception(e, "setting IP port parameter");
						}
					}
				}
				
				Param<?> camId = getParam(OIDUtils.getFrom("params.setup.cameraid"));
				// The default of "0" is stored persistently so the parse below and the sender
				// constructor always get a number.
				if (!cameraSettings.hasSetting(SonyCameraDevice.CAMSETTING_CAMERAID)) {
					cameraSettings.setPersistentSetting(SonyCameraDevice.CAMSETTING_CAMERAID, Integer.toString(0));
				}
				if (camId instanceof ParamNumber) {
					camId.setValue(this, Integer.parseInt(cameraSettings.getSetting(SonyCameraDevice.CAMSETTING_CAMERAID)), 0, Param.UpdateType.Init);
				}
				
				Param<?> cnaMode = getParam(OIDUtils.getFrom("params.setup.cnamode"));
				// CNA mode defaults to gateway in the same way.
				if (!cameraSettings.hasSetting(SonyCameraDevice.CAMSETTING_CNAMODE)) {
					cameraSettings.setPersistentSetting(SonyCameraDevice.CAMSETTING_CNAMODE, Integer.toString(ProtocolParamAdapter.CNA_MODE_GATEWAY));
				}
				if (cnaMode instanceof ParamNumber) {
					cnaMode.setValue(this, Integer.parseInt(cameraSettings.getSetting(SonyCameraDevice.CAMSETTING_CNAMODE)), 0, Param.UpdateType.Init);
				}

				// The params below are set, hidden with access 0, or given internalUpdates so that
				// paramChanged can react to them.
				Param<?> p;
				// Set the UI version:
				p = getParam(OIDUtils.getFrom("params.ui.version"));
				p.setValue(this, SONY_UI_VERSION, Param.UpdateType.Report);

				// Make these not seen on the tree:
				p = getParam(OIDUtils.getFrom("paintbox.bars.on"));
				p.setAccess(0);
				
				p = getParam(OIDUtils.getFrom("paint.menus.onscreen"));
				p.setAccess(0);
				
				p = getParam(OIDUtils.getFrom("paint.menus.velocity"));
				p.setAccess(0);
				
				// Until we know what to do with this, set it to hidden
				p = getParam(OIDUtils.getFrom("paintbox.scene.load_selection"));
				p.addParamListener(internalUpdates);
				p.setAccess(0);
				
				// Un-enable saving and loading if we are locked:
				p = getParam(OIDUtils.getFrom("paintbox.scene.load"));
				p.addParamListener(internalUpdates);
				p.setAccess(0);

				p = getParam(OIDUtils.getFrom("paintbox.scene.save"));
				p.addParamListener(internalUpdates);
				p.setAccess(0);

				// The lock param stays visible; its value drives the access of load, save and
				// load_selection in paramChanged.
				p = getParam(OIDUtils.getFrom("paintbox.scene.lock"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("params.camslots"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("params.camupdate"));
				p.addParamListener(internalUpdates);

				p = getParam(OIDUtils.getFrom("params.autoiris.on"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("params.connection.status"));
				p.addParamListener(internalUpdates);
				
				p = getParam(OIDUtils.getFrom("paint.shutter.toggle"));
				p.addParamListener(internalUpdates);

				p = getParam(OIDUtils.getFrom("paintbox.shutter.preset"));
				p.setAccess(0);
				
				p = getParam(OIDUtils.getFrom("params.setup.connstr"));
				// Shown connection text is address:port, with " - id" appended only for a camera
				// id above 0. Example: address A, port 5000, id 3 gives "A:5000 - 3"; id 0 gives
				// "A:5000".
				String connString = cameraSettings.getSetting("address") + ":" + cameraSettings.getSetting("port");
				if (cameraSettings.hasSetting(CAMSETTING_CAMERAID)) {
					int cameraId = Integer.parseInt(cameraSettings.getSetting(CAMSETTING_CAMERAID));
					if (cameraId > 0) {
						connString += " - " + cameraSettings.getSetting(CAMSETTING_CAMERAID);
					}
				}
				p.setValue(this, connString, 0, Param.UpdateType.Report);
				
				p = getParam(OIDUtils.getFrom("params.setup.slotnum"));
				p.setValue(this, getSlot(), 0, Param.UpdateType.Report);
				
				// Listen for changes in the multi-user mode:
				p = getParam(OIDUtils.getFrom("params.mode.msu"));
				p.addParamListener(internalUpdates);
				p = getParam(OIDUtils.getFrom("params.mode.switchtype"));
				p.addParamListener(internalUpdates);
				
				// only allow enable when disconnected
				Param<?> disconnectButton = getParam(OIDUtils.getFrom("params.button.disconnect"));
				Param<?> connectButton = getParam(OIDUtils.getFrom("params.button.refresh"));
				// Starting state for the disconnected case: disconnect hidden and the refresh
				// button labelled Reconnect, matching the final branch of the connection-status
				// case in paramChanged.
				disconnectButton.setAccess(0);
				connectButton.replaceConstraint(connectButton.getConstraint(), 
						new ConstraintIntChoice(new NamedChoice[] {new NamedChoice(0, RECONNECT_LABEL)}));
			}
			
			// Status is reset before the sender is built, so a failed start leaves Uninitialized,
			// the reset comms mask and initialized false.
			setCamStatus(SonyCameraState.Uninitialized);
			setCommsStatus(3);
			setDeviceInitialized(false);

			if (cs == null) {
				setCamStatus(SonyCameraState.Initializing);
				// Init the command sender
				try {
					// Port, camera id and CNA mode are parsed here. A non-numeric value throws
					// NumberFormatException, which is an IllegalArgumentException and so is
					// handled by the catch below.
					cs = new SonyCommandSender(this, cameraSettings.getSetting("address"), Integer.parseInt(cameraSettings.getSetting("port")), Integer.parseInt(cameraSettings.getSetting(CAMSETTING_CAMERAID)), Integer.parseInt(cameraSettings.getSetting(CAMSETTING_CNAMODE)));
					cs.connect();

					cs.requestOverride("params.multi.scan");
					
				} catch (IllegalArgumentException e) {
					log.exception(e, "creating command sender");
					// The failed sender is dropped so that requestParamChange keeps rejecting sets
					// and the refresh button will reinit.
					cs = null;
					setCamStatus(SonyCameraState.Uninitialized);
					updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_DEV_ERROR_SET, true);
					return;
				}
				// The device is marked online before the start check, so a sender that did not
				// start leaves it online with the device-error flag set and initialized still
				// false.
				this.setOnline(true);
				if (!cs.isStarted()) {
					log.error("Failed to start command sender");
					updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_DEV_ERROR_SET, true);
				} else {
					setDeviceInitialized(true);
				}
			}
						
			// On the first pass the device registers with the frame again, now that the template
			// params exist.
			if (_initcount == 0) {	
				getFrame().addDevice(this);
			}
						
		} catch (Exception e) {
			log.exception(e, "initializing camera.");
			//This will catch any exception.
			setCamStatus(SonyCameraState.Uninitialized);
			updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_DEV_ERROR_SET, true);
		}

		// let the server know of the change in state and mode:
		notifyStatusChanged();
	}
	
	/**
	 * Only a struct param is updated: the whole camslots value is replaced with the list as an
	 * array, then camupdate is toggled.
	 */
	public void updateCamList(Collection<Map<String, Object>> newList) {
		Param<?> p = getParam(OIDUtils.getFrom("params.camslots"));
		if (p instanceof ParamStruct) {
			ParamStruct camlistparam = (ParamStruct)p;
			try {
				camlistparam.setValue(this, newList.toArray(), Param.UpdateType.Report);
				triggerCamUpdate();
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void refreshCamList() {
		// intentionally empty
	}
	
	/**
	 * Flips camupdate between 0 and 1 so each call reports a changed value; any nonzero value,
	 * such as 5, becomes 0.
	 */
	private void triggerCamUpdate() {
		try {
			Param<?> upd = getParam(OIDUtils.getFrom("params.camupdate"));
			if (upd != null) {
				int curval = ((Number)upd.getValue(0)).intValue();
				int newval = (curval == 0) ? 1 : 0;
				upd.setValue(this, newval, 0, Param.UpdateType.UI);
			}
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps at most one monitor per device registered; stopDevice unregisters it and clears the
	 * field, so a later start registers a new one.
	 */
	protected void startDeviceMonitor() {
		if (monitor != null) {
			return;
		}
		
		monitor = new DeviceMonitor(this);
		if (monitor != null) {
			dmp.addDevice(monitor);
		}
	}

	protected void stopDevice() {
		if (monitor != null) {
			dmp.removeDevice(monitor);
			monitor = null;
		}
	}

	/** Handle a set command from upstream
	 * 	We will decide whether or not we've succeeded (based on whether we are
	 * connected to the camera, and immediately notify upstream if the set
	 * has failed (regardless of what we actually got back from the command)
	 * 
	 */
	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
		newValue = param.toSimpleArray(newValue);
		if (newValue instanceof String[]) {
			String [] nv = (String []) newValue;
			requestParamChange(param, 0, nv[0]);
		} else if (newValue instanceof String) {
			requestParamChange(param, 0, newValue);
		} else if (newValue instanceof Number[]) {
			Number[] nv = (Number[]) newValue;
			requestParamChange(param, 0, nv[0]);
		} else if (newValue instanceof Number) {
			requestParamChange(param, 0, newValue);
		}
	}
	
	@Override
	public void requestParamChange(Param<?> param, int index,
			Object newValue) throws ParameterEncodingException {
		
		// cache this
		String oidStr = param.getOid().getStrOID();
		
		// Without a value, an initialized device or an open sender, the current value is echoed
		// back as the set response. The refresh button and legacy connection status are exempt so
		// that a disconnected camera can still be reconnected.
		if ((newValue == null || !isInitialized() || cs == null)
				&& !oidStr.equals("params.button.refresh")
				&& !oidStr.equals("params.setup.connstatus")) {
			param.setValue(this, param.getValue(), Param.UpdateType.SetResponse);
			return;
		}
		
		// Null means no response is sent from the final block; it is set to true only by the name
		// override.
		Boolean forceNotifyStatus = null;
		int tgtVal;
		
		if (param instanceof ParamNumber) {
			Number iVal = (Number) param.toSimpleObject(newValue);
			ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
			SonyCameraParamChangeRequest [] messages = null;
			// adapt the parameter and value in the case of one of the legacy connect / disconnect parameters
			if (oidStr.equals("params.setup.connstatus")) {
				tgtVal = iVal.intValue();
				if (tgtVal == ProtocolParamAdapter.CAMERA_STATUS_DISCONNECTED) {
					// disconnect
					log.info("Legacy conn status set to " + tgtVal + " - setting param to " +
							"params.button.disconnect");
					param = locateParam(OIDUtils.getFrom("params.button.disconnect"));
					iVal = 0;
				} else if (tgtVal == ProtocolParamAdapter.CAMERA_STATUS_CONNECTED) {
					log.info("Legacy conn status set to " + tgtVal + " - setting param to " +
							"params.button.refresh");
					// reconnect
					param = locateParam(OIDUtils.getFrom("params.button.refresh"));
					iVal = 0;
				} else {
					// reject
					log.warn("Unexpected value for legacy parameter " + oidStr + " of " + tgtVal +
							" - rejecting request");
					param.setValue(this, param.getValue(), Param.UpdateType.SetResponse);
					return;
				}
			}
			
			// Button and mode params are answered locally and return; scene load and save and the
			// default case fall through to camera messaging.
			switch (param.getOid().toString()) {
				case "params.button.disconnect" :
					log.debug("Request disconnect device");
					closeCamera();
					// we should clear the param...
					param.setValue(this, iVal, 0, Param.UpdateType.SetResponse);
					return;
				case "params.button.refresh" :
					// connectButton handling
					// this behaves differently depending on whether the device
					// is open or not...
					log.debug("Request refresh/reconnect device");
					// With no session, this is a full reinit through connect(); with one, the
					// session stays open and only a refresh is requested.
					if (cs == null) {
						reinitCamera();
					} else {
						// refresh - just get up-to-date params, keep session open
						cs.requestRefresh();
					}
					// we should clear this param
					param.setValue(this, iVal, 0, Param.UpdateType.SetResponse);
					return;
				case "params.button.active" :
					log.debug("Request set device active");
					if (cs != null) {
						cs.requestSetActive();
					}
					// should be a pushbutton, but just in case... clear the param.
					param.setValue(this, 0, 0, Param.UpdateType.SetResponse);
					return;
				// Only a request for 1 tries the iris-control override; the override's result
				// decides whether 1 or 0 is reported. Example: 1 is requested and the override
				// fails, so the param reads 0. Other values are reported as sent, and with no
				// sender the param is set to 0.
				case "params.button.override" :
					// override button handling
					if (cs != null) {
						tgtVal = iVal.intValue();
						log.debug("Request device override to " + tgtVal);
						int newVal = tgtVal;
						if (tgtVal == 1) {
							if (cs.requestOverride("paintbox.iris.control")) {
								newVal = 1;
							} else {
								newVal = 0;
							}						
						}
						param.setValue(this, newVal, 0, Param.UpdateType.SetResponse);
					} else {
						param.setValue(this, 0, 0, Param.UpdateType.SetResponse);
					}
					return;
				case "params.mode.switchtype" :
					// don't allow changes here
					log.warn("Request to change MSU switch mode to " + iVal + " rejected - changes must be made at server level.");
					// re-set the param
					param.setValue(this, param.getValue(0), 0, Param.UpdateType.SetResponse);
					return;
				// The sender is non-null here because the gate above exempts only the refresh and
				// legacy status params. A negative result keeps the original mode; otherwise the
				// mode the CNA returned is reported.
				case "params.mode.msu" :
					int origVal = ((Integer)param.getValue(0)).intValue();
					log.info("Request to change CNA Operating mode from " + 
							origVal + " to " + iVal +
							". Sending request to CNA.");
					int newVal = cs.requestOperatingModeChange(iVal.intValue());
					if (newVal >= 0) {
						param.setValue(this, newVal, 0, Param.UpdateType.SetResponse);
					} else {
						param.setValue(this, origVal, 0, Param.UpdateType.SetResponse);
					}
					return;						
				case "paintbox.scene.load":
					// Load the current scenefile
					iVal = getCurrentScenefileIndex();
					messages = ppa.getCameraMessageForParam(param.getOid(), iVal);
					break;
				case "paintbox.scene.save":
					iVal = getCurrentScenefileIndex();
					messages = ppa.getCameraMessageForParam(param.getOid(), iVal);
					break;
				// No camera message is sent; setting the value triggers paramChanged, which
				// changes the access of the scene params.
				case "paintbox.scene.lock":
					// Just set it locally
					param.setValue(this, iVal, 0, Param.UpdateType.SetResponse);
					return;
				default:
					messages = ppa.getCameraMessageForParam(param.getOid(), iVal);
					break;
			}
									
			// Every request is sent. If any of them is marked to reject the change, the whole set
			// is answered with the old value. Example: two messages where only the second rejects
			// still give the old value. Later camera-initiated updates arrive separately.
			if (messages != null) {
				boolean reject = false;
				for (SonyCameraParamChangeRequest req : messages) {
					cs.sendParamChange(req);	
					reject = req.isRejectChange() || reject;
				}
				// The param changes are sent to the command sender
				// which will handle the responses appropriately.  However, we
				// will still get the 'normal' updates from that, without going through
				// the stage of 'onSetParam' in order to support 'new' 2-way 
				// interactions -- i.e. the camera is initiating the change.
				if (reject) {
					param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
				} else {
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				}
				return;
			}

			// special case for params without camera messages
			switch (param.getOid().toString()) {
				// Among numeric params without camera messages, only cmdsend is answered here; any
				// other passes on with no response.
				case "params.util.cmdsend":
					// Set the param accordingly.
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
					break;
			}
		}
		
		if (param instanceof ParamString) {
			ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
			// String params follow the same message path as numbers, using the value's string
			// form.
			SonyCameraParamChangeRequest [] messages = ppa.getCameraMessageForParam(param.getOid(), newValue.toString());
			if (messages != null) {
				boolean reject = false;
				for (SonyCameraParamChangeRequest req : messages) {
					cs.sendParamChange(req);				
					reject = req.isRejectChange() || reject;
				}
				if (reject) {
					param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
				} else {
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
				}
				return;
			}
			
			// check for name override first
			if (param.getOid().equals(OIDUtils.getFrom(65281))) {
				// name override - store it in the persistent settings
				cameraSettings.setPersistentSetting("node-name", newValue.toString());
				forceNotifyStatus = true;
			} else {
				switch (param.getOid().toString()) {
				// Both branches accept the value as sent, so every other string param is echoed
				// with the new value.
				case "params.util.cmdline":
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
					break;
				default:
					param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
					break;
				}		
			}
		}
		if (forceNotifyStatus != null) {
			if (!forceNotifyStatus) {
				// rejected (threw exception, etc)
				param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
			} else {
				// accepted
				param.setValue(this, newValue, index, Param.UpdateType.SetResponse);				
			}
		}
	}

	/**
	 * A missing options param shows up as a NullPointerException, which is caught and logged
	 * together with encoding errors.
	 */
	public void updateActiveOnSelect(int newActiveOnSelect) {
		try {
			locateParam(OIDUtils.getFrom("params.options.activeonselect")).setValue(this, newActiveOnSelect, 0, Param.UpdateType.Report);
		} catch (NullPointerException | ParameterEncodingException e) {
			log.exception(e, "updating active on select to " + newActiveOnSelect);
		}
	}
	
	public void updateSidebarWidth(int newWidth) {
		try {
			locateParam(OIDUtils.getFrom("params.options.sidebarwidth")).setValue(this, newWidth, 0, Param.UpdateType.Report);
		} catch (NullPointerException | ParameterEncodingException e) {
			log.exception(e, "updating sidebar width to " + newWidth);
		}
	}
	
	@Override
	public boolean rebuildParameter(ObjectID oid) {
		return false;
	}

	// IRemoteChangeDevice implementation - currently just accepts anything.....
	@Override
	public boolean requestRemoteParamChange(String remoteID, Param<?> param,
			Object newValue) throws ParameterEncodingException {
		if (isValidRemoteParam(param)) {
			requestParamChange(param, newValue);
			return true;
		}
		return false;
	}

	@Override
	public boolean requestRemoteParamChange(String remoteID, Param<?> param,
			int index, Object newValue) throws ParameterEncodingException {
		if (isValidRemoteParam(param)) {
			requestParamChange(param, index, newValue);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isValidRemoteParam(Param<?> param) {
		// alterations to allowable params to set from remote can be done here
		boolean retval = true; // by default allow everything
		
		// can set connection status
		if (param.getOid().toString().equals("params.setup.connstatus")) {
			return true;
		}
		
		return retval;
	}

	@Override
	public Object getParamValue(String remoteID, Param<?> param, int tgtIndex) throws ParameterEncodingException {
		// returns the locally held value
		return param.getValue(tgtIndex);
	}

	@Override
	public Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException {
		// as above
		return param.getValue();
	}
		
	/** Get an external object - definitions and images are loaded from the
	 * bundled templates
	 * 
	 * forceRefresh is ignored as things will be created anew each time
	 */
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
		try {
			switch (oid) {
			
				case 2 :
					ExternalObject created = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", SonyCameraServerDevice.class.getResource("templates/TreeDefinition.xml"));		
					ExternalObjectCreator.getDefault().setShowStatus(created, true);
					return created;
					
				case 3 :
					// for now put in a 2-panel structure
					created = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", SonyCameraServerDevice.class.getResource("templates/Sony-2panel-Serve.grid"));
					ExternalObjectCreator.getDefault().setShowStatus(created, true);
					return created;

				case 500 :
					created = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", SonyCameraServerDevice.class.getResource("templates/Sony_large.png"));
					ExternalObjectCreator.getDefault().setShowStatus(created, false);
					return created;
					
				case 5 :
					// Hard-code the 2-panel vertical structure for this externalobject.
					created = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", SonyCameraServerDevice.class.getResource("templates/Sony-2panel-Paint.grid"));		
					ExternalObjectCreator.getDefault().setShowStatus(created, true);
					return created;
					
				case 243 :
					created = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", SonyCameraServerDevice.class.getResource("templates/gamma_correction_16.png"));
					ExternalObjectCreator.getDefault().setShowStatus(created, true);
					return created;
					
				case 244 :
					created = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", SonyCameraServerDevice.class.getResource("templates/logo2.png"));
					ExternalObjectCreator.getDefault().setShowStatus(created, false);
					return created;
					
				default :
					return null;			
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
		// Defaults storeInCache, and in the overload below forceRefresh, to false.
		return getExternalObject(oid, false);
	}

	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
		return getExternalObject(oid, storeInCache, false);
	}

	@Override
	public void reboot() throws IOException {
		initCamera();
	}

	public void refreshAll() {
		// trigger sending all params	
		notifyDeviceChanged();
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Leaves the initialized flag unchanged; the cleared sender is what makes requestParamChange
	 * reject sets afterwards. The camera status is set to Uninitialized and the comms mask to 3,
	 * so setConnStatus also notifies the server.
	 */
	public void closeCamera() {
		log.info("Closing connection to camera.");
		if (cs != null) {
			cs.close();
			cs = null;
		}
		setCamStatus(SonyCameraState.Uninitialized);	
		setCommsStatus(3);
	}

	@Override
	public void close() {
		closeCamera();
		super.close();
	}
	
	/**
	 * Reached through internalUpdates. Each case adjusts the access of related params (1 shows
	 * them, 0 hides them), or updates derived state, from the changed param's value at index 0.
	 */
	protected void paramChanged(Param<?> param) {
		
		// Have the ability to 'hide' the auto-iris override button if the ON button
		// is non-zero
		String oidstr = param.getOid().toString();
		
		Param<?> p = null;
		
		switch (oidstr) {
			// An auto-iris value of 1 hides the iris control param; any other value shows it.
			case "params.autoiris.on" : {
				int access = 1;
				if (((Number)param.getValue(0)).intValue() == 1) {
					access = 0;
				} else {
					access = 1;
				}
				p = getParam(OIDUtils.getFrom("paintbox.iris.control"));
				if (p != null) {
					p.setAccess(access);
				}
				

				return;
			}
			// Disabling the menu lock shows both the onscreen menu and bars params. Enabling it
			// hides each one only if it is not already on. Example: lock on, menu visible, bars 0
			// keeps the menu shown and hides the bars.
			case "paint.menus.lock" : {
				int val = ((Number)param.getValue(0)).intValue();
				Param<?> menu = getParam(OIDUtils.getFrom("paint.menus.onscreen"));
				Param<?> bars = getParam(OIDUtils.getFrom("paintbox.bars.on"));
				if (val == ProtocolParamAdapter.MENU_LOCK_DISABLE) {
					// unlocked - allow all changes
					if (menu != null && bars != null) {
						menu.setAccess(1);
						bars.setAccess(1);
						return;
					}
				} else {
					// Change availability so that ON parameters cannot be changed.
					if (menu != null && bars != null) {
						if (((Number)menu.getValue(0)).intValue() != ProtocolParamAdapter.ONSCREEN_MENU_VISIBLE) {
							menu.setAccess(0);
						}
						if (((Number)bars.getValue(0)).intValue() != 1) {
							bars.setAccess(0);
						}
					}
					return;
				}
								
				return;
			}
			// Any shutter toggle value other than the disable value shows the preset param.
			case "paint.shutter.toggle" : {
				int access = 0;
				if (((Number)param.getValue(0)).intValue() != ProtocolParamAdapter.SHUTTER_DISABLE) {
					access = 1;
				} else {
					access = 0;
				}
				p = getParam(OIDUtils.getFrom("paintbox.shutter.preset"));
				if (p != null) {
					p.setAccess(access);
				}
				return;
			}
			// Bars that are not on are hidden only while the menu lock is enabled; bars set to 1
			// are always shown.
			case "paintbox.bars.on" : {
				if (((Number)param.getValue(0)).intValue() != 1) {
					Param<?> ml = getParam(OIDUtils.getFrom("paint.menus.lock"));
					Param<?> alt = getParam(OIDUtils.getFrom("paint.menus.onscreen"));
					if (ml != null && alt != null) {
						if (((Number)ml.getValue(0)).intValue() == ProtocolParamAdapter.MENU_LOCK_ENABLE) {
							param.setAccess(0);
						}
					}					
				} else {
					param.setAccess(1);
				}	
				return;
			}
			case "paint.menus.onscreen" : {
				if (((Number)param.getValue(0)).intValue() != ProtocolParamAdapter.ONSCREEN_MENU_VISIBLE) {
					Param<?> ml = getParam(OIDUtils.getFrom("paint.menus.lock"));
					Param<?> alt = getParam(OIDUtils.getFrom("paintbox.bars.on"));
					if (ml != null && alt != null) {
						if (((Number)ml.getValue(0)).intValue() == ProtocolParamAdapter.MENU_LOCK_ENABLE) {
							param.setAccess(0);
						}
					}					
				} else {
					param.setAccess(1);
				}	
				return;
			}
			// A lock value of 1 gives the load, save and selection params access 1; any other
			// value gives them access 0.
			case "paintbox.scene.lock" : {
				if (((Number)param.getValue(0)).intValue() == 1) {
					// Locked
					getParam(OIDUtils.getFrom("paintbox.scene.load")).setAccess(1);
					getParam(OIDUtils.getFrom("paintbox.scene.save")).setAccess(1);
					getParam(OIDUtils.getFrom("paintbox.scene.load_selection")).setAccess(1);
				} else {
					// Unlocked
					getParam(OIDUtils.getFrom("paintbox.scene.load")).setAccess(0);
					getParam(OIDUtils.getFrom("paintbox.scene.save")).setAccess(0);
					getParam(OIDUtils.getFrom("paintbox.scene.load_selection")).setAccess(0);
				}
				return;
			}
			case "paintbox.scene.load_selection" :
				// Update the current scene value
				setCurrentScenefileIndex(((Number)param.getValue(0)).intValue());
				return;
			case "params.camslots" : 
				return;
			case "params.camupdate" : 
				return;
			// The label only changes the button's text; requestParamChange still chooses between
			// reinit and refresh by whether a sender exists.
			case "params.connection.status" :
				Param<?> disconnectButton = getParam(OIDUtils.getFrom("params.button.disconnect"));
				Param<?> connectButton = getParam(OIDUtils.getFrom("params.button.refresh"));
				int connStatus = ((Integer)param.getValue(0)).intValue();
				// Values as written by setConnStatus: connected, inactive or disconnected.
				if (connStatus == ProtocolParamAdapter.CAMERA_STATUS_CONNECTED) {
					// connected - enable disconnect
					disconnectButton.setAccess(1);
					// have the connect button to trigger a refresh
					connectButton.replaceConstraint(connectButton.getConstraint(), 
							new ConstraintIntChoice(new NamedChoice[] {new NamedChoice(0, REFRESH_LABEL)}));
				} else if (connStatus == ProtocolParamAdapter.CAMERA_STATUS_INACTIVE) {
					// inactive
					disconnectButton.setAccess(1);
					connectButton.replaceConstraint(connectButton.getConstraint(), 
							new ConstraintIntChoice(new NamedChoice[] {new NamedChoice(0, SET_ACTIVE_LABEL)}));
				} else {
					disconnectButton.setAccess(0);
					// label must agree exactly with that set in initCamera
					connectButton.replaceConstraint(connectButton.getConstraint(), 
							new ConstraintIntChoice(new NamedChoice[] {new NamedChoice(0, RECONNECT_LABEL)}));
				}
				return;
			case "params.util.cmdline" : {
				return;
			}
			case "params.setup.initprogress" :
				// Catch once the init is complete
				int val = ((Number)param.getValue(0)).intValue();
				// Any progress of 100 or more marks the device initialized; lower values leave the
				// flag as it is.
				if (val >= 100) {
					setDeviceInitialized(true);
				}
				return;
			case "params.mode.msu" : // MSU mode
			case "params.mode.switchtype" : // Switch mode
				// Both modes feed the same text, so a change to either one rebuilds it.
				setCnaModeString();
				return;

		}
	}
	
	

	public int getCurrentScenefileIndex() {
		return _savedScenefileNum;
	}
	
	public void setCurrentScenefileIndex(int newval) {
		// Both bounds are inclusive; a value outside them is ignored without an error.
		if (newval >= ProtocolParamAdapter.SCENEFILE_MIN_NUM && newval <= ProtocolParamAdapter.SCENEFILE_MAX_NUM) {
			_savedScenefileNum = newval;
		}
	}
	
	public void addMessageListener(ICameraMessageListener cl) {
		this.messageListeners.add(cl);
	}
	
	public void removeMessageListener(ICameraMessageListener cl) {
		this.messageListeners.remove(cl);
	}
	
	public ICommandSender getCommandSender() {
		return cs;
	}
	
	public interface ICameraMessageListener {
		/**
		 * Message Received from the camera. This is used for the message
		 * display in the app.
		 * 
		 * @param slot
		 *            Ordinal number of camera
		 * @param payload
		 *            Message data received from the camera
		 */
		void messageReceived(int slot, byte[] payload);
	}

	/**
	 * The listeners receive the device's slot number with the raw bytes. Iterating over a copy
	 * lets a listener add or remove listeners during dispatch without a
	 * ConcurrentModificationException.
	 */
	public void messageReceived(byte[] inBytes) {
		if (!messageListeners.isEmpty()) {
			// Iterate over a snapshot of the listeners.
			for (Object o : messageListeners.toArray()) {
				((ICameraMessageListener)o).messageReceived(this.getSlot(), inBytes);
			}
		}
	}

	public void initDevice() {
		refreshCamList();
	}

	@Override
	public boolean serviceDevice() {
		// Returns false: there is no periodic servicing work for the monitor.
		return false;
	}

	@Override
	public boolean tickOnline() {
		// Reports the online flag, which initCamera sets once a sender has been built.
		return isOnline();
	}
	
	///////////////////////
	// IParamValueChecker
	///////////////////////

	@Override
	public boolean isParamValueCurrent(Param<?> param, Integer index) {
		// Values count as current only in Ready. In every other state an override is requested for
		// the param's OID and false is returned.
		int camState = ((Integer)locateParam(OIDUtils.getFrom("params.camstatus")).getValue(0)).intValue();
		// The check reads params.camstatus, not the state field. Example: Scanning has written 5,
		// which is not Ready's 2, so an override for the param's OID is requested and false is
		// returned.
		if (camState == SonyCameraState.Ready.getCamStatus()) {
			return true;
		}
		String oid = param.getOid().getStrOID();
		if (cs != null) {
			log.info("Requesting device override. OID of interest is " + oid);
			cs.requestOverride(oid);
		} else {
			// this is bad....
			log.error("Requesting device override when command sender is null");
		}
		return false;
	}

	@Override
	public Command createCommand(String remoteID, ObjectID oid) {
		// The remote id is ignored; commands are created from the OID alone.
		return createCommand(oid);
	}
}
