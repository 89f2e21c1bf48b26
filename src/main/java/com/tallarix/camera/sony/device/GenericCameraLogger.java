package com.tallarix.camera.sony.device;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the logger for a generic camera device.
 * Currently this logs to slf4j for all calls.
 * 
 */
public class GenericCameraLogger {

    /**
     * Available log levels
     */
    public enum LogLevel {
        /**
         * A lower value is more severe. atLeast compares the raw values, so DEBUG (4) passes every
         * check and ERROR (0) passes only the ERROR check.
         */
        ERROR(0),
        WARN(1),
        USER(2),
        INFO(3),
        DEBUG(4);
        
        private int value;
        
        private LogLevel(int value) {
            this.value = value;
        }

        /**
         * Return the level for the given value
         * @param value for the LogLeve
         * @return the LogLevel or null if not found
         */
        public static LogLevel getLogLevel(int value) {
            // Values outside 0..4 return null.
            for (LogLevel lev : values()) {
                if (lev.value == value) {
                    return lev;
                }
            }
            return null;
        }

        /**
         * Is this LogLevel at least the value of the reference level
         * @param refLevel the reference level
         * @return true if this level is at least the reference level
         */
        public boolean atLeast(LogLevel refLevel) {
            if (this.value >= refLevel.value) {
                return true;
            }
            return false;
        }

        /**
         * Get the internal value of the level
         * @return the level as an int
         */
        public int getValue() {
            return this.value;
        }
    };

    // The default log level
    private static LogLevel logLevel = LogLevel.DEBUG;
    
    /** The log */
    private final Logger log = LoggerFactory.getLogger(GenericCameraLogger.class);

    /** The camera id */
    private String cameraId;
    
    // Loggers managed by a map which is keyed by the camera's id
    private static Map<String, GenericCameraLogger> loggers = new HashMap<String, GenericCameraLogger>();
    
    /**
     * Guards the loggers map, since HashMap does no locking of its own.
     */
    private static Object logLock = new Object();
    
    /**
     * Get the logger to use, creating it if there is none for the given id yet.
     * @param cameraId - the id of the device than owns the returned logger
     * @return the logger for the given camera's id
     */
    public static GenericCameraLogger getLogger(String cameraId) {
        // One instance per camera id, and repeated calls return the same object. The map key stays
        // the id given at creation, even after updateCameraId.
        GenericCameraLogger logger = null;
        
        synchronized (logLock) {
            if (loggers.containsKey(cameraId)) {
                logger = loggers.get(cameraId);
            } else {
                logger = new GenericCameraLogger(cameraId);
                loggers.put(cameraId, logger);
            }
        }
        return logger;
    }
    
    /**
     * Return the given set of bytes as a hex string
     * @param bytes the byte array to convert
     * @return the hex representation of the byte array
     */
    public static String getByteString(byte[] bytes) {
        // Null gives an empty string. Otherwise the result is uppercase hex, two characters per
        // byte, e.g. {0x0A, 0xFF} gives "0AFF".
        if (bytes == null) {
            return "";
        } else {
            return DatatypeConverter.printHexBinary(bytes);
        }
    }
        
 	/**
	 * Construct a generic camera logger.
	 *
	 * @param cameraId the camera id
 	 */
	private GenericCameraLogger(String cameraId) {
        this.cameraId = cameraId;

        log.info("Created log for device " + cameraId);
	}

	/**
     * Set a new log level for the logger
     * @param newLevel the level to set as the new level
     * @return the new level set
     */
    public int setLogLevel(int newLevel) {
        // An unknown value leaves the level unchanged. The returned value is the level actually in
        // force, so a rejected request can be detected.
        LogLevel newLogLevel = LogLevel.getLogLevel(newLevel);
        if (newLogLevel != null) {
            logLevel = newLogLevel;
        }
        return logLevel.getValue();
    }

    /**
     * Return the current log level
     * @return the current log level
     */
    public int getLogLevel() {
        return logLevel.getValue();
    }

    /**
     * Change the camera ID in the logger.
     * @param cameraId the new camera id to use
     */
    public void updateCameraId(String cameraId) {
        log.info("Updating camera ID to " + cameraId);
        this.cameraId = cameraId;
    }

    /**
     * Log to log(error)
     *
     * @param message - message to log
     */
    public void error(String message) {
        // Every level value is at least ERROR's 0, so error messages are always logged.
        if (logLevel.atLeast(LogLevel.ERROR))
            log.error(this.cameraId + " ERROR: " + message);
    }

    /**
     * Warning level message
     * @param message The warning message
     */
    public void warn(String message) {
        if (logLevel.atLeast(LogLevel.WARN))
            log.warn(this.cameraId + " ALERT: " + message);
    }

    
    /**
     * User level to log
     * @param message the message to log
     */
    public void user(String message) {
        // user, info and debug all go to slf4j info. Only the U:, I: and D: tags tell them apart.
        if (logLevel.atLeast(LogLevel.USER))
            log.info(this.cameraId + " U: " + message);
    }
    
    /**
     * Log to log(info)
     *
     * @param message - message to log
     */
    public void info(String message) {
        if (logLevel.atLeast(LogLevel.INFO))
            log.info(this.cameraId + " I: " + message);
    }

    /**
     * Debug level message, logged to log(info)
     *
     * @param message - message to log
     */
    public void debug(String message) {
        if (logLevel.atLeast(LogLevel.DEBUG))
            log.info(this.cameraId + " D: " + message);
    }
    
    /**
     * The message is always logged at error, whatever the level. The stack trace is printed to
     * stderr only at DEBUG.
     */
    public void exception(Exception e, String message) {
        // Always log
        log.error("Exception " + e + " (" + e.getMessage() + ") when: " + message);
        if (logLevel.atLeast(LogLevel.DEBUG)) e.printStackTrace();
    }
    
}
