/*
 * Starts the server and cameras from their templates on a MemoryStore with nothing listening for
 * the camera, and checks what setup fills in: the server's placeholder list entries, a camera's
 * setup params and hidden controls, the external objects each device serves, and DeviceUtils'
 * param and struct dumps. freePort is shared with CommandSenderTest.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server and a camera start from their templates, with nothing listening for the camera. */
public class DeviceStartTest {

    /**
     * Each test assigns it, and closeCameras reads it after the test to close every device.
     */
    private SonyCameraFrame frame;

    static int freePort() throws IOException {
        // Binds a free port and releases it straight away, so nothing is listening on the port
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Object value(Device d, String oid) {
        return d.locateParam(oid).getValue(0);
    }

    private SonyCameraDevice camera(int slot, int port, String cameraId) {
        // Builds a camera in mode 1 with the given id as text, named "Camera " plus its slot.
        return new SonyCameraDevice(slot, frame, new ConnectionSettings(new String[][] {
            {"address", "127.0.0.1"}, {"port", Integer.toString(port)}, {"cnamode", "1"},
            {"cameraid", cameraId}, {"node-name", "Camera " + slot}}));
    }

    @AfterEach
    public void closeCameras() {
        for (Device d : frame.getDevices()) {
            d.close();
        }
    }

    @Test
    public void serverStartsWithPlaceholderEntries() {
        frame = new SonyCameraFrame(new MemoryStore());
        SonyCameraServerDevice server = frame.getServer();
        // A fresh server has one placeholder entry in each list.
        assertEquals(SonyCameraServerDevice.NULL_STRING, value(server, "params.camslots.0.name"));
        assertEquals(0, value(server, "camera.list.0.slot"));
        assertEquals(SonyCameraServerDevice.NULL_STRING, value(server, "cna.list.0.ip"));
        assertEquals(4, value(server, "params.options.loglevel"));
    }

    @Test
    public void cameraFillsItsSetupParamsAndHidesControls() throws IOException {
        frame = new SonyCameraFrame(new MemoryStore());
        int port = freePort();
        SonyCameraDevice cam = camera(1, port, "3");
        assertEquals("Camera 1", value(cam, "0xFF01"));
        assertEquals("127.0.0.1", value(cam, "params.setup.ipaddress"));
        assertEquals(port, value(cam, "params.setup.ipport"));
        assertEquals(3, value(cam, "params.setup.cameraid"));
        assertEquals(1, value(cam, "params.setup.cnamode"));
        assertEquals(1, value(cam, "params.setup.slotnum"));
        // For an MSU camera the connection string is address:port followed by " - " and the id;
        // for id 0, as the gateway camera below shows, the id part is left out.
        assertEquals("127.0.0.1:" + port + " - 3", value(cam, "params.setup.connstr"));
        assertEquals("UI.20161222", value(cam, "params.ui.version"));
        // A camera with a valid port starts Initializing.
        assertEquals(SonyCameraDevice.SonyCameraState.Initializing, cam.getConfigStatus());
        for (String hidden : List.of("paintbox.bars.on", "paint.menus.onscreen", "paint.menus.velocity",
                "paintbox.scene.load_selection", "paintbox.scene.load", "paintbox.scene.save",
                "paintbox.shutter.preset", "params.button.disconnect")) {
            // Each listed control starts with access 0, and the assert message names the one that
            // failed.
            assertEquals(0, cam.locateParam(hidden).getAccess(), hidden);
        }
        // With nothing listening, the refresh button reads as reconnect.
        assertTrue(cam.locateParam("params.button.refresh").getConstraint().toString().contains(SonyCameraDevice.RECONNECT_LABEL));

        int port2 = freePort();
        SonyCameraDevice gateway = camera(2, port2, "0");
        assertEquals("127.0.0.1:" + port2, value(gateway, "params.setup.connstr"));

        // a port that is no number stops the connection, not the setup
        SonyCameraDevice noPort = new SonyCameraDevice(3, frame, new ConnectionSettings(new String[][] {
            {"address", "127.0.0.1"}, {"port", "none"}, {"cnamode", "1"}, {"cameraid", "3"}}));
        // Port "none" still goes into the connection string as given, but the camera stays
        // Uninitialized.
        assertEquals("127.0.0.1:none - 3", value(noPort, "params.setup.connstr"));
        assertEquals(SonyCameraDevice.SonyCameraState.Uninitialized, noPort.getConfigStatus());
    }

    @Test
    public void bothDevicesHandOutTheirExternalObjects() throws Exception {
        frame = new SonyCameraFrame(new MemoryStore());
        SonyCameraServerDevice server = frame.getServer();
        SonyCameraDevice cam = camera(1, freePort(), "3");
        // The server must hand out objects 1, 2, 5 and 245, and the camera objects 2, 3, 5, 243,
        // 244 and 500, each with data; server 3 and camera 1 give null.
        for (int n : new int[] {1, 2, 5, 245}) {
            assertNotNull(server.getExternalObject(n), "server " + n);
        }
        for (int n : new int[] {2, 3, 5, 243, 244, 500}) {
            ExternalObject eo = cam.getExternalObject(n);
            assertTrue(eo.getData().length > 0, "camera " + n);
        }
        assertEquals("xml", server.getExternalObject(2).getType());
        assertEquals("image-data", cam.getExternalObject(500).getType());
        assertNull(server.getExternalObject(3));
        assertNull(cam.getExternalObject(1));
    }

    @Test
    public void deviceUtilsDumpParamsAndStructEntries(@TempDir Path dir) throws Exception {
        frame = new SonyCameraFrame(new MemoryStore());
        SonyCameraDevice cam = camera(1, freePort(), "3");
        Path params = dir.resolve("params.csv");
        // The dump's first and last lines carry the param count, and between them is one
        // comma-separated row per param, as the master black row shows.
        DeviceUtils.dumpDeviceParams(cam, params.toString());
        List<String> rows = Files.readAllLines(params);
        int count = cam.getParams().size();
        assertEquals("Found " + count + " params", rows.get(0));
        assertEquals("paintbox.black.master_black,paintbox.black.master_black,INT32_PARAM,1,,NULL,",
                rows.stream().filter(r -> r.startsWith("paintbox.black.master_black,")).findFirst().get());
        assertEquals("Wrote " + count + " params", rows.get(rows.size() - 1));

        Path details = dir.resolve("cameras.txt");
        // For an array param, the dump names the entry count and then lists each entry with its
        // fields as "oid: value".
        DeviceUtils.dumpParamDetails(frame.getServer().locateParam("camera.list"), details.toString());
        List<String> lines = Files.readAllLines(details);
        assertEquals("camera.list: Array with 1 entries.", lines.get(0));
        assertEquals("Entry 0", lines.get(1));
        assertTrue(lines.contains("camera.list.0.name: Camera 1"));

        // an array of numbers is one line
        Param<Integer> numbers = new ParamNumber(OIDUtils.getFrom("test.numbers"), null) {
            @Override
            public boolean isArrayParameter() {
                return true;
            }
        };
        numbers.setValue(null, new Object[] {1, 2}, Param.UpdateType.Init);
        DeviceUtils.dumpParamDetails(numbers, details.toString());
        assertEquals(List.of("test.numbers: [1, 2]"), Files.readAllLines(details));
    }
}
