/*
 * Translates between the device's named parameters (OIDs) and the comma-separated hex text of CHU
 * camera commands, in both directions. Outbound, getMessageStringForParam and the
 * getCameraMessageFor* methods turn an OID, or an OID plus a value, into status queries or set
 * commands wrapped in SonyCameraParamChangeRequest objects. Many queries can be packed into
 * messages of at most MAX_MESSAGE_LEN characters, and isCameraCommand and addCameraAddress
 * classify and prefix outgoing bytes. Inbound, processIncomingMessage stores each reply as raw
 * text, then dispatches on its first token to handlers that convert the payload to device units,
 * write it into the device's Param objects and return the OIDs they changed. The only instance
 * state is a one-thread scheduler, used to re-request the scene-file selection one second after a
 * save is reported.
 */
package com.tallarix.camera.sony.device;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Apart from the refresh scheduler, everything here is static: OID names, protocol codes, format
 * strings and lookup tables that the instance methods combine.
 */
public class ProtocolParamAdapter
{
	
	/**
	 * Created lazily by getDefault; the public constructor can still make further instances, each
	 * with its own scheduler thread.
	 */
	private static ProtocolParamAdapter single;

	/** Get the singleton instance of this class. */
	public static ProtocolParamAdapter getDefault() {
		// The first call creates the instance and later calls return that same object; nothing
		// here synchronizes concurrent first calls.
		if (single == null) {
		    single = new ProtocolParamAdapter();
		}
		return single;
	}

	/** Shortcut type of scan request that scans all global parameters. */ 
	public static final String[] FULL_SCAN = new String[] { ProtocolParamAdapter.OID_MULTI_SCAN };
	public static final String OID_0x105_R = "0x105";
	public static final String OID_0xFF01_R = "0xFF01";
	public static final String OID_0xFF0D_R = "0xFF0D";
	/** Virtual OID used for multi-parameter scan requests */
	public static final String OID_MULTI_SCAN = "params.multi.scan";
	
	/** Maximum length of single command */
	public static final int MAX_MESSAGE_LEN = 160;
	/** the server slot number for X-OUT passthru commands */
	public static final String OID_SERVER_PAINT_PASSTHRU_SLOT_R = "params.pass_through_slot";
	
	public static final String OID_SERVER_PAINTBOX_CONNSTATUS_R = "paint.paintbox.connstatus";
	
	/** Sony Camera Connection Status */
	public static final String OID_CAMERA_LEGACY_CONNSTATUS_R = "params.setup.connstatus";
	public static final String OID_CAMERA_CONNSTATUS_R = "params.connection.status";
			
	public static final byte BYTE_PAINT_MODE_BARS_R = 1;

	
		 
	/** auto iris enabled */ 
	public static final String OID_SHADING_AUTOIRIS_R = "params.autoiris.on";
	/** CCU shading, Master black */
	public static final String OID_SHADING_MASTERBLACK_R = "paintbox.black.master_black";
	/** CCU shading, White balance green gain */
	public static final String OID_SHADING_GREENGAIN_R = "paintbox.whitebalance.gain.g";
	/** CCU shading, White balance blue gain */
	public static final String OID_SHADING_BLUEGAIN_R = "paintbox.whitebalance.gain.b";
	/** CCU shading, Manual iris control */
	public static final String OID_SHADING_IRIS_R = "paintbox.iris.control";
	/** CCU shading, White balance red gain */
	public static final String OID_SHADING_REDGAIN_R = "paintbox.whitebalance.gain.r";
	/** CCU shading, Black balance red pedestal */
	public static final String OID_SHADING_REDPED_R = "paintbox.black.r";
	/** CCU shading, Black blance green pedestal */
	public static final String OID_SHADING_GREENPED_R = "paintbox.black.g";
	/** CCU shading, Black blance blue pedestal */
	public static final String OID_SHADING_BLUEPED_R = "paintbox.black.b";

	public static final String OID_CAMERAGAIN_GAINLEVEL_R = "paintbox.mastergain.mode";
	/** camera gain alt-mode */
	public static final String OID_CAMERAGAIN_ALTGAINLEVEL_R = "paintbox.mastergain.altmode";


	public static final String OID_SCENEFILES_SELECT_R = "paintbox.scene.load_selection";
	public static final String OID_SCENEFILES_LOAD_R = "paintbox.scene.load";
	public static final String OID_SCENEFILES_SAVE_R = "paintbox.scene.save";
	public static final String OID_SCENEFILES_LOCK_R = "paintbox.scene.lock";
	public static final String OID_SCENEFILE_STATUS_R = "paintbox.scene.status";

	public static final String OID_WHITEBALANCE_AWB_R = "paint.whitebalance.awb";
	public static final String OID_WHITEBALANCE_ABB_R = "paint.whitebalance.abb";
	public static final String OID_WHITEBALANCE_AWB_STATUS_R = "paint.whitebalance.awb.status";
	public static final String OID_WHITEBALANCE_ABB_STATUS_R = "paint.whitebalance.abb.status";
	public static final String OID_PAINT_WHITEBALANCE_LEVEL_R = "paintbox.whitebalance.mode";
	
	public static final String OID_WHITEBALANCE_STATUS_R = "paint.whitebalance.status";

	/**  paintbox parameters */
	public static final String OID_SHUTTER_RATIO_R = "paintbox.shutter.preset";
	public static final String OID_SHUTTER_ENABLE_R = "paint.shutter.toggle";
	public static final String OID_DETAIL_ON_R = "paintbox.detail.on";

	/** onscreen Menus */
	public static final String OID_MENUS_ONSCREEN_R = "paint.menus.onscreen";
	/** cursor up */
	public static final String OID_MENUS_UP_R = "paint.menus.up";
	/** cursor down */
	public static final String OID_MENUS_DOWN_R = "paint.menus.down";
	/** cursor left */
	public static final String OID_MENUS_LEFT_R = "paint.menus.left";
	/** cursor right */
	public static final String OID_MENUS_RIGHT_R = "paint.menus.right";
	/** menu lock */
	public static final String OID_MENUS_LOCK_R = "paint.menus.lock";
	/** "Enter" key */
	public static final String OID_MENUS_ENTER_R = "paint.menus.enter";	
	/** cursor velocity */
	public static final String OID_MENUS_VELOCITY_R = "paint.menus.velocity";
	/** show/hide color bars */
	public static final String OID_MENUS_BARS_R = "paintbox.bars.on";

	public static final String OID_PAINT_SHADING_IPADDRESS_R = "paint.shading.ipaddress";
	public static final String OID_PAINT_SHADING_IPPORT_R = "paint.shading.ipport";
	public static final String OID_PAINT_SHADING_CONNSTATUS_R = "paint.shading.connstatus";
	/**
	 * Derived by appending ".server", so it always reads "paint.shading.connstatus.server" and
	 * follows any change to the base name.
	 */
	public static final String OID_PAINT_SHADING_SERVER_CONNSTATUS_R = OID_PAINT_SHADING_CONNSTATUS_R + ".server";
	
	//PaintBox SmartShell connection parameters
	public static final String OID_PAINT_SMARTSHELL_ADDRESS_R = "paint.smartshell.address";
	public static final String OID_PAINT_SMARTSHELL_PORT_R = "paint.smartshell.port";
	public static final String OID_PAINT_SMARTSHELL_CONNSTATUS_R = "paint.smartshell.connstatus";
	
	/* Test OIDs */
	public static final String OID_TEST_1 = "params.test.one";
	public static final String OID_TEST_2 = "params.test.two";
	
	/** Maintenance and Diagnostics OIDs **/
	/** 
	 * UI Version Diagnostic Configuration Parameter
	 * */
	public static final String OID_VERSION = "params.ui.version";
	/** 
	 * The Initialization Progress of Camera Parameter Configuration Parameter.
	 * Monitors the progress of the initial scan of camera parameters.
	 * */
	public static final String OID_INIT_PROGRESS = "params.setup.initprogress";
	/** 
	 * UI Configuration Status Diagnostic Configurartion Parameter.
	 * Contains the up-to-date configuration state of the UI.
	 * */
	public static final String OID_CONFIG_STATUS = "params.setup.configstatus";
	/**
	 * CAM Status Diagnostic Configuration Parameter.
	 * Contains the up-to-date state of the camera.
	 * */
	public static final String OID_CAM_STATUS = "params.camstatus";
	/**
	 * Command Line Configuration Parameter.
	 * Enables manual CHU Command sends.
	 * */
	public static final String OID_CMD_LINE = "params.util.cmdline";
	/**
	 * Command Send Configuration Parameter.
	 * Enables manual CHU Command sends.
	 * */
	public static final String OID_CMD_SEND = "params.util.cmdsend";
	/**
	 * Command Response Configuration Parameter.
	 * Holds the incoming CHU Command messages.
	 * */
	public static final String OID_CMD_RESP = "params.util.cmdresp";
		
	/** 
	 * UI Version number Diagnostic Configuration Parameter.
	 * */
	public static final String OID_UI_VERSION = "params.ui.version";
	/** 
	 * Camera Model Configuration Parameter
	 * */
	public static final String OID_CAMERA_MODEL = "params.setup.model";
	/** 
	 * Camera Address Configuration Parameter
	 * */
	public static final String OID_CAMERA_ADDRESS = "params.setup.connstr";
	/**
	 * Camera Slot Number Selection Configuration Parameter
	 */
	public static final String OID_CAMERA_SLOT = "params.setup.slotnum";
	/** 
	 * Camera IP Address Configuration Parameter
	 * */
	public static final String OID_CAMERA_IPADDR = "params.setup.ipaddress";
	/** 
	 * Camera IP Port Configuration Parameter
	 * */
	public static final String OID_CAMERA_IPPORT = "params.setup.ipport";
	/**
	 * Camera ID Configuration Parameter
	 * */
	public static final String OID_CAMERA_ID = "params.setup.cameraid";
	
	/** Gateway (0) or MSU (1) mode */
	public static final String OID_CNA_MODE = "params.setup.cnamode";
	/** Single Camera mode(0) or Scan mode (1) of a multi-slot unit **/
	public static final String OID_MSU_MODE = "params.mode.msu";
	/** Manual (0) or Auto-switch (1) */
	public static final String OID_SWITCH_MODE = "params.mode.switchtype";
	/** OID for (display-only) indicator if active-request is actually active */
	public static final String OID_REQUEST_ACTIVE = "params.button.active";
	public static final String OID_REQUEST_OVERRIDE = "params.button.override";
	public static final String OID_REQUEST_REFRESH = "params.button.refresh";
	public static final String OID_REQUEST_DISCONNECT = "params.button.disconnect";
	
	public static final String OID_ACTIVE_CAMERA = "params.activecam";
	
	/** OID for the CAM_UPDATE command */
	public static final String OID_CAMERA_UPDATE = "params.camupdate";
	/** Bitmask of communication status flags (see COMMS_STATUS_*) */
	public static final String OID_COMMS_STATUS = "params.comms.status";
	/** The mode of the CNA as a string */
	public static final String OID_CNA_MODE_STRING = "params.setup.cnamodestring";
	/** The list of connected cameras */
	public static final String OID_CNA_CONNECTED_CAMS = "params.setup.connectedcams";
	
	/** Minimum scan time in milliseconds */
	public static final String OID_CNA_MIN_SCAN_MILLIS = "params.setup.minscan"; 
	
	/** Scan timeout in milliseconds */
	public static final String OID_CNA_SCAN_TIMEOUT_MILLIS = "params.setup.scantimeout";	
	
	/** User preference: become active when selecting */
	public static final String OID_OPTIONS_ACTIVE_ON_SELECT = "params.options.activeonselect";
	
	/** User preference, width of sidebar */
	public static final  String OID_OPTIONS_SIDEBAR_WIDTH = "params.options.sidebarwidth";

	
	/**
	 * Each flag is a distinct power of two, so any combination fits in one int for
	 * OID_COMMS_STATUS and can be tested bit by bit.
	 */
	protected static final int COMMS_STATUS_CNA_DISCONNECTED_SET = 1;
	protected static final int COMMS_STATUS_CAM_DISCONNECTED_SET = 2;
	protected static final int COMMS_STATUS_DEV_ERROR_SET = 4;
	protected static final int COMMS_STATUS_CAM_INACTIVE_SET = 8;
	protected static final int COMMS_STATUS_SCAN_TIMEOUT_SET = 16;
	
	
	// gw=0, msu = 1
	public static final int CNA_MODE_GATEWAY = 0;
	public static final int CNA_MODE_MSU = 1;
	
	// single=0, scan=1
	public static final int MSU_MODE_SINGLE = 0;
	public static final int MSU_MODE_SCAN = 1;
	
	// manual=0, auto-switch=1
	public static final int SWITCH_MODE_MANUAL = 0;
	public static final int SWITCH_MODE_AUTO = 1;
	
	/**
	 * The default minimum scan of 0 sits at the bottom of the 0 to 5000 ms range.
	 */
	public static final int MIN_MIN_SCAN_MILLIS = 0;
	public static final int MAX_MIN_SCAN_MILLIS = 5000;
	public static final int DFLT_MIN_SCAN_MILLIS = 0;
	
	/**
	 * The default timeout of 900 ms lies inside the 500 to 2500 ms range.
	 */
	public static final int MIN_SCAN_TIMEOUT_MILLIS = 500;  // 1/2 second
	public static final int MAX_SCAN_TIMEOUT_MILLIS = 2500; // 2.5 seconds
	public static final int DFLT_SCAN_TIMEOUT_MILLIS = 900; // 900 millis
	

	/** sent with CAM_UPDATE command to enable camera override */
	public static final int OVERRIDE_ON = 1;
	public static final int OVERRIDE_OFF = 0;

	/** param value for menu lock off/on; off=0, on=1 */
	public static final int MENU_LOCK_DISABLE = 0;
	public static final int MENU_LOCK_ENABLE = 1;
	
	/** menus onscreen; off=0, on=1 */
	public static final int ONSCREEN_MENU_HIDDEN = 0;
	public static final int ONSCREEN_MENU_VISIBLE = 1;
	
	// scene file values
	public static final int SCENEFILE_OFF = 0;
	public static final int SCENEFILE_ON = 1;
	public static final int SCENEFILE_DEFAULT_INDEX = 1;
	
	public static final byte BYTE_PAINT_CMD_TYPE = (byte)0xB0;
	
	/** Name for the Top-level defining the CCU shading connection status */
	public static final String OID_PAINTBOX_CONNSTATUS = "paint.shading.connstatus";

	public static final byte BYTE_SHADING_BASE = 0x50;
	/** shading values, iris */
	public static final byte BYTE_SHADING_IRIS_UPDATE = BYTE_SHADING_BASE;
	/** shading values, master black */
	public static final byte BYTE_SHADING_MASTERBLACK_UPDATE = BYTE_SHADING_BASE + 1;
	/** shading values, red gain */
	public static final byte BYTE_SHADING_REDGAIN_UPDATE = BYTE_SHADING_BASE + 2;
	/** shading values, green gain */
	public static final byte BYTE_SHADING_GREENGAIN_UPDATE = BYTE_SHADING_BASE + 3;
	/** shading values, blue gain */
	public static final byte BYTE_SHADING_BLUEGAIN_UPDATE = BYTE_SHADING_BASE + 4;
	/** shading values, red ped */
	public static final byte BYTE_SHADING_REDPED_UPDATE = BYTE_SHADING_BASE + 5;
	/** shading values, green ped */
	public static final byte BYTE_SHADING_GREENPED_UPDATE = BYTE_SHADING_BASE + 6;
	/** shading values, blue ped */
	public static final byte BYTE_SHADING_BLUEPED_UPDATE = BYTE_SHADING_BASE + 7;


	public static final int MASTERBLACK_ADJUST_VAL = -150;
	public static final int BLUEPED_ADJUST_VAL = -150;
	public static final int BLUEGAIN_ADJUST_VAL = -150;
	public static final int REDPED_ADJUST_VAL = -150;
	public static final int REDGAIN_ADJUST_VAL = -150;

	public static final int DETAIL_ADJUST_VAL = 128;

	public static final String ABB_AWB_COMPLETE = "1";
	public static final String ABB_AWB_IN_PROGRESS = "2";
	
	/**
	 * Bit flag helpers
	 */
	protected static int setErrorFlag(int paramValue, int errToSet) {
		// Setting is an OR and clearing is an AND with the complement. For example, setting 2 and
		// then 16 on 0 gives 18, and clearing 2 from 18 leaves 16; flags not named in errToSet are
		// never touched.
		return paramValue | errToSet;
	}
	protected static int clearErrorFlag(int paramValue, int errToSet) {
		return paramValue & ~errToSet;
	}

	/** White balance mode limits, as the character codes of the mode digits */
	public final static int WB_MODE_MIN_VIDEO = "0".getBytes()[0];
	/**
	 * These hold character codes of the digit strings rather than the digits, so with an
	 * ASCII-compatible default charset the video range is 48 to 51 and the film range is 52 and
	 * 53.
	 */
	public final static int WB_MODE_MAX_VIDEO = "3".getBytes()[0];
	public final static int WB_MODE_MIN_FILM = "4".getBytes()[0];
	public final static int WB_MODE_MAX_FILM = "5".getBytes()[0];

	public final static int WB_SELECTION_INDEX = 4;
	
	/**
	 * Command types are two-character strings compared exactly against the first comma-separated
	 * token, so letter case matters (for example "6c").
	 */
	public static final String CMDTYPE_BIT_REL = "20";
	public static final String CMDTYPE_BIT_ABS = "21";
	public static final String CMDTYPE_ANALOG_REL = "22";
	public static final String CMDTYPE_ANALOG_ABS = "23";
	public static final String CMDTYPE_AUTOSETUP_CTRL = "25";
	public static final String CMDTYPE_SCENEFILE_CTRL = "27";
	public static final String CMDTYPE_BIT_MASK = "29";
	public static final String CMDTYPE_CCU_SWITCH_REL = "40";
	public static final String CMDTYPE_CCU_SWITCH_ABS = "41";
	public static final String CMDTYPE_CCU_ANALOG_REL = "42";
	public static final String CMDTYPE_CCU_ANALOG_ABS = "43";
	public static final String CMDTYPE_CCU_SWITCH_MASK = "49";
	public static final String CMDTYPE_MSU_ADDRESS_SELECT = "6c";
	public static final String CMDTYPE_MSU_CAM_SELECT_REL = "60";
	public static final String CMDTYPE_MSU_CAM_SELECT_ABS = "61";
	
	// valid CHU commands for the cameras; anything else goes to the CNA
	public static final List<String> cameraCommands = Arrays.asList(new String[] {
				CMDTYPE_BIT_REL,
				CMDTYPE_BIT_ABS, 
				CMDTYPE_ANALOG_REL,
				CMDTYPE_ANALOG_ABS,
				CMDTYPE_AUTOSETUP_CTRL, 
				CMDTYPE_SCENEFILE_CTRL, 
				CMDTYPE_BIT_MASK,
				CMDTYPE_CCU_SWITCH_REL, 
				CMDTYPE_CCU_SWITCH_ABS, 
				CMDTYPE_CCU_ANALOG_REL, 
				CMDTYPE_CCU_ANALOG_ABS, 
				CMDTYPE_CCU_SWITCH_MASK, 
			} );
	// valid commands for the CNA itself, including the select-camera command
	public static final List<String> cnaCommands = Arrays.asList(new String[] {
				CMDTYPE_MSU_ADDRESS_SELECT,
				CMDTYPE_MSU_CAM_SELECT_REL,
				CMDTYPE_MSU_CAM_SELECT_ABS,
			} );
	public static final String CMDTYPE_MSU_CAM_SELECT_CAMERA = "02";
	public static final String CHU_CMD_UNSUPP = "unsupported";
	

	
	public static final String OID_CAMSLOTS = "params.camslots";
	
	/** Test set of shading OIDs */
	public static final String[] _test_initCameraOids = new String[] { 
		OID_SHADING_MASTERBLACK_R, OID_SHADING_AUTOIRIS_R, OID_SHADING_IRIS_R,
	};
	
	/** The camera values scanned during camera initialization, one request per OID */
	public static final String[] _initCameraOids = new String[] { 
			OID_DETAIL_ON_R, OID_SHUTTER_RATIO_R, OID_SHUTTER_ENABLE_R, OID_CAMERAGAIN_ALTGAINLEVEL_R,
			OID_SHADING_MASTERBLACK_R, OID_SHADING_REDPED_R, OID_SHADING_GREENPED_R, OID_SHADING_BLUEPED_R,
			OID_SHADING_AUTOIRIS_R, OID_SHADING_IRIS_R, OID_SHADING_REDGAIN_R, OID_SHADING_GREENGAIN_R,
			OID_SHADING_BLUEGAIN_R, OID_SCENEFILE_STATUS_R, OID_WHITEBALANCE_STATUS_R
		};
	/** 
	 * The numerical amount by which the progress indicator increments as each param value completes
	 */
	public static final int INIT_PROGRESS_STEP = 100/_initCameraOids.length;
	/**************** Valid states for params.setup.configstatus *******/
	public final static int CONFIG_STATE_UNINITIALIZED = 0;
	/**
	 * Config states and camera states are separate numbering schemes that reuse small integers, so
	 * a value only has meaning together with its OID.
	 */
	public final static int CONFIG_STATE_OFFLINE = 1;
	public final static int CONFIG_STATE_ONLINE = 2;
	
	/**************** Valid states for params.camstatus *******/
	public final static int CAM_STATE_UNINITIALIZED = 0;
	/**
	 * _isInitializing compares the camera status param against CAM_STATE_INITIALIZING.
	 */
	public final static int CAM_STATE_INITIALIZING = 1;
	public final static int CAM_STATE_INITIALIZED = 2;
	public final static int CAM_STATE_REINITIALIZING = 3;
	public final static int CAM_STATE_TROUBLED = 4;
	public final static int CAM_STATE_SCANNING = 5;
	public final static int CAM_STATE_INACTIVE = 6;
	public final static int CAM_STATE_STALE = 7;
	
	/** disconnected, connected, inactive */
	public static final int CAMERA_STATUS_DISCONNECTED = 0;
	public static final int CAMERA_STATUS_CONNECTED = 1;
	public static final int CAMERA_STATUS_INACTIVE = 2;
	/** used to parse the tokens in a "menus enable" message */
	public static final int MENU_ENABLE_MSG_PARAM_INDEX = 4;
	
	/** CHU analog and autosetup command codes */
	public final static String CHU_ANALOG_RED_GAIN = "01";
	public final static String CHU_ANALOG_GREEN_GAIN = "02";
	public final static String CHU_ANALOG_BLUE_GAIN = "03";
	public final static String CHU_ANALOG_MASTER_BLACK = "a9";
	public final static String CHU_ANALOG_RED_PED = "aa";
	public final static String CHU_ANALOG_GREEN_PED = "ab";
	public final static String CHU_ANALOG_BLUE_PED = "ac";
	public final static String CHU_ANALOG_IRIS = "60";
	public final static String CHU_AUTOSETUP_AWB = "01";
	public final static String CHU_AUTOSETUP_ABB = "02";
	
	/**
	 * The iris slider values run opposite to the shutter ones: 1 disables the slider, while 1
	 * enables the shutter.
	 */
	public final static int IRIS_SLIDER_DISABLE = 1;
	public final static int IRIS_SLIDER_ENABLE = 0;
	
	public final static int SHUTTER_DISABLE = 0;
	public final static int SHUTTER_ENABLE = 1;
	
	/**
	 * This range is wider than _scenefileMin and _scenefileMax, and it is the latter pair that
	 * getCameraMessageForParam checks before sending a load or save.
	 */
	public final static int SCENEFILE_MIN_NUM = 1;
	public final static int SCENEFILE_MAX_NUM = 32;

	/**
	 * Maps CHU analog command codes to shading OIDs
	 */
	private final static Map<String,String> CHUAnalogMap = new HashMap<String,String>();
	static {
		// Each of the eight analog codes is paired with one shading OID, the same pairing that
		// processCHUAnalogAbsoluteMessage spells out in its switch.
		CHUAnalogMap.put(CHU_ANALOG_MASTER_BLACK, OID_SHADING_MASTERBLACK_R);
		CHUAnalogMap.put(CHU_ANALOG_RED_PED, OID_SHADING_REDPED_R);
		CHUAnalogMap.put(CHU_ANALOG_GREEN_PED, OID_SHADING_GREENPED_R);
		CHUAnalogMap.put(CHU_ANALOG_BLUE_PED, OID_SHADING_BLUEPED_R);
		CHUAnalogMap.put(CHU_ANALOG_IRIS, OID_SHADING_IRIS_R);
		CHUAnalogMap.put(CHU_ANALOG_RED_GAIN, OID_SHADING_REDGAIN_R);
		CHUAnalogMap.put(CHU_ANALOG_GREEN_GAIN, OID_SHADING_GREENGAIN_R);
		CHUAnalogMap.put(CHU_ANALOG_BLUE_GAIN, OID_SHADING_BLUEGAIN_R);
	}

	/**
	 * Scheduler for delayed parameter refreshes
	 */
	private ScheduledExecutorService _sched = null;
	
	/**
	 * For camera 3 this prefix is "6c,02,03,"; it takes no newline because the wrapped message
	 * follows it directly.
	 */
	public static final String _addressSelectPrefixFmt = "6c,02,%02x,";
	// command serial prefix, %02x is the camera ID
	public static final String _cameraSelectCommandFmt = "61,02,%02x\n";

	/**
	 * Used both for load and save (second field 02 or 03) and for status queries (06). For
	 * example, loading file 3 gives "27,02,03,03\n".
	 */
	public static final String _scenefileCmdFmt = "27,%02x,03,%02x\n";
	public static final String _scenefileStatusFmt = "27,06,03,%02x\n";
	
	// 23,%02x,%02x,%02x\n = command,parammaskcommand,value,value
	public static final String _analogCmdFmt = "23,%02x,%02x,%02x\n";
	/**
	 * An analog status query carries two zero data bytes; for master black it reads
	 * "22,a9,00,00\n".
	 */
	public static final String _analogStatusFmt = "22,%02x,00,00\n";
	
	// 25,%02x,%02x\n = command, 01 or 02, value
	public static final String _autoCmdFmt = "25,%02x,%02x\n";
	// 25,%02x,00\n = command, 01 or 02, 00
	public static final String _autoStatusFmt = "25,%02x,00\n";
	
	
	/* paintbox shading commands */
	public static final int _masterPedCmd = 0xA9;
	/**
	 * These hold the same codes as the CHU_ANALOG_* strings, as ints so that %02x can format them
	 * into the command templates.
	 */
	public static final int _redPedCmd = 0xAA;
	public static final int _bluePedCmd = 0xAC;
	public static final int _greenPedCmd = 0xAB;
	public static final int _redGainCmd = 0x01;
	public static final int _blueGainCmd = 0x03;
	public static final int _greenGainCmd = 0x02;

	/**
	 * The iris code 0x60 formats as "60", which matches CHU_ANALOG_IRIS for replies.
	 */
	public static final int _irisCmd = 0x60;
	
	/**
	 * The status code 0x06 is also used for the selection OID, so selecting a file only queries
	 * its status.
	 */
	public static final int _scenefileLoadCmd = 0x02;
	public static final int _scenefileSaveCmd = 0x03;
	public static final int _scenefileStatusCmd = 0x06;
	/**
	 * Load and save requests outside 1 to 5 produce no message at all.
	 */
	public static final int _scenefileMin = 1, _scenefileMax=5;

	/**
	 * AWB and ABB use codes 01 and 02, which match CHU_AUTOSETUP_AWB and CHU_AUTOSETUP_ABB on the
	 * reply side.
	 */
	public static final int _awbCmd = 0x01;
	public static final int _abbCmd = 0x02;

	/**
	 * Code 0 in the autosetup status template asks for the white-balance state: "25,00,00\n".
	 */
	public static final int _wbCmd = 0x00;
	
	/**
	 * A mask command carries the new bit values and then the mask of bits to change, so
	 * "29,83,08,08\n" sets only bit 3 of function 83.
	 */
	public static final String _maskCmdFormat = "29,%s,%02x,%02x\n";
	public static final String _maskStatusFormat = "20,%s,00\n";
	public static final String _byteCmdFormat = "21,%s,%02x\n";
	public static final String _byteStatusFormat = "20,%s,00\n";
	
	
	/**
	 * The iris conversion is value << 8 plus 2700. For example, device value 10 becomes 2560 +
	 * 2700 = 5260, which is 0x148c, and the reverse gives (5260 - 2700) >> 8 = 10.
	 */
	private static final int IRIS_DB_OFFSET = 2700;
	private static final int IRIS_DB_SHIFT = 8;
	
	/**
	 * Shading scales between the device range 0 to 99 and the camera range 0 to 32767 using these
	 * two factors.
	 */
	private static final int SHADING_DB_MULTIPLIER = 32767;
	private static final int SHADING_CAM_MULTIPLIER = 99;
	
	/* For bitwise commands */
	public static final String CHU_BITCMD_SHUTTER_SPEED = "00";
	public static final String CHU_BITCMD_MASTER_GAIN = "01";
	public static final String CHU_BITCMD_FUNCTION_03 = "83";
	/**
	 * Bit 3 (value 8) of function 83 carries auto iris, matching index 3 of CHU_BITCMD_03_PARAMS.
	 */
	public static final int CHU_BITCMD_03_AUTOIRIS = 1 << 3; 
	/**
	 * Index i names the OID for bit i of the reply byte; _processCHUSingleBitArgs reads exactly
	 * eight entries, so every table must keep at least eight.
	 */
	public static final String[] CHU_BITCMD_03_PARAMS = new String[] {
		CHU_CMD_UNSUPP,
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP,
		OID_SHADING_AUTOIRIS_R,
		CHU_CMD_UNSUPP,
		CHU_CMD_UNSUPP,
		CHU_CMD_UNSUPP,
		CHU_CMD_UNSUPP,
	};
	
	public static final String CHU_BITCMD_FUNCTION_02 = "82";
	/**
	 * Bit 6 (0x40) of function 82 carries detail on/off, and the table below places
	 * OID_DETAIL_ON_R at index 6 to match.
	 */
	public static final int CHU_BITCMD_02_DETAIL_ON = 1 << 6;
	public static final String[] CHU_BITCMD_02_PARAMS = new String[] {
		CHU_CMD_UNSUPP,
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		OID_DETAIL_ON_R, 
		CHU_CMD_UNSUPP
	};
	
	public static final String CHU_BITCMD_FUNCTION_01 = "81";
	/**
	 * Bit 0 of function 81 carries the shutter enable, at index 0 of the table below.
	 */
	public static final int CHU_BITCMD_01_SHUTTER_ON = 1 << 0; 
	public static final String[] CHU_BITCMD_01_PARAMS = new String[] {
		OID_SHUTTER_ENABLE_R,
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP, 
		CHU_CMD_UNSUPP
	};
	
	/** Display strings for AWB/ABB status, indexed by autosetup state */
	public final static String[] _autosetupStatus = new String[] {
			"...", "Start", "Break", "OK", "NG", "Under Execution", "Standby",
			"Cancel Standby", "Reset Status", "Busy"
	};
	/**
	 * Sixteen-bit two's-complement helpers: the mask is 0xFFFF and the sign bit is 0x8000. The
	 * failure marker 0x8000 is the starting value in processCHUAnalogAbsoluteMessage before any
	 * parse.
	 */
	private final static int maxConversionBits_c = 16;
	private final static int conversionFailure_c = 1 << 15;
	private final static int _negativeMaskBits_c = ((1 << maxConversionBits_c) - 1);
	private final static int _negativeBit_c = (1 << (maxConversionBits_c - 1));
	
	// autosetup command states
	public static final int _lastAutoSetupStatus=9;
	/**
	 * The numbers 0 to 9 index _autosetupStatus directly, so _lastAutoSetupStatus bounds every
	 * lookup into that ten-entry array.
	 */
	public static final int autosetupQuery_c=0;
	public static final int autosetupStart_c=1;
	public static final int autosetupBreak_c=2;
	public static final int autosetupOk_c=3;
	public static final int autosetupNG_c=4;
	public static final int autosetupExecuting_c=5;
	public static final int autosetupStandby_c=6;
	public static final int autosetupCancelStandby_c=7;
	public static final int autosetupResetStatus_c=8;
	public static final int autosetupBusy_c=9;
	// scenefile command states
	public static final int _lastSceneFileStatus = 12;
	/**
	 * Values 0 to 12 line up with the thirteen entries of _scenefileStatus; scenefileUnknown_c
	 * (13) lies past the end of that array.
	 */
	public static final int scenefileOperCancel_c = 0;
	public static final int scenefileInit_c = 1;
	public static final int scenefileCalling_c = 2;
	public static final int scenefileSaving_c = 3;
	public static final int scenefileErasing_c = 4;
	public static final int scenefileCallCancel_c = 5;
	public static final int scenefileStatusReq_c = 6;
	public static final int scenefileCallInProgress_c = 7;
	public static final int scenefileHasData_c = 8;
	public static final int scenefileNoData_c = 9;
	public static final int scenefileFileNotFound_c = 10;
	public static final int scenefileTxNumFiles_c = 11;
	public static final int scenefileCmdUnavail_c = 12;
	public static final int scenefileUnknown_c = 13;
		 
	public final static String[] _scenefileStatus = new String[] {
			"Operation Cancel", "Initializing", "Calling File", "Saving File", "Erasing File",
			"Cancelling Call", "Status Request", "Call in progress",
			"File has data", "File is empty", "File not found",
			"Transmission of number of files", "Command currently not possible",
	};
	
	
	/**
	 * Each instance owns one scheduler thread, which serves the delayed scene-file refresh.
	 */
	public ProtocolParamAdapter()
	{
		_sched = Executors.newScheduledThreadPool(1);
	}
	
	/**
	 * Returns true only when the first token is one of the camera command types; any other token,
	 * including a gateway command, gives false.
	 */
	public static boolean isCameraCommand(SonyCnaConnection caller, byte[] inBytes) {
		// Splitting a message made only of commas gives an empty array, which the next check
		// catches.
		String[] args = (new String(inBytes)).split(",");
		if (args.length <= 0) return false;
		
		String cmdType = args[ 0 ];
		if (cameraCommands.contains(cmdType)) {
			return true;
		}
		// Do intercept MSU select commands while not yet consuming them
		if (cnaCommands.contains(cmdType) && args.length >= 3) {
			// A message such as "61,02,0a\n" selects a camera. args[2] is "0a\n", the whitespace
			// split drops the newline, and the value is parsed as hex 10.
			if (args[0].equals("61") &&  args[1].equals("02")) {
				// The camera field ends at the line end that closes a select command
				int activeCam = Integer.parseInt(args[2].split("\\s")[0], 16); // camera numbers are all in hex, even 01
				// The caller's active camera is updated as a side effect, yet the method still
				// returns false because select commands are not camera commands.
				caller.setActiveCamera(activeCam);
			}
		}
		return false;
		
	}
	/**
	 * Builds the command that selects the given camera
	 */
	public static String getSelectCameraCommand(int camNum) {
		// For camera 5 this returns "61,02,05\n".
		return String.format(_cameraSelectCommandFmt, camNum);
	}
	/**
	 * Standardizes the CNA Gateway address-selector prefix before every message sent
	 */
	public static byte[] addCameraAddress(int camNum, byte[] inBytes)
	{
		// For camera 3 and the message "22,a9,00,00\n" the result is "6c,02,03,22,a9,00,00\n".
		// Bytes are converted using the platform default charset in both directions.
		String addrPrefix = String.format(_addressSelectPrefixFmt, camNum);
		String msgString = addrPrefix + new String(inBytes);
		return msgString.getBytes();
	}

	
	/**
	 * Returns the status query text for an OID, or null for any OID without one. Load, save, the
	 * on-screen menu and every unlisted OID fall through with null, which callers treat as
	 * "nothing to send".
	 */
	private String getMessageStringForParam(SonyCameraDevice d, String oid) {
		String oidString = null;
		
		switch(oid) {
			case OID_SHUTTER_ENABLE_R:
				// For example "20,81,00\n".
				oidString = String.format(_maskStatusFormat, CHU_BITCMD_FUNCTION_01);
				break;
			// The normal and alternative gain OIDs both query bit command 01, so both produce
			// "20,01,00\n".
			case OID_CAMERAGAIN_ALTGAINLEVEL_R:
				oidString = String.format(_byteStatusFormat, CHU_BITCMD_MASTER_GAIN);
				break;
			case OID_CAMERAGAIN_GAINLEVEL_R:
				oidString = String.format(_byteStatusFormat, CHU_BITCMD_MASTER_GAIN);
				break;
			case OID_SHADING_MASTERBLACK_R:
				oidString = String.format(_analogStatusFmt, _masterPedCmd);
				break;
			case OID_SHADING_REDPED_R:
				oidString = String.format(_analogStatusFmt, _redPedCmd);
				break;
			case OID_SHADING_BLUEPED_R:
				oidString = String.format(_analogStatusFmt, _bluePedCmd);
				break;
			case OID_SHADING_GREENPED_R:
				oidString = String.format(_analogStatusFmt, _greenPedCmd);
				break;
			case OID_SHADING_REDGAIN_R:
				oidString = String.format(_analogStatusFmt, _redGainCmd);
				break;
			case OID_SHADING_BLUEGAIN_R:
				oidString = String.format(_analogStatusFmt, _blueGainCmd);
				break;
			case OID_SHADING_GREENGAIN_R:
				oidString = String.format(_analogStatusFmt, _greenGainCmd);
				break;
			case OID_DETAIL_ON_R: 
				oidString = String.format(_maskStatusFormat, CHU_BITCMD_FUNCTION_02);
				break;
			case OID_SHADING_AUTOIRIS_R: 
				oidString = String.format(_maskStatusFormat, CHU_BITCMD_FUNCTION_03);
				break;
			case OID_SHADING_IRIS_R:
				oidString = String.format(_analogStatusFmt, _irisCmd);
				break;
			case OID_SHUTTER_RATIO_R:
				oidString = String.format(_byteStatusFormat, CHU_BITCMD_SHUTTER_SPEED);
				break;
			// Load and save are actions, not readable values, so they have no status query.
			case OID_SCENEFILES_LOAD_R:
				break;
			case OID_SCENEFILES_SAVE_R:
				break;
			case OID_SCENEFILES_SELECT_R:
			// Selection and status share one query for whichever file the device currently
			// selects; with index 2 it is "27,06,03,02\n".
			case OID_SCENEFILE_STATUS_R:
				oidString = String.format(_scenefileCmdFmt, _scenefileStatusCmd, d.getCurrentScenefileIndex());
				break;
			case OID_WHITEBALANCE_STATUS_R:
				oidString = String.format(_autoStatusFmt, _wbCmd);
				break;
			case OID_MENUS_ONSCREEN_R:
				break;
		}
		return oidString;
	}

	/**
	 * Builds the status request for a single OID
	 * @param oid - the OID to be refreshed
	 * @return the request, or null if the OID has no status request
	 */
	public SonyCameraParamChangeRequest[] getCameraMessageForParam(SonyCameraDevice d, ObjectID oid)
	{
		// A single-OID status query is sent with ack true and reject false, and 0 as the second
		// constructor argument, just like the other request builders here.
		final boolean ack = true, reject=false;
		String strOid = oid.getStrOID();
		// Passes the plain string OID, so the same switch serves both this method and the
		// multi-parameter batcher.
		String oidString = getMessageStringForParam(d, strOid);
		if (oidString != null) {
			return new SonyCameraParamChangeRequest[] { 
					new SonyCameraParamChangeRequest(oid, 0, oidString.getBytes(), ack, true, reject) 
			};
		}
		return null;
	}

	/**
	 * refreshes multiple OIDs at once
	 * @param camNum - which camera to send to
	 * @param oidList - the full list of OIDs to be refreshed
	 * @return an array of param requests, each request containing as many params as
	 * can fit in the message buffer, or null if there is nothing to send
	 */
	public SonyCameraParamChangeRequest[] getCameraMessageForMultiParams(SonyCameraDevice d, int camNum, boolean doCamSelect, String[] oidList) {
		// Unlike the single query, batched requests are built with reject true, and they carry the
		// virtual OID_MULTI_SCAN rather than any real parameter.
		final boolean ack = true, reject=true;
		ArrayList<SonyCameraParamChangeRequest> reqList = new ArrayList<SonyCameraParamChangeRequest>();
		String msgString = "";
		// When requested, the camera select command opens the first batch so that its queries
		// reach the right camera; later batches are not prefixed.
		if (doCamSelect)
			msgString = getSelectCameraCommand(camNum);
		
		for(String oid: oidList)
		{
			// OIDs without a status query are skipped silently, so a list that only holds such
			// OIDs returns null.
			String oidString = getMessageStringForParam(d, oid);
			if (oidString != null) { 
				// Put it into the packet if room remains
				if (msgString.length() + oidString.length() + 1 > MAX_MESSAGE_LEN) {
				// no room, send this one and start a new one
					reqList.add(
							//this can be whatever OID is not reserved for an official param.  This never becomes a group,
							// only a virtual OID
							new SonyCameraParamChangeRequest(OIDUtils.getFrom(OID_MULTI_SCAN), 0, msgString.getBytes(), ack, false, reject) 
					); 
					// A flushed batch is sent with the fifth constructor argument false; only the
					// final batch below uses true. For example, 9 characters of select text
					// followed by queries of 12 characters each fits twelve queries (153
					// characters), and the thirteenth would need 166, so it starts a new batch.
					msgString = "";
				}
				msgString += oidString;
			}
		}
		// Whatever remains after the loop becomes the last request.
		if (msgString.length()>0) {
			reqList.add(
					//this can be whatever OID is not reserved for an official param.  This never becomes a group,
					// only a virtual OID
					new SonyCameraParamChangeRequest(OIDUtils.getFrom(OID_MULTI_SCAN), 0, msgString.getBytes(), ack, true, reject) 
			); 
		}

		// An empty result is returned as null rather than an empty array.
		if (reqList.size() > 0) {
			return reqList.toArray(new SonyCameraParamChangeRequest[reqList.size()]);
		}
		return null;

	}
	
	/**
	 * Builds the CHU command that sets the given OID to the given value
	 */
	public SonyCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid, Number value) {
		byte[] sendBytes = null;
		// The placeholder is overwritten in every branch that reads coercedVal.
		int coercedVal = 0xBEEF;
		final boolean ack = false,reject=false;
		
		// Dispatches on oid.toString(), whereas the query path uses getStrOID. Any OID not listed
		// leaves sendBytes null, and the method then returns null.
		switch(oid.toString())
		{
			case OID_SHADING_MASTERBLACK_R:
				coercedVal = adjustShadingDBtoCam(value);
				// Masking each byte after the shift gives the same two bytes as masking to 16 bits
				// first, as the blue branch does. Device value 50 scales to 16549 (0x40a5) and
				// sends "23,a9,40,a5\n".
				sendBytes = String.format(_analogCmdFmt, _masterPedCmd, (coercedVal >> 8) & 0xFF, coercedVal & 0xFF).getBytes();
				break;
			case OID_SHADING_BLUEPED_R:
				// Masking to 16 bits keeps negative results in range: -2 becomes 0xfffe and is
				// sent as the bytes ff and fe.
				coercedVal = adjustShadingDBtoCam(value) & 0xFFFF;
				sendBytes = String.format(_analogCmdFmt, _bluePedCmd, coercedVal >> 8, coercedVal  & 0xFF).getBytes();
				break;
			case OID_SHADING_GREENPED_R:
				coercedVal = adjustShadingDBtoCam(value) & 0xFFFF;
				sendBytes = String.format(_analogCmdFmt, _greenPedCmd, coercedVal >> 8, coercedVal  & 0xFF).getBytes();
				break;
			case OID_SHADING_REDPED_R:
				coercedVal = adjustShadingDBtoCam(value);
				sendBytes = String.format(_analogCmdFmt, _redPedCmd, (coercedVal >> 8) & 0xFF, coercedVal & 0xFF).getBytes();
				break;
			case OID_SHADING_REDGAIN_R:
				coercedVal = adjustShadingDBtoCam(value) & 0xFFFF;
				sendBytes = String.format(_analogCmdFmt, _redGainCmd, coercedVal >> 8, coercedVal  & 0xFF).getBytes();
				break;
			case OID_SHADING_BLUEGAIN_R:
				coercedVal = adjustShadingDBtoCam(value) & 0xFFFF;
				sendBytes = String.format(_analogCmdFmt, _blueGainCmd, coercedVal >> 8, coercedVal  & 0xFF).getBytes();
				break;
			case OID_SHADING_GREENGAIN_R:
				coercedVal = adjustShadingDBtoCam(value) & 0xFFFF;
				sendBytes = String.format(_analogCmdFmt, _greenGainCmd, coercedVal >> 8, coercedVal  & 0xFF).getBytes();
				break;
			case OID_SHADING_AUTOIRIS_R:
				// Auto iris is sent as a mask command: any non-zero value gives "29,83,08,08\n",
				// and zero gives "29,83,00,08\n", which clears only bit 3.
				sendBytes = String.format(_maskCmdFormat, CHU_BITCMD_FUNCTION_03, 
						((value.intValue() != 0) ? CHU_BITCMD_03_AUTOIRIS : 0x00), CHU_BITCMD_03_AUTOIRIS).getBytes();
				break;
			case OID_CAMERAGAIN_GAINLEVEL_R:
				// Gain levels are written as one byte through bit command 01, using the raw
				// integer with no scaling.
				sendBytes = String.format(_byteCmdFormat, CHU_BITCMD_MASTER_GAIN, value.intValue()).getBytes();
				break;
			case OID_CAMERAGAIN_ALTGAINLEVEL_R:
				sendBytes = String.format(_byteCmdFormat, CHU_BITCMD_MASTER_GAIN, value.intValue()).getBytes();
				break;
			case OID_SHADING_IRIS_R:
				coercedVal = adjustIrisFromDBtoCam(value);
				sendBytes = String.format(_analogCmdFmt, _irisCmd, (coercedVal >> 8), (coercedVal  & 0xFF)).getBytes();
				break;
			case OID_SCENEFILES_LOAD_R:
				int scenefileNum = value.intValue();
				// File numbers outside _scenefileMin to _scenefileMax leave sendBytes null, so
				// nothing is sent for them.
				if (scenefileNum >= _scenefileMin && scenefileNum <= _scenefileMax)
				{
					sendBytes = String.format(_scenefileCmdFmt, _scenefileLoadCmd, scenefileNum).getBytes();
				}
				break;
			case OID_SCENEFILES_SAVE_R:
				int fileNum2 = value.intValue();
				if (fileNum2 >= _scenefileMin && fileNum2 <= _scenefileMax)
					sendBytes = String.format(_scenefileCmdFmt, _scenefileSaveCmd, fileNum2).getBytes();
				break;
			case OID_SCENEFILES_SELECT_R:
				// Selecting a file sends a status query for that file number, not a load.
				sendBytes = String.format(_scenefileCmdFmt, _scenefileStatusCmd, value.intValue()).getBytes();
				break;
			case OID_SCENEFILE_STATUS_R:
				sendBytes = String.format(_scenefileCmdFmt, _scenefileStatusCmd, value.intValue()).getBytes();
				break;
			case OID_DETAIL_ON_R:
				int maskval = ((value.intValue() == 0) ? 0x00 : CHU_BITCMD_02_DETAIL_ON);
				sendBytes = String.format(_maskCmdFormat, CHU_BITCMD_FUNCTION_02, maskval, CHU_BITCMD_02_DETAIL_ON).getBytes();
				break;
			case OID_SHUTTER_ENABLE_R:
				sendBytes = String.format(_maskCmdFormat, CHU_BITCMD_FUNCTION_01,
						((value.intValue()==0) ? 0x00 : CHU_BITCMD_01_SHUTTER_ON), CHU_BITCMD_01_SHUTTER_ON).getBytes();
				break;
			case OID_SHUTTER_RATIO_R:
				sendBytes = String.format(_byteCmdFormat, CHU_BITCMD_SHUTTER_SPEED, value.intValue()).getBytes();
				break;
			case OID_MENUS_ONSCREEN_R:
				break;
			case OID_MENUS_ENTER_R:
				break;
			case OID_MENUS_LOCK_R:
				// The lock value travels as one raw byte instead of CHU text; updateMenuLock later
				// reads it back from index 0.
				sendBytes = new byte[]{ value.byteValue() };
				break;
			case OID_WHITEBALANCE_AWB_R:
				sendBytes = String.format(_autoCmdFmt, _awbCmd, value.intValue()).getBytes();
				break;
			case OID_WHITEBALANCE_ABB_R:
				sendBytes = String.format(_autoCmdFmt, _abbCmd, value.intValue()).getBytes();
				break;
			case OID_CMD_LINE:
				break;
			case OID_CMD_SEND:
				// Sends the fixed text "commandline", whatever the value is.
				sendBytes = "commandline".getBytes();
				break;
			default:
				break;
		}
		
		// Set commands are built with ack false and reject false.
		if (sendBytes != null)
		{
			return new SonyCameraParamChangeRequest[] { 
					new SonyCameraParamChangeRequest(oid, 0, sendBytes, ack, true, reject) 
			};
		}
		
		return null;
	}
	

	  /**
	   * Converts iris values from device units to camera units
	   */
	private int adjustIrisFromDBtoCam(Number origIris) {
		// Precondition: the shift assumes device values small enough that value << 8 plus 2700
		// still fits the 16 bits that the command sends.
		int value = origIris.intValue();
		value = value << (IRIS_DB_SHIFT);
		value += IRIS_DB_OFFSET;
	  	return value;
	  }
	// reverse adjustment
	private int adjustIrisFromCamtoDB(Number origIris) {
		// Subtracts the offset before shifting, which undoes the forward conversion exactly for
		// values it produced.
		int value = origIris.intValue();
		value -= IRIS_DB_OFFSET;
		value = value >> (IRIS_DB_SHIFT);
	  	return value;
	}
	/** Shading: device values are 0-99, camera values are 0-32767 */
	private int adjustShadingDBtoCam(Number origval) {
		// The arithmetic is in float and rounded to the nearest int. For example, 50 * 32767 / 99
		// = 16548.99, which rounds to 16549.
		float val = origval.intValue();
		val = val * SHADING_DB_MULTIPLIER/SHADING_CAM_MULTIPLIER;	
		return Math.round(val);
		
	}
	/**
	 * The reverse of the scaling above: 16549 * 99 / 32767 = 50.00003, which rounds to 50, and -2
	 * rounds to 0.
	 */
	private int adjustShadingCamtoDB(Number origval) {
		float val = origval.intValue();
		val = val * SHADING_CAM_MULTIPLIER/SHADING_DB_MULTIPLIER;
		return Math.round(val);
	}
	
	/** Clamps the value to the constraint's integer range */
	public static int checkPaintBoxConstraints(Constraint constraint, int value)
	{
		// Constraints other than an integer range leave the value unchanged. With a range of 0 to
		// 99, 120 becomes 99 and -5 becomes 0.
		if (constraint instanceof ConstraintIntRange) {
			ConstraintIntRange ir = (ConstraintIntRange) constraint;
			
			if (value < ir.getMinval().intValue()) 
				value = ir.getMinval().intValue();
			else if (value > ir.getMaxval().intValue()) {
				value = ir.getMaxval().intValue();
			}
		}
		return value;
	}
	/**
	 * String values are not sent to the camera
	 */
	public SonyCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid, String value)
	{
		// Every string value yields null, so no request is built for it.
		return null;
	}


	/**
	 * Returns the OIDs whose params changed, or null when the message was empty, unrecognised or
	 * malformed. A ParameterEncodingException from any handler is rethrown wrapped in an
	 * IOException.
	 */
	public String[] processIncomingMessage(byte[] inBytes, Device d) throws IOException, NumberFormatException
	{
		try { 
			// An empty byte array returns at once, before anything is recorded.
			if (inBytes.length <= 0) return null;
			
			
			// split the message into its comma-separated arguments
			String[] args = (new String(inBytes)).split(",");
			// Catches messages made only of commas, which split into zero tokens.
			if (args.length <= 0) return null;
						
			// Every non-empty message is stored as raw text in the command-response param before
			// dispatch, including types that no handler below accepts.
			Param<?> cmd = d.getParam(OIDUtils.getFrom(OID_CMD_RESP));
			cmd.setValue(d, new String(inBytes), 0, Param.UpdateType.Report);
			
			// Only the seven camera command types are handled; gateway types and others fall
			// through and return null.
			switch(args[0])
			{
				case CMDTYPE_BIT_REL:
					return processCHUBitRelativeMessage(args, d);
				case CMDTYPE_BIT_ABS:
					return processCHUBitAbsoluteMessage(args, d);
				case CMDTYPE_ANALOG_REL:	
					return processCHUAnalogRelativeMessage(args, d);
				case CMDTYPE_ANALOG_ABS:
					return processCHUAnalogAbsoluteMessage(args, d);
				case CMDTYPE_AUTOSETUP_CTRL:
					return processCHUAutoSetupMessage(args, d);
				case CMDTYPE_SCENEFILE_CTRL:
					return processCHUSceneFileMessage(args, d);
				case CMDTYPE_BIT_MASK:
					return processCHUBitMaskMessage(args, d);
			}
		}
		catch(ParameterEncodingException pe) {
			throw new IOException(pe);
		}

		return null;
	}


	/**
	 * Relative bit replies are ignored.
	 */
	private String[] processCHUBitRelativeMessage(String[] args, Device d) {
		return null;
	}
	/**
	 * Expects at least "21", a function code and a hex data byte. The data byte is parsed once and
	 * routed by function code to a bit-table decoder or a single-value setter.
	 */
	private String[] processCHUBitAbsoluteMessage(String[] args, Device d) throws ParameterEncodingException {
		if (args.length < 3) return null;
		if (args[1].length() == 0 || args[2].length() == 0) return null;
		
		int chu_param = -1;
		try {
			// Data that is not hex is printed and dropped with a null result.
			chu_param = Integer.parseInt(args[2],16);
		}
		catch(NumberFormatException nfe) {
			nfe.printStackTrace();
			return null;
		}
		// For "21,83,08" the data is 8, function 83 uses the auto-iris table, and bit 3 sets that
		// param to 1.
		switch(args[1]) {
			case CHU_BITCMD_FUNCTION_01:
				return _processCHUSingleBitArgs(args, d, CHU_BITCMD_01_PARAMS, chu_param);
			case CHU_BITCMD_FUNCTION_02:
				return _processCHUSingleBitArgs(args, d, CHU_BITCMD_02_PARAMS, chu_param);
			case CHU_BITCMD_FUNCTION_03:
				return _processCHUSingleBitArgs(args, d, CHU_BITCMD_03_PARAMS, chu_param);
			// single-arg commands
			case CHU_BITCMD_SHUTTER_SPEED:
				// Shutter speed and master gain store the raw byte unchanged; a master gain reply
				// updates only the alternative gain OID.
				return _processCHUAnalogBitArgs(args, d, OID_SHUTTER_RATIO_R, chu_param);
			case CHU_BITCMD_MASTER_GAIN:
				return _processCHUAnalogBitArgs(args, d, OID_CAMERAGAIN_ALTGAINLEVEL_R, chu_param);
		}
		return null;
	}

	/**
	 * Writes chu_param to one param as a report and returns its OID; a device without that param
	 * gets null.
	 */
	private String[] _processCHUAnalogBitArgs(String[] args, Device d, String param, int chu_param) throws ParameterEncodingException {
		Param<?> p = d.getParam(OIDUtils.getFrom(param));
		if (p != null) {
			p.setValue(d, chu_param, 0, Param.UpdateType.Report);
			return new String[] {param};
		}
		else {
			// A missing param is only logged to standard output.
			System.out.println("breakline");
			return null;
		}
		
	}
	/**
	 * Splits a data byte into eight on/off reports, one for each OID listed in the table. The
	 * device must hold a param for every listed OID, because p is not null-checked.
	 */
	private String[] _processCHUSingleBitArgs(String[] args, Device d, String[] paramlist, int chu_param) throws ParameterEncodingException {
		
		if (paramlist == null) return null;
		
		int mask = 0x01;
		ArrayList<String> oidList = new ArrayList<String>();
		// Bit i is tested with mask 1 << i, so the table index equals the bit number.
		for(int i = 0; i<8; i++) {
			// CHU_CMD_UNSUPP marks bits that no param follows.
			if (!paramlist[i].equals(CHU_CMD_UNSUPP)) {
				Param<?> p = d.getParam(OIDUtils.getFrom(paramlist[i]));
				// Each listed param gets exactly 0 or 1, never the raw mask value.
				int setclr = ((chu_param & mask) != 0) ? 1 : 0;

				p.setValue(d, setclr, 0, Param.UpdateType.Report);
				oidList.add(paramlist[i]);
			}
			// The mask advances even for unsupported bits so that it stays aligned with the index.
			mask = mask << 1; // go to next bit in word
		}

		// Returns only the OIDs that were written; for the three tables shown that is one OID
		// each.
		return oidList.toArray(new String[oidList.size()]);
	}

	/**
	 * Relative analog replies are ignored.
	 */
	private String[] processCHUAnalogRelativeMessage(String[] args, Device d) {
		return null;
	}
	

	/**
	 * Decodes "23,<code>,<msb>,<lsb>" into a signed 16-bit camera value, converts it to device
	 * units by parameter type and reports it.
	 */
	private String[] processCHUAnalogAbsoluteMessage(String[] args, Device d)  throws ParameterEncodingException
	{
		// Exactly four tokens are accepted; any other count returns null.
		if (args.length != 4) return null;
		if (args[1].length()==0 || args[2].length() == 0 || args[3].length() == 0) return null;
		
		int analogval = conversionFailure_c;
		String oid = null;
		try {
			// Combines the two hex bytes as msb * 256 + lsb. For "40" and "a5" that is 16384 + 165
			// = 16549.
			int msb = Integer.parseInt(args[2],16)*256;
			analogval = Integer.parseInt(args[3],16);
			// Reinterprets bit 15 as a sign, so "ff","fe" becomes 65534 and then -2.
			analogval = _convertToSignedValue(msb + analogval);
		}
		catch(NumberFormatException nfe) {
			nfe.printStackTrace();
			return null;
		}
		// Iris uses the shift and offset conversion, while all seven shading codes use the 0 to 99
		// scaling. An unlisted code leaves oid null and the method returns null.
		switch(args[1]){
			// shading block
			case CHU_ANALOG_IRIS:
				oid = OID_SHADING_IRIS_R;
				analogval = adjustIrisFromCamtoDB(analogval);
				break;
			case CHU_ANALOG_MASTER_BLACK:
				oid = OID_SHADING_MASTERBLACK_R;
				analogval = adjustShadingCamtoDB(analogval);
				break;
			case CHU_ANALOG_RED_PED:
				oid = OID_SHADING_REDPED_R;
				analogval = adjustShadingCamtoDB(analogval);
				break;
			case CHU_ANALOG_GREEN_PED:
				oid = OID_SHADING_GREENPED_R;
				analogval = adjustShadingCamtoDB(analogval);
				break;
			case CHU_ANALOG_BLUE_PED:
				oid = OID_SHADING_BLUEPED_R;
				analogval = adjustShadingCamtoDB(analogval);
				break;
			case CHU_ANALOG_RED_GAIN:
				oid = OID_SHADING_REDGAIN_R;
				analogval = adjustShadingCamtoDB(analogval);
				break;
			case CHU_ANALOG_GREEN_GAIN:
				oid = OID_SHADING_GREENGAIN_R;
				analogval = adjustShadingCamtoDB(analogval);
				break;
			case CHU_ANALOG_BLUE_GAIN:
				oid = OID_SHADING_BLUEGAIN_R;
				analogval = adjustShadingCamtoDB(analogval);
				break;
		}

		// Both the OID and a value other than the failure marker are needed before anything is
		// written.
		if (oid != null && analogval!=conversionFailure_c)
		{
			Param<?> p = d.getParam(OIDUtils.getFrom(oid));
			p.setValue(d, analogval, 0, Param.UpdateType.Report);
			return new String[] {oid};
		}
		else
		{
			return null;
		}
	}
	/**
	 * Treats the low 16 bits as two's complement. With 0xfffe, the complement within 0xFFFF is 1,
	 * plus 1 gives 2, so the result is -2; values without bit 15 pass through unchanged.
	 */
	private int _convertToSignedValue(int value) {
		int retval = value;
		if ((value & _negativeBit_c) != 0) {
			// Bits above 16 are dropped by the mask only in the negative branch.
			retval = ((~value & _negativeMaskBits_c) + 1)*(-1);
		}
		return retval;
	}
	/**
	 * Handles AWB/ABB progress: shows the state text for the function that reported, resets the
	 * other function's text, and on a final state sets the trigger param to 2.
	 */
	private String[] processCHUAutoSetupMessage(String[] args, Device d) throws ParameterEncodingException {
		if (args.length < 3) return null;
		if (args[1].length()==0 || args[2].length() == 0) return null;
		
		int status = -1;
		try {
			// The status is hex, so "03" is 3 ("OK") and "05" is 5 ("Under Execution").
			status = Integer.parseInt(args[2],16);
		}
		catch(NumberFormatException nfe) {
			nfe.printStackTrace();
			return null;
		}
		String oid = null;
		String altoid = null;
		String clroid = null;
		// Each function names its own status OID, its trigger OID, and the other function's status
		// OID, which gets reset.
		switch(args[1]){
			case CHU_AUTOSETUP_AWB:
				oid = OID_WHITEBALANCE_AWB_STATUS_R;
				altoid = OID_WHITEBALANCE_AWB_R;
				clroid = OID_WHITEBALANCE_ABB_STATUS_R;
				break;
			case CHU_AUTOSETUP_ABB:
				oid = OID_WHITEBALANCE_ABB_STATUS_R;
				altoid = OID_WHITEBALANCE_ABB_R;
				clroid = OID_WHITEBALANCE_AWB_STATUS_R;
				break;
		}

		// The bounds check keeps the index within the ten entries of _autosetupStatus.
		if (oid != null && status >= 0 && status <= _lastAutoSetupStatus)
		{
			Param<?> p = d.getParam(OIDUtils.getFrom(oid));
			p.setValue(d, _autosetupStatus[status], 0, Param.UpdateType.Report);
			// Both known functions set clroid, so whenever one status is shown the other is reset
			// to "...".
			if (clroid != null) {
				p = d.getParam(OIDUtils.getFrom(clroid));
				p.setValue(d, _autosetupStatus[autosetupQuery_c], 0, Param.UpdateType.Report);
			}
			// turn off active status
			if (status == autosetupOk_c || status == autosetupNG_c) {
				// Only OK (3) and NG (4) end the run; their trigger param is written as a set
				// response with value 2, and the specific status OID is added to the result.
				p = d.getParam(OIDUtils.getFrom(altoid));
				p.setValue(d, 2, 0, Param.UpdateType.SetResponse);
				return new String[] { oid, OID_WHITEBALANCE_STATUS_R };
			}
		}
		else
		{
			// unknown command or status: reset both status displays
			Param<?> p = d.getParam(OIDUtils.getFrom(OID_WHITEBALANCE_AWB_STATUS_R));
			// An unknown function or an out-of-range status resets both displays to "...".
			p.setValue(d, _autosetupStatus[autosetupQuery_c], 0, Param.UpdateType.Report);
			p = d.getParam(OIDUtils.getFrom(OID_WHITEBALANCE_ABB_STATUS_R));
			p.setValue(d, _autosetupStatus[autosetupQuery_c], 0, Param.UpdateType.Report);
		}
		
		// Every path that gets this far reports the overall white-balance status OID.
		return new String[]{OID_WHITEBALANCE_STATUS_R };
	}

	/**
	 * Bit-mask replies are ignored.
	 */
	private String[] processCHUBitMaskMessage(String[] args, Device d) {
		return null;
	}

	/**
	 * Reads a scene-file reply whose second token is the status. It locks or unlocks the selection
	 * param depending on whether a save is in progress, then reports the numeric status.
	 */
	private String[] processCHUSceneFileMessage(String[] args, Device d) throws ParameterEncodingException {
		if (args.length < 3) return null;
		if (args[1].length()==0 || args[2].length() == 0) return null;

		final String oid = OID_SCENEFILE_STATUS_R;
		int status = -1;
		try {
			// Parsed as hex, so "03" is scenefileSaving_c.
			status = Integer.parseInt(args[1],16);
		}
		catch(NumberFormatException nfe) {
			nfe.printStackTrace();
			return null;
		}
		
		// while saving, lock the selection and refresh it a second later
		switch(status) {
		// While saving, the selection param's access is set to 0, and any later status other than
		// saving sets it back to 1.
		case scenefileSaving_c:
			d.getParam(OIDUtils.getFrom(OID_SCENEFILES_SELECT_R)).setAccess(0);
			// The refresh runs once, one second later, on the scheduler thread instead of the
			// caller's. It requests the selection again with the device's current index, so the
			// status query goes out after the save.
			_sched.schedule(new Runnable() {
				@Override
				public void run() {
					// The task casts the device when it runs, so it only works when d is a
					// SonyCameraDevice.
					SonyCameraDevice sony = (SonyCameraDevice) d;
					try {
						sony.requestParamChange(d.getParam(OIDUtils.getFrom(OID_SCENEFILES_SELECT_R)), 0, sony.getCurrentScenefileIndex());
					} catch (ParameterEncodingException e) {
						e.printStackTrace();
					}
				}
			}, 1, TimeUnit.SECONDS);
			break;
		default:
			// Any status other than saving restores access to 1 at once.
			d.getParam(OIDUtils.getFrom(OID_SCENEFILES_SELECT_R)).setAccess(1);
			break;
		}
		// The raw status number is stored, not the text from _scenefileStatus.
		Param<?> p = d.getParam(OIDUtils.getFrom(oid));
		p.setValue(d, status, 0, Param.UpdateType.Report);
		return new String[] {oid, };
	}
	/**
	 * True only while the camera status param holds CAM_STATE_INITIALIZING.
	 */
	public boolean _isInitializing(Device d) {
		boolean retval = false;
		Param<?> p = d.getParam(OIDUtils.getFrom(OID_CAM_STATUS));
		try{
			// Any exception, such as a missing param or a non-numeric value, is printed and the
			// result stays false.
			int initstate = ((Number)p.getValue(0)).intValue();
			if (p != null && initstate == CAM_STATE_INITIALIZING) {
				retval = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	/**
	 * Both _obs_ methods have empty bodies, so calls to them do nothing.
	 */
	public void _obs_incrementInitProgress(Device d) {
	}
	public void _obs_updateInitProgress(Device d, int newval) {
	}
	
	
	
	/** Updates the menu lock param from the first byte of the request
	 */
	public static void updateMenuLock(SonyCameraParamChangeRequest req, SonyCameraDevice d) {
		// Precondition: the request has at least one byte. The byte is sign-extended to int before
		// it is reported as the lock value.
		int lockval = req.getMessageBytes()[0];
		Param<?> p = d.getParam(OIDUtils.getFrom(OID_MENUS_LOCK_R));
		try {
			p.setValue(d, lockval, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**Will get the current state of the Menu params and will also update the 
	 * Menu params to match the parsed incoming message
	 */
	public static boolean validateMenuMessage(SonyCameraParamChangeRequest req, SonyCameraDevice d) {
		// Returns false only when the message asks to show menus while the lock is not disabled. A
		// device without a lock param, or a message that does not ask to enable, returns true.
		boolean retval = true;
		// suppress=48 ('0'), enable=49 ('1')
		final int SUPPRESS_VAL = 48;
		final int ENABLE_VAL = 49;
		Param<?> ml = d.getParam(OIDUtils.getFrom(OID_MENUS_LOCK_R));
		if (ml == null) return retval;
		// The lock param must hold a Number, or the cast throws.
		int lockval = ((Number)ml.getValue(0)).intValue();
		int enableval = SUPPRESS_VAL;
		byte[] msg = req.getMessageBytes();
		// Messages of five bytes or fewer are treated as suppress, so they always pass.
		if (msg.length > MENU_ENABLE_MSG_PARAM_INDEX) {
			enableval = req.getMessageBytes()[MENU_ENABLE_MSG_PARAM_INDEX];
		}
		// Only the character '1' at index 4 counts as an enable request; any other byte is handled
		// like suppress.
		if (enableval == ENABLE_VAL) {
			if (lockval != MENU_LOCK_DISABLE) {
				// Rejects the request and leaves the lock param unchanged.
				retval = false;
			}
			else {
				try {
					// Accepting an enable also switches the lock to MENU_LOCK_ENABLE, so a second
					// enable request is rejected until something sets the lock back to 0.
					ml.setValue(d, MENU_LOCK_ENABLE, 0, Param.UpdateType.SetResponse);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return retval;
	}
	/**
	 * Always returns true and performs no connection.
	 */
	public boolean connectToPaintBox() {
		return true;
	}
}
