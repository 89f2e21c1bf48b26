/*
 * Runs CommandSender with its heartbeat over a GenericConnection to a FakeCna, while the device's
 * own CNA connection points at a free port where nothing listens, so every change seen comes
 * through the sender. The test waits until the device is marked initialized with the FakeCna's
 * value read in. It then points the FakeCna at a missing camera and waits for the heartbeat to
 * mark the camera down.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.connection.util.GenericConnection;

import org.junit.jupiter.api.Test;

import standin.FakeCna;

/** The direct connection of another version: CommandSender with its CameraHeartBeat. */
public class CommandSenderTest extends CnaTestSupport {

    @Test
    public void initializesTheCameraAndItsHeartbeatNoticesWhenTheCameraFallsSilent() throws Exception {
        FakeCna cna = cna(0);
        // Sets the FakeCna's camera value that the sender's status requests read in as 50.
        query(cna, "23,a9,40,a5");
        // the device's own CNA connection points where nothing listens
        SonyCameraDevice cam = new SonyCameraDevice(1, frame, settings(DeviceStartTest.freePort(), 0, 0));
        GenericConnection connection = new GenericConnection("127.0.0.1", cna.getPort(), null);
        CommandSender sender = new CommandSender(cam, connection);
        // The connection is started only after the sender has been built on it.
        connection.start();
        try {
            // Timeouts of 40 s and 35 s, longer than the default 15 s, since these changes wait on
            // the sender's status requests and heartbeats.
            await("status requests answered and the device marked initialized", 40000,
                    () -> Integer.valueOf(2).equals(value(cam, "params.setup.configstatus")));
            assertEquals(50, value(cam, "paintbox.black.master_black"));
            assertEquals(1, value(cam, "params.setup.connstatus"));

            query(cna, "61,02,09"); // the CNA now listens to a camera that isn't there
            await("two heartbeats without an answer", 35000, () -> Integer.valueOf(0).equals(value(cam, "params.setup.configstatus"))
                    && Integer.valueOf(0).equals(value(cam, "params.setup.connstatus")));
        } finally {
            // The sender is closed in finally, so it is shut down even when an await fails.
            sender.close();
        }
    }
}
