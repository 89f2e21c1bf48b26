/*
 * Checks that setLogLevel returns the level in force afterwards, keeps that level when given 7 or
 * -1, and that a logger of another name reads the same level.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class GenericCameraLoggerTest {

    @Test
    public void unknownLevelLeavesTheLevelInForce() {
        GenericCameraLogger log = GenericCameraLogger.getLogger("logger-test");
        int before = log.getLogLevel();
        try {
            assertEquals(GenericCameraLogger.LogLevel.WARN.getValue(), log.setLogLevel(1));
            assertEquals(1, log.setLogLevel(7));
            assertEquals(1, log.setLogLevel(-1));
            assertEquals(1, GenericCameraLogger.getLogger("another-camera").getLogLevel());
        } finally {
            // Restores the starting level, which other loggers and tests also read.
            log.setLogLevel(before);
        }
    }
}
