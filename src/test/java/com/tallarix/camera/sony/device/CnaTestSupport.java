/*
 * Gives each test a fresh SonyCameraFrame on a MemoryStore and keeps every FakeCna it starts, so
 * closeAll can close the devices first and the CNAs after them. The helpers add cameras the way
 * the host does, with server validation before construction. They also read and set a param's
 * first value, talk to a FakeCna through Debugotron9000, and poll a condition every 50 ms until a
 * timeout, failing with a message that names what was awaited. The Ready and Inactive states the
 * tests wait for are camstatus 2 and 6.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.FakeCna;

/** A frame on a memory store, with FakeCna units started on free ports, all closed after each test. */
abstract class CnaTestSupport {
    protected MemoryStore store;
    protected SonyCameraFrame frame;
    /**
     * Every FakeCna made by cna() is kept here so that closeAll closes it after the test.
     */
    private final List<FakeCna> cnas = new ArrayList<FakeCna>();

    @BeforeEach
    public void startFrame() {
        store = new MemoryStore();
        frame = new SonyCameraFrame(store);
    }

    @AfterEach
    public void closeAll() throws IOException {
        // Devices are closed before the CNAs they talk to.
        for (Device d : frame.getDevices()) {
            d.close();
        }
        for (FakeCna cna : cnas) {
            cna.close();
        }
    }

    /**
     * Tests pass port 0 and read the real port back with getPort; cameraIds lists the MSU cameras
     * the CNA answers for, and it is empty for the gateway CNAs.
     */
    protected FakeCna cna(int port, int... cameraIds) throws IOException {
        FakeCna cna = new FakeCna(port, cameraIds);
        cnas.add(cna);
        return cna;
    }

    /**
     * The tests use mode 0 with camera id 0 for a gateway camera and mode 1 with ids 3 and 5 for
     * MSU cameras; the node name is "Cam " plus the id.
     */
    protected static ConnectionSettings settings(int port, int cnaMode, int cameraId) {
        return new ConnectionSettings(new String[][] {{"address", "127.0.0.1"}, {"port", Integer.toString(port)},
            {"cnamode", Integer.toString(cnaMode)}, {"cameraid", Integer.toString(cameraId)}, {"node-name", "Cam " + cameraId}});
    }

    /** Adds a camera as the host does: validated by the server first. */
    protected SonyCameraDevice add(int slot, FakeCna cna, int cnaMode, int cameraId) {
        ConnectionSettings s = settings(cna.getPort(), cnaMode, cameraId);
        // The test fails if the server refuses the settings, so no device is built from settings
        // that didn't pass validation.
        assertEquals(SonyCameraFrame.VALID_STRING, frame.getServer().validateNewDevice(s));
        return new SonyCameraDevice(slot, frame, s);
    }

    protected static Object value(Device d, String oid) {
        // Params are read and written at index 0.
        return d.locateParam(oid).getValue(0);
    }

    protected static void set(Device d, String oid, Object v) throws Exception {
        d.requestParamChange(d.locateParam(oid), 0, v);
    }

    /** Sends one request to the CNA as Debugotron9000 does and gives the framed answer. */
    protected static String query(FakeCna cna, String request) throws IOException {
        // Each query opens its own Debugotron9000 connection and makes one request and one framed
        // read.
        Debugotron9000 dbg = new Debugotron9000("127.0.0.1", cna.getPort());
        dbg.sendBytesToWire(request.getBytes());
        return new String(dbg.readBytesFromWire());
    }

    /** Waits until the CNA's active camera answers the request (read through Debugotron9000) as given. */
    protected static void awaitCna(FakeCna cna, String request, String answer) throws InterruptedException {
        await(request + " -> " + answer, () -> {
            try {
                return answer.equals(query(cna, request));
            } catch (IOException e) {
                // An IOException counts as not yet, so polling goes on until the timeout.
                return false;
            }
        });
    }

    protected SonyCameraDevice readyGatewayCamera(FakeCna cna) throws InterruptedException {
        SonyCameraDevice cam = add(1, cna, 0, 0);
        awaitReady(cam);
        return cam;
    }

    /**
     * Adds cameras 3 and 5 of the CNA in MSU mode and waits until camera 5, scanned once (it reads
     * master black 20 from the CNA), waits Inactive beside a Ready camera 3.
     */
    protected SonyCameraDevice[] msuPair(FakeCna cna) throws Exception {
        // Sets camera 5's value on the FakeCna before either camera is added, so camera 5's scan
        // reads the 20 awaited below.
        query(cna, "6c,02,05,23,a9,19,dc");
        SonyCameraDevice cam3 = add(1, cna, 1, 3);
        awaitReady(cam3);
        SonyCameraDevice cam5 = add(2, cna, 1, 5);
        // All three values must hold at once: 20 shows that camera 5's scan ran, and states 6 and
        // 2 show camera 5 Inactive beside a Ready camera 3.
        await("camera 5 scanned, then inactive beside a ready camera 3", () -> Integer.valueOf(20).equals(value(cam5, "paintbox.black.master_black"))
                && Integer.valueOf(6).equals(value(cam5, "params.camstatus")) && Integer.valueOf(2).equals(value(cam3, "params.camstatus")));
        return new SonyCameraDevice[] {cam3, cam5};
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The default timeout is 15 s.
        await(what, 15000, condition);
    }

    protected static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline each round, so a condition that turns true
        // late still passes; at 50 ms a round, 15 s allows about 300 polls.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    protected static void awaitValue(Device d, String oid, Object expected) throws InterruptedException {
        await(oid + " == " + expected, () -> expected.equals(value(d, oid)));
    }

    protected static void awaitReady(SonyCameraDevice cam) throws InterruptedException {
        awaitValue(cam, "params.camstatus", 2);
    }
}
