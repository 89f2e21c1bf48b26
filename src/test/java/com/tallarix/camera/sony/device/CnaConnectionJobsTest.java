/*
 * Covers the connection from a SonyCameraDevice to a FakeCna: a gateway camera scanning to Ready
 * with the server's camera and CNA lists showing it, two MSU cameras where the CNA's selection
 * decides which one is scanned, the Debugotron9000 console, and recovery after the FakeCna stops
 * and starts again on the same port. Connection state is read from device and server params, with
 * polling wherever the change comes from the connection's own threads.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.util.Random;

import org.junit.jupiter.api.Test;

import standin.FakeCna;

/** A camera connects through its CNA, scans and reaches Ready; the connection comes back after a drop. */
public class CnaConnectionJobsTest extends CnaTestSupport {

    @Test
    public void gatewayCameraScansToReadyAndServerListsItConnected() throws Exception {
        FakeCna cna = cna(0);
        // The FakeCna echoes this form back and keeps it as its camera's value, which the camera
        // then reads in as master black 50.
        assertEquals("23,a9,40,a5", query(cna, "23,a9,40,a5"));
        SonyCameraDevice cam = add(1, cna, 0, 0);
        awaitReady(cam);
        assertEquals(50, value(cam, "paintbox.black.master_black"));
        SonyCameraServerDevice server = frame.getServer();
        assertEquals(1, value(server, "camera.list.0.slot"));
        awaitValue(server, "camera.list.0.status", 1);
        // The CNA entry shows the address and the FakeCna's actual port.
        assertEquals("127.0.0.1:" + cna.getPort(), value(server, "cna.list.0.ip"));
        awaitValue(server, "cna.list.0.status", 1);
    }

    @Test
    public void msuCameraSelectedByCnaScansAndTheOtherWaitsInactive() throws Exception {
        FakeCna cna = cna(0, 3, 5);
        query(cna, "6c,02,03,23,a9,40,a5"); // camera 3: master black 50, camera 5: 20
        SonyCameraDevice[] cams = msuPair(cna);
        SonyCameraDevice cam3 = cams[0];
        SonyCameraDevice cam5 = cams[1];
        assertEquals(3, value(cam3, "params.activecam"));
        assertEquals(50, value(cam3, "paintbox.black.master_black"));
        assertEquals(3, value(cam5, "params.activecam"));
        // The server's validation refuses a second device for camera 3 on the same CNA and returns
        // this message.
        assertEquals("Connection to camera with device number 3 already exists on CNA at 127.0.0.1:" + cna.getPort(),
                frame.getServer().validateNewDevice(settings(cna.getPort(), 1, 3)));

        // a select command as the plug-in builds it, line end included, names the active camera
        SonyCnaConnection connection = SonyCnaConnection.getExisting("127.0.0.1:" + cna.getPort());
        // The built select command isn't taken as a camera command; handling it moves camera 3's
        // activecam to 5.
        assertFalse(ProtocolParamAdapter.isCameraCommand(connection, ProtocolParamAdapter.getSelectCameraCommand(5).getBytes()));
        assertEquals(5, value(cam3, "params.activecam"));
    }

    @Test
    public void debugotronPrintsTheCamerasAnswerAndQuitsOnZZ() throws Exception {
        FakeCna cna = cna(0);
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Three console lines: an answer-shaped message, a read, and ZZ to quit.
            System.setIn(new ByteArrayInputStream("23,a9,40,a5\n22,a9,00,00\nZZ\n".getBytes()));
            // An autoflushing stream, so every prompt reaches the buffer before the check.
            System.setOut(new PrintStream(printed, true));
            Debugotron9000.main(new String[] {"127.0.0.1", Integer.toString(cna.getPort())});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        // Each answer comes after the CNA's ACK; after ZZ nothing more is sent or printed.
        assertTrue(printed.toString().endsWith("Prompt> !!ACK!!\n<-{23,a9,40,a5}\nPrompt> !!ACK!!\n<-{23,a9,40,a5}\nPrompt> "),
                printed.toString());
    }

    @Test
    public void stoppedCnaShowsDisconnectedAndReconnectsToReady() throws Exception {
        // A port below the ephemeral range, so that no client socket takes it while the CNA is away.
        FakeCna cna = null;
        // Tries ports upward from a random start in 20000 to 29999, stepping past BindException,
        // until a FakeCna starts; the restart below needs this same port again.
        for (int port = 20000 + new Random().nextInt(10000); cna == null; port++) {
            try {
                cna = cna(port);
            } catch (BindException e) {
                // taken: try the next one
            }
        }
        int port = cna.getPort();
        SonyCameraDevice cam = add(1, cna, 0, 0);
        awaitReady(cam);
        SonyCameraServerDevice server = frame.getServer();

        cna.close();
        // After the FakeCna closes, comms status goes to 3 and the camera's connection status and
        // both server list statuses go to 0.
        awaitValue(cam, "params.comms.status", 3);
        awaitValue(cam, "params.connection.status", 0);
        awaitValue(server, "cna.list.0.status", 0);
        awaitValue(server, "camera.list.0.status", 0);

        // A new FakeCna on the same port; the camera reconnects by itself, with no button pressed.
        cna(port);
        awaitReady(cam);
        awaitValue(cam, "params.connection.status", 1);
        awaitValue(server, "cna.list.0.status", 1);
    }
}
