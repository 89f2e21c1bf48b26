package com.tallarix.camera.sony.device;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Per-camera client of a CNA connection, registered under camNum. It queues parameter requests to
 * one sender thread, runs parameter scans with a single retry, and watches received traffic to
 * flag the camera connected or disconnected.
 */
public class SonyCommandSender implements IMustBeClosed, ICommandSender, ICnaClient
{
	// Default is 1 minute timeout.
	private static final int SENDLOCK_TIMEOUT = 60000;
	
	private static final int SONY_INTERMESSAGE_DELAY_MILLIS = 50;
	
	private static final int DFLT_SCAN_TIMEOUT_MILLIS = ProtocolParamAdapter.DFLT_SCAN_TIMEOUT_MILLIS;

	// Used to give leeway to the camera so we retry before the CNA times out.  
	// Must be less than DFLT_SCAN_TIMEOUT_MILLIS by an amount large enough to allow the retry messages to be received.
	private static final int SCAN_RETRY_OFFSET_MILLIS = 300;
	/**
	 * 900 - 300 = 600 ms before the retry by default.
	 */
	private static final int DFLT_SCAN_RETRY_AFTER_MILLIS = (DFLT_SCAN_TIMEOUT_MILLIS - SCAN_RETRY_OFFSET_MILLIS);
	
	private static final int HEARTBEAT_TIMEOUT_MILLIS = 10000;
	private static final int HEARTBEAT_SENDMSG_MILLIS = 5000;
	private static final int HEARTBEAT_TICK_MILLIS = 5000;
	private static final int HEARTBEAT_MAX_FAILED_CYCLES = 5;
	
	private enum ScanActionType { Update, Wait, Request }; 
	private enum ScanType { Full, Part };
	private enum StopScanType { Complete, Disconnected, Deselected, Timeout };
	
	private volatile boolean inProgress = false;
	private volatile boolean closed = false;
	/**
	 * Starts true, so the first processed message after construction runs setConnected and a full
	 * scan.
	 */
	private volatile boolean camDisconnectedSet = true;
	
	private final String ipaddr;
	private final int ipport;
	private final int camNum;
	private final int cnaConnectionMode;
	
	private SonyCameraDevice d;
	private SonyCnaConnection cna;
	private GenericCameraLogger log;
	
	// Members for check of CAM-X availability.
	private Object hbLock = new Object(); 
	private volatile long lastMsgRxMillis = -1;
	/**
	 * Counts selections since the last received message; see resumeHeartbeat.
	 */
	private volatile int failedCycleCount = 0;
	private ScheduledFuture<?> hbHandle;
	// Once closed, tasks handed to the scheduler are dropped.
	private ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
	
	// Members for managing camera scan.
	private ScheduledFuture<?> scanTimeout;
	private Object scanLock = new Object();
	private volatile boolean scanInProgress = false;
	private ScanType scanType = ScanType.Part; // Are we scanning everything or just some updates?
	/**
	 * While a scan runs, an OID is in at most one of scanSet and doneSet, moving from the first to
	 * the second when received. Both stay null until the first scan and are read only under
	 * scanLock with scanInProgress true.
	 */
	private Set<String> scanSet = null; // Tracks which OIDs are still waiting to be received. 
	private Set<String> doneSet = null; // Tracks which OIDs have been received.
	private long scanStartMillis = -1;
	
	
	// Queue to hold requested parameter updates and a thread to send them to the CNA.
	private QueueThread sender;
	private ParamChangeQueue pcq = new ParamChangeQueue();
	
	// For synchronisation with messages sent through the CNA. 
	private Object sendLock = new Object();
	private volatile boolean messageSent = false;
	private Object waitLock = new Object();
	
	private int scanTimeoutMillis = DFLT_SCAN_TIMEOUT_MILLIS;
	private int scanTimeBeforeRetryMillis;
	private int scanTimeAfterRetryMillis;
	

	public SonyCommandSender(SonyCameraDevice d, String ipaddr, int ipport, int camNum, int cnaConnectionMode)
	{
		this.d = d;
		this.ipaddr = ipaddr;
		this.ipport = ipport;
		this.camNum = camNum;
		this.cnaConnectionMode = cnaConnectionMode;
		this.log = d.getLogger();

		this.sender = new QueueThread(
				"SonyMsuCommandSender_"+ipaddr+":"+ipport+"-"+camNum,		// Thread name for logger.
				1,															// Thread priority.
				true,														// Daemon thread.
				SENDLOCK_TIMEOUT);
	}

	public SonyCameraDevice getCamera()
	{
		return d;
	}

	// ICNAClient methods.
	
	@Override
	public void connect() throws IllegalArgumentException
	{
		// A null from register is turned into IllegalArgumentException. The CNA's current values
		// are copied in first, and scanTimeoutMillisChanged also sets the retry split used by
		// every scan.
		this.cna = SonyCnaConnection.register(ipaddr, ipport, cnaConnectionMode, camNum, this);

		if (cna != null) {
			// Initialise config values retrieved from CNA.
			operatingModeChanged(cna.getCnaOperatingMode());
			activeSwitchModeChanged(cna.getCnaSwitchMode());
			activeChanged(cna.getActiveCamera());
			minScanMillisChanged(cna.getMinScanMillis());
			scanTimeoutMillisChanged(cna.getScanTimeoutMillis());
			// Notify that we are connected if parent connection already started.
			if (isConnected())
				connected();
		} else {
			throw new IllegalArgumentException("Unable to create CNA Connection with supplied settings "+ipaddr+":"+ipport);
		}
	}

	@Override
	public boolean isStarted()
	{
		if (cna == null)
			return false;
		else
			return cna.isStarted();
	}

	@Override
	public boolean isConnected()
	{
		if (cna == null)
			return false;
		else
			return cna.isConnected();
	}

	/**
	 * Requests are dropped without notice once closed. Accepted requests are queued, and a drain
	 * loop is started if none is running.
	 */
	@Override
	public void sendParamChange(SonyCameraParamChangeRequest req)
	{
		// Filter out parameter requests that need not be sent.
		if (closed)
			return;
		
		boolean reject = false;
		if (reject) {
			// Set flag to reject change in the message.
			req.setRejectChange(true);
		} else {
			// Add request to queue and kick off processing if not already operating.
			synchronized (sender) {
				pcq.put(req);
				startSender();
			}
		}
	}

	/**
	 * closed is set only at the end, so calls arriving during close still see the sender open. The
	 * heartbeat is stopped first, and the CNA registration is dropped before the sender thread and
	 * the scheduler are closed; tasks still pending on the scheduler are cancelled.
	 */
	@Override
	public void close()
	{
		// Only attempt to close if this is not already closed.
		if (closed) {
			return;
		}
		
		log.debug("Closing command sender");
		stopHeartbeat();
		
		if (cna != null) {
			cna.deregister(this.camNum);
			cna = null;
		}
		
		if (sender != null)
			sender.close();
		scheduler.shutdownNow();
		
		closed = true;
	}

	// ICommandSender methods.
	
	@Override
	public boolean requestSetActive()
	{
		boolean result = false;
		
		if (closed) {
			log.error("Request to set camera active received when Command Sender is closed.");
		} else {
			if (cna == null) {
				log.error("Request to set camera active received when CNA Connection is null.");
			} else {
				result = cna.requestSelect(this);
			}
		}
		
		return result;
	}
	
	@Override
	public boolean requestDisconnect()
	{
		if (!closed)
			close();
		
		return true;
	}
	
	/**
	 * When selected, starts a full scan; otherwise asks the CNA to select this camera.
	 */
	@Override
	public boolean requestRefresh()
	{
		boolean result = false;
		
		if (closed) {
			log.error("Refresh request received when Command Sender is closed.");
		} else {
			if (cna == null) {
				log.error("Refresh request when CNA connection is null.");
			} else {
				
				// If camera is not currently selected, this will request CNA to select this camera.
				// Otherwise it will trigger a full scan of the camera.
				SonyCameraDevice.SonyCameraState configState = d.getConfigStatus();
				if (configState.isSelected()) {
					d.setCamStatus(SonyCameraDevice.SonyCameraState.Scanning);
					startScan(ProtocolParamAdapter.FULL_SCAN);
					result = true;

				} else {
					result = cna.requestSelect(this);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean requestOverride(String reqOid)
	{
		boolean result = true;
		
		if (closed) {
			log.error("Override request received when Command Sender is closed.");
			result = false;
		} else {
			if (cna == null) {
				log.error("Override request received when cna connection is null.");
				result = false;
			} else {

				SonyCameraDevice.SonyCameraState configState = d.getConfigStatus();

				if (configState.isSelected()) {
					// GUI is asking for a parameter update.  If the device is ready, refresh the parameters,
					// otherwise check them against the scan in progress.
					String[] oidStrings;
					// "params.multi.scan" stands for every OID in _initCameraOids.
					if ("params.multi.scan".equals(reqOid))
						oidStrings = ProtocolParamAdapter._initCameraOids;
					else
						oidStrings = new String[] { reqOid };

					// In Ready the values are already present, so each one is re-reported with its
					// current value instead of asking the camera.
					if (configState == SonyCameraDevice.SonyCameraState.Ready) {
						log.info("Received override request for "+reqOid+" - device ready so triggering parameter updates.");
						for (String oid: oidStrings) {
							// Parameter should already have a value so trigger an update. 
							Param<?> p = d.locateParam(oid);
							if (p != null) {
								try {
									p.setValue(d, p.getValue(0), 0, Param.UpdateType.Report);
								} catch (ParameterEncodingException e) {
									log.exception(e, "when refreshing parameter "+oid);
								}
							} else {
								log.error("Unable to locate parameter for oid "+oid+" when responding to override request");							}
						}
					} else {
						log.info("Received override request for "+oidStrings.toString()+" - device scanning so checking parameters.");
						boolean inScan = true;
						ScanActionType[] action = new ScanActionType[oidStrings.length];

						// The action for each OID is decided under scanLock and carried out after
						// the lock is released, because refreshing params and sending requests
						// happen outside it. Request-type OIDs are added to scanSet so their
						// replies count toward completing the scan.
						synchronized (scanLock) {
							if (scanInProgress) {
								// Are we in scan mode?
								for (int i=0;i<oidStrings.length;i++) {
									// Yes - has the required parameter already been received?
									String oid = oidStrings[i];
									if (doneSet.contains(oid)) {
										// Already received - flag it as requiring an update.
										action[i] = ScanActionType.Update;
									} else if (scanSet.contains(oid))
										// Parameter is part of the scan but not received yet.  Flag it as waiting for an update.
										action[i] = ScanActionType.Wait;
									else {
										// Not part of scan set - flag it as requiring a new parameter request message.
										action[i] = ScanActionType.Request;
										scanSet.add(oid);
									}
								}
							} else {
								// Not in scan mode, but configState says we are - so log it and set flag to request scan update through the CNA.
								log.error("Override request when in scan mode but no scan in progress - sending request to CNA.");
								inScan = false;
							}
						} // end synchronized(scanLock)
	
						if (inScan) {
							for (int i=0;i<oidStrings.length;i++) {
								String oid = oidStrings[i];
								// We're in scan mode, so let's discover whether the parameter has already been updated.
								if (action[i] == ScanActionType.Update) {
									// Yes - just trigger an update by asking the parameter to reset its value to the existing value.
									log.debug("Parameter "+oid+" already updated - refreshing parameter.");
									Param<?> p = d.locateParam(oid);
									if (p != null) {
										try {
											p.setValue(d, p.getValue(0), 0, Param.UpdateType.Report);
										} catch (ParameterEncodingException e) {
											log.exception(e, "when refreshing parameter "+oid);
										}
									} else {
										log.error("Unable to locate parameter for oid "+oid+" when responding to override request");							
									}
								} else if (action[i] == ScanActionType.Wait) {
									// Scan in progress, but parameter not updated yet.  Do not retrigger update until it is available! 
									log.debug("Parameter "+oid+" scan in progress. Nothing to do.");
								} else if (action[i] == ScanActionType.Request) {
									// Scan in progress, but this parameter is not part of it.  Request an update right away!
									log.debug("Parameter "+oid+" not part of scan.  Sending request and adding it to scan set.");
			    					ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
			    					SonyCameraParamChangeRequest[] reqList = ppa.getCameraMessageForParam(d, OIDUtils.getFrom(oid));
			    					if (reqList != null) {						
			    						for (SonyCameraParamChangeRequest req: reqList) {
				        					sendParamChange(req);
			    						}
			    					} else {
			    						log.warn("Unable to create camera message for parameter "+oid);
			    					}
								}
							}
						} else {
							result = cna.requestOverride(this, reqOid);
						}
					}
				} else if (configState == SonyCameraDevice.SonyCameraState.Uninitialized) {
						// Can't request an override while the camera is uninitialized.
						log.warn("Received override request for "+reqOid+" when uninitialized. Rejecting request.");
						result = false;		
				} else {
					// Not selected, so pass the request on to the CNA.
					log.info("Received override request for "+reqOid+" when in state "+configState+" - sending request to CNA.");
					result = cna.requestOverride(this, reqOid);
				}
			}
		}
		
		return result;
	}

	@Override
	public int requestOperatingModeChange(int newOperatingMode)
	{
		if (closed || cna == null) {
			log.error("Request to change operating mode when Command Sender is closed.");
			return -1;
		} else { 
			return cna.setOperatingMode(newOperatingMode);
		}
	}

	@Override
	public int requestActiveSwitchModeChange(int newSwitchMode)
	{
		if (closed || cna == null) {
			log.error("Request to change active switch mode when Command Sender is closed.");
			return -1;
		} else { 
			return cna.setSwitchMode(newSwitchMode);
		}
	}	
	
	// ICnaClient methods.

	@Override
	public void connected()
	{
		// Ignored before the CNA connection has started. Clears changes queued before the link
		// came up and resets heartbeat timing, but the periodic check is scheduled only on
		// selection.
		if (closed || !isStarted())
			return;
		
		d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_CNA_DISCONNECTED_SET, false);
		pcq.clear();
		d.setOnline(true);
		startHeartbeat();
		
		log.info("CNA-1 connected - setting camera state inactive");

		// Enter a default state. Camera remains inactive until it is selected.
		setInactive();
	}

	@Override
	public void disconnected()
	{
		log.info("CNA-1 Disconnected");
		
		// stopScan takes scanLock again, which is allowed because Java monitors are reentrant.
		synchronized(scanLock) {
			if (scanInProgress)
				stopScan(StopScanType.Disconnected);
		}
		
		d.setCommsStatus(3);
		
		// Camera should now need full initialisation only once it is selected.
		d.setCamStatus(SonyCameraDevice.SonyCameraState.Initializing);
		
		// Camera is now offline and needs initialisation. 
		camDisconnectedSet = true;
		stopHeartbeat();
	}
	
	@Override
	public int getCameraId()
	{
		return camNum;
	}

	@Override
	public SonyCameraFrame getFrame() {
		return d.getFrame();
	}

	/**
	 * Returns false only when closed. Parse errors are logged and still return true, and a message
	 * that throws does not refresh the heartbeat.
	 */
	@Override
	public boolean processCommand(byte[] inBytes)
	{
		if (closed) {
			log.error("Request to process command "+new String(inBytes)+" when command sender is closed.");
			return false;
		}
		
		// Hand every message from the camera to the host's message display.
		d.messageReceived(inBytes);
		try {
			log.debug("Processing: <" +new String(inBytes) +">");
			String[] strOidList = ProtocolParamAdapter.getDefault().processIncomingMessage(inBytes, d);
			if (strOidList != null)
				updateScan(strOidList);
			updateHeartbeat();
		} catch (IOException|NumberFormatException e) {
			log.exception(e, "when processing command "+new String(inBytes));
		}
		return true;
	}
	
	@Override
	public void notifyMessageSent()
	{
		synchronized(sendLock) {
			messageSent = true;
			sendLock.notifyAll();
		}
	}

	@Override
	public void setSelected(String[] tgtOids)
	{
		// select and deselect run on the single scheduler thread, which also runs checkScan and
		// the heartbeat check, so none of these overlap each other.
		scheduler.submit(new Runnable() { public void run() { select(tgtOids); } });
	}

	private void select(String[] tgtOids)
	{
		SonyCameraDevice.SonyCameraState configState = d.getConfigStatus();
		// Selection is ignored until configuration has finished. For a camera already selected,
		// the scan is only extended to the new OIDs.
		if (configState == SonyCameraDevice.SonyCameraState.Initializing ||
				configState == SonyCameraDevice.SonyCameraState.Uninitialized)
			// Configuration still in progress. Ignore request.
			log.warn("Request to set camera selected when config state is "+configState+" - ignoring request.");
		else if (configState.isSelected()) {
			// Camera already set as selected. Need to ensure we are scanning the correct parameter set, though.
			startScan(tgtOids);
			log.debug("Request to set selected when state is already "+configState);
		} else {
			// Camera needs to be set as selected. Kick off a scan of the requested parameters.
			log.debug("Setting camera selected. Starting scan");
			d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_CAM_INACTIVE_SET, false);
			d.setCamStatus(SonyCameraDevice.SonyCameraState.Scanning);
			resumeHeartbeat();
			startScan(tgtOids);
		}		
	}

	@Override
	public void setDeselected(boolean forceInactive)
	{
		log.debug("Received instruction to deselect camera - scheduling runnable");
		
		scheduler.submit(new Runnable() { public void run() { deselect(forceInactive); } });
	}
	
	/**
	 * Stale and Inactive both pause the heartbeat, which may flag the camera disconnected after
	 * too many silent cycles. forceInactive chooses Inactive.
	 */
	private void deselect(boolean forceInactive)
	{
		log.debug("Deselecting camera.");
		SonyCameraDevice.SonyCameraState configState = d.getConfigStatus();
		if (configState == SonyCameraDevice.SonyCameraState.Initializing ||
				configState == SonyCameraDevice.SonyCameraState.Uninitialized)
			// Configuration still in progress. Ignore request. 
			log.warn("Request to set camera deselected when config state is "+configState+" - ignoring request.");
		else if (!configState.isSelected()) {
			// Camera already set as deselected. 
			if (forceInactive) {
				log.debug("Request to set deselected when state is "+configState+" - setting inactive.");
				setInactive();
			} else {
				log.debug("Request to set deselected when state is "+configState+" - setting stale.");
				setStale();
			}
		} else {
			// Camera needs to be set as deselected.
			stopScan(StopScanType.Deselected);
			if (forceInactive) {
				log.debug("Camera deselected - setting camera inactive");
				setInactive();
			} else {
				log.debug("Camera deselected - setting camera stale");
				setStale();
			}
		}	
	}

	@Override
	public void activeChanged(int activeCam)
	{
		// Look up parameter to be updated.
		Param<?> activeCamParam = d.getParam(OIDUtils.getFrom("params.activecam"));
		try {
			activeCamParam.setValue(d, activeCam, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.exception(e, "updating active camera to "+activeCam);
		}
	}

	@Override
	public void operatingModeChanged(int newOperatingMode)
	{
		// Look up parameter to be updated.
		Param<?> operatingModeParam = d.getParam(OIDUtils.getFrom("params.mode.msu"));
		try {
			operatingModeParam.setValue(d, newOperatingMode, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.exception(e, "updating operating mode to "+newOperatingMode);
		}
	}

	@Override
	public void activeSwitchModeChanged(int newSwitchMode)
	{
		// Look up parameter to be updated.
		Param<?> switchModeParam = d.getParam(OIDUtils.getFrom("params.mode.switchtype"));
		try {
			switchModeParam.setValue(d, newSwitchMode, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.exception(e, "updating switch mode to "+newSwitchMode);
		}
	}	

	@Override
	public void minScanMillisChanged(int newMinScanMillis)
	{
		// Look up the relevant parameter.
		Param<?> minScanParam = d.getParam(OIDUtils.getFrom("params.setup.minscan"));
		try {
			minScanParam.setValue(d, newMinScanMillis, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.exception(e, "updating minimum scan time to "+newMinScanMillis);
		}
	}

	@Override
	public void scanTimeoutMillisChanged(int newScanTimeoutMillis)
	{
		// Look up the relevant parameter.
		Param<?> scanParam = d.getParam(OIDUtils.getFrom("params.setup.scantimeout"));
		try {
			scanParam.setValue(d, newScanTimeoutMillis, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.exception(e, "updating scan timeout to "+newScanTimeoutMillis);
		}

		updateScanTimeouts(newScanTimeoutMillis);
	}	

	@Override
	public void connectedCamsChanged(int connectedCams)
	{
		// Look up the relevant parameter.
		Param<?> connectedCamsParam = d.getParam(OIDUtils.getFrom("params.setup.connectedcams"));
		try {
			connectedCamsParam.setValue(d, connectedCams, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.exception(e, "updating connected cams to "+connectedCams);
		}
	}	
	
	/**
	 * Runs under sender's monitor, which sendParamChange and the loop's exit also take. A new
	 * drain loop is therefore queued only when the queue thread is idle or the previous loop has
	 * cleared inProgress. The loop drains pcq until it is empty, the sender is closed or the CNA
	 * disconnects.
	 */
	private void startSender()
	{
		synchronized(sender) {
			if (sender.isWorking() && inProgress)
				// Sender already running. No need to initiate again.
				return;
			inProgress = true;
			
			sender.invokeLater(new Runnable() { @Override public void run() {
				while (!closed && isConnected()) {
					SonyCameraParamChangeRequest req = null;
					try {
						// get is called only on a non-empty queue. An empty queue leaves req null,
						// which ends the loop.
						if (pcq.size() > 0)
							// Fetch the next OID from the front of the list with a 600ms timeout.
							req = pcq.get(600);
					} catch (InterruptedException e) {
						// No action required, just continue.
					}
					
					if (req == null || closed || !isConnected()) {
						// No more commands to process.  Exit the loop.
						break;
					}
					
					ObjectID oid = req.getOid();
					if (oid == null)
						// No point trying to send messages when oid is null.
						continue;
					
					// If camera is not active (ie, a non-active camera for CAM-X)
					if (!d.getConfigStatus().isSelected() && !req.isCommand())
					{
						// Status requests are not sent to the camera while it is not selected.
						log.debug("Sender discarding message for OID "+oid.getStrOID()+" - status request can't be sent while camera is not selected.");
						continue;
					}

					boolean doSend = false;

					switch(oid.toString()) {
					case "params.util.cmdsend":
						// If this is a command from the cmdline parameter, then create the message based on the parameter value,
						// ended as a line like every other message.
						Param<?> cmdparam = d.getParam(OIDUtils.getFrom("params.util.cmdline"));
						String cmd = cmdparam.getValueAsString();
						req.setMessageBytes((cmd + "\n").getBytes());
						doSend = true;
						break;
					case "paintbox.bars.on":
					case "paint.menus.onscreen":
						// Handle cases for menu messages - only send if the menu message is validated.
						if (ProtocolParamAdapter.validateMenuMessage(req, d)) {
							doSend = true;
						} else {
							// Otherwise just report the parameter as off without sending anything.
							try {
								d.getParam(oid).setValue(d, 0, 0, Param.UpdateType.Report);
							} catch (ParameterEncodingException e) {
								log.exception(e, "sender updating "+oid.getStrOID());
							}						
						}
						break;
					case "paint.menus.lock":
						// Manually update the subscriber lists when the lock parameter is changed.
						ProtocolParamAdapter.updateMenuLock(req, d);
						break;
					case "paint.shading.connstatus":
						// Connstatus messages are not relayed through the CNA.
						break;
					default:
						// This message is to be sent through.
						doSend = true;
						break;
					}
                                
					// Nothing notifies waitLock, so this is a plain 50 ms pause after each sent
					// message that ends early only on close. The deadline is recomputed so
					// interrupts or early wakeups don't shorten it.
					if (doSend && sendMessage(req)) {// If we sent this message, wait a small amount before moving to the next.
		                // Add a very short delay between sending Sony messages to give it a chance to catch up.
		                long delay = SONY_INTERMESSAGE_DELAY_MILLIS;
		                long waitStopMillis = System.currentTimeMillis();
		                waitStopMillis += delay; 
				        while (!closed && delay > 0) {
				            try {
				                synchronized (waitLock) {waitLock.wait(delay); }
				            } catch (InterruptedException ie) {
				                // Do nothing in response to interruption, just continue.
				            }
				            delay = waitStopMillis - System.currentTimeMillis();
				        }
					}
				} // end while (!closed && isConnected())
				
				synchronized(sender) {
					inProgress = false;
					// A request put while this loop found the queue empty was not started by its
					// startSender call, which saw this loop still in progress.
					if (!closed && isConnected() && (pcq.size() > 0))
						startSender();
				}
			} });
		}
	}
	
	/**
	 * Blocks the sender thread until the CNA reports the message sent, for up to 60 s. Returns
	 * false if closed, disconnected, refused by the CNA or timed out. Only true triggers the
	 * inter-message delay.
	 */
	private boolean sendMessage(SonyCameraParamChangeRequest req)
	{
		boolean result = false;
		
		if (closed || !isConnected()) {
			log.error("Request to send message "+req.getOid().getStrOID()+" when Command Sender is closed or cna not connected.");
		} else { 
			boolean isCmd = req.isCommand();
			byte[] bytes = req.getMessageBytes();
			log.debug("Sending "+(isCmd?"SET":"INQUIRE")+" message to CNA connection <"+(new String(bytes))+">");
			// Cleared before the request, so a notification from the CNA that arrives before the
			// wait starts is not lost. The loop re-checks the flag to survive interrupts and early
			// wakeups, and recomputes the time left out of SENDLOCK_TIMEOUT.
			messageSent = false;
			if (cna.requestMessageSend(this.camNum, bytes, isCmd)) {
				// Wait for notification from CNA that the message has been sent.
				synchronized (sendLock) {
					long waitStart = System.currentTimeMillis();
					long waitDuration = SENDLOCK_TIMEOUT;
					while (!messageSent && waitDuration > 0) {
						try {
							sendLock.wait(waitDuration);
						} catch (InterruptedException e) {
							log.debug("Send message wait for CNA to send interrupted after "+(System.currentTimeMillis()-waitStart)+" ms.");
						}
						waitDuration = (SENDLOCK_TIMEOUT - (System.currentTimeMillis()-waitStart));
					}
					if (!messageSent) {
						// Wait timed out.
						log.error("Timed out after "+(System.currentTimeMillis()-waitStart)+" waiting for notification from CNA that message had been sent.");
						result = false;
					} else {
						result = true;
					}
				}
			} else {
				log.info("CNA returned false when trying to send message.");
			}
		}
		
		return result;
	}
	
	/**
	 * Splits the scan timeout into a wait before the single retry and a wait after it, and the two
	 * always add up to the timeout. With 900 ms the retry goes out at 600 and the scan gives up
	 * 300 later. With 700 the split is 400 and 300. With 500 the before-part is raised to its 300
	 * ms floor, leaving 200 after. Below 300 ms the after-part goes negative, and the scheduler
	 * runs a negative delay at once.
	 */
	private void updateScanTimeouts(int newScanTimeoutMillis)
	{
		synchronized (scanLock) {
			scanTimeoutMillis = newScanTimeoutMillis;
			int timeBefore =  DFLT_SCAN_RETRY_AFTER_MILLIS;
			int maxBefore = (scanTimeoutMillis - SCAN_RETRY_OFFSET_MILLIS);
			if (timeBefore > maxBefore)
			{
				timeBefore = maxBefore;
				if (timeBefore < SCAN_RETRY_OFFSET_MILLIS)
					timeBefore = SCAN_RETRY_OFFSET_MILLIS;
			}
			scanTimeBeforeRetryMillis = timeBefore;
			scanTimeAfterRetryMillis = (scanTimeoutMillis - scanTimeBeforeRetryMillis);
			log.info("Scan timeout changed to "+scanTimeoutMillis+"ms.  Setting time before retry to "+scanTimeBeforeRetryMillis+
					"ms and time after retry to "+scanTimeAfterRetryMillis);
		}
	}
	
	/**
	 * Records the requested OIDs under scanLock and sends their inquiries after releasing it,
	 * since sendParamChange takes the sender monitor. Returns whether a scan is now running.
	 */
	private boolean startScan(String[] reqOids)
	{
		boolean result = false;
		
		HashSet<String> reqSet = new HashSet<String>();
		
		synchronized (scanLock) {
			if (scanInProgress == false) {
				// No scan in progress. Just set scan running for the requested OIDs.
				String[] tgtOids = reqOids; 
				
				// Check if we are requesting a full scan.
				scanType = ScanType.Part;
				for (String oid: reqOids)
				{
					// A single "params.multi.scan" anywhere in the request turns it into a full
					// scan of _initCameraOids, and the other OIDs in the request are not added.
					if (oid.equals("params.multi.scan")) {
						// It is a full scan.
						// Set reqOids to match the mapping for reject/initialise message parameters.
						tgtOids = ProtocolParamAdapter._initCameraOids;
						scanType = ScanType.Full;
						break; // Found a full scan (one match is enough) so exit the loop. 
					}
				}
				
				// Init the scan collections.
				scanSet = new HashSet<String>();
				doneSet = new HashSet<String>();
				for (String oid: tgtOids)
				{
					scanSet.add(oid);
					reqSet.add(oid);
				}
				log.debug("Scan started. "+scanSet.size()+" parameters requested.");
				
				scanStartMillis = System.currentTimeMillis();
				// The first deadline is the before-retry part of the scan timeout, after which
				// checkScan retries anything outstanding once. scanTimeBeforeRetryMillis is 0
				// until updateScanTimeouts runs, which connect triggers through
				// scanTimeoutMillisChanged.
				scanTimeout = scheduler.schedule(new Runnable() { public void run() { checkScan(); } }, scanTimeBeforeRetryMillis, TimeUnit.MILLISECONDS);
				
				scanInProgress = true;
			} else {
				// Scan already in progress. Need to update scan request to include desired OIDs.
				if (scanType != ScanType.Full) {
					log.info("Request to start scan when part scan already in progress.  Updating scan.");
					
					// Check if the request contains a full scan and if so, request every initial camera OID.
					String[] tgtOids = reqOids; 
					for (String oid: reqOids)
					{
						if (oid.equals("params.multi.scan")) {
							// It is a full scan.
							
							// Set reqOids to match the mapping for reject/initialise message parameters.
							tgtOids = ProtocolParamAdapter._initCameraOids;
							scanType = ScanType.Full;
							break; // Found a full scan (one match is enough) so exit the loop. 
						}
					}
					
					for (String oid: tgtOids)
					{
						// Skips OIDs already outstanding or already received, so repeated requests
						// send no duplicate inquiries.
						if (!scanSet.contains(oid) && !doneSet.contains(oid)) {
							reqSet.add(oid);
							scanSet.add(oid);
						}
					}
				} else {
					// Full scan already in progress.  Add nothing.
					log.info("Request to start scan when full scan already in progress - nothing to do.");
				}
			}
			
			result = scanInProgress;
		} // End of synchronized block
		
		if (!reqSet.isEmpty()) {
			ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
			log.info("Starting scan - sending "+reqSet.size()+" new OID requests.");
				
			SonyCameraParamChangeRequest[] reqList = cna.getScanMessages(d, ppa, camNum, reqSet.toArray(new String[reqSet.size()]));
			if (reqList != null) {
				try {
					for (SonyCameraParamChangeRequest req: reqList) {
						sendParamChange(req);
					}
				} catch (Exception ae) {
					log.exception(ae, "updating camera scan.");
				}
			
			} else {
				log.error("Request for scan messages returned null.");
			}
		}
		
		return result;
	}
	
	/**
	 * Moves each received OID from scanSet to doneSet, and ignores OIDs outside the scan. The scan
	 * ends as soon as scanSet is empty. Only a full scan sets the camera Ready, but both kinds
	 * clear comms status 16 and report completion to the CNA. Returns whether the scan is still
	 * running.
	 */
	private boolean updateScan(String[] stroidList)
	{
		boolean result = true;
		boolean scanComplete = false;
		
		boolean ready = false;
		
		synchronized (scanLock) {
			if (scanInProgress) {
				for (String stroid: stroidList) {
					if (scanSet.contains(stroid)) {
						scanSet.remove(stroid);
						doneSet.add(stroid);
					}
					if (scanSet.isEmpty()) {
						scanComplete = true;
						scanInProgress = false;
						if (scanType == ScanType.Full)
							ready = true;
						if (scanTimeout != null) {
							scanTimeout.cancel(true);
							scanTimeout = null;
						}
						break;
					}
				}
				result = scanInProgress;
			} else {
				result = false;
			}
		}
		
		if (scanComplete) {
			if (ready) {
				log.info("Scan complete in "+(System.currentTimeMillis()-scanStartMillis)+"ms.  Setting camera Ready.");
				d.setCamStatus(SonyCameraDevice.SonyCameraState.Ready);
			} else {
				log.info("Partial scan complete. Requested OIDs received in "+(System.currentTimeMillis()-scanStartMillis)+"ms.");
			}
			
			d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_SCAN_TIMEOUT_SET, false);
			
			cna.scanComplete(this);
		}
		
		return result;
	}
	
	/**
	 * Runs on the scheduler after the before-retry delay. If the camera is selected and OIDs
	 * remain, it re-sends inquiries for just those and arms a final timer. If the camera is not
	 * selected, the scan is dropped without logging outstanding OIDs.
	 */
	private void checkScan()
	{
		SonyCameraDevice.SonyCameraState configState = d.getConfigStatus();
		boolean isSelected = configState.isSelected();
		
		boolean resendScan = false;
		String[] reqOids = null;
		
		long scanDurationMillis = -1;
		
		synchronized (scanLock) {
			if (scanInProgress) {
				if (isSelected) {
					scanDurationMillis = System.currentTimeMillis()-scanStartMillis;
					if (!scanSet.isEmpty()) {
						// Scan not complete.  Try a retry.
						resendScan = true;
						reqOids = scanSet.toArray(new String[scanSet.size()]);
						// Final deadline, scanTimeAfterRetryMillis later. It ends the scan
						// whatever its state. If the camera is still selected with OIDs
						// outstanding, it logs them and sets comms status 16, the same code that
						// completion clears.
						scanTimeout = scheduler.schedule(new Runnable() { public void run() {
							// Triggered if the retry fails to complete in time. End the scan and update the comms error codes if anything is outstanding. 
							boolean isSelected = d.getConfigStatus().isSelected();
							boolean timeout = false;
							String[] reqOids = null;
							long scanDurationMillis = -1;
							
							synchronized(scanLock) {
								if (scanInProgress && isSelected) {
									// Timed out and scan incomplete. List OIDs still outstanding.
									timeout = true;
									reqOids = scanSet.toArray(new String[scanSet.size()]);
									scanDurationMillis = System.currentTimeMillis()-scanStartMillis;
								}
								scanInProgress = false;
								scanTimeout = null;
							}
							
							if (timeout) {
								log.warn("Scan timed out after "+scanDurationMillis+"ms - "+reqOids.length+" parameters not received: "+Arrays.toString(reqOids));
								d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_SCAN_TIMEOUT_SET, true);
							}
						} }, scanTimeAfterRetryMillis, TimeUnit.MILLISECONDS);
					} else {
						// Sanity check for any bugs that have snuck in...
						log.error("Scan timed out after "+scanDurationMillis+" but all requested parameters received.");
						scanInProgress = false;
					}
				} else {
					// Not selected.  Clear scan flag.
					log.debug("Check scan when camera not selected.");
					scanInProgress = false;
				}
			} else {
				log.debug("Check scan when scan not in progress.");
			}
		}
		
		if (resendScan) {
			log.info("After "+scanDurationMillis+"ms "+reqOids.length+" parameters not received: "+Arrays.toString(reqOids)+" Trying resend.");
			SonyCameraParamChangeRequest[] reqList = cna.getScanMessages(d, ProtocolParamAdapter.getDefault(), camNum, reqOids);
			if (reqList != null) {
				for (SonyCameraParamChangeRequest req: reqList) {
					sendParamChange(req);
				}
			} else {
				log.error("Request for resend scan message returned null.");
			}
		}
	}
	
	/**
	 * Cancels the pending scan timer and ends the scan. Outstanding OIDs are logged only if the
	 * camera is still selected.
	 */
	private void stopScan(StopScanType reason)
	{
		SonyCameraDevice.SonyCameraState configState = d.getConfigStatus();
		boolean isSelected = configState.isSelected();

		boolean inScan = false;
		
		long scanDurationMillis = -1;
		String[] reqOids = null;
		
		synchronized (scanLock) {
			if (scanInProgress) {
				if (isSelected) {
					inScan = true;
					scanDurationMillis = System.currentTimeMillis()-scanStartMillis;
					reqOids = scanSet.toArray(new String[scanSet.size()]);
				}
				
				if (scanTimeout != null) {
					scanTimeout.cancel(true);
					scanTimeout = null;
				}
				
				scanInProgress = false;
			}
		}
		
		if (inScan) {
			log.info("Interrupting scan after "+scanDurationMillis+"ms due to "+reason+" - "+reqOids.length+" parameters not received: "+Arrays.toString(reqOids));
		}
	}
	
	private void setConnected()
	{
		d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_CAM_DISCONNECTED_SET, false);
		camDisconnectedSet = false;
	}
	
	private void setStale()
	{
		pauseHeartbeat();
		d.setCamStatus(SonyCameraDevice.SonyCameraState.Stale);
	}
	
	/**
	 * Comms status 8 is set here and cleared in select.
	 */
	private void setInactive()
	{
		pauseHeartbeat();
		d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_CAM_INACTIVE_SET, true);
		d.setCamStatus(SonyCameraDevice.SonyCameraState.Inactive);
	}
	
	/**
	 * Runs every 5 s, and does work only while the camera is selected. A heartbeat inquiry goes
	 * out once more than 5 s have passed since the last received message. Disconnect is flagged
	 * once more than 10 s have passed, so with a 5 s tick a silent camera is flagged roughly 10 to
	 * 15 s after its last message. A camera in Ready drops back to Scanning.
	 */
	private final Runnable checkHeartbeat = new Runnable() {
		public void run() {  
			boolean isSelected = d.getConfigStatus().isSelected();
			
			// Check if heartbeat message needs to be sent.
			boolean sendHeartbeat = false;
			boolean setDisconnected = false;
			synchronized(hbLock) {
				if (isSelected) {
					long timeSince = System.currentTimeMillis() - lastMsgRxMillis;
					if (timeSince > HEARTBEAT_SENDMSG_MILLIS) {
						sendHeartbeat = true;
						// camDisconnectedSet keeps the status from being raised again on every
						// tick. updateHeartbeat clears it through setConnected.
						if (!camDisconnectedSet && 
								(System.currentTimeMillis()-lastMsgRxMillis) > HEARTBEAT_TIMEOUT_MILLIS) {
							setDisconnected = true;
						}
					}
				}
			}
			
			if (sendHeartbeat) {
				ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
				// Only the first message for auto iris is sent, as the heartbeat inquiry. Any
				// reply handled by processCommand refreshes lastMsgRxMillis.
				SonyCameraParamChangeRequest[] req = ppa.getCameraMessageForParam(d, OIDUtils.getFrom("params.autoiris.on"));
				if (req != null) {
					sendParamChange(req[0]);
				}
			}
			
			if (setDisconnected) {
				d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_CAM_DISCONNECTED_SET, true);
				camDisconnectedSet = true;
				if (d.getConfigStatus() == SonyCameraDevice.SonyCameraState.Ready)
					d.setCamStatus(SonyCameraDevice.SonyCameraState.Scanning);
			
			}
		} };
	
	/**
	 * Only resets timing and the failure count; it does not schedule the periodic check.
	 */
	private void startHeartbeat()
	{
		synchronized (hbLock) {
			lastMsgRxMillis = System.currentTimeMillis();
			failedCycleCount = 0;
		}
	}
	
	/**
	 * Only messages that were processed without an exception reach here. After a disconnect flag,
	 * the first such message marks the camera connected again and requests a full rescan.
	 */
	private void updateHeartbeat() {
		synchronized (hbLock) {
			// Update message Rx time and reset all failure information.
			lastMsgRxMillis = System.currentTimeMillis();
			failedCycleCount = 0;
		}
		if (camDisconnectedSet) {
			setConnected();
			startScan(ProtocolParamAdapter.FULL_SCAN);
		}
	}
	
	/**
	 * Each selection counts one cycle, and any processed incoming message resets the count in
	 * updateHeartbeat. The periodic heartbeat check is scheduled only here, so it runs only
	 * between a selection and the next pause or stop.
	 */
	private void resumeHeartbeat()
	{
		synchronized(hbLock) {
			lastMsgRxMillis = System.currentTimeMillis();
			failedCycleCount++;
			if (hbHandle == null)
				hbHandle = scheduler.scheduleAtFixedRate(checkHeartbeat, HEARTBEAT_TICK_MILLIS, HEARTBEAT_TICK_MILLIS, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * After cancelling the check, this marks the camera disconnected once
	 * HEARTBEAT_MAX_FAILED_CYCLES selections have passed with no message received. For example,
	 * five select/deselect rounds with a silent camera flag it on the fifth deselect.
	 */
	private void pauseHeartbeat()
	{
		// Cancel any currently running heartbeats.
		// If too many cycles have failed, set the camera disconnected.
		boolean setDisconnected = false;
		synchronized (hbLock) {
			if (hbHandle != null) {
				hbHandle.cancel(true);
				hbHandle = null;
			} 
			if (!camDisconnectedSet && failedCycleCount >= HEARTBEAT_MAX_FAILED_CYCLES) {
				log.warn("No connectivity for last "+failedCycleCount+" cycles - setting camera disconnected.");
				setDisconnected = true;
			}
		}
		
		if (setDisconnected) {
			camDisconnectedSet = true;
			d.updateCommsStatus(ProtocolParamAdapter.COMMS_STATUS_CAM_DISCONNECTED_SET, true);
		}
	}
	
	private void stopHeartbeat()
	{
		synchronized(hbLock) {
			if (hbHandle != null) {
				hbHandle.cancel(true);
				hbHandle = null;
			}
		}
	}
}
