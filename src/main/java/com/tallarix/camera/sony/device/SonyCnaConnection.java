/*
 * Shares one socket connection to a CNA, keyed by address and port, among several camera clients
 * that register under numeric IDs. The static register call reuses the instance held in a static
 * map when its connection mode matches, or creates one. A new instance loads its stored settings,
 * starts a GenericConnection and, once connected, starts a scheduler thread. Under selectLock the
 * scheduler decides which camera is selected: queued override requests come first, then
 * round-robin rotation through camQueue in scan mode, or the requested camera in single mode; it
 * notifies clients after releasing the lock. Outgoing messages pass through sendQueue to a sender
 * thread, incoming CR/LF-terminated lines go to the active camera, and every settings change is
 * persisted to the camera store and pushed to clients and the server.
 */
package com.tallarix.camera.sony.device;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.QueueThread;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SonyCnaConnection implements GenericConnection.ICommandProcessor {
	/**
	 * Reason passed to stopOverride; it only appears in that method's log message.
	 */
	private enum StopOverrideType {
		None,
		Complete,
		Timeout,
		Disconnected,
		Deregistered
	}
	/**
	 * One instance per identifier from getIdentifier, guarded by its own monitor; where both are
	 * held, cnaMap is locked before cameraMap.
	 */
	private static Map<String,SonyCnaConnection> cnaMap = new HashMap<String,SonyCnaConnection>();
	/**
	 * Camera ID to client, guarded by its own monitor; when the last entry is removed, deregister
	 * closes this connection.
	 */
	private Map<Integer,ICnaClient> cameraMap = new HashMap<Integer, ICnaClient>();
	private GenericConnection c;
	private QueueThread sender;
	private QueueThread scheduleThread;
	/**
	 * Set when a sender loop is queued and cleared in that loop's finally block, both under the
	 * sender monitor, so startSender never queues a second loop while one is draining.
	 */
	private volatile boolean inProgress=false;
	private volatile boolean closed = false;
	private GenericCameraLogger log;
	
	/**
	 * Switch mode shared by all instances; each new instance copies it in its constructor, and
	 * setActiveOnCommand pushes later changes.
	 */
	private static volatile int activeOnCommand;
	private final int cnaConnectionMode;
	private final String identifier;
	private DataOutputStream dos;
	private final BlockingQueueImpl<SendRequest> sendQueue = new BlockingQueueImpl<>();
	/**
	 * Guards the scheduler state (selectedCamera, requestedCamera, camQueue, overrideQueue and the
	 * timing fields) and is the monitor the scheduler waits on, so any change that should take
	 * effect at once is followed by notifyAll.
	 */
	private Object selectLock = new Object();
	private static final int SCAN_TIMEOUT_OFFSET_MILLIS = 100;
	private static final int HB_DELAY_MILLIS = 10000;
	/**
	 * Derived in updateScanTimeouts as the scan timeout plus SCAN_TIMEOUT_OFFSET_MILLIS;
	 * overrideTimeoutMillis gets the same value.
	 */
	private int scheduleCameraTimeoutMillis;
	private int overrideTimeoutMillis;
	private volatile boolean overrideSet = false;
	/**
	 * Absolute wall-clock deadlines set by selectCamera; -1 until the first override.
	 */
	private long overrideTimeout = -1;
	private long overrideStart = -1;
	
	/**
	 * True from selectCamera until the selected camera reports scanComplete, the scan times out,
	 * or the camera is deselected or deregistered.
	 */
	private volatile boolean waitingForScan = false;
	/**
	 * A camera is taken out of camQueue while selected and goes back when deselected, unless it
	 * has deregistered.
	 */
	private ICnaClient selectedCamera = null;
	private long scanTimeout = -1;
	/**
	 * Single-operator switch target; the scheduler consumes it on its next pass, whether or not
	 * the switch succeeds.
	 */
	private ICnaClient requestedCamera = null;
	private long scanStartMillis = -1;
	/**
	 * Registered cameras that are not selected, in rotation order; new registrations go to the
	 * front.
	 */
	private final LinkedList<ICnaClient> camQueue = new LinkedList<ICnaClient>();
	private volatile int connectedCams;
	/**
	 * Insertion order makes the oldest pending override the next one served; each value is the
	 * list of OIDs the camera should scan.
	 */
	private final LinkedHashMap<ICnaClient,String[]> overrideQueue = new LinkedHashMap<ICnaClient,String[]>();
	private final ICameraStore cameraStore;
	/**
	 * Serializes loads and saves of this CNA's settings in cameraStore.
	 */
	private Object storeLock = new Object();
	private SonyCameraServerDevice server;
	
	private volatile int operatingMode = ProtocolParamAdapter.MSU_MODE_SINGLE;
	private volatile int switchMode = activeOnCommand;
	private volatile int minScanMillis = ProtocolParamAdapter.DFLT_MIN_SCAN_MILLIS;
	private volatile int scanTimeoutMillis = ProtocolParamAdapter.DFLT_SCAN_TIMEOUT_MILLIS;
	private volatile int activeCam = 0;
	/**
	 * sendBytesToWire drops any outgoing message longer than this, logging an error.
	 */
	private static final int MAX_MESSAGE_BYTES = 168;
	
	/**
	 * Joins address and port with a colon; the result keys cnaMap, names the logger and keys the
	 * stored settings.
	 */
	public static String getIdentifier(String ipaddr, int ipport) {
		return ipaddr + ":" + ipport;
	}

	/**
	 * Returns null when an instance already exists for this address in a different connection
	 * mode, or when the camera ID is already registered on it. The frame of the first registering
	 * camera supplies the store and server for a new instance.
	 */
	public static SonyCnaConnection register(String ipaddr, int ipport, int cnaConnectionMode, int cameraId, ICnaClient camera) {
		String identifier = getIdentifier(ipaddr, ipport);
		SonyCnaConnection cna = null;
		synchronized(cnaMap) {
			cna = cnaMap.get(identifier);
			if (cna != null) {
				if (cna.getCnaConnectionMode() != cnaConnectionMode) {
					cna.log.warn("Attempt to connect in " + cnaConnectionMode + " to CNA at " + ipaddr + ":" + ipport
							+ " which is already operating in "
							+ cna.getCnaConnectionMode());
					cna = null;
				}
			}
			else {
				cna = new SonyCnaConnection(ipaddr, ipport, cnaConnectionMode, camera.getFrame());
				cnaMap.put(identifier, cna);
			}
			// The camera is registered while cnaMap is still locked, so a concurrent deregister of
			// the last camera cannot remove the instance between lookup and registration.
			if ((cna != null) && !cna.register(camera, cameraId)) {
				cna = null;
			}
		}
		return cna;
	}
	
	/**
	 * Expects a key in the form produced by getIdentifier; returns null if no instance exists for
	 * it.
	 */
	public static SonyCnaConnection getExisting(String ipStr) {
		synchronized(cnaMap) {
			return cnaMap.get(ipStr);
		}
	}
	
	/**
	 * Copy taken so callers can iterate and call into instances without holding the cnaMap lock.
	 */
	private static Collection<SonyCnaConnection> getConnectedCnas() {
		synchronized(cnaMap) {
			return new ArrayList<SonyCnaConnection>(cnaMap.values());
		}
	}
	
	/**
	 * Updates the static value first so instances created afterwards pick it up; switchModeChanged
	 * ignores instances already in that mode.
	 */
	public static void setActiveOnCommand(int newActiveOnCommand) {
		activeOnCommand = newActiveOnCommand;
		Collection<SonyCnaConnection> connectedCnas = getConnectedCnas();
		for (SonyCnaConnection cna : connectedCnas) {
			cna.switchModeChanged(activeOnCommand);
		}

	}
	
	/**
	 * Snapshot so client callbacks run without the cameraMap lock held.
	 */
	private Collection<ICnaClient> getConnectedCameras() {
		synchronized(cameraMap) {
			return new ArrayList<ICnaClient>(cameraMap.values());
		}
	}
	
	/**
	 * The scheduler calls this while holding selectLock, so here selectLock is taken before
	 * cameraMap.
	 */
	private boolean isRegistered(ICnaClient cam) {
		synchronized(cameraMap) {
			return cameraMap.containsValue(cam);
		}
	}

	/**
	 * Stored values are used only when the stored cnamode equals the current connection mode;
	 * otherwise the defaults stay. The (int) casts expect the store to hand back Integer values.
	 * The connection is started last, after all fields and worker threads exist, because it calls
	 * back into this object.
	 */
	private SonyCnaConnection(String ipaddr, int ipport, int cnaConnectionMode, SonyCameraFrame frame) {
		super();
		this.cnaConnectionMode = cnaConnectionMode;
		identifier = getIdentifier(ipaddr, ipport);
		cameraStore = frame.getCameraStore();
		server = frame.getServer();
		log = GenericCameraLogger.getLogger(identifier);
		Map<String,Object> cnaSettings = null;
		synchronized (storeLock) {
			cnaSettings = cameraStore.loadDeviceSettings(identifier);
		}
		// Start from defaults; stored values below replace them when they apply.
		operatingMode = ProtocolParamAdapter.MSU_MODE_SINGLE;
		switchMode = activeOnCommand;
		minScanMillis = ProtocolParamAdapter.DFLT_MIN_SCAN_MILLIS;
		scanTimeoutMillis = ProtocolParamAdapter.DFLT_SCAN_TIMEOUT_MILLIS;
		connectedCams = 0;
		
		if ((cnaSettings != null) && cnaSettings.containsKey("cnamode")) {
			int storedCnaMode = (int)cnaSettings.get("cnamode");
			if (storedCnaMode == cnaConnectionMode) {
				Object storedOperatingMode = cnaSettings.get("msumode");
				if (storedOperatingMode != null) {
					operatingMode = (int)storedOperatingMode;
				}
				Object storedMinScanMillis = cnaSettings.get("minscantime");
				if (storedMinScanMillis != null) {
					minScanMillis = (int)storedMinScanMillis;
				}
				Object storedScanTimeoutMillis = cnaSettings.get("scantimeout");
				if (storedScanTimeoutMillis != null) {
					scanTimeoutMillis = (int)storedScanTimeoutMillis;
				}
				log.debug("Updated CNA settings from store: operating " + operatingMode + "; minScan " + minScanMillis + " scanTimeout " + scanTimeoutMillis);
			} else {
				log.info("CNA settings were stored for CNA in mode " + storedCnaMode + " - now in " + cnaConnectionMode + ". Reverting to defaults");
			}
		} else {
			log.debug("No settings stored for CNA.");
		}
		// Writes the effective values back, so settings stored under a different connection mode
		// are replaced by the defaults.
		updateCnaSettings();
		updateScanTimeouts();
		log.info("Created new CNA Connection for " + identifier + " - operating mode " + operatingMode);
		sender = new QueueThread("SonyCnaConnection_Sender_" + identifier, 1, true, 60000);
		scheduleThread = new QueueThread("SonyCnaConnection_Scheduler_" + identifier, 1, true, 60000);
		// GenericConnection calls connected, disconnected and readAndProcessCommand on this
		// object.
		c = new GenericConnection(ipaddr, ipport, this);
		c.start();
	}
	
	/**
	 * Setting closed first makes the sender loop, the scheduler loop and readAndProcessCommand
	 * stop on their next check before the threads and connection are torn down. Called only from
	 * deregister, after its locks are released.
	 */
	private void close() {
		log.info("Closing CNA Connection ");
		closed = true;
		synchronized (selectLock) {
			if (scheduleThread != null) {
				scheduleThread.close();
			}
		}
		synchronized (sender) {
			if (sender != null) {
				sender.close();
			}
		}
		if (c != null) {
			c.destroyConnection();
			c = null;
		}

	}
	
	public void reinitialize() {
		log.debug("reinitialize not currently supported for CNA Connection");
	}

	/**
	 * One queued outgoing message; camNum selects the client whose notifyMessageSent is called
	 * once the bytes are written.
	 */
	public class SendRequest {
		private int camNum;
		private byte[] bytesToSend;
		private boolean isCmd;
		public SendRequest(int camNum, byte[] bytesToSend, boolean isCmd) {
			super();
			this.camNum = camNum;
			this.bytesToSend = bytesToSend;
			this.isCmd = isCmd;
		}
		
		public int getCam() {
			return camNum;
		}
		
		public byte[] getBytes() {
			return bytesToSend;
		}

		public boolean isCmd() {
			return isCmd;
		}
	}

	/**
	 * Rejects a second camera with the same ID. The new camera goes to the front of camQueue so it
	 * is picked next, and in single-operator automatic switch mode it also becomes the requested
	 * camera. The scheduler is only woken if it is already running; otherwise connected starts it.
	 */
	private boolean register(ICnaClient cmdSender, int camNum) {
		synchronized(cameraMap) {
			ICnaClient cam = cameraMap.get(camNum);
			if (cam != null) {
				log.warn("Request to register camera with id " + camNum + " rejected - camera already registered with that ID");
				return false;
			} else {
				log.info("Registering camera " + camNum);
				cameraMap.put(camNum, cmdSender);
			}
		}
		updateConnectedCams();
		synchronized(selectLock) {
			camQueue.addFirst(cmdSender);
			if (operatingMode == ProtocolParamAdapter.MSU_MODE_SINGLE && switchMode == ProtocolParamAdapter.SWITCH_MODE_AUTO) {
				log.info("Automatic switch mode - requesting switch to " + cmdSender.getCameraId());
				requestedCamera = cmdSender;
			}
			if (scheduleThread.isWorking()) {
				selectLock.notifyAll();
			}
		}
		return true;
	}

	public boolean deregister(int camNum) {
		boolean cnaClosed = false;
		boolean result = true;
		ICnaClient cs = null;
		
		// Locks are taken in the order cnaMap then cameraMap. Removing the last camera unregisters
		// this CNA and closes it, once those locks are released: close takes selectLock, which the
		// scheduler holds while it asks cameraMap whether a camera is registered.
		synchronized (cnaMap) {
			synchronized (cameraMap) {
				cs = cameraMap.remove(camNum);
				if (cs == null) {
					log.error("Deregister called for camera " + camNum + " which is not registered.");
					result = false;	
				} else {
					log.info("Deregistered camera " + camNum);
					if (cameraMap.isEmpty()) {
						//If no more connected cameras - disconnect 
						cnaMap.remove(identifier);
						cnaClosed = true;
					} else {
						updateConnectedCams();
					}
				}
			}
		}
		if (cnaClosed) {
			close();
		}
		
		// Scheduler state is tidied only when this CNA stays open. If the removed camera was
		// selected, the scheduler is woken and, finding it no longer registered, deselects it
		// without returning it to camQueue.
		if (result && !cnaClosed) {
			synchronized(selectLock) {
				if (camQueue.contains(cs)) {
					camQueue.remove(cs);
				}
				if (overrideQueue.containsKey(cs)) {
					log.info("Deregistering camera " + cs.getCameraId() + " - removing queued override request.");
					overrideQueue.remove(cs);
				}
				if (requestedCamera == cs) {
					requestedCamera = null;
				}
				if (selectedCamera == cs) {
					if(overrideSet) {
						stopOverride(StopOverrideType.Deregistered);
					}
					// Cleared so the scheduler does not keep waiting for a scan from a camera that
					// is gone.
					waitingForScan = false;
					selectLock.notifyAll();
				}
			}
		}
		return result;
	}

	/**
	 * Both checks report false once close has released the connection.
	 */
	public boolean isStarted() {
		if (c != null) {
			return c.isStarted();
		}
		return false;
	}
	
	public boolean isConnected() {
		if (c != null) {
			return c.isConnected();
		}
		return false;
	}

	public int getCnaConnectionMode() {
		return cnaConnectionMode;
	}
	
	public int getCnaOperatingMode() {
		return operatingMode;
	}
	
	public int getCnaSwitchMode() {
		return switchMode;
	}
	
	public int getMinScanMillis() {
		return minScanMillis;
	}
	
	public int getScanTimeoutMillis() {
		return scanTimeoutMillis;
	}
	
	public int getActiveCamera() {
		return activeCam;
	}
	
	/**
	 * Rejected in gateway mode. Waking the scheduler lets it see the change through
	 * lastOperatingMode; on entering single mode it marks every queued camera deselected. Returns
	 * the mode in force afterwards.
	 */
	public int setOperatingMode(int newOperatingMode) {
		if (newOperatingMode != operatingMode) {
			if (cnaConnectionMode != ProtocolParamAdapter.CNA_MODE_GATEWAY) {
				log.info("Changing operating mode from " + operatingMode + " to " + newOperatingMode);
				operatingMode = newOperatingMode;
				updateCnaSettings();
				Collection<ICnaClient> connectedCameras = getConnectedCameras();
				for(ICnaClient cs : connectedCameras) {
					cs.operatingModeChanged(operatingMode);
				}
				server.cnaOperatingModeChanged(identifier, operatingMode);
				synchronized (selectLock) {
					selectLock.notifyAll();
				}
			} else {
				log.warn("Request to change operating mode from " + operatingMode + " to " + newOperatingMode + " while in GATEWAY mode.  Rejecting change.");
			}
		}
		return operatingMode;
	}
	
	/**
	 * Persists and broadcasts the change; the scheduler is not woken and reads switchMode only
	 * when handling registrations and commands.
	 */
	private void switchModeChanged(int newSwitchMode) {
		if (newSwitchMode != switchMode) {
			log.info("Changing switch mode from " + switchMode + " to " + newSwitchMode);
			switchMode = newSwitchMode;
			updateCnaSettings();
			Collection<ICnaClient> connectedCameras = getConnectedCameras();
			for(ICnaClient cs : connectedCameras) {
				cs.activeSwitchModeChanged(switchMode);
			}
		}
	}
	
	/**
	 * Never changes anything; switch mode comes only from setActiveOnCommand. Returns the current
	 * value.
	 */
	public int setSwitchMode(int newSwitchMode) {
		log.error("Setting of Switch Mode disabled - set globally by server device.");
		return switchMode;
	}
	
	/**
	 * An unchanged value returns at once without the range check; an out-of-range one, bounds
	 * inclusive, is logged and ignored. Returns the value in force.
	 */
	public int setMinScanMillis(int minScanMillis) {
		if (minScanMillis != this.minScanMillis) {
			if (minScanMillis < ProtocolParamAdapter.MIN_MIN_SCAN_MILLIS || minScanMillis > ProtocolParamAdapter.MAX_MIN_SCAN_MILLIS) {
				log.warn("Request to set min scan time to invalid value " + minScanMillis + "ms rejected.");
			} else {
				log.info("Changing min scan time from " + this.minScanMillis + "ms to " + minScanMillis + "ms.");
				this.minScanMillis = minScanMillis;
				updateCnaSettings();
				Collection<ICnaClient> connectedCameras = getConnectedCameras();
				for(ICnaClient cs : connectedCameras) {
					cs.minScanMillisChanged(minScanMillis);
				}
				server.cnaMinScanChanged(identifier, minScanMillis);
			}
		}
		return this.minScanMillis;
	}

	/**
	 * Also recomputes the scheduler and override timeouts; deadlines already running keep their
	 * old values until the next selection.
	 */
	public int setScanTimeoutMillis(int scanTimeoutMillis) {
		if (scanTimeoutMillis != this.scanTimeoutMillis) {
			if (scanTimeoutMillis < ProtocolParamAdapter.MIN_SCAN_TIMEOUT_MILLIS || scanTimeoutMillis > ProtocolParamAdapter.MAX_SCAN_TIMEOUT_MILLIS) {
				log.warn("Request to set scan timeout to invalid value " + scanTimeoutMillis + "ms rejected.");
			} else {
				log.info("Changing scan timeout from " + this.scanTimeoutMillis + "ms to " + scanTimeoutMillis + "ms.");
				this.scanTimeoutMillis = scanTimeoutMillis;
				updateCnaSettings();
				updateScanTimeouts();
				Collection<ICnaClient> connectedCameras = getConnectedCameras();
				for(ICnaClient cs : connectedCameras) {
					cs.scanTimeoutMillisChanged(scanTimeoutMillis);
				}
				server.cnaScanTimeoutChanged(identifier, scanTimeoutMillis);
			}
		}
		return this.scanTimeoutMillis;
	}
	
	private void updateScanTimeouts() {
		//When scan timeout changes adjust the override and scheduler camera timeout
		synchronized(selectLock) {
			// For example, a 2000 ms scan timeout gives 2100 ms for both the per-camera scan wait
			// and the override.
			scheduleCameraTimeoutMillis = scanTimeoutMillis + SonyCnaConnection.SCAN_TIMEOUT_OFFSET_MILLIS;
			overrideTimeoutMillis = scheduleCameraTimeoutMillis;
		}
		log.info("Scan timeout changed to " + scanTimeoutMillis + "ms. Setting CNA scheduler camera timeout to " + scheduleCameraTimeoutMillis
				+ "ms and override timeout to " + overrideTimeoutMillis + "ms.");
	}

	/**
	 * Pushes the registered-camera count to every client.
	 */
	private void updateConnectedCams() {
		connectedCams = cameraMap.size();
		Collection<ICnaClient> connectedCameras = getConnectedCameras();
		for(ICnaClient cs : connectedCameras) {
			cs.connectedCamsChanged(connectedCams);
		}		
	}
	
	/**
	 * Ignored unless the connection is started and this instance is open. The stream is kept for
	 * the sender thread, and the scheduler is started or, if already running, woken.
	 */
	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) {
		if (isStarted() && !closed) {
			log.info("Successfully connected to CNA-1");
			this.dos = dos;
			Collection<ICnaClient> connectedCameras = getConnectedCameras();
			for(ICnaClient cs : connectedCameras) {
				cs.connected();
			}
			server.cnaConnected(identifier, true);
			synchronized(selectLock) {
				startScheduler();
			}
		}
	}

	/**
	 * Waking the scheduler lets its loop see the lost connection and run its cleanup; messages
	 * still queued are dropped rather than sent after a reconnect.
	 */
	public void disconnected(Socket socket) {
		log.info("Disconnected from CNA-1.");
		synchronized (selectLock) {
			selectLock.notifyAll();
		}
		Collection<ICnaClient> connectedCameras = getConnectedCameras();
		for(ICnaClient cs : connectedCameras) {
			cs.disconnected();
		}
		server.cnaConnected(identifier, false);
		sendQueue.clear();
	}

	/**
	 * Returns false once closed and true otherwise, even when no complete message was read.
	 * Incoming messages go to the camera set by setActiveCamera, not to the scheduler's selected
	 * camera, and one-byte messages are skipped.
	 */
	public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException {
		if (closed) {
			return false;
		} else {
			byte[] inBytes = readBytesFromWire(dis);
			if (inBytes != null) {
				log.debug("Receiving: " + new String(inBytes));
				//Push response up to Command Sender
				if (inBytes.length > 1 && ProtocolParamAdapter.isCameraCommand(this, inBytes)) {
					ICnaClient cam = getCamera(activeCam);
					if (cam != null) {
						cam.processCommand(inBytes);
					}
				}
			}
			return true;
		}
	}

	/**
	 * Returns false and drops the message when not connected. In MSU connection mode, commands get
	 * the camera address added before queueing. In single-operator automatic switch mode, a camera
	 * that sends a command is requested as the selected camera.
	 */
	public boolean requestMessageSend(int camNum, byte[] msgBytes, boolean isCmd) {
		if (!isConnected()) {
			return false;
		}
		if (isCmd && (cnaConnectionMode == ProtocolParamAdapter.CNA_MODE_MSU)) {
			msgBytes = ProtocolParamAdapter.addCameraAddress(camNum, msgBytes);
		}
		SendRequest sendRequest = new SendRequest(camNum, msgBytes, isCmd);
		sendQueue.put(sendRequest);
		startSender();
		if (isCmd && operatingMode == ProtocolParamAdapter.MSU_MODE_SINGLE && switchMode == ProtocolParamAdapter.SWITCH_MODE_AUTO) {
			//With switch on command, a camera sending a command is requested as the active camera
			ICnaClient cam = getCamera(camNum);
			log.debug("Command sent by camera " + camNum + " - setting it active.");
			requestSelect(cam);
		}
		return true;
	}

	/**
	 * The flag passed to the adapter is false in gateway mode and true in every other mode.
	 */
	public SonyCameraParamChangeRequest[] getScanMessages(SonyCameraDevice d, ProtocolParamAdapter ppa, int camNum, String oid[]) {
		if (cnaConnectionMode == ProtocolParamAdapter.CNA_MODE_GATEWAY) {
			return ppa.getCameraMessageForMultiParams(d, camNum, false, oid);
		} else {
			return ppa.getCameraMessageForMultiParams(d, camNum, true, oid);
		}
	}

	/**
	 * Clients are notified only when the active camera really changes.
	 */
	public void setActiveCamera(int newCamera) {
		if (activeCam != newCamera) {
			log.debug("Active camera changed from " + activeCam + " to " + newCamera + " - notifying all connected Command Senders.");
			activeCam = newCamera;
			Collection<ICnaClient> connectedCameras = getConnectedCameras();
			for(ICnaClient cs : connectedCameras) {
				cs.activeChanged(activeCam);
			}
		}
	}

	/**
	 * Merging rules for a camera with a pending request: a full scan replaces the whole list, a
	 * pending full scan absorbs any other OID, and any other OID is appended if absent. For
	 * example, [a] plus b gives [a, b], then a full scan request gives [params.multi.scan].
	 * Re-putting an existing key keeps its place in the LinkedHashMap, so the queue order does not
	 * change.
	 */
	public boolean requestOverride(ICnaClient camera, String reqOid) {
		boolean result = true;
		if (closed || !isConnected()) {
			result = false;
		}
		else {
			synchronized(selectLock) {
				String[] origOids = overrideQueue.get(camera);
				if (origOids != null) {
					if ("params.multi.scan".equals(reqOid)) {
						log.info("Received override request for " + camera.getCameraId() + " - replacing existing request for " 
								+ Arrays.toString(origOids) + " with " + reqOid);
						overrideQueue.put(camera, new String[] {reqOid});
					} else {
						List<String> oidList = new ArrayList<String>(Arrays.asList(origOids));
						if (oidList.contains("params.multi.scan")){
							log.info("Received override request for " + camera.getCameraId() + " - request to add " + reqOid + ". " 
									+ "Existing request already includes full scan - ignore this request.");
						} else {
							log.info("Received override request for " + camera.getCameraId() + " - updating existing request to add " 
									+ reqOid + " to " + Arrays.toString(origOids));
							if (!oidList.contains(reqOid)) {
								oidList.add(reqOid);
							}
							overrideQueue.put(camera, oidList.toArray(new String[oidList.size()]));
						}
					}
				} else {
					log.info("Received override request for " + camera.getCameraId() + " creating new request with oid " + reqOid.toString());
					overrideQueue.put(camera, new String[] {reqOid});
				}
				selectLock.notifyAll();
			}
		}
		return result;
	}
	
	/**
	 * Refused in scan mode and in gateway mode. A later request replaces an earlier one; asking
	 * for the already selected camera still sets requestedCamera, which the scheduler then clears
	 * without switching.
	 */
	public boolean requestSelect(ICnaClient camera) {
		boolean result = true;
		if (closed || !isConnected()) {
			result = false;
		} else {
			if (operatingMode == ProtocolParamAdapter.MSU_MODE_SCAN || cnaConnectionMode == ProtocolParamAdapter.CNA_MODE_GATEWAY) {
				log.warn("Request to set camera " + camera.getCameraId() + " active refused - not in SINGLE OPERATOR mode.");
				result= false;
			} else {
				synchronized(selectLock) {
					if (camera == selectedCamera) {
						log.debug("Request to set camera " + camera.getCameraId() + " ignored - camera is already active.");
					} else if ((requestedCamera != null) && (requestedCamera != camera)) {
						log.info("Request to set camera " + camera.getCameraId() + " active - overriding previous request to set " + requestedCamera.getCameraId() + " active.");
					}
					log.info("Request to set camera " + camera.getCameraId() + " queued.");
					requestedCamera = camera;
					selectLock.notifyAll();
				}
			}
		}
		return result;
	}

	/**
	 * Only the selected camera can end the scan wait; a late report from a camera deselected
	 * earlier is logged and ignored.
	 */
	public void scanComplete(ICnaClient camera) {
		if (closed || !isConnected()) {
			return;
		}
		synchronized (selectLock) {
			if (camera != selectedCamera) {
				log.error("Scan complete returned by camera " + camera.getCameraId() + ". Selected camera is " + ((selectedCamera != null) ? selectedCamera.getCameraId() : "none"));
			} else {
				waitingForScan = false;
				selectLock.notifyAll();
			}
		}
	}

	/**
	 * Each pass decides, under selectLock, which camera to deselect and which to select; if there
	 * is nothing to switch it waits for the next deadline or a notify. Client callbacks through
	 * switchCamera run after the lock is released.
	 */
	private Runnable scheduleRunnable = new Runnable() {
		@Override
		public void run() {
			// -1 makes the first pass record the mode without deselecting anything.
			int lastOperatingMode = -1;
			boolean scanTimedOut;
			while (isConnected() && !closed) {
				long delay = HB_DELAY_MILLIS;
				long scanDelay = 0;
				long now = System.currentTimeMillis();
				ICnaClient nextCamera = null;
				ICnaClient lastCamera = null;
				boolean isOverride = false;
				boolean forceLastInactive = false;
				scanTimedOut = false;
				if (lastOperatingMode != operatingMode) {
					//CnaConnection mode changed - make sure only active camera is selected
					log.debug("Scheduler detected operating mode change from " + lastOperatingMode + " to " + operatingMode);
					if (lastOperatingMode >= 0 ) {//Ignore first time in
						ICnaClient[] inactiveCams = null;
						synchronized (selectLock) {
							// Only one camera may be active in single mode, so every queued camera
							// is told it is inactive; the calls are made after selectLock is
							// released.
							if ((operatingMode == ProtocolParamAdapter.MSU_MODE_SINGLE) && !camQueue.isEmpty()) {
								inactiveCams = camQueue.toArray(new ICnaClient[camQueue.size()]);
							}
						}
						if (inactiveCams != null) {
							log.debug(" There are " + inactiveCams.length + " inactive cameras - setting them inactive.");
							for(ICnaClient cam : inactiveCams) {
								cam.setDeselected(true);
							}
						}
					}
					lastOperatingMode = operatingMode;
				}
				synchronized (selectLock) {
					if ((selectedCamera != null) && !isRegistered(selectedCamera)) {
						//If current selected camera has deregistered - deselect it
						if (overrideSet) {
							stopOverride(StopOverrideType.Deregistered);
						}
						lastCamera = selectedCamera;
						forceLastInactive = deselectCamera(false,false);
					}
					// scanTimeout is the selection time plus scheduleCameraTimeoutMillis.
					if (waitingForScan && (now > scanTimeout)) {
						long duration = now - scanStartMillis;
						log.info("Wait for scan timed out after " + duration + "ms.");
						waitingForScan = false;
						scanTimedOut = true;
					}
					// An override ends when its scan finishes or times out, or when the override
					// deadline passes while still waiting.
					if (overrideSet) {
						if (!waitingForScan) {
							if (scanTimedOut) {
								stopOverride(StopOverrideType.Timeout);
							} else {
								stopOverride(StopOverrideType.Complete);
							}
						} else if (now > overrideTimeout) {
							stopOverride(StopOverrideType.Timeout);
						}
					}

					// A new selection is made only while no override is in force.
					if (!overrideSet) {
						if (!overrideQueue.isEmpty()) {
							nextCamera = getOverrideCamera();
							isOverride = true;
							// If the override camera is already selected it stays selected with no
							// deselect, and selectCamera restarts its timers for the override
							// scan.
							if (nextCamera != selectedCamera) {
								if ((selectedCamera != null) && (nextCamera != null)){
									//Pause the selected camera
									lastCamera = selectedCamera;
									if (operatingMode == ProtocolParamAdapter.MSU_MODE_SCAN) {
										//Return the interrupted camera back to queue - just an override - so it will return to the active set
										//if the camera is waiting for scan, put camera at top of queue - otherwise it can go at the bottom
										if (waitingForScan) {
											// A camera interrupted mid-scan goes to the front of
											// camQueue so it resumes next; otherwise it joins the
											// back.
											forceLastInactive = deselectCamera(true, true);
										} else {
											forceLastInactive = deselectCamera(true, false);
										}
									} else {
										//In single-operator mode remember the interrupted camera so it is selected again after the override
										if (requestedCamera == null) {
											log.info("Temporarily deselecting camera " + selectedCamera.getCameraId());
											requestedCamera = selectedCamera;
										}
										forceLastInactive = deselectCamera(true, false);
									}
								}
							}
							if (nextCamera != null) {
								selectCamera(nextCamera, true);
							}
						}
	
						if (nextCamera == null) {
							if (operatingMode == ProtocolParamAdapter.MSU_MODE_SCAN) {
								if (selectedCamera != null) {
									// scanDelay is the remaining minimum dwell time. For example,
									// minScanMillis 1000 with 400 ms elapsed gives 600, so the
									// camera keeps its selection; it is also kept while its scan
									// is still pending.
									long scanDuration = now - scanStartMillis;
									scanDelay = minScanMillis - scanDuration;
								}
								if (!waitingForScan && (scanDelay <= 0) && !camQueue.isEmpty()) {
									if (selectedCamera != null) {
										lastCamera = selectedCamera;
										forceLastInactive = deselectCamera(true,false);
									}
									// Rotation: the head of camQueue is selected, and the camera
									// just deselected was appended at the tail.
									nextCamera = camQueue.removeFirst();
									scanDelay = minScanMillis;
									selectCamera(nextCamera, false);
								}
							} else {//SINGLE_OPERATOR
								if (requestedCamera != null) {
									if (requestedCamera != selectedCamera) {
										//Switch selected camera 
										if (camQueue.remove(requestedCamera)) {
											log.info("Switching to requested camera " + requestedCamera.getCameraId());
											if (selectedCamera != null) {
												lastCamera = selectedCamera;
												forceLastInactive = deselectCamera(true, false);
											}
											nextCamera = requestedCamera;
										} else {
											log.warn("Attempt to switch to requested camera " + requestedCamera.getCameraId() + " failed - camera is not registered");
										}
									}
									requestedCamera = null;
								} else if ((selectedCamera == null) && (!camQueue.isEmpty())) {
									//switch to first in queue if none selected
									nextCamera = camQueue.removeFirst();
									log.info("Switching to first camera in queue: " + nextCamera.getCameraId());
								}
								if (nextCamera != null) {
									selectCamera(nextCamera, false);
								}
							}
						}
					}
					
					if ((lastCamera == null) && (nextCamera == null)) {
						// The wait lasts until the nearest pending deadline, capped at
						// HB_DELAY_MILLIS so connection state is rechecked at least every 10 s.
						// For example, an override deadline 3000 ms away gives a 3000 ms wait. A
						// deadline already passed gives a delay of zero or less and the loop runs
						// again at once; wait releases selectLock meanwhile.
						delay = HB_DELAY_MILLIS;
						if (overrideSet) {
							delay = overrideTimeout - System.currentTimeMillis();
						} else if (waitingForScan) {
							delay = scanTimeout - System.currentTimeMillis();
						} else if (scanDelay > 0) {
							delay = scanDelay;
						}
						if (delay > HB_DELAY_MILLIS) {
							delay = HB_DELAY_MILLIS;
						}
						if (delay > 0) {
							try {
								selectLock.wait(delay);
							} catch (InterruptedException e) {
								//ignore unexpected interrupt
							}
						}
					}
				}
				if ((lastCamera != null) || (nextCamera != null)) {
					switchCamera(nextCamera, lastCamera, isOverride, forceLastInactive);
				}
			}
			//Clean up before exit
			StringBuilder actionMsg = new StringBuilder();
			// Recording the selected camera as requestedCamera returns it to camQueue and makes
			// single mode reselect it after a reconnect. Only scheduler state is updated here; no
			// client callback is made.
			if (selectedCamera != null) {
				actionMsg.append("Deselecting camera " + selectedCamera.getCameraId());
				requestedCamera = selectedCamera;
				deselectCamera(true, false);
				if (overrideSet) {
					actionMsg.append("; Stopping override");
					stopOverride(StopOverrideType.Disconnected);
				}
			}
			if (!overrideQueue.isEmpty()) {
				actionMsg.append("; Removing " + overrideQueue.size() + " cameras from override queue");
				overrideQueue.clear();
			}
			if (!isConnected()) {
				log.info("Stopping scheduler - no longer connected: " + actionMsg.toString());
			} else if (closed) {
				log.info("Stopping scheduler - closed.: " + actionMsg.toString());
			} else {
				log.error("Unexpected end to scheduler: " + actionMsg.toString());
			}
		}//run()
	};//scheduleRunnable
	
	/**
	 * Called with selectLock held. The oldest entry stays in overrideQueue until switchCamera
	 * takes its OIDs through getOverrideOids. Returns null if the camera is neither selected nor
	 * in camQueue.
	 */
	private ICnaClient getOverrideCamera() {
		ICnaClient overrideCamera = null;
		int qLen = overrideQueue.size();
		if (qLen > 0) {
			Iterator<ICnaClient> it = overrideQueue.keySet().iterator();
			overrideCamera = it.next();
			if (overrideCamera != selectedCamera) {
				if (!camQueue.remove(overrideCamera)) {
					log.error("Failed to remove override camera " + overrideCamera.getCameraId() + " from camera queue - cancelling override.");
					overrideCamera = null;
				}
			}
		}
		return overrideCamera;
	}
	
	private String[] getOverrideOids(ICnaClient overrideCamera) {
		synchronized(selectLock) {
			// Removing the entry consumes the request; a requestOverride arriving later starts a
			// new entry at the back of the queue.
			return overrideQueue.remove(overrideCamera);
		}
	}
	
	/**
	 * Runs on the scheduler thread without selectLock. The old camera is deselected before the new
	 * one is selected, and missing override OIDs fall back to a full scan.
	 */
	private void switchCamera(ICnaClient newCamera, ICnaClient oldCamera, boolean isOverride, boolean forceInactive) {
		if (oldCamera == newCamera) {
			log.error("Switch cameras called for same camera " + oldCamera.getCameraId());
		} else if (oldCamera != null) {
			log.debug("Notifying camera " + oldCamera.getCameraId() + " that it is deselected. Force Inactive = " + forceInactive);
			oldCamera.setDeselected(forceInactive);
		}
		if (newCamera != null) {
			String[] scanOids;
			if (isOverride) {
				scanOids = getOverrideOids(newCamera);
			} else {
				scanOids = ProtocolParamAdapter.FULL_SCAN;
			}
			if (scanOids == null) {
				log.error("Unable to determine OIDS when setting camera " + newCamera.getCameraId()
						+ " selected.  Override is " + isOverride + ". Requesting full scan.");
				scanOids = ProtocolParamAdapter.FULL_SCAN;
			}
			log.debug("Notifying camera " + newCamera.getCameraId() + " that it is selected.");
			newCamera.setSelected(scanOids);
		}
	}
	
	/**
	 * Clears only the flag and logs how long the override ran; callers hold selectLock.
	 */
	private void stopOverride(StopOverrideType reason) {
		if (overrideSet) {
			long duration = System.currentTimeMillis() - overrideStart;
			log.info("Stopping override after " + duration + " ms due to " + reason);
			overrideSet = false;
		}
	}
	
	/**
	 * Callers hold selectLock and have already taken the camera out of camQueue. Both deadlines
	 * start from the same moment.
	 */
	private void selectCamera(ICnaClient newCamera, boolean isOverride) {
		long now = System.currentTimeMillis();
		selectedCamera = newCamera;
		if (selectedCamera != null) {
			waitingForScan = true;
			scanStartMillis = now;
			scanTimeout = scanStartMillis + scheduleCameraTimeoutMillis;
			if (isOverride) {
				overrideSet = true;
				overrideStart = now;
				overrideTimeout = overrideStart + overrideTimeoutMillis;
			}
		}
	}
	
	/**
	 * Returns whether the client should be told it is inactive: true in single mode, false in scan
	 * mode, and false when nothing was selected. A camera returns to the front only when
	 * forceToTop is set and its scan is still pending.
	 */
	private boolean deselectCamera(boolean returnToQueue, boolean forceToTop) {
		if (selectedCamera == null) {
			log.error("Deselect camera called when no camera is selected");
			return false;
		}
		boolean forceInactive;
		if (operatingMode == ProtocolParamAdapter.MSU_MODE_SINGLE) {
			forceInactive = true;
		} else {
			forceInactive = false;
		}
		if (returnToQueue) {
			if (forceToTop && waitingForScan) {
				log.debug("Deselecting camera " + selectedCamera.getCameraId() + " - returning camera to top of queue.");
				camQueue.addFirst(selectedCamera);
			} else {
				log.debug("Deselecting camera " + selectedCamera.getCameraId() + " - returning camera to bottom of queue.");
				camQueue.addLast(selectedCamera);
			}
		} else {
			log.info("Deselecting camera " + selectedCamera.getCameraId() + " - camera is not being returned to queue.");
		}
		selectedCamera = null;
		waitingForScan = false;
		return forceInactive;
	}
	
	/**
	 * connected calls this already holding selectLock; the monitor is re-entrant, so taking it
	 * again here is harmless.
	 */
	private void startScheduler() {
		synchronized (selectLock) {
			if (!scheduleThread.isWorking()) {
				scheduleThread.invokeLater(scheduleRunnable);
			} else {
				selectLock.notifyAll();
			}
		}
	}

	/**
	 * The queued loop drains sendQueue until it is empty, get returns null, or the connection
	 * drops or closes. An IOException from a write makes the connection restart.
	 */
	private void startSender() {
		synchronized (sender) {
			if (!sender.isWorking() || !inProgress) {
				inProgress = true;
				sender.invokeLater(new Runnable() {
					public void run() {
						try {
							while (isConnected() && !closed) {
								SendRequest req = null;
								// Checking the size first makes the loop end once the queue is
								// empty instead of blocking in get.
								if (sendQueue.size() > 0) {
									req = sendQueue.get(600);
								}
								if ((req != null) && isConnected()) {
									sendMessage(req.getBytes());
									// The client is notified only after its bytes were written and
									// flushed.
									notifyListener(req.camNum);
								}
								else {
									break;
								}
							}
						} catch (InterruptedException e) {
							log.debug("Sender interrupted.");
						} catch (IOException e) {
							log.exception(e, "sending message to CNA - restarting connection.");
							c.restart();
						} finally {
							synchronized(sender) {
								inProgress = false;
								// A request put while this loop found the queue empty was not started by its
								// startSender call, which saw this loop still in progress.
								if ((sendQueue.size() > 0) && isConnected() && !closed) {
									startSender();
								}
							}
						}
					}
				});
			}
		}
	}

	private void notifyListener(int camNum) {
		ICnaClient cam = getCamera(camNum);
		if (cam != null) {
			cam.notifyMessageSent();
		}
	}
	
	private void sendMessage(byte[] msgBytes) throws IOException {
		sendBytesToWire(dos, msgBytes);
	}

	/**
	 * A closed connection or an oversized message is dropped with an error log, so the sender
	 * carries on; a missing stream throws, which the sender loop answers by restarting the
	 * connection.
	 */
	private void sendBytesToWire(OutputStream dos, byte[] bytes) throws IOException {
		if (closed) {
			log.error("Attempt to sendBytesToWire when CnaConnection closed.");
			return;
		}
		if (bytes.length > MAX_MESSAGE_BYTES) {
			log.error("Request to sendBytesToWire received message of length " 
					+ bytes.length + " which is too long for protocol");
			return;
		}
		if (dos == null) {
			throw new IOException("Null output stream.");
		}
		log.debug("Sending: " + new String(bytes));
		dos.write(bytes);
		dos.flush();
	}


	/**
	 * Reads one byte at a time until CR or LF. A terminator with nothing before it, such as the LF
	 * of a CRLF pair, yields null; for example, "AB\r\n" returns "AB" and the next call returns
	 * null. End of stream, or a lost connection mid-message, discards any partial bytes.
	 */
	private byte[] readBytesFromWire(InputStream dis) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean msgComplete = false;
		while (isConnected()) {
			int read = dis.read();
			if (read < 0) {
				return null;
			}
			//A CR or an LF ends the message
			if ((read == 13) || (read == 10)) {
				msgComplete = true;
				break;
			}
			baos.write(read);
		}
		
		if (baos.size() > 0) {
			byte[] inBytes = baos.toByteArray();
			if (msgComplete) {
				return inBytes;
			}
			log.warn("ReadBytesFromWire discarding partial message " + new String(inBytes));
		}
		return null;
	}

	/**
	 * Saves all four values under this CNA's identifier with the keys the constructor reads back.
	 */
	private void updateCnaSettings() {
		Map<String,Object> cnaSettings = new HashMap<String,Object>();
		cnaSettings.put("cnamode", cnaConnectionMode);
		cnaSettings.put("msumode", operatingMode);
		cnaSettings.put("minscantime", minScanMillis);
		cnaSettings.put("scantimeout", scanTimeoutMillis);
		log.debug("Storing new device settings: cnaMode " + cnaConnectionMode + "; operating mode " 
				+ operatingMode + "; minscan " + minScanMillis + "; scantimeout " + scanTimeoutMillis);
		synchronized (storeLock) {
			cameraStore.saveDeviceSettings(identifier, cnaSettings);
		}
	}
	
	/**
	 * Returns null for an ID that is not registered.
	 */
	private ICnaClient getCamera(int camnum) {
		synchronized(cameraMap) {
			return cameraMap.get(camnum);
		}
	}
}
