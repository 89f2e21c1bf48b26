/*
 * Checks, through the CnaTestSupport helpers, how writes to the server device's CNA list and
 * option params are handled. A write the server does not accept leaves the value it had, while an
 * accepted CNA field also reaches the camera on that CNA and the store entry keyed by the CNA's
 * address and port. Accepted options reach the cameras and the logger, and a new frame built on
 * the same store reads them back.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.FakeCna;

/** The server's CNA fields and options: checked, applied to the CNAs and cameras, and kept in the store. */
public class ServerParamJobsTest extends CnaTestSupport {

    @Test
    public void cnaFieldsChangeTheCnaOnlyWhenInRange() throws Exception {
        FakeCna msu = cna(0, 3);
        SonyCameraDevice cam = add(1, msu, 1, 3);
        awaitReady(cam);
        FakeCna gateway = cna(0);
        add(2, gateway, 0, 0);
        SonyCameraServerDevice server = frame.getServer();

        set(server, "cna.list.0.minscan", 1000);
        set(server, "cna.list.0.minscan", 6000);
        // 6000 is refused, so the earlier 1000 stays on the server and reaches the camera.
        assertEquals(1000, value(server, "cna.list.0.minscan"));
        assertEquals(1000, value(cam, "params.setup.minscan"));
        set(server, "cna.list.0.scantimeout", 400);
        // A scan timeout of 400 is not kept.
        assertEquals(900, value(server, "cna.list.0.scantimeout"));
        set(server, "cna.list.0.scantimeout", 2000);
        assertEquals(2000, value(cam, "params.setup.scantimeout"));
        set(server, "cna.list.0.operating", 1);
        assertEquals(1, value(server, "cna.list.0.operating"));
        assertEquals(1, value(cam, "params.mode.msu"));
        // Every accepted CNA field is kept in the store under the CNA's host and port, with the
        // store's own key names.
        assertEquals(Map.of("cnamode", 1, "msumode", 1, "minscantime", 1000, "scantimeout", 2000),
                store.loadDeviceSettings("127.0.0.1:" + msu.getPort()));

        set(server, "cna.list.1.operating", 1); // a gateway CNA has no operating modes
        assertEquals(0, value(server, "cna.list.1.operating"));
        set(server, "cna.list.0.numcams", 7);
        // The camera count is not writable.
        assertEquals(1, value(server, "cna.list.0.numcams"));
        set(server, "camera.list.0.name", "Renamed");
        assertEquals("Cam 3", value(server, "camera.list.0.name"));
    }

    @Test
    public void optionsAreCheckedTakeEffectAndSurviveARestart() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);
        SonyCameraServerDevice server = frame.getServer();
        GenericCameraLogger log = GenericCameraLogger.getLogger(server.getPrimaryIdentifier());
        try {
            set(server, "params.options.loglevel", 9);
            // A level of 9 is refused and the level in force stays.
            assertEquals(4, value(server, "params.options.loglevel"));
            set(server, "params.options.loglevel", 2);
            assertEquals(2, log.getLogLevel());
            set(server, "params.options.activeonselect", 3);
            assertEquals(0, value(server, "params.options.activeonselect"));
            set(server, "params.options.activeonselect", 1);
            assertEquals(1, value(cam, "params.options.activeonselect"));
            set(server, "params.options.sidebarwidth", 501);
            assertEquals(0, value(server, "params.options.sidebarwidth"));
            set(server, "params.options.sidebarwidth", 500);
            assertEquals(500, value(cam, "params.options.sidebarwidth"));
            set(server, "params.options.activeoncommand", 1);
            assertEquals(1, value(cam, "params.mode.switchtype"));

            // The logger is moved off 2 first, so level 2 after the restart can only come from the
            // stored option.
            log.setLogLevel(4);
            SonyCameraServerDevice restarted = new SonyCameraFrame(store).getServer();
            assertEquals(2, value(restarted, "params.options.loglevel"));
            assertEquals(2, log.getLogLevel());
            assertEquals(1, value(restarted, "params.options.activeonselect"));
            assertEquals(1, value(restarted, "params.options.activeoncommand"));
            assertEquals(500, value(restarted, "params.options.sidebarwidth"));
        } finally {
            log.setLogLevel(4);
            // Resets the logger level and the static active-on-command setting, which outlive this
            // test.
            SonyCnaConnection.setActiveOnCommand(0);
        }
    }
}
